/*
 * Carries a status id and field map across Android Parcel boundaries. writeToParcel writes the id
 * and then the map as a Serializable, and the Parcel constructor reads them back in that order.
 */
package com.eltatec.lib.network;

import android.os.Parcel;
import android.os.Parcelable;

import com.eltatec.lib.AppHashMap;

import java.util.HashMap;

public class EicsStatusMessage implements Parcelable {
    private static final long serialVersionUID = 1L;
	public String id = "";
	public AppHashMap hmap = new AppHashMap();
	
    public static final Parcelable.Creator<EicsStatusMessage> CREATOR
    		= new Parcelable.Creator<EicsStatusMessage>() {
        public EicsStatusMessage createFromParcel(Parcel in) {
            return new EicsStatusMessage(in);
        }

        public EicsStatusMessage[] newArray(int size) {
            return new EicsStatusMessage[size];
        }
    };
    
	public EicsStatusMessage() {
	}

	public EicsStatusMessage(String id) {
		this.id = id;
	}

	/**
	 * Copies only the id, so the new map starts empty.
	 */
	public EicsStatusMessage(EicsStatusMessage m) {
		this.id = m.id;
	}

	public EicsStatusMessage(Parcel p) {
		super();
		id = p.readString();
		// The serialized map is read back as a HashMap and merged into the freshly created hmap.
		hmap.putAll((HashMap)p.readSerializable());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
   		dest.writeString(id);
   		dest.writeSerializable(hmap);
	}
}
