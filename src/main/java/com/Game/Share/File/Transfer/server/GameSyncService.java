/*
 * Completes a task named by the task_id extra. The id is looked up across all task groups in
 * TaskRegistry, and an Attachment is converted into the download directory. The outcome is posted
 * to SharedTextStore, and the task is saved as a transfer record on a background thread. The
 * service stops itself once conversion reports back, or at once for any other task.
 */
package com.Game.Share.File.Transfer.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.bean.FileInfo2;

import java.util.ArrayList;

import app.transfer.LogUtils;
import app.transfer.MimeUtils;
import app.transfer.SharedTextStore;
import app.transfer.TransferRecordDao;

import xyz.alsanex.sharesdk.task.Attachment;
import xyz.alsanex.sharesdk.task.TaskGroup;
import xyz.alsanex.sharesdk.task.TaskRegistry;
import xyz.alsanex.sharesdk.task.Task;

public class GameSyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("task_id")) {
            String taskId = intent.getStringExtra("task_id");
            // findTaskById may return null; syncTask then takes the non-Attachment branch and only
            // stops the service.
            Task task = findTaskById(taskId);
            syncTask(task);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Linear search over every group's task list where the first matching id wins;
     * TextUtils.equals lets a null id match only a task whose id is also null.
     */
    private Task findTaskById(String id) {
        ArrayList<TaskGroup> taskGroups = TaskRegistry.getInstance().getGroups();
        if (taskGroups == null)
            return null;
        for (TaskGroup group : taskGroups) {
            ArrayList<Task> tasks = group.getTasks();
            if (tasks == null)
                continue;
            for (Task task : tasks) {
                if (TextUtils.equals(id, task.getTaskId())) {
                    return task;
                }
            }
        }
        return null;
    }

    private void syncTask(final Task task) {
        if (task instanceof Attachment) {
            MimeUtils.convert(((Attachment) task), MimeUtils.getDownloadDir().getAbsolutePath(), new MimeUtils.ConvertCallback() {
                @Override
                public void onResult(boolean success, Attachment attachment, String dest) {
                    // On failure the task keeps its old path, and that path is still what gets
                    // posted and recorded below.
                    if (success) {
                        task.setPath(dest);
                    }
                    SharedTextStore.TextEntry entry = new SharedTextStore.TextEntry();
                    entry.uri = task.getTaskId();
                    entry.status = success;
                    entry.tag = task.getPath();
                    SharedTextStore.getInstance().post(entry);
                    uploadTask(task);
                    LogUtils.log("jfoeajfod", "" + success);
                    stopSelf();
                }
            });
        } else {
            stopSelf();
        }
    }

    public void uploadTask(final Task task) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                TransferRecordDao dao = new TransferRecordDao();
                // For type 2 tasks any earlier record with the same _path is deleted before the
                // insert, so saving that path again replaces the row rather than adding another.
                if (task.getType() == 2) {
                    dao.deleteByColumn("_path", task.getPath());
                }
                dao.insert(FileInfo2.fromTask(task));
            }
        });
    }

}
