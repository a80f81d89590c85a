package com.sap.bc.krn.enqu;

// simple default WaitTimeCalculator

public class EnquDefWaitTimeCal implements EnquWaitTimeCal {
  private int mMinWaitTime;
  private int mMaxWaitTime;
  private double mGradient;
  private int mCurrentValue;

  // to configure minimum and maximum waittime in milliseconds
  EnquDefWaitTimeCal(int MinWaitTime, int MaxWaitTime, double Gradient) {
    // Each limit is clamped to 10..5000 ms on its own. If min ends up above max, getWaitTime never
    // grows the value and always returns min.
    mMinWaitTime = MinWaitTime;
    mMinWaitTime = Math.max(mMinWaitTime, 10);      //  0.01 sec
    mMinWaitTime = Math.min(mMinWaitTime, 5000);    //  5    sec

    mMaxWaitTime = MaxWaitTime;
    mMaxWaitTime = Math.max(mMaxWaitTime, 10);      //  0.01 sec
    mMaxWaitTime = Math.min(mMaxWaitTime, 5000);    //  5    sec

    // The gradient is clamped to 1.1..14.0, so the int result still grows at each step: 10 ms with
    // 1.1 gives 11, 12, 13.
    mGradient = Gradient;
    mGradient = Math.max(mGradient, 1.1);
    mGradient = Math.min(mGradient, 14.0);
  }

  /**
   * Restarts the sequence at the minimum wait time.
   */
  public void initialize(EnquStatistic Statistic,
                         int Timeout) {
    int NoOfValues = Statistic.getNoOfValues();
    if (NoOfValues > 46) {
      int w = Statistic.getValue(45);               //  last enq entry  warning wait time
      int c = Statistic.getValue(46);               //  last enq entry  critical wait time
    }
    mCurrentValue = mMinWaitTime;
  }

  /**
   * Every call except index 1 multiplies the value by the gradient, capped at max. The first such
   * call after initialize returns min*gradient, not min.
   */
  public int getWaitTime(int WaitTimeIndex) {
    // index 1 keeps the current value unchanged
    if ((mCurrentValue < mMaxWaitTime) &&
        (WaitTimeIndex != 1)) {
      // exponential growth up to the maximum
      mCurrentValue = Math.min((int)(mCurrentValue*mGradient), mMaxWaitTime);
    }
    return(mCurrentValue);
  }
}
