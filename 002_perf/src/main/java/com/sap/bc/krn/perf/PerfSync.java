package com.sap.bc.krn.perf;

/**
 * Lock object around the loading of PerfTimes' native layer.
 */
class PerfSync {
    static final Object o = new Object();
}
