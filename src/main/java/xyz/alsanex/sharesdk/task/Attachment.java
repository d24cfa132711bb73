/*
 * Task subtype holding a URL and a second file name, linked to an owning Task; the constructor
 * registers this object on that task through setAttachment.
 */
package xyz.alsanex.sharesdk.task;

public class Attachment extends Task{

    private String url;
    private Task task;

    public void setUrl(String url){
        this.url = url;
    }
    public String getUrl(){
        return url;
    }
    private String fileName2;
    public void setFileName2(String fileName2){
        this.fileName2 = fileName2;
    }
    public String getFileName2(){
        return fileName2;
    }

    public Attachment(Task task){
        this.task = task;
        if(task != null){
            task.setAttachment(this);
        }
    }
    public Task getTask(){
        return task;
    }
    /**
     * Replaces only this reference; the task's attachment link stays as the constructor set it.
     */
    public void setTask(Task task){
        this.task = task;
    }
}
