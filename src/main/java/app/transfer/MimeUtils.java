package app.transfer;

import android.os.Environment;

import com.Game.Share.File.Transfer.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import xyz.alsanex.sharesdk.task.Attachment;

/**
 * Puts a received app attachment (an app's data file, e.g. an OBB, sent with its APK) where that
 * app reads it: <dir>/<package name>/<file name>, dir being the shared-storage obb folder.
 * (A file's MIME type is MimeTypes.getMimeType.)
 */
public class MimeUtils {

    public interface ConvertCallback {
        void onResult(boolean success, Attachment attachment, String dest);
    }

    public static File getDownloadDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb");
    }

    /** Moves the attachment's received file in the background; the callback runs on the main thread. */
    public static void convert(final Attachment attachment, final String dir, final ConvertCallback callback) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                String dest = null;
                boolean success = false;
                String path = attachment.getPath();
                String pkg = attachment.getFileName2();
                if (path != null && pkg != null && !pkg.contains("/") && !pkg.startsWith(".")) {
                    File source = new File(path);
                    File target = new File(new File(dir, pkg), source.getName());
                    dest = target.getAbsolutePath();
                    success = move(source, target);
                }
                final String target = dest;
                final boolean moved = success;
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(moved, attachment, target);
                    }
                });
            }
        });
    }

    private static boolean move(File source, File target) {
        if (!source.isFile()) return false;
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        if (source.renameTo(target)) return true;
        try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target)) {
            StreamUtils.copyStream(in, out);
        } catch (IOException e) {
            target.delete();
            return false;
        }
        source.delete();
        return true;
    }
}
