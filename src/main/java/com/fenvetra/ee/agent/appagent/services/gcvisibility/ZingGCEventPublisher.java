/*
 * Publishes per-cycle metrics for the two Zing collectors from a JMX GC notification. The argument
 * must be CompositeData holding the collector name and a nested gcDetails record with the
 * live-set, garbage-collected and running-percentage values. Sizes are converted to megabytes and
 * the percentage is rounded. The collector name picks which three reporters from the shared map
 * receive the values: the new-generation set, the old-generation set, or none for any other
 * collector.
 */
package com.fenvetra.ee.agent.appagent.services.gcvisibility;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

import javax.management.openmbean.CompositeData;

public class  ZingGCEventPublisher implements GCEventPublisher
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.GCVisibility.ZingGCEventPublisher");

    private final Map<String,IMetricReporter> zingReporters;
	
	public ZingGCEventPublisher( Map<String,IMetricReporter>  zingReporters)
	{
		this.zingReporters = zingReporters;
	}
	@Override
	public void publishGCMetrics(Object gcNotificationInfo)
	{	
		CompositeData cd = (CompositeData)gcNotificationInfo;	
		String gcName = (String) cd.get("collectorName");	
		CompositeData gcDetails = (CompositeData) cd.get("gcDetails");	
		Object liveSet = gcDetails.get("liveInGeneration");
		Object gcCollected = gcDetails.get("garbageCollected");
		Object collectorRunningPercentage = gcDetails.get("percentageOfTimeCollectorIsRunning");
		
		// Math.round on a double returns a long, so the variable now holds a boxed Long, which the
		// Long casts below rely on; 12.6 becomes 13.
		collectorRunningPercentage = Math.round(((Double)collectorRunningPercentage).doubleValue());
		
		// sizes are reported in MB
		if(GCUtility.isGPGCNewCollector(gcName))
		{
			// Each key must be present in the map given to the constructor, because a missing key
			// yields null and the report call then throws.
			zingReporters.get("zingNewGCPercentageRunningReporter").report(((Long)collectorRunningPercentage).longValue());
			zingReporters.get("zingNewLiveSetReporter").report(((Long)liveSet).longValue() / 1048576L);
			zingReporters.get("zingNewGarbageCollectedReporter").report(((Long)gcCollected).longValue() / 1048576L);
		}
		else if(GCUtility.isGPGCOldCollector(gcName))
		{
			zingReporters.get("zingOldGCPercentageRunningReporter").report(((Long)collectorRunningPercentage).longValue());
			zingReporters.get("zingOldLiveSetReporter").report(((Long)liveSet).longValue() / 1048576L);
			zingReporters.get("zingOldGarbageCollectedReporter").report(((Long)gcCollected).longValue() / 1048576L);
		}
		

        // This runs for every collector name, including those that matched neither branch, and
        // repeats the megabyte conversion for display.
        if (logger.isDebugEnabled())
        {
            logger.debugParams("Garbage collector Name = {}, Percentage of time collector running in this GC cycle = {}, Live Set (Not know as dead) (MB) = {}, GarbageCollected (MB) = {} "
            		,new Object[]{gcName,collectorRunningPercentage,((Long)liveSet).longValue() / 1048576L, ((Long)gcCollected).longValue() / 1048576L});            
        }

	}

}
