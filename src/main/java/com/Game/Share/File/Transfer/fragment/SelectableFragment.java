package com.Game.Share.File.Transfer.fragment;

/**
 * Tab host with a multi-select action mode whose lists ask whether only one kind of action
 * applies (HistoryActivity opened for a send, type 1).
 */
public abstract class SelectableFragment extends ActionBarFragment {

    public abstract boolean isSingleSelected();
}
