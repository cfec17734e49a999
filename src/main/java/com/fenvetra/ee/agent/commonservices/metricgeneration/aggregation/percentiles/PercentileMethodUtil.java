package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The percentile method in force; it can be changed while percentile aggregators read it.
 */
public class PercentileMethodUtil {

    /**
     * An AtomicReference, so a set on one thread is seen by aggregators calling get on other
     * threads without locking.
     */
    private final AtomicReference<PercentileMethod> method;

    public PercentileMethodUtil(PercentileMethod initial) {
        this.method = new AtomicReference<PercentileMethod>(initial);
    }

    public PercentileMethod get() {
        return method.get();
    }

    public void set(PercentileMethod newMethod) {
        method.set(newMethod);
    }
}
