package com.Game.Share.File.Transfer.bean;

/**
 * The ad slot row. Its layout (db) holds the container R.id.a4; with ads off it stays empty.
 */
public class AdItem extends ListItem {

    @Override
    public int getViewType() {
        return 1;
    }
}
