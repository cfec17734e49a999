/*
 * Runs as a scheduled agent task that takes every aggregated raw metric from the aggregator
 * factory and hands it to the metric reporter, stamped with a minute in controller time. Each run
 * checks the service's block and enable flags and a 15-second minimum gap, then notifies observers
 * at the start and end of the attempt. It finishes by comparing the time-skew snapshot with the
 * cached one, and when they differ it asks the service to reschedule the task. nextTimeslice
 * applies the same shift and rounding to predict the next slice's timestamp.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.RawMetrics;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.Date;
import java.util.Observable;

/**
 * Aggregates raw metrics and hands them to the metric reporter per timeslice,
 * at most once every 15 seconds.
 */
class MetricAggregator extends Observable implements IAgentRunnable
{
    private static final int minTimeBetweenAggregationInMillis = 15 * 1000; //15 SECONDS

    //timeslice timestamps are shifted back by this amount
    private static final long METRIC_TIMESTAMP_ADJUSTMENT_FACTOR = 60 * 1000;//1min

    private final MetricGenerationService mgs;
    /**
     * Long.MIN_VALUE means no aggregation yet. Adding 15000 to it still gives a huge negative
     * value, so the first run always passes the gap check, and nextTimeslice falls back to the
     * current time.
     */
    private long lastAggregatedTime = Long.MIN_VALUE;
    /**
     * The skew used for every timestamp. It is taken at construction and replaced only in run's
     * finally block when a newer snapshot differs.
     */
    private ControllerTimeSkewSnapshot cachedSkewSnapshot = null;

    MetricAggregator(MetricGenerationService mgs)
    {
        this.mgs = mgs;
        this.cachedSkewSnapshot = mgs.getSkewHandler().getTimeSkewSnapshot();
    }

    @Override
    public void run()
    {
        ILogger mgsLogger = mgs.getLogger();

        if (mgs.isBlockMetricDataAggregation())
        {
            mgsLogger.trace("MetricGenerationService is disabled");
            return;
        }

        if (!mgs.isMetricDataAggregation())
        {
            mgsLogger.debug("Metric aggregation is disabled");
            return;
        }

        // Check to make sure it's not too early to aggregate
        if (ClockUtils.getCurrentTime() < (lastAggregatedTime + minTimeBetweenAggregationInMillis))
        {
            // An early return skips the observer notifications and the skew comparison.
            return;
        }

        // Take the latest skew snapshot once; the task is rescheduled if it differs from the cached one
        ControllerTimeSkewSnapshot oldSnapshot = cachedSkewSnapshot;
        // Read before aggregating; this run still stamps its slice with the cached snapshot, and
        // the new one applies from the next run.
        ControllerTimeSkewSnapshot latestSnapshot = mgs.getSkewHandler().getTimeSkewSnapshot();

        try
        {
            setChanged();
            notifyObservers(MetricGenerationService.METRIC_AGGREGATOR_RUN_BEGIN);

            RawMetrics metrics = mgs.getMetricAggregatorFactory()
                    .aggregateAll(0, mgsLogger);

            long currentTime = ClockUtils.getCurrentTime();
            // Only set after aggregateAll returns, so a run that throws there leaves the gap open
            // for the next scheduled run.
            this.lastAggregatedTime = currentTime;

            Date timestamp = timestampForSlice(currentTime);

            if (mgsLogger.isDebugEnabled())
            {
                mgsLogger.debug("Running Metric Aggregator at agent time: " + ClockUtils.getFormattedTime() + " metric timestamp: " + timestamp + " current time: " + currentTime + " time skew: " + cachedSkewSnapshot.adjustForSkew(currentTime));
            }
            if (mgsLogger.isTraceEnabled())
            {
                mgsLogger.trace("MetricAggregator :: Putting " + metrics.getRegisteredMetrics().length + " registered metrics and " + metrics.getUnregisteredMetrics().length
                        + " unregistered metrics to publish queue for the timeslice.");
            }

            mgs.getMetricReporter().collectMetrics(new MetricsForTimeslice(timestamp, metrics));
        }
        catch (Throwable e)
        {
            mgsLogger.error("Error aggregating metrics", e);
        }
        finally
        {
            setChanged();
            notifyObservers(MetricGenerationService.METRIC_AGGREGATOR_RUN_END);
            // Runs even when aggregation throws, so a skew change always triggers a reschedule.
            if (!oldSnapshot.equals(latestSnapshot))
            {
                cachedSkewSnapshot = latestSnapshot;
                mgs.rescheduleAggregatorTask(latestSnapshot);
            }
        }
    }

    private Date timestampForSlice(long timeMillis)
    {
        // this time is in agent time, we need controller time for reporting to controller     
        long skewAdjustedTimesliceStartTimestamp = cachedSkewSnapshot.adjustForSkew(timeMillis);
        // rounding time to 1 minute below ensures roll over to next minute
        skewAdjustedTimesliceStartTimestamp -= METRIC_TIMESTAMP_ADJUSTMENT_FACTOR;

        return ClockUtilsHelper.getDateRoundedToMinute(skewAdjustedTimesliceStartTimestamp);
    }

    Date nextTimeslice()
    {
        long aggregatedTime = (lastAggregatedTime == Long.MIN_VALUE ? ClockUtils.getCurrentTime() : lastAggregatedTime);
        // Adding 60000 cancels the shift in timestampForSlice. If the last aggregation was at
        // 12:05:40, the result is the rounded value of 12:05:40, one minute past that run's own
        // stamp.
        return timestampForSlice(aggregatedTime + METRIC_TIMESTAMP_ADJUSTMENT_FACTOR);
    }

    protected void clearLastAggregatedTime()
    {
        // After a reset, the next run is not held back by the 15-second gap, and nextTimeslice
        // uses the current time.
        this.lastAggregatedTime = Long.MIN_VALUE;
    }   
}
