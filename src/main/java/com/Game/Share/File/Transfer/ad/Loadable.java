package com.Game.Share.File.Transfer.ad;

/**
 * The contract AdLoader drives: prepare starts loading, isStale lets old ads be dropped, and
 * release ends the ad.
 */
public interface Loadable {
    boolean release();

    boolean isLoaded();

    boolean isStale();

    void prepare();
}
