package com.Game.Share.File.Transfer.iap;

import android.os.Binder;

/** Hands the bound BillingService to its client. */
public class BillingBinder extends Binder {
    private final BillingService service;

    public BillingBinder(BillingService service) {
        this.service = service;
    }

    public BillingService getService() {
        return service;
    }
}
