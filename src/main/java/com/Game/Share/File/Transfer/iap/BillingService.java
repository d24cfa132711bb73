package com.Game.Share.File.Transfer.iap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Plain stand-in for the billing service: there is no store connection, so a purchase always
 * answers unpaid and grants nothing (ProUtils.isPro() stays false).
 */
public class BillingService extends Service {
    private final BillingBinder binder = new BillingBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Asks for the product; nothing is bought and nothing is recorded. */
    public void purchase(String sku) {
        Log.i("BillingService", "purchase " + sku + ": unpaid (no billing service)");
    }
}
