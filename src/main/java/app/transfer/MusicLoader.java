/*
 * Loads audio files from MediaStore.Audio on a background thread and hands them to a LoadCallback
 * on the main thread. queryMusic keeps only rows marked as music whose file exists with a nonzero
 * length. Each kept item records its MIME type, media id, duration and artist. load then puts the
 * items that SizeFormatter.isHidden flags after the normal ones, sorts each group with
 * FileTypeUtil.BY_NAME, and turns a failed query into an empty list.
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
import java.util.List;

/**
 * 音乐文件加载器
 * 负责扫描和加载设备上的音乐文件
 */
public class MusicLoader implements LoadResult<FileItem> {

    /**
     * Package-private; FileCategoryLoader creates a new instance for each call.
     */
    MusicLoader() {}

    /**
     * 异步加载音乐文件
     * @param callback 加载完成后的回调接口
     */
    public void load(final LoadCallback<FileItem> callback) {
        // The query, the per-row checks and both sorts run off the main thread; only the callback
        // is posted back.
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                List<FileItem> fileItems = queryMusic(App.getContext());
                // A null result means queryMusic caught an exception. The callback gets an empty
                // list instead, and the return skips the split and sort steps.
                if (fileItems == null) {
                    // 在主线程回调空列表
                    App.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onLoaded(new ArrayList<FileItem>(), MusicLoader.this);
                            }
                        }
                    });
                    return;
                }

                // 将fileItems拆分出隐藏的item
                ArrayList<FileItem> hiddenList = new ArrayList<FileItem>();
                // Items whose paths SizeFormatter.isHidden flags are split off, so they can be
                // placed after all normal items.
                for (FileItem item : fileItems) {
                    String abspath = item.getPath().toString();
                    if (SizeFormatter.isHidden(abspath)) {
                        hiddenList.add(item);
                    }
                }
                // removeAll leaves fileItems holding only the items that were not flagged.
                fileItems.removeAll(hiddenList);


                // 将普通文件排序
                ArrayList<FileItem> newItems = new ArrayList<FileItem>();
                // The TITLE_KEY order from the query is not kept, because both groups are
                // re-sorted here with BY_NAME.
                FileTypeUtil.sortItems(FileTypeUtil.BY_NAME, fileItems);
                newItems.addAll(fileItems);

                // 将排列好的hidden条目添加至末尾
                FileTypeUtil.sortItems(FileTypeUtil.BY_NAME, hiddenList);
                newItems.addAll(hiddenList);

                // A final reference lets the anonymous Runnable capture the rebuilt list.
                final List<FileItem> finalItems = newItems;
                // 在主线程回调结果
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(finalItems, MusicLoader.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * 查询设备上的音乐文件
     * @param context 应用上下文
     * @return 音乐文件列表，如果出错则返回null
     */
    public static ArrayList<FileItem> queryMusic(Context context) {
        try {
            ArrayList<FileItem> playList = null;
            ContentResolver resolver = context.getContentResolver();
            // The Video.Media constants resolve to the same column names the audio table uses,
            // such as "_data", "_size", "duration" and "artist". That is why the lookups by
            // "_data" and "mime_type" below find their columns.
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Video.Media.DURATION,
                            MediaStore.Video.Media.SIZE,
                            MediaStore.Video.Media.DATA,
                            MediaStore.Video.Media.ARTIST,
                            MediaStore.Audio.AudioColumns.IS_MUSIC,
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media.MIME_TYPE,
                    }, null, null, MediaStore.Audio.Media.TITLE_KEY);
            playList = new ArrayList<FileItem>();
            // A null cursor skips the loop, and an empty list is returned.
            while (cursor != null && cursor.moveToNext()) {
                String abspath = cursor.getString(cursor.getColumnIndex("_data"));
                // Rows without a path are skipped before any other column is read.
                if (abspath == null) continue;

                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                String singer = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ARTIST));
                // IS_MUSIC is read as an int. Rows with 0 are left out by the condition below, so
                // only tracks the provider marks as music are kept.
                int isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC));
                // The row's _ID is stored as the item's mediaId.
                int audioId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String type = cursor.getString(cursor.getColumnIndex("mime_type"));
                File file = new File(abspath);
                // A row is kept only when IS_MUSIC is nonzero and the file still exists with a
                // nonzero length, so stale or empty entries are dropped.
                if (isMusic != 0 && file.exists() && file.length() != 0) {
                    FileItem item = new FileItem();
                    item.file = file;
                    item.info = new FileItem.FileItemInfo();
                    item.info.mimeType = type;
                    item.info.mediaId = audioId;
                    item.info.duration = duration;
                    item.info.artist = singer;
                    // Each music item gets category 4, unlike the category 5 that ImageLoader
                    // sets.
                    item.category = 4;
                    playList.add(item);
                }
            }
            StreamUtils.closeCursor(cursor);
            return playList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception. This null is what load turns into an empty list.
        return null;
    }


}
