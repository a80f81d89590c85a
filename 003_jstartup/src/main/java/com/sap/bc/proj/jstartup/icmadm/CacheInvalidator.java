/*
 * Pairs a match string with a match kind for IcmAdm.invalidateCacheEntries, which passes the array
 * to native code and rejects ETAG_PREFIX with IcmAdmWrongParam. The kind is kept as an int code
 * from 1 to 5 and turned back into the enum on each read.
 */
package com.sap.bc.proj.jstartup.icmadm;

public class CacheInvalidator {
	public static enum Type {
		CACHE_KEY, URL, URL_PREFIX, ETAG, ETAG_PREFIX;
	}
	/**
	 * Any code outside 1 to 4, such as 0 or 9, reads back as ETAG_PREFIX.
	 */
	private static Type mapInt2Inval(int invalInt) {
		if (invalInt == 1)
			return Type.CACHE_KEY;
		else if (invalInt == 2)
			return Type.URL;
		else if (invalInt == 3)
			return Type.URL_PREFIX;
		else if (invalInt == 4)
			return Type.ETAG;
		else return Type.ETAG_PREFIX;
	}
	/**
	 * ETAG_PREFIX and null both fall through to 5.
	 */
	private static int mapInval2Int(Type inval) {
		if (inval == Type.CACHE_KEY)
			return 1;
		else if (inval == Type.URL)
			return 2;
		else if (inval == Type.URL_PREFIX)
			return 3;
		else if (inval == Type.ETAG)
			return 4;
		else return 5;
	}
    String           invalString;
    int              invalInt;

    private CacheInvalidator(String invalString, int invalInt) {
        this.invalString = invalString;
        this.invalInt = invalInt;
    }

    public CacheInvalidator(String invalString, Type invalType) {
        this(invalString, mapInval2Int(invalType));
    }

    public String getInvalString() {
        return invalString;
    }

    public void setInvalString(String invalStr) {
        this.invalString = invalStr;
    }

    public Type getInvalType() {
        return mapInt2Inval(invalInt);
    }

    public void setInvalType(Type invalType) {
        this.invalInt = mapInval2Int(invalType);
    }
}
