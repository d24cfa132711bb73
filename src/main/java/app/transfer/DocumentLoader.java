/*
 * Finds doc, docx, xls, xlsx, ppt and pptx files through the MediaStore files table and delivers
 * them, newest-modified first, to a LoadCallback. load runs queryDocuments on a background thread
 * and posts the result to the main thread without re-sorting it.
 */
package app.transfer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.bean.FileItem;

import java.io.File;
import java.util.ArrayList;

/**
 * 文档文件加载器
 * 负责扫描和加载设备上的文档文件（doc、docx、ppt、pptx、xls、xlsx）
 */
public class DocumentLoader implements LoadResult<FileItem> {

    DocumentLoader() {}

    /**
     * If callback is null the result is dropped on the main thread. A null list from a failed
     * query is passed through as it is.
     */
    public void load(final LoadCallback<FileItem> callback) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileItem> fileItems = queryDocuments();
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(fileItems, DocumentLoader.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null when any exception escapes the query or the loop, and an empty list when no row
     * matches.
     */
    public static ArrayList<FileItem> queryDocuments() {
        try {
            ContentResolver cr = App.getContext().getContentResolver();
            // Six LIKE clauses bind in order to the six patterns. "%.doc" and "%.docx" are both
            // needed because LIKE must match the whole path, so ".doc" alone does not cover
            // ".docx".
            String selection = "_data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ?";
            Cursor cursor = cr.query(MediaStore.Files.getContentUri("external"), new String[]{"_display_name", "_data", "_size", "mime_type"}, selection, new String[]{"%.xls", "%.doc", "%.docx", "%.ppt", "%.pptx", "%.xlsx"}, "date_modified desc");
            ArrayList<FileItem> fileItems = new ArrayList<FileItem>();

            while (cursor != null && cursor.moveToNext()) {
                String abspath = cursor.getString(cursor.getColumnIndex("_data"));
                if (abspath == null) continue;

                String type = cursor.getString(cursor.getColumnIndex("mime_type"));
                File file = new File(abspath);
                // Rows whose file no longer exists, is empty or is a directory are skipped, so
                // stale MediaStore entries never reach the list.
                if (file.exists() && file.length() != 0 && !file.isDirectory()) {
                    FileItem item = new FileItem();
                    item.file = file;
                    item.info = new FileItem.FileItemInfo();
                    item.info.mimeType = type;
                    fileItems.add(item);
                }
            }

            StreamUtils.closeCursor(cursor);
            return fileItems;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
