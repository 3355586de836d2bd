/*
 * Holds one request in final fields: the payload, whether a reply is expected, an optional timeout
 * and an optional converter. Instances are made only through Builder, since the constructor is
 * private. newBuilder copies the four values into a fresh Builder, so a changed request can be
 * derived without touching this one.
 */
package com.mi.drariro.core;

import com.mi.drariro.core.connection.IRequestData;
import com.mi.drariro.core.connection.IRequestDataConverter;

public class Request {
    private final IRequestData requestData;
    private final boolean needResponse;
    /**
     * Boxed so it can be null, which is the Builder's value when no timeout was set.
     */
    private final Integer timeout;
    private final IRequestDataConverter requestDataConverter;

    public IRequestData getRequestData() {
        return requestData;
    }

    public IRequestDataConverter getRequestDataConverter() {
        return requestDataConverter;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public boolean isNeedResponse() {
        return needResponse;
    }

    /**
     * The payload and converter objects are passed by reference, so the derived request shares
     * them with this one.
     */
    public Builder newBuilder() {
        return new Builder()
                .setRequestData(requestData)
                .setNeedResponse(needResponse)
                .setTimeout(timeout)
                .setRequestDataConverter(requestDataConverter);
    }

    @Override
    public String toString() {
        // The converter is left out of the text.
        return "Request{" + "requestData=" + requestData + ", needResponse=" + needResponse + ", timeout=" + timeout + '}';
    }

    private Request(IRequestData requestData, boolean needResponse, Integer timeout, IRequestDataConverter requestDataConverter) {
        this.requestData = requestData;
        this.needResponse = needResponse;
        this.timeout = timeout;
        this.requestDataConverter = requestDataConverter;
    }


    public static class Builder {
        private IRequestData requestData;
        private boolean needResponse = true;
        private Integer timeout = null;
        private IRequestDataConverter requestDataConverter;

        /**
         * No field is checked, so a request without a payload or converter can be built.
         */
        public Request build() {
            return new Request(requestData, needResponse, timeout, requestDataConverter);
        }

        public Builder setNeedResponse(boolean needResponse) {
            this.needResponse = needResponse;
            return this;
        }

        public Builder setRequestData(IRequestData requestData) {
            this.requestData = requestData;
            return this;
        }

        public Builder setRequestDataConverter(IRequestDataConverter requestDataConverter) {
            this.requestDataConverter = requestDataConverter;
            return this;
        }

        public Builder setTimeout(Integer timeout) {
            this.timeout = timeout;
            return this;
        }
    }
}
