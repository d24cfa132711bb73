/*
 * Finds txt, pdf, mobi, epub, umd, ebk and chm files through the MediaStore files table and
 * delivers them to a LoadCallback on the main thread. load runs queryEbooks on a background
 * thread. The list keeps the provider's newest-modified-first order, and each item carries the
 * row's MIME type.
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
 * 电子书文件加载器
 * 负责扫描和加载设备上的电子书文件（txt、pdf、mobi、epub、umd、ebk、chm）
 */
public class EbookLoader implements LoadResult<FileItem> {

    EbookLoader() {}

    /**
     * The query runs in the background; only onLoaded runs on the main thread. A null callback
     * means the result is discarded.
     */
    public void load(final LoadCallback<FileItem> callback) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileItem> fileItems = queryEbooks();
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(fileItems, EbookLoader.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null after an exception and an empty list when nothing matches. load forwards either
     * one unchanged.
     */
    public static ArrayList<FileItem> queryEbooks() {
        try {
            ContentResolver resolver = App.getContext().getContentResolver();
            //selection - 电子书执行选择
            String selection = "_data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ?";
            // Seven LIKE clauses bind in order to the seven patterns, so a path such as
            // /sdcard/book.epub matches the fourth. "date_modified desc" puts the newest files
            // first.
            Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), new String[]{"_display_name", "_data", "_size", "mime_type"}, selection, new String[]{"%.txt", "%.pdf", "%.mobi", "%.epub", "%.umd", "%.ebk", "%.chm"}, "date_modified desc");
            ArrayList<FileItem> fileItems = new ArrayList<FileItem>();

            while (cursor != null && cursor.moveToNext()) {
                String abspath = cursor.getString(cursor.getColumnIndex("_data"));
                if (abspath == null) continue;

                String type = cursor.getString(cursor.getColumnIndex("mime_type"));
                File file = new File(abspath);
                // Keeps only regular, non-empty files that still exist, dropping stale rows and
                // directories named with a matching extension.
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
        // Reached only through the catch above, signalling a failed query.
        return null;
    }

}
