/*
 * Lets a host report whether it can enter action mode now.
 */
package com.Game.Share.File.Transfer.fragment;

public interface ActionModeHost {

    boolean canEnterActionMode();
}
