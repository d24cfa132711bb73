/*
 * Holds a list of tasks under one group id, with a state and a timestamp, and sums sizes over the
 * tasks that have not failed.
 */
package xyz.alsanex.sharesdk.task;

import java.util.ArrayList;

public class TaskGroup implements Cloneable {
    private String groupId;
    private ArrayList<Task> tasks;
    private int state;
    private long timestamp;
    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Keeps the given list itself, so outside changes show here. With a null list the getters
     * return 0 or null, but addTask throws.
     */
    public TaskGroup(ArrayList<Task> tasks) {
        this.tasks = tasks;
    }
    public TaskGroup(){
        tasks = new ArrayList<>();
    }
    public void addTask(Task task){
        tasks.add(task);
    }
    /**
     * Linear search returning the first match; every task in the list needs a non-null id, or
     * getTaskId().equals throws.
     */
    public Task findTask(String id){
        if(tasks == null){
            return null;
        }
        for (Task t : tasks) {
            if(t.getTaskId().equals(id)){
                return t;
            }
        }
        return null;
    }
    public ArrayList<Task> getTasks(){
        return tasks;
    }

    /**
     * Skips failed tasks: with totals of 100 in state 0 and 50 in state -1, the result is 100.
     * getCurrentSize applies the same rule to downloaded.
     */
    public long getTotalSize() {
        long total = 0;
        if (tasks != null) {
            for(Task task : tasks){
                if(task.isFailed()){
                    continue;
                }
                total += task.getTotalSize();
            }
        }
        return total;
    }
    public int getTaskCount(){
        if(tasks == null){
            return 0;
        }
        return tasks.size();
    }
    public long getCurrentSize() {
        long current = 0;
        if (tasks != null) {
            for(Task task : tasks){
                if(task.isFailed()){
                    continue;
                }
                current += task.getDownloaded();
            }
        }
        return current;
    }
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    public String getGroupId(){
        return groupId;
    }
}
