/*
 * Message with a string id and an AppHashMap payload, made Parcelable so it can travel as an
 * Intent extra.
 */
package com.eltatec.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.eltatec.lib.network.EicsMessage;

import java.util.HashMap;

public class AppMessage implements Parcelable
{
    private static final long serialVersionUID = 1L;
    public String id;
    public AppHashMap hmap = new AppHashMap();

    public static final Parcelable.Creator<AppMessage> CREATOR
            = new Parcelable.Creator<AppMessage>() {
        public AppMessage createFromParcel(Parcel in) {
            return new AppMessage(in);
        }

        public AppMessage[] newArray(int size) {
            return new AppMessage[size];
        }
    };

    public AppMessage() {
        id = "";
    }

    public AppMessage(String InId) {
        id = InId;
    }

    public AppMessage(String InId, int flags) {
        id = InId;
    }

    /**
     * Reads fields in the order writeToParcel writes them: the id string first, then the
     * serialized map, whose entries are copied into hmap.
     */
    public AppMessage(Parcel in) {
        id = in.readString();
        hmap.putAll((HashMap<String,String>)in.readSerializable());
    }
    
    /**
     * Copies the id and the map entries of the given network message into this one.
     */
    public AppMessage(EicsMessage eicsMsg) {
    	id = eicsMsg.id;
    	hmap.putAll(eicsMsg.hmap);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeSerializable(hmap);
    }
}
