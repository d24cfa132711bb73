/*
 * Loads the device's videos from the MediaStore external video table and passes them to a callback
 * as FileItem objects. loadVideos runs the query on a background thread, sorts the result by date
 * and posts it back to the main thread. queryVideos does the query itself and can also be called
 * directly. A row is left out when its path is null, its file does not exist or its file is empty.
 */
package app.transfer;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.bean.FileItem;

import java.io.File;
import java.util.ArrayList;

public class VideoScanner implements LoadResult<FileItem> {

    VideoScanner() {
    }

    /**
     * The query and sortItems run on a background thread, and the callback runs on the main
     * thread. A null callback is ignored. If the query fails, the null it returns is passed on
     * unchanged.
     */
    public void loadVideos(final LoadCallback<FileItem> callback) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileItem> videos = queryVideos(App.getContext());
                FileTypeUtil.sortItems(FileTypeUtil.BY_DATE, videos, true);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(videos, VideoScanner.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null when the query or the reading throws, and an empty list when the cursor is
     * null. Each kept row becomes a FileItem holding the File, its duration and, when present, its
     * MIME type.
     */
    public static ArrayList<FileItem> queryVideos(Context context) {
        try {
            // Title order only affects the raw query; loadVideos sorts the list again by date
            // afterwards.
            String orderBy = MediaStore.Video.Media.TITLE;
            Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
                    MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.RESOLUTION,
                    MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATE_MODIFIED},
                    null, null, orderBy);

            ArrayList<FileItem> list = new ArrayList<>();

            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                if (null == path) {
                    continue;
                }

                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));

                // Skip files that are missing or empty
                File file = new File(path);
                if (!file.exists() || file.length() == 0) {
                    continue;
                }

                FileItem item = new FileItem();
                item.file = file;
                item.info = new FileItem.FileItemInfo();
                // A null MIME type leaves the default value of FileItemInfo in place.
                if (mimeType != null) {
                    item.info.mimeType = mimeType;
                }
                item.info.duration = duration;
                item.type = 3;
                list.add(item);
            }

            StreamUtils.closeQuietly(cursor);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
