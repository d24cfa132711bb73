package com.Game.Share.File.Transfer.picker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The host's media database as MediaStore keeps it: one "files" table whose media_type splits it
 * into the images (1), audio (2) and video (3) views; content://media/external/file sees all rows.
 */
public class MediaDb extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, mime_type TEXT, date_modified INTEGER, media_type INTEGER DEFAULT 0,"
                + " title TEXT, title_key TEXT, bucket_display_name TEXT, duration INTEGER, artist TEXT,"
                + " is_music INTEGER DEFAULT 0, album_id INTEGER, resolution TEXT, width INTEGER, height INTEGER)");
        return true;
    }

    private static String typeOf(Uri uri) {
        String seg = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        return seg.equals("images") ? "1" : seg.equals("audio") ? "2" : seg.equals("video") ? "3" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String type = typeOf(uri);
        if (type != null) {
            selection = "media_type = " + type + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
        }
        return db.query("files", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String type = typeOf(uri);
        if (type != null) values.put("media_type", Integer.parseInt(type));
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
