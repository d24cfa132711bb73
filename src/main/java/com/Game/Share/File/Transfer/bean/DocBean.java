/*
 * Plain data holder for a document entry that Android can pass between components as a Parcel:
 * writeToParcel flattens the five fields, and the Parcel constructor, reached through CREATOR,
 * rebuilds them.
 */
package com.Game.Share.File.Transfer.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DocBean implements Parcelable {
    public int type;
    public String path;
    public int count;
    public int flags;
    public String title;


    public DocBean() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (int, string, int, int,
     * string); reordering either side shifts every later value.
     */
    protected DocBean(Parcel in) {
        type = in.readInt();
        path = in.readString();
        count = in.readInt();
        flags = in.readInt();
        title = in.readString();
    }

    public static final Creator<DocBean> CREATOR = new Creator<DocBean>() {
        @Override
        public DocBean createFromParcel(Parcel in) {
            return new DocBean(in);
        }

        @Override
        public DocBean[] newArray(int size) {
            return new DocBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int parcelFlags) {
        parcel.writeInt(type);
        parcel.writeString(path);
        parcel.writeInt(count);
        parcel.writeInt(flags);
        parcel.writeString(title);
    }
}
