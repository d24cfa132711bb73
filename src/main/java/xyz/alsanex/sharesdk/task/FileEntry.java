/*
 * Plain holder for one file's path, byte size and MD5 string, stored in Task's file set.
 */
package xyz.alsanex.sharesdk.task;

public class FileEntry {
    public String path;
    public long size;
    public String md5;

    public FileEntry(String path, long size, String md5){
        this.path = path;
        this.size = size;
        this.md5 = md5;
    }
    public FileEntry(){

    }
}
