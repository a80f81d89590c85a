/*
 * Creates guids through two natives bound at class load: one fills a 16-byte buffer and one
 * renders it as a string. Its main method times how long a given number of creations takes.
 */
package com.sap.bc.proj.jstartup;

public abstract class JStartupGuidFactory {

    static {
      JStartupNatives.registerNatives(JStartupGuidFactory.class);
    }

    private static final native void nativeCreateGuid(byte[] guid);
    private static final native String nativeConvertGuid(byte[] guid);

    protected static final void createGuid(byte[] guid) {
      try {
          nativeCreateGuid(guid);
        }
      catch (UnsatisfiedLinkError ule) {
      }
    }

    protected static final String convertGuid(byte[] guid) {
      try {
          return nativeConvertGuid(guid);
        }
      catch (UnsatisfiedLinkError ule) {
          // The string form is empty when the native is not bound.
          return "";
      }
    }

    public static JStartupGuid newGuid() {
      return new JStartupGuid();
    }

    // Self test: measures the time needed to create a number of guids
    public static void main(String[] args)
    {
        long loop=1000000;
        JStartupGuid guidObj = newGuid();
        System.out.println("Created guid: "+guidObj.toString());
        if(args.length>0)
        {
            // The optional first argument sets the loop count; a non-numeric value throws
            // NumberFormatException, which is not caught.
            Long argl = new Long(args[0]);
            loop=argl.longValue();
        }
        long t1 = System.currentTimeMillis();
        // Each iteration creates a guid without converting it, so the time covers creation only.
        for(long i=0; i<loop; i++) {
          newGuid();
        }
        long t2 = System.currentTimeMillis();
        System.out.println("Take " + (t2-t1)+" msec for "+loop+" guids");
	System.exit(0);
    }
}
