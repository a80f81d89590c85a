/*
 * Describes one native shared memory table as an immutable snapshot of its type, size, used count
 * and peak, and gives printable names for the table type codes. Snapshots come from the native
 * getInfo methods or from code in this package, such as ShmNoMemoryException.
 */
package com.sap.bc.proj.jstartup.sadm;

import com.sap.bc.proj.jstartup.JStartupNatives;

public class ShmTableInfo {

    /**
     * Table type codes passed to getInfo and getName. getName names 1 to 14 and treats 0 as
     * unknown.
     */
    public static final int NONE = 0;

    public static final int PROCESS = 1;

    public static final int VMCINFO = 2;

    public static final int THREAD = 3;

    public static final int APPLICATION = 4;

    public static final int EJB = 5;

    public static final int BRSESSION = 6;

    public static final int WEBSESSION = 7;

    public static final int ROCONNECTION = 8;

    public static final int EJBSESSION = 9;

    public static final int ALIAS = 10;

    public static final int CACHE = 11;

    public static final int ACCPOINT = 12;

    public static final int DEBUG = 13;

    public static final int APPREF = 14;

    static {

        // Native Initialization
        JStartupNatives.registerNatives(ShmTableInfo.class);

        // nativeInit runs only after registerNatives has bound the native methods.
        nativeInit();
    }

    private static native void nativeInit();

    /**
     * Public and final, so a snapshot never changes after construction.
     */
    public final int type, size, used, peak;

    /**
     * Package-private, so code outside this package cannot construct instances directly.
     */
    ShmTableInfo(final int type, final int size, final int used, final int peak) {
        this.type = type;
        this.size = size;
        this.used = used;
        this.peak = peak;
    }

    /**
     * Gives the printable name of a descriptor.
     * 
     * @param type
     *            int
     * @return String
     * 
     */
    public static String getName(final int type) {

        switch (type) {
        case PROCESS:
            return "process table";
        case VMCINFO:
            return "VM info table";
        case THREAD:
            return "thread table";
        case APPLICATION:
            return "application table";
        case EJB:
            return "EJB table";
        case BRSESSION:
            return "browser session table";
        case WEBSESSION:
            return "web session table";
        case ROCONNECTION:
            return "remote object connection table";
        case EJBSESSION:
            return "EJB session table";
        case ALIAS:
            return "web alias table";
        case CACHE:
            return "cache table";
        case ACCPOINT:
            return "access point table";
        case DEBUG:
            return "debuggging array";
        case APPREF:
            return "application reference table";
        default:
            // Any other code, 0 included, yields its number, so 15 gives UNKNOWN TYPE (15).
            return "UNKNOWN TYPE (" + type + ")";
        }

    }

    /**
     * Gives a set of table descriptors.
     * 
     * @param types
     *            int[]
     * @return ShmTableInfo[]
     * 
     */
    public static native ShmTableInfo[] getInfo(int[] types);
    
    public static native ShmTableInfo getInfo(int type);

    /**
     * Prints the type by name rather than number, so type 9 appears as EJB session table.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("ShmTableInfo[type=");
        result.append(getName(type));
        result.append(",size=");
        result.append(size);
        result.append(",used=");
        result.append(used);
        result.append(",peak=");
        result.append(peak);
        result.append("]");
        return result.toString();
    }

}
