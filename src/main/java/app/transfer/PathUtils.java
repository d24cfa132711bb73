package app.transfer;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.glide.ApkIconModel;

import java.io.File;

/** File facts by path, and what Glide loads to picture a file. */
public class PathUtils {

    /** Glide model picturing the file: an APK's icon, else the file itself (image or video frame). */
    public static Object resolve(String path) {
        if (FileTypeUtil.isApk(path)) {
            return new ApkIconModel(path);
        }
        return path;
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static long getModifiedTime(String path) {
        return path == null ? 0 : new File(path).lastModified();
    }

    public static long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /** The package inside an APK file, with its application info pointed at the file; null if unreadable. */
    public static PackageInfo getApkInfo(String apkPath) {
        if (apkPath == null) return null;
        try {
            PackageManager pm = App.getContext().getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
            if (info != null && info.applicationInfo != null) {
                info.applicationInfo.sourceDir = apkPath;
                info.applicationInfo.publicSourceDir = apkPath;
            }
            return info;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The app name of an APK file, else the file name. */
    public static String getApkName(String apkPath) {
        PackageInfo info = getApkInfo(apkPath);
        if (info != null && info.applicationInfo != null) {
            CharSequence label = info.applicationInfo.loadLabel(App.getContext().getPackageManager());
            if (label != null) return label.toString();
        }
        return apkPath == null ? null : new File(apkPath).getName();
    }

    public static String getApkPackageName(String apkPath) {
        PackageInfo info = getApkInfo(apkPath);
        return info == null ? null : info.packageName;
    }

    /** The icon of an APK file; null if it has none. */
    public static Drawable getThumbnail(String apkPath) {
        PackageInfo info = getApkInfo(apkPath);
        if (info == null) return null;
        ApplicationInfo app = info.applicationInfo;
        if (app == null) return null;
        try {
            return app.loadIcon(App.getContext().getPackageManager());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** What pictures a file queued for sending again: the file itself. */
    public static String getThumbPath(String path) {
        return path;
    }
}
