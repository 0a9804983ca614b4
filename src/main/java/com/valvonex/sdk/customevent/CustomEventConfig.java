package com.valvonex.sdk.customevent;

import com.valvonex.sdk.ad.AdEngine;
import com.valvonex.sdk.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the configuration needed for a third party ad network custom event.
 * Holds everything needed to load one third party custom event, plus the tracking URLs to ping
 * at each stage.
 */
public class CustomEventConfig {

    private String className = null;
    private String data = null;
    private List<String> adRequestedTrackingUrlList = new ArrayList<String>();
    private List<String> adReceivedTrackingUrlList = new ArrayList<String>();
    private List<String> adUsedTrackingUrlList = new ArrayList<String>();
    private boolean isMediatedAd = false;
    private String requestToken = null;
    private long expirationTime = 0L;
    private long customJsPassbackTimeout = 0L;
    /**
     * The only constructor always overwrites this default with its timeout argument.
     */
    private long loadCustomEventTimeout = 6000L;
    private AdEngine adEngine = null;
    private double adWidth;
    private double adHeight;

    /**
     * Creates a new CustomEventConfig instance from the prescribed parameters.
     *
     * @param className           Name of class of the third party ad network custom event handler
     * @param data                Data received from third party ad server for use by the custom event handler, e.g. ad tag data
     * @param requestedTrackingUrlList      the list of tracking URLs to be pinged when ads are requested from this custom event
     * @param receivedTrackingUrlList       the list of tracking URLs to be pinged when ads are received from this custom event
     * @param usedTrackingUrlList           the list of tracking URLs to be pinged when ads are used from this custom event
     * @param adEngine            ad engine to be used for mediated ads
     * @param timeout             how long to allow the third party network ad request to proceed before canceling the request
     * @param adWidth             ad width of this cached ad config instance
     * @param adHeight            ad height of this cached ad config instance
     */
    public CustomEventConfig(
            String className, String data,
            List<String> requestedTrackingUrlList, List<String> receivedTrackingUrlList, List<String> usedTrackingUrlList,
            AdEngine adEngine, long timeout, double adWidth, double adHeight)
    {
        this.className = className;
        this.data = data;
        // The lists are copied, so later changes to the caller's lists do not affect this config.
        // A null list argument throws NullPointerException.
        this.adRequestedTrackingUrlList.addAll(requestedTrackingUrlList);
        this.adReceivedTrackingUrlList.addAll(receivedTrackingUrlList);
        this.adUsedTrackingUrlList.addAll(usedTrackingUrlList);
        this.adEngine = adEngine;
        this.loadCustomEventTimeout = timeout;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
    }

    public String getClassName() {
        return this.className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Returns the internal list, not a copy; changes made through it affect equals.
     */
    public List<String> getAdRequestedTrackingUrlList()
    {
        return this.adRequestedTrackingUrlList;
    }

    public List<String> getAdReceivedTrackingUrlList()
    {
        return this.adReceivedTrackingUrlList;
    }

    public List<String> getAdUsedTrackingUrlList()
    {
        return this.adUsedTrackingUrlList;
    }

    public AdEngine getAdEngine()
    {
        return this.adEngine;
    }


    public String getRequestToken()
    {
        return requestToken;
    }

    public void setRequestToken(String requestToken)
    {
        this.requestToken = requestToken;
    }

    public long getExpirationTime()
    {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime)
    {
        this.expirationTime = expirationTime;
    }

    public long getCustomJsPassbackTimeout()
    {
        return customJsPassbackTimeout;
    }

    public void setCustomJsPassbackTimeout(long customJsPassbackTimeout)
    {
        this.customJsPassbackTimeout = customJsPassbackTimeout;
    }

    public long getLoadCustomEventTimeout()
    {
        return loadCustomEventTimeout;
    }

    public void setLoadCustomEventTimeout(long timeout)
    {
        this.loadCustomEventTimeout = timeout;
    }

    public double getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(double adWidth) {
        this.adWidth = adWidth;
    }

    public double getAdHeight() {
        return adHeight;
    }

    public void setAdHeight(double adHeight) {
        this.adHeight = adHeight;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Exact class match, so an instance of a subclass never equals a CustomEventConfig.
        if (object == null || CustomEventConfig.class != object.getClass()) {
            return false;
        }

        CustomEventConfig that = (CustomEventConfig) object;

        // adEngine, adWidth and adHeight are not compared. isMediatedAd has no setter, so it is
        // always false on both sides.
        return isMediatedAd == that.isMediatedAd
                && expirationTime == that.expirationTime
                && customJsPassbackTimeout == that.customJsPassbackTimeout
                && loadCustomEventTimeout == that.loadCustomEventTimeout
                && Util.objectEquals(className, that.className)
                && Util.objectEquals(data, that.data)
                && Util.objectEquals(adRequestedTrackingUrlList, that.adRequestedTrackingUrlList)
                && Util.objectEquals(adReceivedTrackingUrlList, that.adReceivedTrackingUrlList)
                && Util.objectEquals(adUsedTrackingUrlList, that.adUsedTrackingUrlList)
                && Util.objectEquals(requestToken, that.requestToken);
    }

    @Override
    public int hashCode() {
        // Hashes only className and data. Both are compared in equals, so equal configs always
        // hash equally.
        int result = 217 + (className == null ? 0 : className.hashCode());
        result = (31 * result) + (data == null ? 0 : data.hashCode());
        return result;
    }
}
