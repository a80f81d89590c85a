/*
 * Stand-in for the application server's thread manager type (outside code, not available here).
 * EnquLocktableClient's 6-argument constructor takes one and ignores it; no member is called.
 */
package com.sap.engine.core.thread;

public interface ThreadManager {
}
