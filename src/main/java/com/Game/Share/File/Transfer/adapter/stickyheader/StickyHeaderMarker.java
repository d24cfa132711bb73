/*
 * Declares no methods, so implementing it adds only the type.
 */
package com.Game.Share.File.Transfer.adapter.stickyheader;

public interface StickyHeaderMarker {
}
