package com.Game.Share.File.Transfer.bean;

/**
 * One row of the transfer list (SendActivity/ReceiveActivity). TransferListAdapter and
 * TransferAdapter pick the row layout from getViewType(): 0 d7, 2 d8, 3 d_, 5 dc, 6 ct, 7 cs,
 * 8 cr, 9 cq, any other value db.
 */
public abstract class ListItem {

    public abstract int getViewType();
}
