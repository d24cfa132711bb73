/*
 * Static fan-out of task events to registered TaskListeners. Each dispatch method wraps its
 * arguments in a Runnable handed to TaskScheduler.runOnMainThread. That Runnable calls the
 * matching callback on every listener in a copy of the list. The listener list is the only shared
 * state, and each access here locks on it.
 */
package xyz.alsanex.sharesdk.task;

import java.util.ArrayList;

import xyz.alsanex.sharesdk.TaskScheduler;

public class TaskEventDispatcher {
    /**
     * Package-visible, so other code touching it must also lock on this list. Duplicates are
     * allowed: a listener added twice receives each event twice, and remove drops one occurrence.
     */
    static ArrayList<TaskListener> listeners = new ArrayList<>();
    public static void addListener(TaskListener listener){
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
    public static void removeListener(TaskListener listener){
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
    /**
     * Iterating a copy lets a listener add or remove listeners inside a callback without a
     * ConcurrentModificationException, and keeps the lock released while callbacks run.
     */
    private static ArrayList<TaskListener> snapshot(){
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    /**
     * downloaded is captured now. The listener set is read only when the scheduler runs the
     * Runnable, and task is passed by reference, so listeners see its fields as they stand at that
     * later moment.
     */
    public static void dispatchProgress(final long downloaded, final Task task, final String groupId){
        TaskScheduler.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : snapshot()) {
                    listener.onProgress(downloaded,task,groupId);
                }
            }
        });
    }
    /**
     * group is passed by reference, so listeners see its task list as it stands when they run.
     */
    public static void dispatchGroupChanged(final TaskGroup group){
        TaskScheduler.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : snapshot()) {
                    listener.onGroupChanged(group);
                }
            }
        });



    }
    public static void dispatchTaskError(final Task task, final String message){
        TaskScheduler.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : snapshot()) {
                    listener.onTaskError(task,message);
                }
            }
        });

    }
    public static void dispatchTaskAdded(final Task task){
        TaskScheduler.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : snapshot()) {
                    listener.onTaskAdded(task);
                }
            }
        });
    }
    public static void dispatchTaskStart(final Task task){
        TaskScheduler.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : snapshot()) {
                    listener.onTaskStart(task);
                }
            }
        });
    }
    public static void dispatchTaskStop(final Task task){
        TaskScheduler.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : snapshot()) {
                    listener.onTaskStop(task);
                }
            }
        });
    }
    public static void dispatchTaskWaiting(final Task task){
        TaskScheduler.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : snapshot()) {
                    listener.onTaskWaiting(task);
                }
            }
        });
    }
    public static void dispatchMessage(final String msg){
        TaskScheduler.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : snapshot()) {
                    listener.onMessage(msg);
                }
            }
        });
    }
    public static void dispatchTaskFinished(final Task task){
        TaskScheduler.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : snapshot()) {
                    listener.onTaskFinished(task);
                }
            }
        });
    }
}
