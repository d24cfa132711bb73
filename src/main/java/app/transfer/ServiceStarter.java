package app.transfer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the app's own background services (HotspotService, StateRestoreService, GameSyncService,
 * sockets.Server). None of them goes to the foreground, so a start the system refuses while the app
 * is in the background is logged, not thrown.
 */
public class ServiceStarter {

    public void startService(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Log.w("ServiceStarter", "cannot start " + intent.getComponent(), e);
        }
    }
}
