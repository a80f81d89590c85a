/*
 * Read-only snapshot of one cache entry: IcmAdm.getAllCacheEntries takes an array of them from its
 * native call and returns them as a list. Both constructors are private, so no shown Java code
 * builds one. The fields are package-private and are only read through the getters.
 */
package com.sap.bc.proj.jstartup.icmadm;

import java.util.Date;

public class CacheEntry {
    String url;
    String cacheKey;
    int    responseSize;
    Date   creationDate;
    Date   validUntil;
    Date   lastAccessed;
    int    cacheID;

    private CacheEntry() {
    }

    private CacheEntry(String url, String cacheKey, int responseSize,
                       Date creationDate, Date validUntil, Date lastAccessed,
                       int cacheID) {
        this.url = url;
        this.cacheKey = cacheKey;
        this.responseSize = responseSize;
        this.creationDate = creationDate;
        this.validUntil = validUntil;
        this.lastAccessed = lastAccessed;
        this.cacheID = cacheID;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the responseSize field, as an int.
     */
    public int getSize() {
        return responseSize;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public Date getLastAccessed() {
        return lastAccessed;
    }

    public int getCacheID() {
        return cacheID;
    }
}
