package com.mi.drariro.sdk.callback;

/**
 * define the interface of getting the device info
 *
 */
public interface DeviceInfoProvider
{
    /**
     * get the IMEI of one device, IMEI maybe null.
     * 
     * imei is sensitive user info, need to get it after getting the permission of user.
     *
     * @return IMEI or null
     */
    public String getIMEI();

    /**
     * get the OAID of one device, OAID maybe null.
     *
     * @return OAID or null
     */
    public String getOAID();

    /**
     * get the GAID of one device, GAID maybe null.
     *
     * @return GAID or null
     */
    public String getGAID();
}
