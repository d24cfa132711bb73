/*
 * Callbacks for task lifecycle, progress, group changes and free-text messages;
 * TaskEventDispatcher invokes them from the Runnable it hands to the scheduler.
 */
package xyz.alsanex.sharesdk.task;

public interface TaskListener {
    void onProgress(long downloaded, Task task, String groupId);
    void onGroupChanged(TaskGroup group);
    void onTaskError(Task task, String text);
    void onTaskAdded(Task task);
    void onTaskStart(Task task);
    void onTaskStop(Task task);
    void onTaskWaiting(Task task);
    void onTaskFinished(Task task);
    void onMessage(String text);
}
