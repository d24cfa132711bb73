/*
 * Parcelable record of one slice of a transfer: an id, a source URL, an offset and a length, a
 * state code, and an optional hash, save location, file name and remark. Objects are rebuilt from
 * a Parcel through CREATOR and written by writeToParcel, and the two must agree field for field.
 */
package xyz.alsanex.sharesdk.task;

import android.os.Parcel;
import android.os.Parcelable;

public class SubTask implements Parcelable,Cloneable{
    private String subTaskId;
    private String url;
    private long offset;
    private long length;
    private int state;
    private String hash;
    private String savePath;
    private String fileName;
    private String remark;


    /**
     * Leaves hash, savePath, fileName and remark null until their setters run.
     */
    public SubTask(String subTaskId,String url,long offset,long length,int state){
        this.subTaskId = subTaskId;
        this.url = url;
        this.offset = offset;
        this.state = state;
        this.length = length;
    }
    public SubTask(){

    }

    public void setRemark(String remark){
        this.remark = remark;
    }
    public String getRemark(){
        return remark;
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, url, offset, length, state, hash,
     * savePath, fileName, remark. Adding or reordering a field means changing both places, or
     * values land in the wrong fields.
     */
    protected SubTask(Parcel in) {
        subTaskId = in.readString();
        url = in.readString();
        offset = in.readLong();
        length = in.readLong();
        state = in.readInt();
        hash = in.readString();
        savePath = in.readString();
        fileName = in.readString();
        remark = in.readString();
    }

    /**
     * Used by Parcel.createTypedArrayList in Task's Parcel constructor to rebuild the subTasks
     * list.
     */
    public static final Creator<SubTask> CREATOR = new Creator<SubTask>() {
        @Override
        public SubTask createFromParcel(Parcel in) {
            return new SubTask(in);
        }

        @Override
        public SubTask[] newArray(int size) {
            return new SubTask[size];
        }
    };

    public void setFileName(String fileName){
        this.fileName = fileName;
    }
    public void setSavePath(String savePath){
        this.savePath = savePath;
    }
    public String getSavePath(){
        return savePath;
    }
    public String getFileName(){
        return fileName;
    }

    public void setHash(String hash){
        this.hash = hash;
    }
    public String getHash(){
        return hash;
    }

    public String getSubTaskId() {
        return subTaskId;
    }
    public void setSubTaskId(String subTaskId){
        this.subTaskId = subTaskId;
    }

    public String getUrl() {
        return url;
    }
    public void setUrl(String url){
        this.url = url;
    }

    public long getOffset() {
        return offset;
    }
    public void setOffset(long offset){
        this.offset = offset;
    }

    public long getLength() {
        return length;
    }
    public void setLength(long length){
        this.length = length;
    }

    public int getState() {
        return state;
    }
    public void setState(int state){
        this.state = state;
    }

    /**
     * Zero, since no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null strings are written as null markers and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subTaskId);
        dest.writeString(url);
        dest.writeLong(offset);
        dest.writeLong(length);
        dest.writeInt(state);
        dest.writeString(hash);
        dest.writeString(savePath);
        dest.writeString(fileName);
        dest.writeString(remark);
    }
}
