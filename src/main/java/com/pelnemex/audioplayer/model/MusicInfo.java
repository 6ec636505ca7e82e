package com.pelnemex.audioplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of the play list. nFrom tells where the track comes from (3 local, 5 favourites,
 * 6 device, 7 device list); playType 1 marks a track played from a device folder.
 */
public class MusicInfo implements Parcelable {
    public int id;
    public String title;
    public String displayName;
    public String artist;
    public String album;
    public String path;
    /**
     * Milliseconds.
     */
    public long duration;
    public long size;
    public int nFrom;
    public int playType;

    public MusicInfo() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. A field added to one method
     * must be added at the same place in the other.
     */
    protected MusicInfo(Parcel in) {
        id = in.readInt();
        title = in.readString();
        displayName = in.readString();
        artist = in.readString();
        album = in.readString();
        path = in.readString();
        duration = in.readLong();
        size = in.readLong();
        nFrom = in.readInt();
        playType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(displayName);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeLong(size);
        dest.writeInt(nFrom);
        dest.writeInt(playType);
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * Android finds this by the name CREATOR, so it must stay public, static and named so.
     */
    public static final Creator<MusicInfo> CREATOR = new Creator<MusicInfo>() {
        @Override
        public MusicInfo createFromParcel(Parcel in) {
            return new MusicInfo(in);
        }

        @Override
        public MusicInfo[] newArray(int size) {
            return new MusicInfo[size];
        }
    };
}
