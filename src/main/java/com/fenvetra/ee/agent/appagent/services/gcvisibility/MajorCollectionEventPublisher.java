/*
 * Turns one tenured-generation collection record into two megabyte metrics: the live data left
 * after the collection is always reported, and the reclaimed amount is reported only when it is
 * positive. The state argument must be an AbstractGCStateRecorder or the cast throws, and both
 * reporters are fixed at construction.
 */
package com.fenvetra.ee.agent.appagent.services.gcvisibility;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class  MajorCollectionEventPublisher implements GCEventPublisher
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.GCVisibility.MajorCollectionEventPublisher");
    private final IMetricReporter tenuredGenLiveDataRateReporter;
	private final IMetricReporter oldGenFreedMemoryrateReporter;

	
	public MajorCollectionEventPublisher( IMetricReporter tgLivedatarateReportor,
										  IMetricReporter ogfmAllocationrateReportor)
	{
	    this.tenuredGenLiveDataRateReporter = tgLivedatarateReportor;
		this.oldGenFreedMemoryrateReporter  = ogfmAllocationrateReportor;
	}
	@Override
	public void publishGCMetrics(Object gcstate)
	{	
        GCDetail ogcdetail = ((AbstractGCStateRecorder)gcstate).getTenuredGenDetails();
        
        long ogReclaimed = ogcdetail.getReclaimed(); 

        // bytes to MB
        long livedata = ogcdetail.afterGC / 1048576L;
        long ogfreeMemRate = 0;
        // Integer division truncates, so 1,572,864 bytes of live data reports 1.
        tenuredGenLiveDataRateReporter.report(livedata);

        // A zero or negative reclaim skips the freed-memory report, and the debug line then shows
        // 0; 3,145,728 bytes reclaimed reports 3.
        if (ogReclaimed > 0) {
        	ogfreeMemRate = ogReclaimed / 1048576L;
        	oldGenFreedMemoryrateReporter.report(ogfreeMemRate);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("live data = " + livedata + " , ogen-free-rate = " + ogfreeMemRate);
        }

	}

}
