/*
 * Turns one young-generation collection record into up to three megabyte metrics, reading both the
 * young and tenured details of the same AbstractGCStateRecorder. The young generation's initial
 * change is always reported as allocation. Old-generation growth, seen as a negative reclaim, is
 * reported as promotion. When the young generation reclaimed anything, the young and old reclaims
 * are summed and reported as freed memory.
 */
package com.fenvetra.ee.agent.appagent.services.gcvisibility;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class  MinorCollectionEventPublisher implements GCEventPublisher
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.GCVisibility.MinorCollectionEventPublisher");

    private final IMetricReporter ygAllocationrateReporter ;
	private final IMetricReporter tgPromotionrateReporter ;
	private final IMetricReporter ygFreedMemoryRateReporter ;
	
	public MinorCollectionEventPublisher(IMetricReporter ygAllocationrateReportor,
										 IMetricReporter tgPromotionrateReportor,
										 IMetricReporter ygfmAllocationrateReportor)
	{
	    this.ygAllocationrateReporter = ygAllocationrateReportor;
		this.tgPromotionrateReporter  = tgPromotionrateReportor;
		this.ygFreedMemoryRateReporter  = ygfmAllocationrateReportor;
	}
	@Override
	public void publishGCMetrics(Object gcstate)
	{		
        GCDetail ygcdetail = ((AbstractGCStateRecorder)gcstate).getYoungGenDetails();
        GCDetail ogcdetail = ((AbstractGCStateRecorder)gcstate).getTenuredGenDetails();
        
        long ygReclaimed = ygcdetail.getReclaimed();
        long ogReclaimed = ogcdetail.getReclaimed();   

        long allocationRate = 0;
        long promotionRate  = 0;
        long freeMemory = 0;
        long freedMemRate = 0;
        
        // bytes to MB
        allocationRate = ygcdetail.getInitialChange() / 1048576L;
        ygAllocationrateReporter.report(allocationRate);

        // a negative old-gen reclaim means the old generation grew by promotion
        if (ogReclaimed < 0)
        {
            // Negating before the division gives a positive amount: an ogReclaimed of -2,097,152
            // becomes 2,097,152 and reports 2.
            promotionRate = -1 * ogReclaimed / 1048576L;
        	tgPromotionrateReporter.report(promotionRate);
        }

        if (ygReclaimed > 0 )
        {
            
            // ogReclaimed may be negative here, so promoted bytes lower the freed total: a young
            // reclaim of 10,485,760 and an old reclaim of -2,097,152 give 8,388,608 bytes,
            // reported as 8.
            freeMemory = ygReclaimed + ogReclaimed ;
            freedMemRate = freeMemory / 1048576L;
            ygFreedMemoryRateReporter.report(freedMemRate);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("allocation rate = " + allocationRate + "promotion rate = " + promotionRate + " , ygen-free-rate = " + freedMemRate);
        }
	}

}
