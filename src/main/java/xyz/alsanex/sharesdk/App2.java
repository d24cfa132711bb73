/*
 * Keeps the application Context in a static field and calls StoragePaths.initDirs() each time one
 * is supplied.
 */
package xyz.alsanex.sharesdk;

import android.content.Context;

import app.transfer.StoragePaths;

public class App2 {
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
        StoragePaths.initDirs();
    }

    /**
     * Returns null until setContext has run.
     */
    public static Context getContext() {
        return context;
    }
}
