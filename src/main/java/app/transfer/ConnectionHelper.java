package app.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.Game.Share.File.Transfer.server.BundleService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens received files for a screen: APKs (one, or the parts of a split app) are installed
 * through BundleService's PackageInstaller session, after the user has allowed this app to
 * install apps when Android asks for that; anything else opens with FileOpener.
 */
public class ConnectionHelper {
    private static final int REQUEST_INSTALL = 4321;

    private Activity activity;
    private Fragment fragment;
    private ArrayList<String> pendingList;
    private String pendingPath;

    public ConnectionHelper(Activity activity) {
        this.activity = activity;
    }

    public ConnectionHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    private Context context() {
        return activity != null ? activity : (fragment != null ? fragment.getActivity() : null);
    }

    /** Opens one file: an APK is installed, anything else is shown by another app. */
    public void openApk(String path) {
        Context context = context();
        if (context == null || path == null) return;
        if (!path.toLowerCase().endsWith(".apk")) {
            FileOpener.openFile(context, new File(path));
            return;
        }
        ArrayList<String> list = new ArrayList<>();
        list.add(path);
        install(path, list);
    }

    /** Installs the parts of a split app (the files of its folder; only .apk files are used). */
    public void openApks(List<String> paths) {
        if (paths == null || paths.isEmpty()) return;
        ArrayList<String> list = new ArrayList<>();
        for (String p : paths) {
            if (p.toLowerCase().endsWith(".apk")) list.add(p);
        }
        if (list.isEmpty()) return;
        install(new File(list.get(0)).getParent(), list);
    }

    private void install(String path, ArrayList<String> list) {
        Context context = context();
        if (context == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            pendingPath = path;
            pendingList = list;
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
            if (fragment != null) {
                fragment.startActivityForResult(intent, REQUEST_INSTALL);
            } else {
                activity.startActivityForResult(intent, REQUEST_INSTALL);
            }
            return;
        }
        context.startService(new Intent(context, BundleService.class).setAction("lfjlsdf")
                .putExtra("path", path).putStringArrayListExtra("list", list));
    }

    /** Back from the "install unknown apps" setting: the install goes on if it was allowed. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_INSTALL || pendingList == null) return;
        Context context = context();
        String path = pendingPath;
        ArrayList<String> list = pendingList;
        pendingPath = null;
        pendingList = null;
        if (context != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls())) {
            install(path, list);
        }
    }

    public void release() {
        activity = null;
        fragment = null;
        pendingList = null;
        pendingPath = null;
    }
}
