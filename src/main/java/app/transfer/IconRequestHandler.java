/*
 * Serves preview images for transfer tasks through the base web server. A request is handled here
 * only when it has query parameters and a path containing "/icon"; every other request goes to the
 * base serve. handleIcon finds the task whose id equals the "id" parameter in the shared
 * TaskTracker, and createIconResponse picks a builder by file type. Video frames, audio artwork
 * and APK icons are written into a shared icon cache folder and streamed back from there. Images
 * are streamed from their own path.
 */
package app.transfer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;

import com.Game.Share.File.Transfer.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import xyz.alsanex.sharesdk.task.Task;
import xyz.alsanex.sharesdk.task.TaskGroup;
import xyz.alsanex.sharesdk.task.TaskTracker;

public class IconRequestHandler extends WebServer{

    public IconRequestHandler() {
        // Hands 9956 to the base server constructor; the handler keeps no other state.
        super(9956);
    }

    @Override
    public Response serve(Request request) {
        Map<String, List<String>> params = request.getParameters();
        // Both checks must pass. "/icon?id=42" is handled here, while "/icon" with no query
        // string, or a query on another path, falls through to the base server.
        if(params != null && !params.isEmpty()) {
            String path = request.getUri();
            if(path != null && path.contains("/icon")) {
                return handleIcon(request);
            }
        }
        return super.serve(request);
    }

    // 返回id参数的第一个值
    private String getIdParam(Request request) {
        Map<String, List<String>> params = request.getParameters();
        if (params == null) {
            return null;
        }
        // The key must equal "id" exactly. The result is null when there is no parameter map or no
        // such key.
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            if (entry.getKey().equals("id")) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }




    private Response handleIcon(Request request) {
        String taskId  = getIdParam(request);
        // Searches every group's tasks in order. The first task with this id whose response builds
        // without an exception wins.
        ArrayList<TaskGroup> groups =  TaskTracker.getInstance().getGroups();
        if(groups == null) {
            return null;
        }
        for(TaskGroup taskGroup: groups) {
            ArrayList<Task> tasks = taskGroup.getTasks();
            if(tasks != null && !tasks.isEmpty()) {
               for(Task task: tasks) {
                   // A null taskId matches no task, so the loops run to the end and the method
                   // returns null.
                   if(taskId != null && taskId.equals(task.getTaskId())) {
                       try {
                           return createIconResponse(task, request);
                       }catch (Exception e) {
                           e.printStackTrace();
                       }
                   }
               }

            }

        }
        // Null here covers three cases: no group list, no matching task, or no icon that could be
        // built.
        return null;
    }

    private Response createIconResponse(Task task, Request request) throws IOException {
        // Only tasks of type 1 get icons. The type tests run in order video, audio, image, APK, so
        // a path accepted by several tests goes to the first.
        if(task == null || task.getType() != 1) return null;
        String fullPath = task.getPath();
        if(FileTypeUtil.isVideo(fullPath)) {
            return videoIcon(task);
        } else if(FileTypeUtil.isAudio(fullPath)) {
            return audioIcon(task);
        } else if(FileTypeUtil.isImage(fullPath)) {
            return imageIcon(task);
        } else if(FileTypeUtil.isApk(fullPath)) {
            return apkIcon(task);
        }else {
            return null;
        }

    }


    private Response audioIcon(Task task) throws IOException {
        String path = task.getPath();
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        byte[] artWorkBytes = mediaMetadataRetriever.getEmbeddedPicture();
        // The retriever is released before the null check, so it is freed even when the file has
        // no embedded artwork.
        mediaMetadataRetriever.release();
        if(artWorkBytes == null) return null;
        File iconCacheDir = getIconCacheDir();
        // The cache file is named by task id. A repeat request for the same task rewrites the same
        // file instead of adding a new one.
        File file = new File(iconCacheDir, task.getTaskId());
        if(!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream outputStream = new FileOutputStream(file);
        outputStream.write(artWorkBytes);
        outputStream.flush();
        outputStream.close();
        FileInputStream inputStream = new FileInputStream(file);
        // The length comes from available() on the freshly opened stream, which here is the number
        // of bytes just written.
        return new Response(Response.Status.OK, "image/png", inputStream, inputStream.available());
    }

    private Response imageIcon(Task task) throws IOException {
        // Images are streamed straight from the task's own path, with no copy in the cache.
        FileInputStream inputStream = new FileInputStream(new File(task.getPath()));
        return new Response(Response.Status.OK, "image/png", inputStream, inputStream.available());
    }

    private Response apkIcon(Task task) throws IOException {
        // A null drawable makes drawableToBitmap return null, which ends in a null response.
        Drawable drawable = PathUtils.getThumbnail(task.getPath());
        Bitmap bitmap = drawableToBitmap(drawable);
        if(bitmap==null) return null;
        File iconCacheDir = getIconCacheDir();
        File file = new File(iconCacheDir, task.getTaskId());
        if(!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream outputStream = new FileOutputStream(file);
        // PNG is lossless, so the encoder ignores the quality value 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        outputStream.close();
        FileInputStream inputStream = new FileInputStream(file);
        return new Response(Response.Status.OK, "image/png", inputStream, inputStream.available());
    }

    /**
     * Renders a drawable at its intrinsic size onto a new bitmap. RGB_565 (2 bytes per pixel) is
     * used only for opaque drawables; otherwise ARGB_8888 (4 bytes) keeps the alpha channel. For
     * example, a 96x96 translucent icon takes 96*96*4 = 36,864 bytes.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        final Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565
        );
        final Canvas canvas = new Canvas(bitmap);
        // The bounds must match the bitmap size, or draw() paints into whatever bounds the
        // drawable already had.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private Response videoIcon(Task task) throws IOException {
        String path = task.getPath();
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        // Time 0 in microseconds asks for a frame at or near the start of the video.
        Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(0);
        mediaMetadataRetriever.release();
        if(bitmap == null) {
            return null;
        }
        File iconCacheDir = getIconCacheDir();
        File file = new File(iconCacheDir, task.getTaskId());
        if(!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream outputStream = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        outputStream.close();
        FileInputStream inputStream = new FileInputStream(file);
        return new Response(Response.Status.OK, "image/png", inputStream, inputStream.available());

    }


    /**
     * Falls back from the external cache to the internal cache and then to the files dir. Inside
     * the chosen dir it uses a ".icon_cache" subfolder, creating it if it is missing. All three
     * cached icon builders share this folder.
     */
    private File getIconCacheDir() {
        File file = null;


        file = App.getContext().getExternalCacheDir();
        if(file == null) {
            file = App.getContext().getCacheDir();
        }

        if(file == null) {
            file = App.getContext().getFilesDir();
        }
        File iconCacheDir = new File(file, ".icon_cache");
        if(!iconCacheDir.exists()) {
            iconCacheDir.mkdirs();
        }
        return iconCacheDir;
    }

}
