package com.sap.bc.krn.perf;

/**
 * Exception of the PerfTimes native layer.
 */
public class PerfException extends Exception {
    private static final long serialVersionUID = 1L;
}
