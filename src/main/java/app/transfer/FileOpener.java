package app.transfer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.FileUriExposedException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a file in another app, shares files, and shares the app itself. Files go out as content://
 * URIs of the FileProvider "<package>.fileprovider".
 */
public class FileOpener {
    private static final String TAG = "FileOpener";

    public static Uri toUri(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            // no provider path covers the file
            return Uri.fromFile(file);
        }
    }

    public static void openFile(Context context, File file) {
        if (file == null || !file.exists()) return;
        String mime = MimeTypes.getMimeType(file.getAbsolutePath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(toUri(context, file), mime == null ? "*/*" : mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        start(context, Intent.createChooser(intent, null));
    }

    public static void shareFiles(Context context, List<String> paths, String mimeType) {
        if (paths == null || paths.isEmpty()) return;
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(toUri(context, new File(path)));
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType == null ? "*/*" : mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        start(context, Intent.createChooser(intent, null));
    }

    /** Shows the folder that holds the first of paths in the app's folder list (OpenDirActivity). */
    public static void openContainingFolder(Context context, List<String> paths, String mimeType) {
        if (paths == null || paths.isEmpty()) return;
        context.startActivity(new Intent(context, com.Game.Share.File.Transfer.OpenDirActivity.class)
                .putExtra("path", new File(paths.get(0)).getParent()));
    }

    /** Shares a link to the app on the Play Store. */
    public static void openShare(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(context, Intent.createChooser(intent, null));
    }

    private static void start(Context context, Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app for " + intent, e);
            Toast.makeText(context, "No app can open this file", Toast.LENGTH_SHORT).show();
        } catch (FileUriExposedException e) {
            Log.w(TAG, "file cannot be passed to another app: " + intent, e);
            Toast.makeText(context, "This file cannot be opened in another app", Toast.LENGTH_SHORT).show();
        }
    }
}
