package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * A counter of one component (tier) of one type, reported under the component's overall
 * application performance metrics. Subclasses add the exit call or caller to the path. Instances
 * may be pooled: release hands the instance back, recycle clears it.
 */
public class ComponentPerformanceCounter
{
    /**
     * Fields are not final so a pooled instance can be reset by recycle and filled again.
     */
    protected long reportingComponentID;
    protected String asyncActivityAddId;
    protected BTPerformanceCounterType type;
    protected boolean canRecycleField = true;

    public ComponentPerformanceCounter(long reportingComponentID, String asyncActivityAddId, BTPerformanceCounterType type)
    {
        this.reportingComponentID = reportingComponentID;
        this.asyncActivityAddId = asyncActivityAddId;
        this.type = type;
    }

    public long getReportingComponentID()
    {
        return reportingComponentID;
    }

    public BTPerformanceCounterType getType()
    {
        return type;
    }

    public String getAsyncActivityAddId()
    {
        return asyncActivityAddId;
    }

    public void setCanRecycle(boolean canRecycle)
    {
        this.canRecycleField = canRecycle;
    }

    /**
     * "Overall Application Performance|&lt;component&gt;", plus the async activity when the counter
     * belongs to one.
     */
    protected CategoryNav generateMetricRoot()
    {
        CategoryNav root = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
        root.addMetricLink(String.valueOf(reportingComponentID));
        // Async counters get their own "Thread Tasks" branch, so they never merge with the
        // synchronous counter of the same component.
        if (asyncActivityAddId != null)
        {
            root.addMetricLink("Thread Tasks", asyncActivityAddId);
        }
        return root;
    }

    public AgentRawMetricIdentifier generateMetricIdentifier()
    {
        // The counter's type ID becomes the last element of the path.
        PerformanceCounter counter = new PerformanceCounter(generateMetricRoot(), BTPerformanceCounterTypeHelper.getID(type));
        return MetricCounterUtil.generateMetricIdentifier(counter.getStringRepresentation(), type);
    }

    /**
     * Further metrics the same value is reported under; none by default.
     */
    public AgentRawMetricIdentifier[] generateOtherMetricIdentifiers()
    {
        return new AgentRawMetricIdentifier[0];
    }

    /** Hands a pooled instance back; plain instances are simply dropped. */
    public void release()
    {
    }

    /**
     * After this, equals and hashCode see ID 0 and nulls until the instance is filled again.
     */
    protected void recycle()
    {
        this.reportingComponentID = 0;
        this.asyncActivityAddId = null;
        this.type = null;
    }

    @Override
    public int hashCode()
    {
        int result = 17;
        // Folds the 64-bit ID into an int by XOR of its halves, so IDs differing only in the upper
        // 32 bits still hash apart.
        result = 37 * result + (int) (reportingComponentID ^ (reportingComponentID >>> 32));
        result = 37 * result + (type == null ? 0 : type.hashCode());
        // Null type and async ID hash as 0, so a recycled instance can still be hashed.
        return 37 * result + (asyncActivityAddId == null ? 0 : asyncActivityAddId.hashCode());
    }

    @Override
    public boolean equals(Object o)
    {
        // Subclass instances pass this check, so they equal a base instance with the same three
        // fields unless they override equals.
        if (!(o instanceof ComponentPerformanceCounter))
        {
            return false;
        }
        ComponentPerformanceCounter other = (ComponentPerformanceCounter) o;
        // Must use the same three fields as hashCode.
        return reportingComponentID == other.reportingComponentID && type == other.type
                && StringOperations.eqOrNull(asyncActivityAddId, other.asyncActivityAddId);
    }

    @Override
    public String toString()
    {
        return "ComponentPerformanceCounter[" + type + "] ";
    }
}
