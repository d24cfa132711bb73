/*
 * Mutable model of one transfer item: its identity, local path and name, sizes, state and error
 * codes, timing, and optional sub-tasks, file set and attachment. Setting a path fills in the file
 * name when none is set yet, and always recomputes the media type. createLocalFile makes a new
 * file inside saveDir and records its path through setPath. Only some fields survive parceling, in
 * a fixed order shared by the Parcel constructor and writeToParcel. TaskGroup and TaskGroupStore
 * read state, sizes and durations from it.
 */
package xyz.alsanex.sharesdk.task;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import app.transfer.SizeFormatter;
import app.transfer.MediaTypeUtils;

public class Task implements Parcelable, Cloneable {

    private String host;
    private String path = "";
    private int mediaType;
    private String mimeType;
    private int type;
    private int transferType;
    private List<SubTask> subTasks;
    // 任务id
    private String taskId;
    private String fileName;
    // 已下载量
    private long downloaded;
    // 总字节数
    private long totalSize;
    // 状态
    private int state = 0;

    private int errorCode;

    // subId
    private List<String> subList;
    private String groupId;
    /**
     * Not parceled, so an unparceled task is always enabled through this initializer.
     */
    private boolean enabled = true;
    private Uri uri;
    private long startTime;
    private long endTime;


    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }
    public boolean isEnabled(){
        return enabled;
    }
    public void setHost(String host){
        this.host = host;
    }

    public void setErrorCode(int code){
        this.errorCode = code;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Clamped at zero: with startTime 5000 and endTime still 0 the result is 0, not -5000.
     */
    public long getDuration() {
        return Math.max(endTime - startTime, 0);
    }

    /**
     * Reads in the order writeToParcel writes. mimeType, errorCode, enabled, uri, the times,
     * attachment, files and saveDir are not in the parcel and keep their field defaults.
     */
    protected Task(Parcel in) {
        taskId = in.readString();
        downloaded = in.readLong();
        totalSize = in.readLong();
        path = in.readString();
        fileName = in.readString();
        mediaType = in.readInt();
        type = in.readInt();
        state = in.readInt();
        transferType = in.readInt();
        subList = in.createStringArrayList();
        groupId = in.readString();
        subTasks = in.createTypedArrayList(SubTask.CREATOR);
        host = in.readString();
    }

    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    public String getGroupId(){
        return groupId;
    }
    public void setGroupId(String groupId){
        this.groupId = groupId;
    }
    public void setSubList(List<String> subIds){
        this.subList = subIds;
    }
    public String getMimeType(){
        return mimeType;
    }
    public void setMimeType(String mimeType){
        this.mimeType = mimeType;
    }

    public List<String> getSubList(){
        return subList;
    }
    public void setTransferType(int type){
        this.transferType = type;
    }
    public int getTransferType(){
        return transferType;
    }
    public void setType(int type){
        this.type = type;
    }
    public int getType(){
        return type;
    }

    public String getFileName(){
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSubTasks(List<SubTask> subTasks){
        this.subTasks = subTasks;
    }
    public List<SubTask> getSubTasks(){
        return subTasks;
    }


    public Task(){
    }
    /**
     * fileName is always null at this point, so it becomes the last path segment: /sdcard/x/a.mp4
     * gives a.mp4. files is also null, so mediaType comes straight from MediaTypeUtils.
     */
    public Task(String taskId, String path){
        this.taskId = taskId;
        this.path = path;
        if(fileName == null){
            File f = new File(path);
            fileName = f.getName();
        }
        setMediaType(MediaTypeUtils.getMediaType(path));
    }


    public String getTaskId() {
        return taskId;
    }
    public void setTaskId(String id){
        this.taskId = id;
    }
    public long getDownloaded() {
        return downloaded;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public String getPath() {
        return path;
    }

    /**
     * Keeps an existing fileName, so call setFileName first to override the derived name.
     * mediaType is recomputed on every call, so setFiles must come before setPath for the file-set
     * value to stick.
     */
    public void setPath(String path){
        this.path = path;
        if(fileName == null){
            File f = new File(path);
            fileName = f.getName();
        }
        setMediaType(MediaTypeUtils.getMediaType(path));
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * Reads files at call time, so a later setFiles does not change a mediaType already stored.
     */
    public void setMediaType(int mediaType){
        // a task with a file set is always given media type 4
        if(files != null){
            this.mediaType = 4;
        }else {
            this.mediaType = mediaType;
        }
    }

    public int getMediaType() {
        return mediaType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the wire format read by the Parcel constructor; subTasks goes
     * through SubTask's own writeToParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        dest.writeLong(downloaded);
        dest.writeLong(totalSize);
        dest.writeString(path);
        dest.writeString(fileName);
        dest.writeInt(mediaType);
        dest.writeInt(type);
        dest.writeInt(state);
        dest.writeInt(transferType);
        dest.writeStringList(subList);
        dest.writeString(groupId);
        dest.writeTypedList(subTasks);
        dest.writeString(host);
    }


    public String getIconUrl(){
        return "http://"+host+":9956/icon?id="+ taskId;
    }

    /**
     * isReady and isFailed test disjoint state sets; states 2 to 5, which TaskGroupStore counts as
     * done, match neither.
     */
    public boolean isReady() {
        return state == 1 || state == 0;
    }
    public boolean isFailed(){
        return state == -1 || state == -3;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[").append("id:").append(taskId).append(",")
                .append("name:").append(fileName).append(",")
                .append("path:").append(path).append(",")
                .append("size:").append(totalSize).append(",")
                .append("current:").append(downloaded).append(",")
                .append("mediaType:").append(mediaType).append(",")
                .append("type:").append(type).append(",")
                .append("TransferType:").append(transferType).append(",")
                .append("state:").append(state).append(",")
                .append("subList:").append(subList)
                .append("groupId:").append(groupId)
                .append("]");
        return buffer.toString();
    }

    private Attachment attachment;

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }
    /**
     * FileEntry does not override equals or hashCode, so this set tells entries apart by identity.
     */
    private HashSet<FileEntry> files;
    public HashSet<FileEntry> getFiles() {
        return files;
    }

    public void setFiles(HashSet<FileEntry> files) {
        this.files = files;
    }

    private String saveDir;
    public void setSaveDir(String saveDir){
        this.saveDir = saveDir;
    }
    /**
     * Returns true only when a new empty file was created; saveDir and fileName must both be set
     * first.
     */
    public boolean createLocalFile(){
        if(saveDir == null || fileName == null) return false;
        File file = new File(saveDir,fileName);
        // Rejects names that resolve outside saveDir, such as ../x, before anything is created.
        if(!isInsideDir(saveDir, file)) return false;
        // fileName may contain separators, so the parent can be a subdirectory that has to be
        // created. A failed mkdirs shows up as an IOException from createNewFile, which ends in
        // false.
        File parentDir = file.getParentFile();
        if(!parentDir.exists()){
            parentDir.mkdirs();
        }
        if(!file.exists()){
            try {
                boolean created = file.createNewFile();
                if(created){
                    // setPath keeps fileName because it is non-null, but it updates path and
                    // mediaType.
                    setPath(file.getAbsolutePath());
                }
                return created;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            // name taken: append the current time before the extension
            String extension = SizeFormatter.getExtension(fileName);
            String baseName = SizeFormatter.removeExtension(fileName);
            // report.pdf becomes report, then the current milliseconds, then .pdf; when
            // getExtension returns null, only the number is appended.
            file = new File(saveDir,baseName+System.currentTimeMillis()+(extension == null ? "" : "."+extension));
            try {
                // fileName is switched before creation, so it holds the new name even if
                // createNewFile then fails.
                fileName = file.getName();
                boolean created = file.createNewFile();
                if(created){
                    setPath(file.getAbsolutePath());
                }
                return created;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Compares canonical paths, which resolves .. and symbolic links. The separator suffix stops a
     * sibling such as /data/dir2 from passing as inside /data/dir, and the directory itself counts
     * as outside. Any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, File file){
        try {
            String base = new File(dir, ".").getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getHost(){
        return host;
    }
}
