/*
 * Finds zip, rar, iso and 7z files through the MediaStore files table on a background thread and
 * delivers them to a LoadCallback on the main thread. queryArchives keeps the provider's
 * newest-modified-first order and stores each row's MIME type in its FileItem. load does no
 * re-sorting or filtering of its own.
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
 * 压缩包文件加载器
 * 负责扫描和加载设备上的压缩包文件（zip、rar、iso、7z）
 */
public class ArchiveLoader implements LoadResult<FileItem> {

    ArchiveLoader() {}

    /**
     * 异步加载压缩包文件
     * @param callback 加载完成后的回调接口
     */
    public void load(final LoadCallback<FileItem> callback) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // 在后台进行压缩包文件查询
                final ArrayList<FileItem> fileItems = queryArchives();
                // 在主线程回调结果
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(fileItems, ArchiveLoader.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * 查询设备上的压缩包文件
     * @return 压缩包文件列表，如果出错则返回null
     */
    public static ArrayList<FileItem> queryArchives() {
        try {
            ContentResolver cr = App.getContext().getContentResolver();
            // Four LIKE clauses joined by "or", whose "?" placeholders bind in order to the four
            // patterns. For example, /sdcard/a.rar matches the second clause.
            String selection = "_data like ? or _data like ? or _data like ? or _data like ?";
            // "date_modified desc" returns the most recently modified files first, and that order
            // reaches the callback unchanged.
            Cursor cursor = cr.query(MediaStore.Files.getContentUri("external"), new String[]{"_display_name", "_data", "_size", "mime_type"}, selection, new String[]{"%.zip", "%.rar", "%.iso", "%.7z"}, "date_modified desc");
            ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
            while (cursor != null && cursor.moveToNext()) {
                String abspath = cursor.getString(cursor.getColumnIndex("_data"));
                if (abspath == null) continue;

                String type = cursor.getString(cursor.getColumnIndex("mime_type"));
                File file = new File(abspath);
                // Skips stale rows whose file is gone or empty. It also skips directories whose
                // names happen to end in an archive extension.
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
        // Reached only after an exception, so null means the query failed and an empty list means
        // nothing matched.
        return null;
    }

}
