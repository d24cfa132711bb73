/*
 * Supplies one list of items, of any element type.
 */
package com.Game.Share.File.Transfer.adapter.stickyheader;

import java.util.List;

public interface StickyItemSource {
    List<?> getItems();
}
