/*
 * An IOException for FCA errors that, when the jstart/FCAException/dumpStack setting is true,
 * writes itself with its stack trace as a warning to the framework trace on each construction.
 */
package com.sap.bc.proj.jstartup.fca;

import com.sap.bc.proj.jstartup.JStartupFramework;

import java.io.IOException;

public class FCAException extends IOException {

	static final long serialVersionUID = 7529317758527739726L;
	private static final boolean dumpStack;

	static {
		// A failed lookup keeps the default false, so stack dumps stay off and only the lookup
		// error is traced.
		boolean b = false;
		try {
			b = JStartupFramework.getBoolean("jstart/FCAException/dumpStack",
					false);
		} catch (Exception e) {
			JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, e);
		}
		dumpStack = b;
		if (dumpStack)
            JStartupFramework.dpTrace(1, "*** INFO => FCAException with stack dump.");
		
	}

	public FCAException(String msg) {
		super(msg);
		if (dumpStack)
			JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, this);
	}

	public FCAException() {
		if (dumpStack)
			JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, this);
	}
}
