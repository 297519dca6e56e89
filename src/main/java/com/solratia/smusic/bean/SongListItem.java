/*
 * A song entry with name, singer, MP3 address, id, download progress and state. It is Parcelable,
 * so it can pass through Android Parcels: writeToParcel flattens it and CREATOR rebuilds it
 * through the protected Parcel constructor.
 */
package com.solratia.smusic.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SongListItem implements Parcelable {
    public SongListItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value into the wrong field.
     */
    protected SongListItem(Parcel in) {
        name = in.readString();
        songer = in.readString();
        mp3url = in.readString();
        id = in.readString();
        progress=in.readFloat();
        state = in.readString();
    }

    public static final Creator<SongListItem> CREATOR = new Creator<SongListItem>() {
        @Override
        public SongListItem createFromParcel(Parcel in) {
            return new SongListItem(in);
        }

        @Override
        public SongListItem[] newArray(int size) {
            return new SongListItem[size];
        }
    };

    public String name;
    public String id;//唯一id 可以通过此id了解做一些操作
     public String songer;
    public String mp3url;
    public float progress;
     /**
      * Starts as an empty string rather than null.
      */
     public String state ="";//下载状态：未下载，已下载，下载中

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
         parcel.writeString(songer);
        parcel.writeString(mp3url);
        parcel.writeString(id);
        parcel.writeFloat(progress);
        parcel.writeString(state);
    }
}
