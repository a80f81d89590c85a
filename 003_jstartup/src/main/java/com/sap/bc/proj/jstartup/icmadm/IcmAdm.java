package com.sap.bc.proj.jstartup.icmadm;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.bc.proj.jstartup.JStartupNatives;

import java.util.ArrayList;

public class IcmAdm {
	private static IcmAdm     mInstance = null;
	private static String     mFirstCallersName = null;
	
	//IcmAdm does not implement a singelton. Instead only the first caller
	//gets permission to create or access the IcmAdm instance.
	//Other callers will get an exception thrown when calling
	//getInstance().
	static { 
		JStartupNatives.registerNatives(IcmAdm.class);
	}
	
	private IcmAdm() { }

    //Returns the class name of the component that called IcmAdm,
    //taken from the stack trace of a thrown exception.
    private static String getCallerName() {
        try {
            throw new Exception("Who called me?");
        }
        catch (Exception e) {
        	// The first frame outside IcmAdm is the caller of getInstance.
        	for (StackTraceElement frame : e.getStackTrace())
        		if (!frame.getClassName().equals(IcmAdm.class.getName()))
        			return frame.getClassName();
        	return null;
        }
    }

    /**
     * False while no name is stored, since equals(null) is false.
     */
    private static boolean checkPermission() {
    	String str = getCallerName();
		if (str.equals(mFirstCallersName))
			return true;
    	return false;		
    }
	
	/**
	 * Static synchronized locks the class, so two first calls cannot both run the native init.
	 */
	public static synchronized IcmAdm getInstance() throws IcmAdmException {
		if (mInstance == null) {
			//create the single IcmAdm instance
			String aParam = JStartupFramework.getParam("icm[J2EE]/enable_icmadm");
			// A missing parameter means disabled; only yes, true or 1, in any letter case, enable
			// it.
			boolean aEnabled = (aParam != null  && 
					(aParam.equalsIgnoreCase("yes") || aParam.equalsIgnoreCase("true") || aParam.equalsIgnoreCase("1"))
					);
    		if (aEnabled) {
    			nativeIcmAdmInit(); //init for native code
    			mInstance = new IcmAdm();
    			// Reached only after the native init succeeds; if it throws, mInstance stays null
    			// and the next call tries again.
    			mFirstCallersName = getCallerName();
	    		return mInstance;
	    	} else {
				// Thrown on every call while disabled, because mInstance is never set.
				throw new IcmAdmException("interface disabled");	    		
	    	}
		}
		//if we already have the one and only instance, only give access if
		//the caller matches mFirstCallersName
        if (checkPermission())  {
    		return mInstance;
        }
        else {	
			throw new IcmAdmException("Permission denied. Your component can not get instance of IcmAdm.");
        }
	}

	public synchronized ArrayList<Service> getAllServices() throws IcmAdmException {
		Service[] arrInfo = nativeGetAllServices();
		// Copies the native array into a new list; an empty array gives an empty list.
		ArrayList<Service> listInfo = new ArrayList<Service>(arrInfo.length);
		for (int i = 0; i < arrInfo.length; ++i) {
			listInfo.add(arrInfo[i]);
		}
		return listInfo;
	}

	public synchronized void setAllServices(ArrayList<Service> listInfo) throws IcmAdmException {
		// The array keeps the list order when passed to native code; an empty list sends an empty
		// array.
		Service[] arrInfo = new Service[listInfo.size()];
		for (int i = 0; i < arrInfo.length; ++i) {
			arrInfo[i] = listInfo.get(i);
		}
		nativeSetAllServices(arrInfo);
	}

	public synchronized ArrayList<CacheEntry> getAllCacheEntries() throws IcmAdmException {
		CacheEntry[] arrInfo = nativeGetCacheAllInfo();
		ArrayList<CacheEntry> listInfo = new ArrayList<CacheEntry>(arrInfo.length);
		for (int i = 0; i < arrInfo.length; ++i) {
			listInfo.add(arrInfo[i]);
		}
		return listInfo;
	}
	public synchronized void invalidateCacheEntries(ArrayList<CacheInvalidator> listInval) throws IcmAdmException {
		// Every entry is checked before the native call, so a single ETAG_PREFIX rejects the whole
		// list and nothing is invalidated.
		CacheInvalidator[] paraList = new CacheInvalidator[listInval.size()];
		for (int i = 0; i < listInval.size(); ++i) {
			if (listInval.get(i).getInvalType() == CacheInvalidator.Type.ETAG_PREFIX) {
				throw new IcmAdmWrongParam("CacheInvalidator.Type.ETAG_PREFIX currently not implemented");
			}
			paraList[i] = listInval.get(i);
		}
		nativeInvalidateCache(paraList);
	}

	/**
	 * Invalidate all cache entries for this node.
	 * @throws IcmAdmException
	 */
	public synchronized void invalidateAllCacheEntries() throws IcmAdmException {
		nativeInvalidateAllCache();
	}
	
	// native interface
	
	private native static void nativeIcmAdmInit() throws IcmAdmException;
	private native static Service[] nativeGetAllServices() throws IcmAdmException;
	private native static void nativeSetAllServices(Service[] arrInfo) throws IcmAdmException;
	
	private native static CacheEntry[] nativeGetCacheAllInfo() throws IcmAdmException;

	private native static void nativeInvalidateCache(CacheInvalidator[] listInval) throws IcmAdmException;
	private native static void nativeInvalidateAllCache() throws IcmAdmException;
}
