package app.transfer;

import com.Game.Share.File.Transfer.bean.FileInfo;
import com.Game.Share.File.Transfer.bean.FileItem;

import java.util.List;

/**
 * In-memory lists of the last loader results, so a picker tab or the search screen can show them
 * at once while the loader runs again. Six slots; each method names the slot its writers fill.
 * null means not loaded yet. Lists live as long as the process.
 */
public class FileCache {
    /** Installed apps (InstalledAppLoader). */
    private static volatile List<FileInfo> installedApps;
    /** APK files on storage (ApkLoader). */
    private static volatile List<FileItem> apkFiles;
    private static volatile List<FileItem> videos;
    private static volatile List<FileItem> music;
    private static volatile List<FileItem> images;
    private static volatile List<FileItem> documents;

    private FileCache() {
    }

    // ---- installed apps ----
    public static List<FileInfo> getApks() {
        return installedApps;
    }

    public static void setApks(List<FileInfo> list) {
        installedApps = list;
    }

    public static void saveInstalledApps(List<FileInfo> list) {
        installedApps = list;
    }

    // ---- APK files ----
    public static List<FileItem> getInstalledApps() {
        return apkFiles;
    }

    public static void setInstalledApps(List<FileItem> list) {
        apkFiles = list;
    }

    public static List<FileItem> getCachedFiles() {
        return apkFiles;
    }

    public static void setCachedFiles(List<FileItem> list) {
        apkFiles = list;
    }

    // ---- videos ----
    public static List<FileItem> get() {
        return videos;
    }

    public static void put(List<FileItem> list) {
        videos = list;
    }

    public static List<FileItem> getCached() {
        return videos;
    }

    public static void save(List<FileItem> list) {
        videos = list;
    }

    public static List<FileItem> getFiles() {
        return videos;
    }

    public static void setFiles(List<FileItem> list) {
        videos = list;
    }

    // ---- music ----
    public static List<FileItem> getCachedList() {
        return music;
    }

    public static void setCachedList(List<FileItem> list) {
        music = list;
    }

    public static List<FileItem> getMusic() {
        return music;
    }

    public static void setMusic(List<FileItem> list) {
        music = list;
    }

    // ---- images ----
    public static List<FileItem> getFileItems() {
        return images;
    }

    public static void saveImages(List<FileItem> list) {
        images = list;
    }

    public static List<FileItem> getCache() {
        return images;
    }

    public static void setCache(List<FileItem> list) {
        images = list;
    }

    public static List<FileItem> getImages() {
        return images;
    }

    public static void setImages(List<FileItem> list) {
        images = list;
    }

    // ---- documents ----
    public static List<FileItem> getDocuments() {
        return documents;
    }

    public static void setDocuments(List<FileItem> list) {
        documents = list;
    }
}
