/*
 * Loads images from MediaStore.Images on a background thread, sorts them with FileTypeUtil.BY_DATE
 * and hands the list to a LoadCallback on the main thread. queryImages keeps only rows whose file
 * exists with a nonzero length. Each kept FileItem carries its MIME type and category 5.
 */
package app.transfer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.bean.FileItem;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片文件加载器
 * 负责扫描和加载设备上的图片文件
 */
public class ImageLoader implements LoadResult<FileItem> {

    /**
     * Package-private; FileCategoryLoader creates a new instance for each load.
     */
    ImageLoader() {}

    /**
     * 异步加载图片文件
     * @param callback 加载完成后的回调接口
     */
    public void load(final LoadCallback<FileItem> callback) {
        // Both the query and the sort run on the background thread, so the main thread only
        // receives the finished list.
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // 在后台进行图片文件查询和处理
                final ArrayList<FileItem> fileItems = queryImages(App.getContext());
                // 对图片文件进行排序
                FileTypeUtil.sortItems(FileTypeUtil.BY_DATE, fileItems, true);
                // 在主线程回调结果
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(fileItems, ImageLoader.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * 查询设备上的图片文件
     * @param context 应用上下文
     * @return 图片文件列表，如果出错则返回null
     */
    public static ArrayList<FileItem> queryImages(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            // The query orders by bucket display name; sortItems then reorders the list in load.
            Cursor imgCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_size", "_id", "_data", "mime_type"}, null, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            ArrayList<FileItem> fileItems = new ArrayList<FileItem>();

            while (imgCursor != null && imgCursor.moveToNext()) {
                String abspath = imgCursor.getString(imgCursor.getColumnIndex("_data"));
                if (abspath == null) continue;

                String type = imgCursor.getString(imgCursor.getColumnIndex("mime_type"));
                File file = new File(abspath);
                // There is no directory check here, unlike the archive and document loaders; only
                // existence and a nonzero length are required.
                if (file.exists() && file.length() != 0) {
                    FileItem item = new FileItem();
                    item.file = file;
                    item.info = new FileItem.FileItemInfo();
                    item.info.mimeType = type;
                    // Each image item gets category 5. MusicLoader sets 4, and the archive,
                    // document and e-book loaders leave category unset.
                    item.category = 5;
                    fileItems.add(item);
                }
            }
            StreamUtils.closeCursor(imgCursor);
            return fileItems;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so callers can tell a failed query (null) from no
        // images (an empty list).
        return null;
    }
}
