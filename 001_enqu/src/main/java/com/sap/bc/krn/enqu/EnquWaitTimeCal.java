package com.sap.bc.krn.enqu;

/**
 * Calculates the waiting times between the tries of a lock request with timeout
 * (see EnquLocktableClient.lockOpTimeout); EnquDefWaitTimeCal is the default.
 */
public interface EnquWaitTimeCal {
  /**
   * Called once before the tries of one request start.
   */
  public void initialize(EnquStatistic Statistic, int Timeout);

  /**
   * Returns the time in milliseconds to wait before the next try.
   */
  public int getWaitTime(int WaitTimeIndex);
}
