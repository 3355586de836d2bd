/*
 * A Parcelable value object for one packet, holding a sequence id, command, payload bytes, MNS and
 * business result codes, an error message and seven boolean flags. writeToParcel and the Parcel
 * constructor must keep the same field order, because Parcel data carries no field names. CREATOR
 * connects the two for the framework. Both constructors start from the same flag defaults.
 */
package com.mi.drariro.sdk.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Packet数据
 */
public class PacketData implements Parcelable
{

    /**
     * The framework uses CREATOR to rebuild instances from a Parcel and to allocate typed arrays;
     * newArray returns slots that are all null.
     */
    public static final Parcelable.Creator<PacketData> CREATOR = new Parcelable.Creator<PacketData>() {
        @Override
        public PacketData createFromParcel(Parcel in) {
            return new PacketData(in);
        }

        @Override
        public PacketData[] newArray(int size) {
            return new PacketData[size];
        }
    };

    private int mSeqId;
    private byte[] mData;
    private String mCommand;
    private int mMnsCode;
    private int mBizCode;
    private String mMnsErrorMsg;
    private boolean mIsPushPacket;
    private boolean mNeedResponse;
    private boolean mNeedCache;
    private boolean mNeedRetry;
    private boolean mNeedClientInfo;
    private boolean mHasClientInfo;
    private boolean mNeedLogin;

    /**
     * Response, cache, retry and client-info flags start true; has-client-info and login-required
     * start false, while push, the codes and the strings keep Java's zero, false and null
     * defaults.
     */
    public PacketData() {
        mNeedResponse = true;
        mNeedCache = true;
        mNeedRetry = true;
        mNeedClientInfo = true;
        mHasClientInfo = false;
        mNeedLogin = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mSeqId);
        // writeByteArray accepts null, and createByteArray on the read side returns null again, so
        // a missing payload stays distinct from a zero-length one.
        out.writeByteArray(mData);
        out.writeString(mCommand);
        out.writeInt(mMnsCode);
        out.writeInt(mBizCode);
        out.writeString(mMnsErrorMsg);
        // Each boolean travels as one byte, 1 or 0; the reader treats any nonzero byte as true.
        out.writeByte((byte) (mIsPushPacket ? 1 : 0));
        out.writeByte((byte) (mNeedResponse ? 1 : 0));
        out.writeByte((byte) (mNeedCache ? 1 : 0));
        out.writeByte((byte) (mNeedRetry ? 1 : 0));
        out.writeByte((byte) (mNeedClientInfo ? 1 : 0));
        out.writeByte((byte) (mHasClientInfo ? 1 : 0));
        out.writeByte((byte) (mNeedLogin ? 1 : 0));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field on
     * one side only shifts every later read.
     */
    public PacketData(Parcel in) {
        // These defaults are all overwritten by the reads below and only mirror the no-argument
        // constructor.
        mNeedResponse = true;
        mNeedCache = true;
        mNeedRetry = true;
        mNeedClientInfo = true;
        mHasClientInfo = false;
        mNeedLogin = false;
        mSeqId = in.readInt();
        mData = in.createByteArray();
        mCommand = in.readString();
        mMnsCode = in.readInt();
        mBizCode = in.readInt();
        mMnsErrorMsg = in.readString();
        // Seven flag bytes follow the error message, in the order push, response, cache, retry,
        // client info, has client info, login.
        mIsPushPacket = in.readByte() != 0;
        mNeedResponse = in.readByte() != 0;
        mNeedCache = in.readByte() != 0;
        mNeedRetry = in.readByte() != 0;
        mNeedClientInfo = in.readByte() != 0;
        mHasClientInfo = in.readByte() != 0;
        mNeedLogin = in.readByte() != 0;
    }

    /**
     * 返回业务结果码。
     *
     * @return 业务结果码
     */
    public int getBizCode()
    {
        return mBizCode;
    }

    /**
     * 返回业务结果码。
     *
     * @return 业务结果码
     * @deprecated 请使用{@link PacketData#getBizCode}
     */
    @Deprecated
    public int getBusiCode()
    {
        // Reads the same field as getBizCode.
        return mBizCode;
    }

    /**
     * 获取命令字
     *
     * @return 命令字
     */
    public String getCommand()
    {
        return mCommand;
    }

    /**
     * 获取二进制的数据。<br>
     * 注意：没有数据时，返回null。
     *
     * @return 二进制的数据
     */
    public byte[] getData()
    {
        // Returns the internal array itself, so changes made by the caller alter this packet.
        return mData;
    }

    /**
     * 获取MNS结果码
     *
     * @return 结果码
     */
    public int getMnsCode()
    {
        return mMnsCode;
    }

    /**
     * 获取MNS服务器的返回的错误消息
     *
     * @return 错误消息
     */
    public String getMnsErrorMsg()
    {
        return mMnsErrorMsg;
    }

    /**
     * 获取序列号
     *
     * @return 序列号
     */
    public int getSeqId()
    {
        return mSeqId;
    }

    /**
     * 是否是推送包
     */
    public boolean isPushPacket()
    {
        return mIsPushPacket;
    }

    /**
     * Sets the value read by both getBizCode and getBusiCode.
     */
    public void setBizCode(int busiCode)
    {
        this.mBizCode = busiCode;
    }

    /**
     * @deprecated 请使用{@link PacketData#setBizCode}
     */
    @Deprecated
    public void setBusiCode(int busiCode)
    {
        // Writes the same field as setBizCode.
        this.mBizCode = busiCode;
    }

    public void setCommand(String command)
    {
        this.mCommand = command;
    }

    public void setData(byte[] data)
    {
        // Stores the caller's array by reference, without copying.
        this.mData = data;
    }

    public void setMnsCode(int mnsCode)
    {
        this.mMnsCode = mnsCode;
    }

    public void setMnsErrorMsg(String mnsErrorMsg)
    {
        this.mMnsErrorMsg = mnsErrorMsg;
    }

    public void setPushPacket(boolean isPushPacket)
    {
        this.mIsPushPacket = isPushPacket;
    }

    public void setSeqId(int mSeqId)
    {
        this.mSeqId = mSeqId;
    }

    /**
     * 是否需要应答包
     *
     * @return true - 需要应答包<br> false - 不需要应答包
     */
    public boolean isNeedResponse()
    {
        return mNeedResponse;
    }

    /**
     * 设置是否需要应答包
     *
     * @param needResponse true 需要 false - 不需要
     */
    public void setNeedResponse(boolean needResponse)
    {
        this.mNeedResponse = needResponse;
    }

    /**
     * 是否需要缓存。
     *
     * @return true:需要缓存, false:不需要缓存
     * @deprecated
     */
    @Deprecated
    public boolean isNeedCache()
    {
        return mNeedCache;
    }

    /**
     * 设置是否需要缓存。默认为true。
     *
     * @param needCache true:需要缓存, false:不需要缓存
     * @deprecated
     */
    @Deprecated
    public void setNeedCache(boolean needCache)
    {
        this.mNeedCache = needCache;
    }

    /**
     * 是否需要重试
     *
     * @return true: 需要重试，false: 不需要重试
     */
    public boolean isNeedRetry()
    {
        return mNeedRetry;
    }

    /**
     * 设置是否需要重试
     *
     * @param needRetry true: 需要重试，false: 不需要重试
     * @see PacketData#isNeedRetry()
     */
    public void setNeedRetry(boolean needRetry)
    {
        this.mNeedRetry = needRetry;
    }

    /**
     * Defaults to true, while isHasClientInfo defaults to false; both travel with the other flag
     * bytes.
     */
    public boolean isNeedClientInfo()
    {
        return mNeedClientInfo;
    }

    public void setNeedClientInfo(boolean needClientInfo)
    {
        this.mNeedClientInfo = needClientInfo;
    }

    public boolean isHasClientInfo()
    {
        return mHasClientInfo;
    }

    public void setHasClientInfo(boolean hasClientInfo)
    {
        this.mHasClientInfo = hasClientInfo;
    }

    /**
     * 判断此命令是否需要登录之后才能发送
     *
     * @return true or false
     */
    public boolean isNeedLogin()
    {
        return mNeedLogin;
    }

    /**
     * 设置标记，表示此命令只有在登录之后才能进行发送。
     *
     * @param needLogin true or false
     */
    public void setNeedLogin(boolean needLogin)
    {
        this.mNeedLogin = needLogin;
    }

    @Override
    public String toString() {
        // Shows the payload only by its length, 0 when null, so the bytes themselves are never
        // printed.
        return "PacketData{" +
                "mSeqId=" + mSeqId +
                ", mCommand='" + mCommand + '\'' +
                ", mData size=" + (mData == null ? 0 : mData.length) +
                ", mMnsCode=" + mMnsCode +
                ", mBizCode=" + mBizCode +
                ", mMnsErrorMsg='" + mMnsErrorMsg + '\'' +
                ", mIsPushPacket=" + mIsPushPacket +
                ", mNeedResponse=" + mNeedResponse +
                ", mNeedCache=" + mNeedCache +
                ", mNeedRetry=" + mNeedRetry +
                ", mNeedClientInfo=" + mNeedClientInfo +
                ", mHasClientInfo=" + mHasClientInfo +
                ", mNeedLogin=" + mNeedLogin +
                '}';
    }
}
