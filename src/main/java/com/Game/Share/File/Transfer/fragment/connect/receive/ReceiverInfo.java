package com.Game.Share.File.Transfer.fragment.connect.receive;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the receiver's name, password and address inside receiver_opened broadcasts; the
 * password may be null, as on API 25.
 */
public class ReceiverInfo implements Parcelable {

    public String name;
    public String password;
    public String address;

    public ReceiverInfo() {
    }

    /**
     * Fields must be read in the same order that writeToParcel writes them: name, then password,
     * then address.
     */
    protected ReceiverInfo(Parcel in) {
        name = in.readString();
        password = in.readString();
        address = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(password);
        dest.writeString(address);
    }

    /**
     * Android requires this static CREATOR field to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<ReceiverInfo> CREATOR = new Creator<ReceiverInfo>() {
        @Override
        public ReceiverInfo createFromParcel(Parcel in) {
            return new ReceiverInfo(in);
        }

        @Override
        public ReceiverInfo[] newArray(int size) {
            return new ReceiverInfo[size];
        }
    };
}
