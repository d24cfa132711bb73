/*
 * Installs one or more APK files as a single PackageInstaller session and reports the outcome
 * through BundleEventBus. A start intent with action lfjlsdf carries a key path and a list of APK
 * paths. On App's background runner, each file is streamed into the session, which is then
 * committed with a PendingIntent that targets this same service. The installer later restarts the
 * service with status extras, handled in the else branch. That branch launches the confirmation
 * screen, or posts a success or failure event whose task id comes from matching the path against
 * TaskRegistry. currentPath links a request to those later callbacks and blocks a repeat request
 * for the same path.
 */
package com.Game.Share.File.Transfer.server;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.Game.Share.File.Transfer.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.transfer.BundleEventBus;

import xyz.alsanex.sharesdk.task.TaskGroup;
import xyz.alsanex.sharesdk.task.TaskRegistry;
import xyz.alsanex.sharesdk.task.Task;

public class BundleService extends Service {
    /**
     * One APK's session entry name, source path and byte length, measured when the session is
     * built.
     */
    static class InstallFile {
        String name;
        String path;
        long size;

        public InstallFile(String name, String path, long size) {
            this.name = name;
            this.path = path;
            this.size = size;
        }
    }

    /**
     * Path of the install in progress, or null when idle. Only one install is tracked, so a
     * request with a different path replaces it, and later callbacks are reported against the
     * newer path.
     */
    private String currentPath;

    /**
     * Stays null below Lollipop, where installPackages reports failure immediately.
     */
    private PackageInstaller installer;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            installer = getPackageManager().getPackageInstaller();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (TextUtils.equals("lfjlsdf", intent.getAction())) {
            final String path = intent.getStringExtra("path");
            // A repeated request for the path that is still current is dropped, so no second
            // session is built for the same files. TextUtils.equals treats two nulls as equal.
            if (TextUtils.equals(path, currentPath)) {
                return START_NOT_STICKY;
            }
            currentPath = path;

            // The copy does file I/O, so it runs off the main thread. The captured intent's list
            // extra is read on the worker.
            App.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    installPackages(path, intent.getStringArrayListExtra("list"));
                }
            });
        } else {
            // status callback from the package installer session
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
            // Without the extra, the default -999 is not one of the handled statuses, so it falls
            // to the default branch and is reported as a failure.
            switch (status) {
                case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                    Log.d("APKInstallService", "Requesting user confirmation for installation");
                    // The installer needs the user to confirm. Its confirmation activity arrives
                    // in EXTRA_INTENT and needs NEW_TASK because a service has no task of its own.
                    // The service keeps running to receive the final status.
                    Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(confirmIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportInstallFailure(currentPath);
                        stopSelf();
                    }
                    break;
                }
                case PackageInstaller.STATUS_SUCCESS: {
                    // Posted directly, on the thread that runs onStartCommand. currentPath is
                    // cleared so the same path can be installed again.
                    BundleEventBus.BundleEvent event = new BundleEventBus.BundleEvent();
                    event.success = true;
                    event.taskId = lookupTaskId(currentPath);
                    event.path = currentPath;
                    BundleEventBus.getInstance().post(event);
                    Log.d("APKInstallService", "Installation succeed");
                    currentPath = null;
                    stopSelf();
                    break;
                }
                case PackageInstaller.STATUS_FAILURE_ABORTED: {
                    // A user abort clears currentPath and stops without posting any event, so
                    // listeners receive nothing for this path.
                    Log.d("APKInstallService", "User aborted");
                    currentPath = null;
                    stopSelf();
                    break;
                }
                default: {
                    Log.d("APKInstallService", "status: " + status);
                    reportInstallFailure(currentPath);
                    stopSelf();
                    break;
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds the event from the failed install's path. This can be called from the worker
     * thread, so the event is built and posted, and currentPath cleared if it still names that
     * install, on the main thread.
     */
    private void reportInstallFailure(final String path) {
        App.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BundleEventBus.BundleEvent event = new BundleEventBus.BundleEvent();
                event.success = false;
                event.taskId = lookupTaskId(path);
                event.path = path;
                BundleEventBus.getInstance().post(event);
                Log.d("APKInstallService", "Installation failed");
                // Keeps a late failure for an older path from clearing a newer install that has
                // since replaced currentPath.
                if (TextUtils.equals(currentPath, path)) {
                    currentPath = null;
                }
            }
        });
    }

    /**
     * Linear search over every group and task for the first task whose path equals the given one.
     * Returns null for a null path, no groups or no match, so events can carry a null task id.
     */
    private String lookupTaskId(String path) {
        if (null != path) {
            List<TaskGroup> groups = TaskRegistry.getInstance().getGroups();
            if (null != groups) {
                for (TaskGroup group : groups) {
                    List<Task> tasks = group.getTasks();
                    if (null != tasks) {
                        for (Task task : tasks) {
                            if (TextUtils.equals(task.getPath(), path)) {
                                return task.getTaskId();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void installPackages(String path, List<String> paths) {
        // Any of a pre-Lollipop device, a null or empty list, or no installer takes the else
        // branch and reports failure for path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && paths != null && !paths.isEmpty() && installer != null) {
            long totalBytes = 0;
            ArrayList<InstallFile> files = new ArrayList<>();
            for (String apkPath : paths) {
                File file = new File(apkPath);
                // File.length returns 0 for a missing file, so such a file adds nothing to the
                // declared size. It fails only later, when FileInputStream throws while it is
                // being written.
                totalBytes += file.length();
                files.add(new InstallFile(file.getName(), apkPath, file.length()));
            }

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // The total is declared up front, e.g. APKs of 10 MB and 2 MB declare 12 MB.
            params.setSize(totalBytes);
            try {
                int sessionId = installer.createSession(params);
                PackageInstaller.Session session;
                try {
                    for(InstallFile file : files) {
                        writeSessionFile(file, sessionId);
                    }
                    session = installer.openSession(sessionId);
                } catch (IOException e) {
                    // A write or open error abandons the session so no half-written session
                    // remains, then rethrows to the outer handler, which reports failure.
                    installer.abandonSession(sessionId);
                    throw e;
                }
                // The callback is a plain intent to this service with no action, which is why
                // results land in the else branch of onStartCommand. On S and later it is made
                // mutable so the installer can add its status extras.
                session.commit(PendingIntent.getService(App.getInstance(), 0, new Intent(App.getInstance(), BundleService.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0).getIntentSender());
                // Closing this handle does not cancel the commit; the result arrives later through
                // the intent sender.
                session.close();
            } catch (IOException e) {
                e.printStackTrace();
                reportInstallFailure(path);
                stopSelf();
            }
        } else {
            reportInstallFailure(path);
            stopSelf();
        }
    }

    private void writeSessionFile(InstallFile file, int sessionId) throws IOException {
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            // Each file is written through its own session handle, opened here and closed in the
            // outer finally. The entry is named after the file and sized from the length recorded
            // earlier.
            OutputStream out = session.openWrite(file.name, 0, file.size);
            try {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(file.path)));
                try {
                    byte[] buffer = new byte[4 * 1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }

                    // Flushes the written bytes to storage before the streams close, so the commit
                    // sees the complete file.
                    session.fsync(out);
                } finally {
                    // The nested finally blocks close input, output and session in reverse order
                    // even if a read or write throws.
                    in.close();
                }
            } finally {
                out.close();
            }
        } finally {
            session.close();
        }
    }
}
