/*
 * Carries a list of ServerProfile entries through a Parcel: writeToParcel flattens the backing
 * list with writeTypedList, and CREATOR calls the Parcel constructor, which rebuilds each entry
 * through ServerProfile.CREATOR.
 */
package com.mi.drariro.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ServerProfileSet
        extends DrariRoSet<ServerProfile>
        implements Parcelable
{
    public static final Creator<ServerProfileSet> CREATOR = new Creator<ServerProfileSet>()
    {
        public ServerProfileSet createFromParcel(Parcel parcel)
        {
            return new ServerProfileSet(parcel);
        }
        
        public ServerProfileSet[] newArray(int size)
        {
            return new ServerProfileSet[size];
        }
    };
    
    public ServerProfileSet()
    {
    }
    
    public ServerProfileSet(int initialCapacity)
    {
        super(initialCapacity);
    }
    
    public ServerProfileSet(List<ServerProfile> list)
    {
        super(list);
    }
    
    /**
     * ServerProfile's own Parcel constructor sets the field order inside each entry, so this side
     * only has to match the typed-list framing.
     */
    public ServerProfileSet(Parcel parcel)
    {
        super(parcel.createTypedArrayList(ServerProfile.CREATOR));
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
