/*
 * Holds one storage volume's type, path, label and total and free sizes, and carries them across
 * Android components as a Parcel; CREATOR calls the Parcel constructor, which mirrors
 * writeToParcel.
 */
package com.Game.Share.File.Transfer.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageBean implements Parcelable {
    public int type;
    public String path;
    public long totalSize;
    public long freeSize;
    public String label;

    public StorageBean() {
    }

    /**
     * The read order must match writeToParcel field for field, and the two sizes are longs, so
     * they must be read with readLong rather than readInt or every later field is misread.
     */
    protected StorageBean(Parcel in) {
        type = in.readInt();
        path = in.readString();
        totalSize = in.readLong();
        freeSize = in.readLong();
        label = in.readString();
    }

    public static final Creator<StorageBean> CREATOR = new Creator<StorageBean>() {
        @Override
        public StorageBean createFromParcel(Parcel in) {
            return new StorageBean(in);
        }

        @Override
        public StorageBean[] newArray(int size) {
            return new StorageBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(type);
        parcel.writeString(path);
        parcel.writeLong(totalSize);
        parcel.writeLong(freeSize);
        parcel.writeString(label);
    }
}
