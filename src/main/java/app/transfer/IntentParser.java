package app.transfer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.Game.Share.File.Transfer.bean.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the files another app shared into this one (ACTION_SEND / ACTION_SEND_MULTIPLE with
 * EXTRA_STREAM). A file:// item gets its file; a content:// item keeps its uri and display name,
 * to be copied into the app's files before sending.
 */
public class IntentParser {
    private final Intent intent;

    public IntentParser(Intent intent) {
        this.intent = intent;
    }

    /** The shared items; empty when the intent shares no files. */
    public ArrayList<TransferItem> parse(Context context) {
        ArrayList<TransferItem> items = new ArrayList<>();
        if (intent == null) return items;
        List<Uri> uris = new ArrayList<>();
        try {
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) uris.add(uri);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (list != null) uris.addAll(list);
            }
        } catch (RuntimeException e) {
            return items;
        }
        for (Uri uri : uris) {
            FileItem item = toItem(context, uri);
            if (item != null) items.add(item);
        }
        return items;
    }

    private FileItem toItem(Context context, Uri uri) {
        if (uri == null) return null;
        FileItem item = new FileItem();
        item.info = new FileItem.FileItemInfo();
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            if (uri.getPath() == null) return null;
            item.file = new File(uri.getPath());
            item.name = item.file.getName();
            String mime = MimeTypes.getMimeType(item.file.getAbsolutePath());
            if (mime != null) item.info.mimeType = mime;
            return item;
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;
        item.uri = uri;
        item.name = displayName(context, uri);
        String mime = context.getContentResolver().getType(uri);
        if (mime != null) item.info.mimeType = mime;
        return item;
    }

    /** The provider's display name, else the last path segment (SplashActivity refuses one that leaves its folder). */
    private static String displayName(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (RuntimeException e) {
            // provider gave no name
        } finally {
            if (cursor != null) cursor.close();
        }
        if (name == null) name = uri.getLastPathSegment();
        if (name == null) name = "shared_file";
        return name;
    }
}
