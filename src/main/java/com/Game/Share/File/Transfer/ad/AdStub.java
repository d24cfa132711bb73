package com.Game.Share.File.Transfer.ad;

/**
 * An empty type with no fields or methods.
 */
public class AdStub {
}
