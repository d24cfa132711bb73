/*
 * Same group registry as TaskRegistry, plus a second static list that remembers which groups the
 * last getChangedGroups call saw.
 */
package xyz.alsanex.sharesdk.task;

import java.util.ArrayList;

public class TaskTracker {
    private static TaskTracker instance = new TaskTracker();
    private static final ArrayList<TaskGroup> groups = new ArrayList<>();
    private static final ArrayList<TaskGroup> snapshot = new ArrayList<>();
    public static TaskTracker getInstance(){
        return instance;
    }
    public TaskGroup findGroup(String groupId){
        for (TaskGroup group : groups) {
            if(group.getGroupId().equals(groupId)){
                return group;
            }
        }
        return null;
    }
    public void addGroup(TaskGroup group){
        groups.add(group);
    }
    public ArrayList<TaskGroup> getGroups(){
        ArrayList<TaskGroup> temp = new ArrayList<>();
        temp.addAll(groups);
        return temp;
    }

    /**
     * Returns groups added since the previous call, matched by identity because TaskGroup keeps
     * Object.equals. The first call returns all groups, and after G3 is added the next call
     * returns only G3. Removed groups are not reported.
     */
    public ArrayList<TaskGroup> getChangedGroups(){
        ArrayList<TaskGroup> temp = new ArrayList<>();
        temp.addAll(groups);
        temp.removeAll(snapshot);
        snapshot.clear();
        snapshot.addAll(groups);
        return temp;
    }

    public void clearAll(){
        for(TaskGroup taskGroup : groups){
            if(taskGroup.getTasks() != null){
                taskGroup.getTasks().clear();
            }
        }
        groups.clear();
    }
}
