/*
 * Singleton registry of task groups with lookup by id. The list is static and unsynchronized, so
 * calls must come from one thread or be locked by the caller.
 */
package xyz.alsanex.sharesdk.task;

import java.util.ArrayList;

public class TaskRegistry {
    private static TaskRegistry instance = new TaskRegistry();
    private static final ArrayList<TaskGroup> groups = new ArrayList<>();
    public static TaskRegistry getInstance(){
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
     * Also empties each group's task list, which affects copies from getGroups, since those share
     * the group objects.
     */
    public void clearAll(){
        for(TaskGroup taskGroup : groups){
            if(taskGroup.getTasks() != null){
                taskGroup.getTasks().clear();
            }
        }
        groups.clear();
    }
}
