/*
 * Holds connection settings assembled through Builder: id, reader protocol, package byte sizes,
 * data limits in MB, connect timeout and the resend-on-network-change flag. Builder stores numbers
 * as nullable Integers, so any setting left unset keeps this class's default: 0 for sizes and
 * limits, 15000 for the timeout. The class has no setters, so values are fixed once build returns.
 */
package com.mi.drariro.core.connection;

/**
 * CoreConnection 配置项.
 */
@SuppressWarnings("WeakerAccess")
public class CoreConnectionOptions {
    private int mWritePackageBytes;
    private int mReadPackageBytes;
    private int mMaxReadDataMB;
    private int mMaxWriteDataMB;
    /**
     * Default of 15 * 1000 = 15000, kept when the builder's connectTimeout is left null.
     */
    private int mConnectTimeout = 15 * 1000;

    private final int              mId;

    private final IReaderProtocol mReaderProtocol;

    /**
     * This initial true is always overwritten by the constructor with the builder's value, which
     * is false unless setResendWhenNetChangedEnable(true) is called.
     */
    private boolean mResendWhenNetChangedEnable = true;

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public int getId() {
        return mId;
    }

    public int getMaxReadDataMB() {
        return mMaxReadDataMB;
    }

    public int getMaxWriteDataMB() {
        return mMaxWriteDataMB;
    }

    public int getReadPackageBytes() {
        return mReadPackageBytes;
    }

    public int getWritePackageBytes() {
        return mWritePackageBytes;
    }

    public boolean isResendWhenNetChangedEnable() {
        return mResendWhenNetChangedEnable;
    }

    public IReaderProtocol getReaderProtocol() {
        return mReaderProtocol;
    }

    private CoreConnectionOptions(Builder builder) {
        this.mId = builder.id;
        this.mReaderProtocol = builder.readerProtocol;

        // A null builder value means keep the field default; for example setConnectTimeout(null)
        // leaves the timeout at 15000.
        if (builder.writePackageBytes != null) {
            this.mWritePackageBytes = builder.writePackageBytes;
        }

        if (builder.readPackageBytes != null) {
            this.mReadPackageBytes = builder.readPackageBytes;
        }

        if (builder.maxReadDataMB != null) {
            this.mMaxReadDataMB = builder.maxReadDataMB;
        }

        if (builder.maxWriteDataMB != null) {
            this.mMaxWriteDataMB = builder.maxWriteDataMB;
        }

        if (builder.connectTimeout != null) {
            this.mConnectTimeout = builder.connectTimeout;
        }

        // Copied unconditionally because the builder holds it as a primitive boolean with no unset
        // state.
        mResendWhenNetChangedEnable = builder.resendWhenNetChangedEnable;
    }

    /**
     * Each setter returns the same builder for chaining, and each build call produces a new
     * independent options object from the current builder values.
     */
    public static class Builder {

        private int              id;
        private Integer          writePackageBytes;
        private Integer          readPackageBytes;
        private Integer          maxReadDataMB;
        private Integer          maxWriteDataMB;
        private Integer          connectTimeout;
        private IReaderProtocol readerProtocol;
        private boolean          resendWhenNetChangedEnable;

        /**
         * The id is the only value required up front; a reader protocol that is never set passes
         * through to the options as null.
         */
        public Builder(int id) {

            this.id = id;
        }

        public CoreConnectionOptions build() {
            return new CoreConnectionOptions(this);
        }

        public Builder setConnectTimeout(Integer connectTimeout) {
            this.connectTimeout = connectTimeout;
            return Builder.this;
        }

        public Builder setMaxReadDataMB(Integer maxReadDataMB) {
            this.maxReadDataMB = maxReadDataMB;
            return Builder.this;
        }

        public Builder setMaxWriteDataMB(Integer maxWriteDataMB) {
            this.maxWriteDataMB = maxWriteDataMB;
            return Builder.this;
        }

        public Builder setReadPackageBytes(Integer readPackageBytes) {
            this.readPackageBytes = readPackageBytes;
            return Builder.this;
        }

        public Builder setReaderProtocol(final IReaderProtocol readerProtocol) {
            this.readerProtocol = readerProtocol;
            return Builder.this;
        }

        public Builder setResendWhenNetChangedEnable(boolean resendWhenNetChangedEnable) {
            this.resendWhenNetChangedEnable = resendWhenNetChangedEnable;
            return this;
        }

        public Builder setWritePackageBytes(Integer writePackageBytes) {
            this.writePackageBytes = writePackageBytes;
            return Builder.this;
        }
    }
}
