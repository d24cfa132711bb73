/*
 * Lists user-installed apps through PackageManager as FileInfo records and delivers them to a
 * LoadCallback on the main thread. load calls queryInstalledApps on a background thread and moves
 * the items whose paths SizeFormatter.isHidden flags to the end. It sorts both groups with
 * FileTypeUtil.BY_NAME and finally moves this app's own entry to index 0. Each record carries the
 * APK paths from getSourceFiles, so an app split across APKs lists its base file and its splits.
 */
package app.transfer;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.bean.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import xyz.alsanex.sharesdk.task.FileEntry;

/**
 * 已安装应用加载器
 * 负责扫描和加载设备上已安装的应用程序信息
 */
public class InstalledAppLoader implements LoadResult<FileInfo> {

    InstalledAppLoader() {}

    /**
     * 异步加载已安装应用信息
     * @param callback 加载完成后的回调接口
     */
    public void load(final LoadCallback<FileInfo> callback) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // queryInstalledApps has no catch and always returns a list, so there is no null
                // check here.
                List<FileInfo> fileItems = queryInstalledApps();

                // 将fileItems拆分出隐藏的item
                ArrayList<FileInfo> hiddenList = new ArrayList<FileInfo>();
                for (FileInfo item : fileItems) {
                    String abspath = item.getPath().toString();
                    if (SizeFormatter.isHidden(abspath)) {
                        hiddenList.add(item);
                    }
                }
                // removeAll leaves fileItems holding only the entries that were not flagged
                // hidden.
                fileItems.removeAll(hiddenList);

                ArrayList<FileInfo> newItems = new ArrayList<FileInfo>();
                FileTypeUtil.sortItems(FileTypeUtil.BY_NAME, fileItems);
                newItems.addAll(fileItems);

                // 将排列好的hidden条目添加至末尾
                FileTypeUtil.sortItems(FileTypeUtil.BY_NAME, hiddenList);
                newItems.addAll(hiddenList);

                // 将本应用移到列表首位
                FileInfo self=null;
                for (FileInfo info:newItems) {
                    // Finds the entry whose package name matches this app's own package. The loop
                    // stops at the first match.
                    if (info.packageName.equals(App.getContext().getPackageName())) {
                        self=info;
                        break;
                    }
                }
                // For example, [A, Self, B] becomes [Self, A, B]. When this app is not in the list
                // (for instance, if it were a system app), the sorted order stays as it is.
                if (self != null) {
                    newItems.remove(self);
                    newItems.add(0, self);
                }

                final List<FileInfo> finalItems = newItems;
                // 在主线程回调结果
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(finalItems, InstalledAppLoader.this);
                        }
                    }
                });
            }
        });
    }


    /**
     * 同步查询系统已安装的应用程序
     * @return 已安装应用信息列表
     */
    public List<FileInfo> queryInstalledApps() {
        PackageManager pm = App.getContext().getPackageManager();
        // Flag 0 asks for basic PackageInfo only; applicationInfo is all that is read below.
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        List<FileInfo> packages = new ArrayList<FileInfo>();

        for (PackageInfo info : packageInfoList) {
            //过滤出已安装的非系统APP  
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                FileInfo fileInfo = new FileInfo();
                fileInfo.label = info.applicationInfo.loadLabel(pm);
                fileInfo.sourceDir = info.applicationInfo.publicSourceDir;
                fileInfo.packageName = info.packageName;
                // entries holds the base APK plus any split APKs, so a transfer can include every
                // file the app needs.
                fileInfo.entries = getSourceFiles(info.applicationInfo);
                packages.add(fileInfo);
            }
        }
        return packages;
    }

    /**
     * 获取应用的源文件路径
     * @param info 应用信息
     * @return 包含应用源文件信息的HashSet
     */
    public static HashSet<FileEntry> getSourceFiles(ApplicationInfo info) {
        // A null ApplicationInfo yields null rather than an empty set.
        if (info == null) {
            return null;
        }
        HashSet<FileEntry> entries = new HashSet<FileEntry>();
        File publicSourceFile = new File(info.publicSourceDir);
        // The base APK is always added first. File.length returns 0 when the path does not exist.
        entries.add(new FileEntry(info.publicSourceDir, publicSourceFile.length(), publicSourceFile.getName()));
        // splitSourceDirs is read only on Lollipop or newer. A null or empty array means the app
        // consists of just the base APK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && info.splitSourceDirs != null && info.splitSourceDirs.length != 0) {
            for (String path : info.splitSourceDirs) {
                File file = new File(path);
                entries.add(new FileEntry(path, file.length(), file.getName()));
            }
        }
        return entries;
    }
}
