/*
 * Finds APK files through the MediaStore files table on a background thread and delivers them to a
 * LoadCallback on the main thread. load calls queryApkFiles and then rebuilds the list. Normal
 * items come first, and the items whose paths SizeFormatter.isHidden flags come after them, with
 * each group sorted by FileTypeUtil.BY_NAME. When the query fails it returns null, and load
 * replaces that with an empty list, so the callback here never receives null.
 */
package app.transfer;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.bean.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * APK文件加载器
 * 负责扫描和加载设备上的APK文件
 */
public class ApkLoader implements LoadResult<FileItem> {

    /**
     * Package-private, so instances are created only from inside app.transfer, as
     * FileCategoryLoader does.
     */
    ApkLoader() {}

    /**
     * 异步加载APK文件
     * @param callback 加载完成后的回调接口
     */
    public void load(final LoadCallback<FileItem> callback) {
        // The MediaStore query, the archive parsing and the sorting all run off the main thread;
        // only the callback is posted back.
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                List<FileItem> fileItems = queryApkFiles();
                // queryApkFiles returns null only after its outer try caught an exception.
                // Returning early here also keeps the loop below from iterating a null list.
                if (fileItems == null) {
                    // 在主线程回调空列表
                    App.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onLoaded(new ArrayList<FileItem>(), ApkLoader.this);
                            }
                        }
                    });
                    return;
                }

                // 将fileItems拆分出隐藏的item
                ArrayList<FileItem> hiddenList = new ArrayList<FileItem>();
                // Paths that SizeFormatter.isHidden flags go after all others. Each group is
                // sorted on its own, so hidden and normal items never mix.
                for (FileItem item : fileItems) {
                    String abspath = item.getPath().toString();
                    if (SizeFormatter.isHidden(abspath)) {
                        hiddenList.add(item);
                    }
                }
                // removeAll drops from fileItems every element equal to one in hiddenList, so
                // fileItems keeps only the normal items.
                fileItems.removeAll(hiddenList);

                // 将普通文件排序
                FileTypeUtil.sortItems(FileTypeUtil.BY_NAME, fileItems);

                // 将排列好的hidden条目添加至末尾
                ArrayList<FileItem> newItems = new ArrayList<FileItem>();
                newItems.addAll(fileItems);
                FileTypeUtil.sortItems(FileTypeUtil.BY_NAME, hiddenList);
                newItems.addAll(hiddenList);

                // A final reference is needed so the anonymous Runnable can capture the finished
                // list.
                final List<FileItem> finalItems = newItems;
                // 在主线程回调结果
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(finalItems, ApkLoader.this);
                        }
                    }
                });
            }
        });
    }


    /**
     * 查询设备上的APK文件
     * @return APK文件列表，如果出错则返回null
     */
    public static ArrayList<FileItem> queryApkFiles() {
        try {
            ContentResolver resolver = App.getContext().getContentResolver();
            // The pattern "%.apk" matches any DATA path that ends in .apk. Only the DATA column is
            // projected because the path is all that is read.
            Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"),
                    new String[]{MediaStore.Files.FileColumns.DATA},
                    MediaStore.Files.FileColumns.DATA + " like ?",
                    new String[]{"%.apk"},
                    null
            );

            ArrayList<FileItem> apkFiles = new ArrayList<FileItem>();
            // A null cursor skips the loop, and the method returns an empty list rather than null.
            while (cursor != null && cursor.moveToNext()) {

                String abspath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                // Rows with no path are skipped because new File needs one.
                if (abspath == null) continue;

                File file = new File(abspath);
                try {
                    // 解析APK归档，结果不使用
                    App.getContext().getPackageManager().getPackageArchiveInfo(abspath, PackageManager.GET_ACTIVITIES);
                    // A row is kept only when PathUtils.getApkInfo returns non-null for the path
                    // and the file exists with a nonzero length. This drops MediaStore rows whose
                    // file was deleted or is empty.
                    if (PathUtils.getApkInfo(abspath) != null && (file.exists() && file.length() != 0)) {
                        FileItem item = new FileItem();
                        item.file = file;
                        apkFiles.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            StreamUtils.closeCursor(cursor);
            return apkFiles;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only through the outer catch, so callers can tell a failed query (null) from no
        // matches (an empty list).
        return null;
    }

}
