package app.transfer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.bean.FileItem;

import java.io.File;
import java.util.ArrayList;

/**
 * 大文件加载器
 * 负责扫描设备上超过50M的文件
 */
public class OtherFileLoader implements LoadResult<FileItem> {

    /**
     * Files larger than this many bytes (50 MB) are listed.
     */
    static final long MIN_SIZE = 50L * 1024 * 1024;

    OtherFileLoader() {}

    /**
     * Queries off the main thread, then delivers the result, possibly null, on the main thread.
     */
    public void load(final LoadCallback<FileItem> callback) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileItem> fileItems = queryLargeFiles();
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(fileItems, OtherFileLoader.this);
                        }
                    }
                });
            }
        });
    }

    public static ArrayList<FileItem> queryLargeFiles() {
        try {
            ContentResolver cr = App.getContext().getContentResolver();
            // Every file on external storage above 50 MB, newest first.
            Cursor cursor = cr.query(MediaStore.Files.getContentUri("external"), new String[]{"_display_name", "_data", "_size", "mime_type"}, "_size > ?", new String[]{String.valueOf(MIN_SIZE)}, "date_modified desc");
            ArrayList<FileItem> fileItems = new ArrayList<FileItem>();

            while (cursor != null && cursor.moveToNext()) {
                String abspath = cursor.getString(cursor.getColumnIndex("_data"));
                if (abspath == null) continue;

                String type = cursor.getString(cursor.getColumnIndex("mime_type"));
                File file = new File(abspath);
                // Directories, missing files and files no longer above the limit are skipped.
                if (file.exists() && file.length() > MIN_SIZE && !file.isDirectory()) {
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
        // Null signals a failed query; load passes it on unchanged.
        return null;
    }

}
