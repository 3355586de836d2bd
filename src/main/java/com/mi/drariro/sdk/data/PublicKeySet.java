/*
 * Lets a list of PublicKey objects cross a Parcel: writeToParcel writes the whole backing list as
 * a typed list, and CREATOR calls the Parcel constructor, which rebuilds it through
 * PublicKey.CREATOR.
 */
package com.mi.drariro.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PublicKeySet
        extends DrariRoSet<PublicKey>
        implements Parcelable
{
    public static final Creator<PublicKeySet> CREATOR = new Creator<PublicKeySet>()
    {
        public PublicKeySet createFromParcel(Parcel parcel)
        {
            return new PublicKeySet(parcel);
        }
        
        public PublicKeySet[] newArray(int size)
        {
            return new PublicKeySet[size];
        }
    };
    
    public PublicKeySet()
    {
    }
    
    public PublicKeySet(int initialCapacity)
    {
        super(initialCapacity);
    }
    
    public PublicKeySet(List<PublicKey> list)
    {
        super(list);
    }
    
    /**
     * Reads back the list that writeToParcel wrote, so both sides must keep the same typed-list
     * format.
     */
    public PublicKeySet(Parcel parcel)
    {
        super(parcel.createTypedArrayList(PublicKey.CREATOR));
    }
    
    public int describeContents()
    {
        return 0;
    }
    
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeTypedList(getAll());
    }
}
