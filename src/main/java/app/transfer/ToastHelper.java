package app.transfer;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.Game.Share.File.Transfer.App;

/** Shows a short toast; callers may be on any thread (events from GameSyncService's callback). */
public class ToastHelper {

    public static void show(final int resId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
