/*
 * Collects BCI engine statistics by forwarding each increment to a metric aggregator for the
 * matching counter type. Every public increment method passes through incrementAggregator. That
 * method first calls initAggregators, which on first use fills an array with one aggregator per
 * Type, taken from the metric handler's factory. The array is published through a volatile field
 * only once all its slots are filled. hotDisable clears the field, so the next increment builds
 * the array again. Exceptions raised while building aggregators or reporting a value are logged
 * and not rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.bcimetrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;
import com.fenvetra.ee.agent.appagent.services.bcimetrics.BCIEngineCounterKey.Type;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.enums.EnumHelper;

public class BCIEngineMetricHolder implements IBCIEngineMetricHolder {

    /**
     * May be null; in that case no aggregators are ever built and every increment is dropped.
     */
    private final IMetricHandler metricHandler;
    /**
     * Indexed by EnumHelper.getOrdinal of each Type. It is null before the first successful build
     * and after hotDisable. Being volatile, it lets other threads see the array fully filled once
     * it is assigned.
     */
    private volatile IMetricAggregator[] allBCIAggregators;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.BCIEngineMetricHolder");

    public BCIEngineMetricHolder(IMetricHandler metricHandler) {
        this.metricHandler = metricHandler;
    }

    /**
     * Returns true if the array already exists or was built now. It returns false when there is no
     * handler or the build failed, and the next call then tries again.
     */
    private boolean initAggregators() {

        boolean bReturn = true;

        if (allBCIAggregators == null) {
            bReturn = false;
            if (metricHandler != null) {
                IMetricReporterFactory aggregatorFactory = metricHandler.getAggregatorFactory();
                // Sized by the number of Type constants, so each ordinal has its own slot.
                IMetricAggregator[] metricAggregators = new IMetricAggregator[EnumHelper.getValuesCount(BCIEngineCounterKey.Type.class)];

                try {
                    Type[] counterTypes = EnumHelper.getValues(BCIEngineCounterKey.Type.class);
                    for (Type counterType : counterTypes) {
                        IMetricAggregator aggr = getAggregatorForType(counterType, aggregatorFactory);
                        metricAggregators[EnumHelper.getOrdinal(counterType)] = aggr;
                    }

                    // Assigned only after the loop finishes, so a failure part-way leaves the
                    // field null rather than half filled.
                    allBCIAggregators = metricAggregators;
                    bReturn = true;

                } catch (Exception e) {
                    logger.error(String.format("%s caught in initAggregators", e), e);
                }
            }
        }
        return bReturn;
    }


    /**
     * Count methods take an int, which widens to the long that incrementAggregator accepts.
     */
    public void incrementClassLoads(int incr) {
        incrementAggregator(Type.CLASS_LOADS, incr);
    }

    public void incrementClassTransforms(int incr) {
        incrementAggregator(Type.CLASS_TRANFORMS, incr);
    }

    public void incrementMethodTransforms(int incr) {
        incrementAggregator(Type.METHOD_TRANSFORMS, incr);
    }

    /**
     * Timing methods pass their long value on unchanged, to be averaged by an AVERAGE aggregator.
     */
    public void incrementTransformTime(long transformTime) {
        incrementAggregator(Type.TRANSFORM_TIME, transformTime);
    }

    public void incrementNonTransformTime(long nonTransformTime) {
        incrementAggregator(Type.NON_TRANSFORM_TIME, nonTransformTime);
    }

    public void incrementClassReTransformed(int incr) {
        incrementAggregator(Type.CLASS_RETRANSFORMS, incr);
    }

    public void incrementValidationFailure(int incr) {
        incrementAggregator(Type.VALIDATION_FAILURES, incr);
    }

    public void incrementTransformationTimeout(int incr) {
        incrementAggregator(Type.TRANSFORMATION_TIMEOUTS, incr);
    }

    public void incrementBootstrapClassLookups(int incr) {
        incrementAggregator(Type.BOOTSTRAP_CLASS_LOOKUPS, incr);
    }

    public void incrementBootstrapClassLoadMisses(int incr) {
        incrementAggregator(Type.BOOTSTRAP_CLASS_LOAD_MISSES, incr);
    }

    public void incrementBootstrapClassRefreshes(int incr) {
        incrementAggregator(Type.BOOTSTRAP_CLASS_REFRESHES, incr);
    }

    public void incrementBootstrapClassLoads(int incr) {
        incrementAggregator(Type.BOOTSTRAP_CLASS_LOADS, incr);
    }

    public void incrementFailedRetransformRequests(int incr) {
        incrementAggregator(Type.FAILED_RETRANSFORM_REQUESTS, incr);
    }

    public void incrementAbandonedBCIs(int incr) {
        incrementAggregator(Type.ABANDONED_BCIS, incr);
    }

    public void incrementNumberOfMetaDataCreated(int incr) {
        incrementAggregator(Type.META_DATA_OBJECTS_CREATED, incr);
    }

    public void incrementTimeToCreateMetaData(long incr) {
        incrementAggregator(Type.META_DATA_CREATION_TIME, incr);
    }

    public void incrementNumberOfPurgeMetaDataOperations(int incr) {
        incrementAggregator(Type.META_DATA_PURGE_OPERATIONS, incr);
    }

    public void incrementTimeToPurgeMetaData(long incr) {
        incrementAggregator(Type.META_DATA_PURGE_TIME, incr);
    }

    public void incrementNumberOfClassFileReads(int incr) {
        incrementAggregator(Type.CLASS_FILE_READS, incr);
    }

    public void incrementTimeToReadClassFiles(long incr) {
        incrementAggregator(Type.CLASS_FILE_READ_TIME, incr);
    }

    /**
     * Nothing is switched off for good: the next increment finds null and rebuilds the aggregators
     * from the handler's factory.
     */
    public void hotDisable() {
        allBCIAggregators = null;
    }

    private void incrementAggregator(Type counterType, long incr) {
        // When the aggregators cannot be built, the value is silently discarded.
        if (initAggregators()) {
            try {
                int typeOrdinal = EnumHelper.getOrdinal(counterType);
                IMetricAggregator aggr = allBCIAggregators[typeOrdinal];
                aggr.report(incr);
            } catch (Exception e) {
                // Failures are logged with the counter type's name for each report, and the caller
                // carries on.
                logError(e, counterType);
            }
        }
    }

    /**
     * Builds a new key for each type to derive the identifier; the factory then supplies the
     * aggregator registered for it.
     */
    private IMetricAggregator getAggregatorForType(Type counterType, IMetricReporterFactory aggregatorFactory) throws Exception {
        BCIEngineCounterKey counter = new BCIEngineCounterKey(counterType);
        IMetricAggregator returnAggr = aggregatorFactory.safeGetAggregator(counter.generateMetricIdentifier());
        return returnAggr;
    }

    /**
     * Puts the exception and the counter type's name into one message and passes the throwable so
     * its stack trace is logged.
     */
    private static void logError(Throwable t, Type counterType) {
        logger.error(String.format("%s caught trying to obtain BCI aggregator type %s",
                t,
                EnumHelper.getName(counterType, counterType)), t);
    }
}
