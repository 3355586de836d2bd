/*
 * An immutable pair of strings that an Android Parcel carries, always in a fixed order.
 */
package com.mi.drariro.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/** A channel public key and its id, which the server knows it by. */
public class PublicKey implements Parcelable {
    public static final Creator<PublicKey> CREATOR = new Creator<PublicKey>() {
        @Override
        public PublicKey createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes, id first and then key; swapping either side
            // would swap the two values.
            return new PublicKey(in.readString(), in.readString());
        }

        @Override
        public PublicKey[] newArray(int size) {
            return new PublicKey[size];
        }
    };

    private final String id;
    private final String key;

    public PublicKey(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Id before key, because createFromParcel reads them back in that order.
        dest.writeString(id);
        dest.writeString(key);
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no content flags are set.
        return 0;
    }
}
