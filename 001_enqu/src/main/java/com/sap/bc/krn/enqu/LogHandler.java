/*
 * Logging sink; the shown callers log info only when getLogLevel exceeds 1.
 */
package com.sap.bc.krn.enqu;

public interface LogHandler
{
	void logTrace(int level, String msg);
	void logInfo(String msg);
	void logError(String msg);

	int getLogLevel();
}
