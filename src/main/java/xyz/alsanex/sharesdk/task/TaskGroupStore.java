/*
 * Process-wide list of task groups, guarded by a lock, with aggregate queries over all their
 * tasks. Every method holds the class lock while reading or changing the list, and getGroups hands
 * out a copy that callers can iterate without the lock. The lock covers the group list only, not
 * each group's task list.
 */
package xyz.alsanex.sharesdk.task;

import java.util.ArrayList;

public class TaskGroupStore {
    private static ArrayList<TaskGroup> groups = new ArrayList<>();
    public static void addGroup(TaskGroup group){
        synchronized (TaskGroupStore.class){
            TaskGroupStore.groups.add(group);
        }
    }
    public static void clear(){
        synchronized (TaskGroupStore.class){
            groups.clear();
        }

    }
    /**
     * Shallow copy: the groups themselves are shared.
     */
    public static ArrayList<TaskGroup> getGroups(){
        synchronized (TaskGroupStore.class) {
            ArrayList<TaskGroup> newList = new ArrayList<>();
            newList.addAll(groups);
            return newList;
        }
    }
    /**
     * Failed tasks are excluded inside TaskGroup.getTotalSize; getCurrentSize follows the same
     * rule, so both sums cover the same tasks.
     */
    public static long getTotalSize(){
        long size = 0;
        synchronized (TaskGroupStore.class){
            for (TaskGroup group : groups) {
                size+=group.getTotalSize();
            }
        }
        return size;
    }
    public static long getCurrentSize(){
        long size = 0;
        synchronized (TaskGroupStore.class){
            for (TaskGroup group : groups) {
                size+=group.getCurrentSize();
            }
        }
        return size;
    }
    public static int countDoneTasks(){
        int count = 0;
        synchronized (TaskGroupStore.class){
            for (TaskGroup group : groups) {
                ArrayList<Task> tasks = group.getTasks();
                if(tasks != null){
                    for(Task task : tasks){
                        // states 2 to 5 are counted
                        if(task.getState() == 2 || task.getState() == 3 || task.getState() == 4 || task.getState() == 5){
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }
    /**
     * Counts every task not in state -1 or -3, so tasks already counted by countDoneTasks are
     * included too.
     */
    public static int countActiveTasks(){
        int count = 0;
        synchronized (TaskGroupStore.class){
            for (TaskGroup group : groups) {
                ArrayList<Task> tasks = group.getTasks();
                if(tasks != null){
                    for(Task task : tasks){
                        if(!task.isFailed()){
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }
    /**
     * Unlike the size sums, this includes failed tasks; each task adds at least 0 because
     * getDuration clamps negatives.
     */
    public static long getTotalDuration() {
        long totalDuration = 0;
        synchronized (TaskGroupStore.class){
            for (TaskGroup group : groups) {
                ArrayList<Task> tasks = group.getTasks();
                if(tasks != null){
                    for (Task task : tasks) {
                        totalDuration += task.getDuration();
                    }
                }
            }
        }
        return totalDuration;
    }
}
