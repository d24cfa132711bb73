/*
 * Common shape of a selectable entry: id, display name, type code and size.
 */
package app.transfer;

public interface TransferItem {

    public String getId();


    public CharSequence getName();


    public int getType();


    public long getSize();
}
