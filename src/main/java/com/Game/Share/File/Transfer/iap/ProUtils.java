package com.Game.Share.File.Transfer.iap;

/**
 * Plain stand-in for the purchase check: there is no billing service, so nobody has paid and
 * isPro() is always false.
 */
public class ProUtils {
    public static boolean isPro() {
        return false;
    }
}
