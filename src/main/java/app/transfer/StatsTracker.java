package app.transfer;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.util.Log;

import com.Game.Share.File.Transfer.App;

/** Plays the notification sound once when all transfers of a screen are done. */
public class StatsTracker {
    private Ringtone ringtone;

    public void start() {
        try {
            if (ringtone == null) {
                ringtone = RingtoneManager.getRingtone(App.getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            if (ringtone != null) ringtone.play();
        } catch (RuntimeException e) {
            Log.w("StatsTracker", "start", e);
        }
    }

    public void stop() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
