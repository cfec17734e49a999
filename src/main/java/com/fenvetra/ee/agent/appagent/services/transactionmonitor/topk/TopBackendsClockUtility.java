package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk;

import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;

import java.util.Random;

public class TopBackendsClockUtility {
  private static final int FIVE_MINUTES = 5;
  private static final long NUMBER_OF_MILLIS_IN_FIVE_MIN = FIVE_MINUTES * 60 * 1000;
  private static final Random random = new Random();

  /*
   * This method truncates the timestamp to the 5 minute rounded value of that time.
   */

  protected static long roundDownTimestampToLastFiveMinute(long timestamp) {

    // Example: 10:17:42 gives minute 17, remainder 2, rounded to 10:15.
    int minute = ClockUtilsHelper.getMinute(timestamp);

    // round the time down to the last 5 min mark
    int remainder = minute % FIVE_MINUTES;
    int minuteRounded = minute - remainder;
    return ClockUtilsHelper.getTimeInMillisMinuteRounded(timestamp, minuteRounded);
  }

  // milliseconds from currentTime (optionally skew-adjusted) to the next 5 minute boundary
  protected static long timeToNextFiveMinuteBoundary(long currentTime,
                                           boolean applyTimeSkew,
                                           ControllerTimeSkewSnapshot timeSkewSnapshot) {

    // When skew applies, the boundary is computed in controller time, so the delay lines up with
    // the controller's five-minute buckets.
    currentTime = applyTimeSkew ? timeSkewSnapshot.adjustForSkew(currentTime) : currentTime;

    // Example: at 10:17:30 this is 10:15 plus five minutes minus now, giving 150000 ms; exactly on
    // a boundary it returns a full 300000 ms, never zero.
    return roundDownTimestampToLastFiveMinute(currentTime) + NUMBER_OF_MILLIS_IN_FIVE_MIN - currentTime;
  }

  /**
   * returns a random delay between minDelay (inclusive) and maxDelay (exclusive)
   */
  static int randomDelay(final int minDelay, final int maxDelay) {
    // Equal bounds return directly because nextInt requires a positive bound; maxDelay below
    // minDelay still throws.
    if (minDelay == maxDelay) {
      return minDelay;
    }
    return minDelay + random.nextInt(maxDelay - minDelay);
  }
}
