/*
 * Describes one server endpoint as a mutable, parcelable value: the server address and port, an
 * optional proxy address and port, a protocol code and a server type. equals and hashCode cover
 * the same six fields, and newProfile makes an independent copy. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them.
 */
package com.mi.drariro.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

public class ServerProfile
        implements Parcelable
{
    public static final Creator<ServerProfile> CREATOR = new Creator<ServerProfile>()
    {
        public ServerProfile createFromParcel(Parcel parcel)
        {
            return new ServerProfile(parcel);
        }
        
        public ServerProfile[] newArray(int size)
        {
            return new ServerProfile[size];
        }
    };
    private int    mProtocol;
    private String mProxyIp;
    private int    mProxyPort;
    private String mServerIp;
    private int    mServerPort;
    private int    mServerType;
    
    /**
     * Leaves every field at its Java default: null addresses, zero ports and zero codes.
     */
    public ServerProfile()
    {
    }
    
    /**
     * Sets protocol to 1 and server type to 0, and leaves the proxy unset (null IP, port 0).
     */
    public ServerProfile(String serverIp, int serverPort)
    {
        this.mServerIp = serverIp;
        this.mServerPort = serverPort;
        this.mProtocol = 1;
        this.mServerType = 0;
    }
    
    public ServerProfile(String serverIp, int serverPort, int protocol, int serverType)
    {
        this.mServerIp = serverIp;
        this.mServerPort = serverPort;
        this.mProtocol = protocol;
        this.mServerType = serverType;
    }
    
    /**
     * Must read in the same order writeToParcel writes: server IP, server port, proxy IP, proxy
     * port, protocol, type. A swap would put values into the wrong fields.
     */
    public ServerProfile(Parcel parcel)
    {
        this.mServerIp = parcel.readString();
        this.mServerPort = parcel.readInt();
        this.mProxyIp = parcel.readString();
        this.mProxyPort = parcel.readInt();
        this.mProtocol = parcel.readInt();
        this.mServerType = parcel.readInt();
    }
    
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }
        ServerProfile dst = (ServerProfile) o;
        // Two profiles are equal only if all six fields match; addresses are compared null-safely,
        // so two null proxy IPs count as equal.
        return (this.mServerPort == dst.mServerPort) && (this.mProxyPort == dst.mProxyPort) && (this.mProtocol == dst.mProtocol) && (this.mServerType == dst.mServerType) && (Objects.equals(this.mServerIp, dst.mServerIp)) && (Objects.equals(this.mProxyIp, dst.mProxyIp));
    }
    
    public int describeContents()
    {
        return 0;
    }
    
    public int getProtocol()
    {
        return this.mProtocol;
    }
    
    public String getProxyIp()
    {
        return this.mProxyIp;
    }
    
    public int getProxyPort()
    {
        return this.mProxyPort;
    }
    
    public String getServerIp()
    {
        return this.mServerIp;
    }
    
    public int getServerPort()
    {
        return this.mServerPort;
    }
    
    public int getServerType()
    {
        return this.mServerType;
    }
    
    /**
     * Built from the same six fields as equals, so equal profiles hash alike. The setters change
     * these fields, so a profile held in a hash set or used as a map key shouldn't be changed
     * while it is there.
     */
    public int hashCode()
    {
        return Objects.hash(new Object[]{this.mServerIp, Integer.valueOf(this.mServerPort), this.mProxyIp, Integer.valueOf(this.mProxyPort), Integer.valueOf(this.mProtocol), Integer.valueOf(this.mServerType)});
    }
    
    /**
     * Copies all six fields into a new instance; strings are immutable, so setters on the copy
     * leave this profile untouched.
     */
    public ServerProfile newProfile()
    {
        ServerProfile profile = new ServerProfile(this.mServerIp, this.mServerPort, this.mProtocol, this.mServerType);
        profile.mProxyIp = this.mProxyIp;
        profile.mProxyPort = this.mProxyPort;
        return profile;
    }
    
    public void setProtocol(int protocol)
    {
        this.mProtocol = protocol;
    }
    
    public void setProxyIp(String proxyIp)
    {
        this.mProxyIp = proxyIp;
    }
    
    public void setProxyPort(int proxyPort)
    {
        this.mProxyPort = proxyPort;
    }
    
    public void setServerIp(String serverIp)
    {
        this.mServerIp = serverIp;
    }
    
    public void setServerPort(int serverPort)
    {
        this.mServerPort = serverPort;
    }
    
    public void setServerType(int serverType)
    {
        this.mServerType = serverType;
    }
    
    public String toString()
    {
        return "ServerProfile{mServerIp='" + this.mServerIp + '\'' + ", mServerPort=" + this.mServerPort + ", mProxyIp='" + this.mProxyIp + '\'' + ", mProxyPort=" + this.mProxyPort + ", mProtocol=" + this.mProtocol + ", mServerType=" + this.mServerType + '}';
    }
    
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(this.mServerIp);
        parcel.writeInt(this.mServerPort);
        parcel.writeString(this.mProxyIp);
        parcel.writeInt(this.mProxyPort);
        parcel.writeInt(this.mProtocol);
        parcel.writeInt(this.mServerType);
    }
    
    /**
     * Source-only marker annotations with no members; nothing of them remains at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public static @interface Protocol
    {
    }
    
    @Retention(RetentionPolicy.SOURCE)
    public static @interface ServerType
    {
    }
}
