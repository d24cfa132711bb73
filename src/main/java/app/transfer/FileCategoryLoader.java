package app.transfer;

import com.Game.Share.File.Transfer.bean.FileInfo;
import com.Game.Share.File.Transfer.bean.FileItem;

/**
 * 文件分类加载器
 * 负责按类型分类加载不同种类的文件
 */
public class FileCategoryLoader {

    /**
     * 加载APK文件
     * @param callback 加载完成后的回调接口
     */
    public void loadApks(LoadCallback<FileItem> callback) {
        // Each call builds a new loader and starts a new background scan; results arrive on the
        // main thread.
        new ApkLoader().load(callback);
    }

    /**
     * 加载已安装应用列表
     * @param callback 加载完应用程序列表后的回调接口
     */
    public void loadInstalledApps(LoadCallback<FileInfo> callback) {
        // Results here are FileInfo rather than FileItem, with this app listed first.
        new InstalledAppLoader().load(callback);
    }

    /**
     * 加载视频文件
     * @param callback 加载完视频文件列表后的回调接口
     */
    public void loadVideos(LoadCallback<FileItem> callback) {
        new VideoScanner().loadVideos(callback);
    }

    /**
     * 加载音乐文件
     * @param callback 加载完音乐文件列表后的回调接口
     */
    public void loadMusic(LoadCallback<FileItem> callback) {
        new MusicLoader().load(callback);
    }

    /**
     * 加载图片文件
     * @param callback 加载完图片文件列表后的回调接口
     */
    public void loadImages(LoadCallback<FileItem> callback) {
        new ImageLoader().load(callback);
    }

    /**
     * 加载文档文件（如doc、docx、xls、ppt等）
     * @param callback 加载完文档文件列表后的回调接口
     */
    public void loadDocuments(LoadCallback<FileItem> callback) {
        // Documents, ebooks and archives come back newest first and may be null if their query
        // fails.
        new DocumentLoader().load(callback);
    }

    /**
     * 加载电子书文件
     * @param callback 加载完电子书文件列表后的回调接口
     */
    public void loadEbooks(LoadCallback<FileItem> callback) {
        new EbookLoader().load(callback);
    }

    /**
     * 加载压缩包文件（如zip、rar等）
     * @param callback 加载完压缩包文件列表后的回调接口
     */
    public void loadArchives(LoadCallback<FileItem> callback) {
        new ArchiveLoader().load(callback);
    }

    /**
     * 加载其他类型文件（超过50M的大文件，新的在前；CategoryFragment、DocListFragment 和 StorageFullPanel 使用）
     * @param callback 加载完其他类型文件列表后的回调接口
     */
    public void loadOtherFiles(LoadCallback<FileItem> callback) {
        new OtherFileLoader().load(callback);
    }
}
