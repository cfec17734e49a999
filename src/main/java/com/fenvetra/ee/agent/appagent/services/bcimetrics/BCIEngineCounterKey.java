/*
 * Builds the metric identifier for one BCI engine counter. A key wraps a Type, looks up that
 * type's display name in a static table and places it under the path Agent then BCI. It then picks
 * aggregation, rollup and hole-handling settings by the kind of counter. Count types sum their
 * reports, while timing types average them. The name table and both switches must cover every
 * Type: a type missing from a switch throws IllegalArgumentException, and a type missing from the
 * table yields a null name.
 */
package com.fenvetra.ee.agent.appagent.services.bcimetrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

import java.util.HashMap;
import java.util.Map;

public class BCIEngineCounterKey {

    /**
     * Each constant needs an entry in the name table and a case in both switches below, otherwise
     * identifier generation fails or produces a nameless metric.
     */
    enum Type {
        CLASS_LOADS,
        CLASS_TRANFORMS,
        METHOD_TRANSFORMS,
        TRANSFORM_TIME,
        NON_TRANSFORM_TIME,
        CLASS_RETRANSFORMS,
        VALIDATION_FAILURES,
        TRANSFORMATION_TIMEOUTS,
        BOOTSTRAP_CLASS_LOOKUPS,
        BOOTSTRAP_CLASS_LOAD_MISSES,
        BOOTSTRAP_CLASS_REFRESHES,
        BOOTSTRAP_CLASS_LOADS,
        FAILED_RETRANSFORM_REQUESTS,
        ABANDONED_BCIS,
        META_DATA_OBJECTS_CREATED,
        META_DATA_CREATION_TIME,
        META_DATA_PURGE_OPERATIONS,
        META_DATA_PURGE_TIME,
        CLASS_FILE_READS,
        CLASS_FILE_READ_TIME
    }

    /**
     * Built once when the class is initialised and only read afterwards, through getID.
     */
    private static final Map<Type, String> mapOfCounterTypeToString = getCounterTypeToStringMap();

    /**
     * Gives each Type the final segment of its metric name; a type not put here reads back as null
     * from the HashMap.
     */
    private static Map<Type, String> getCounterTypeToStringMap() {
        Map<Type, String> returnMap = new HashMap<Type, String>();
        returnMap.put(Type.CLASS_LOADS, "Class Loads");
        returnMap.put(Type.CLASS_TRANFORMS, "Classes Transformed");
        returnMap.put(Type.METHOD_TRANSFORMS, "Methods Transformed");
        returnMap.put(Type.TRANSFORM_TIME, "Average Transform Time (ms)");
        returnMap.put(Type.NON_TRANSFORM_TIME, "Average Non-Transform Time (ms)");
        returnMap.put(Type.CLASS_RETRANSFORMS, "Classes ReTransformed");
        returnMap.put(Type.VALIDATION_FAILURES, "Validation Failures");
        returnMap.put(Type.TRANSFORMATION_TIMEOUTS, "Transformation Timeouts");
        returnMap.put(Type.BOOTSTRAP_CLASS_LOOKUPS, "Bootstrap class lookups");
        returnMap.put(Type.BOOTSTRAP_CLASS_LOAD_MISSES, "Bootstrap class load misses");
        returnMap.put(Type.BOOTSTRAP_CLASS_REFRESHES, "Bootstrap class refreshes");
        returnMap.put(Type.BOOTSTRAP_CLASS_LOADS, "Bootstrap class loads");
        returnMap.put(Type.FAILED_RETRANSFORM_REQUESTS, "Failed ReTransform Requests");
        returnMap.put(Type.ABANDONED_BCIS, "Abandoned BCI operations");
        returnMap.put(Type.META_DATA_OBJECTS_CREATED, "ClassMetaData Objects created");
        returnMap.put(Type.META_DATA_CREATION_TIME, "Average Time to Create ClassMetaData (ms)");
        returnMap.put(Type.META_DATA_PURGE_OPERATIONS, "ClassMetaData Purge Operations");
        returnMap.put(Type.META_DATA_PURGE_TIME, "Average ClassMetaData Purge Operation Time (ms)");
        returnMap.put(Type.CLASS_FILE_READS, "Class File Reads for MetaData");
        returnMap.put(Type.CLASS_FILE_READ_TIME, "Average Class File Read time(ms)");
        return returnMap;
    }

    private final Type counterType;

    /**
     * Package-private, so keys are created only inside this package, as BCIEngineMetricHolder does
     * once per Type.
     */
    BCIEngineCounterKey(Type counterType) {
        this.counterType = counterType;
    }

    /**
     * Joins the root path and the display name through PerformanceCounter's string representation.
     * For CLASS_LOADS, the name combines Agent, BCI and Class Loads; the settings for that type
     * are then attached.
     */
    public AgentRawMetricIdentifier generateMetricIdentifier() {
        CategoryNav metricPrefix = generateMetricRoot();
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, getID(counterType));
        return generateMetricIdentifier(counterString.getStringRepresentation(), counterType);
    }

    /**
     * A new CategoryNav is created on every call, so repeated generation never adds BCI twice to a
     * shared root.
     */
    private CategoryNav generateMetricRoot() {
        CategoryNav metricPrefix = new CategoryNav("Agent");
        metricPrefix.addMetricLink("BCI");
        return metricPrefix;
    }
    
    private static String getID(Type counterType) {
        return mapOfCounterTypeToString.get(counterType);

    }


    /**
     * The metric name comes in already built; this method only chooses the rollup and
     * hole-handling settings that go with the counter type.
     */
    private static AgentRawMetricIdentifier generateMetricIdentifier(String metricName, Type counterType) {

        // Resolved before the switch, so an unlisted type fails here with the aggregator message,
        // before the default branch below is reached.
        MetricAggregatorType aggregatorType = getMetricAggregatorType(counterType);

        switch (counterType) {

            case CLASS_LOADS:
            case CLASS_TRANFORMS:
            case METHOD_TRANSFORMS:
            case CLASS_RETRANSFORMS:
            case VALIDATION_FAILURES:
            case TRANSFORMATION_TIMEOUTS:
            case BOOTSTRAP_CLASS_LOOKUPS:
            case BOOTSTRAP_CLASS_REFRESHES:
            case BOOTSTRAP_CLASS_LOAD_MISSES:
            case BOOTSTRAP_CLASS_LOADS:
            case FAILED_RETRANSFORM_REQUESTS:
            case ABANDONED_BCIS:
            case META_DATA_OBJECTS_CREATED:
            case META_DATA_PURGE_OPERATIONS:
            case CLASS_FILE_READS:
                // Counts combine SUM aggregation with AVERAGE time rollup, COLLECTIVE cluster
                // rollup and RATE_COUNTER hole handling.
                return new AgentRawMetricIdentifier(metricName, aggregatorType, MetricTimeRollupType.AVERAGE, MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.RATE_COUNTER);

            case TRANSFORM_TIME:
            case NON_TRANSFORM_TIME:
            case META_DATA_CREATION_TIME:
            case META_DATA_PURGE_TIME:
            case CLASS_FILE_READ_TIME:
                // Timings combine AVERAGE aggregation and time rollup with INDIVIDUAL cluster
                // rollup and REGULAR_COUNTER hole handling.
                return new AgentRawMetricIdentifier(metricName, aggregatorType, MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);


            // Reached only by a Type constant that is listed in neither group above.
            default:
                throw new IllegalArgumentException("Cannot generate Metric Identifier for unknown type [" + counterType + "]");
        }
    }

    /**
     * The grouping must match the one in generateMetricIdentifier: the same fifteen count types
     * get SUM and the same five timing types get AVERAGE.
     */
    private static MetricAggregatorType getMetricAggregatorType(Type counterType) {
        switch (counterType) {

            case CLASS_LOADS:
            case CLASS_TRANFORMS:
            case METHOD_TRANSFORMS:
            case CLASS_RETRANSFORMS:
            case VALIDATION_FAILURES:
            case TRANSFORMATION_TIMEOUTS:
            case BOOTSTRAP_CLASS_LOOKUPS:
            case BOOTSTRAP_CLASS_REFRESHES:
            case BOOTSTRAP_CLASS_LOAD_MISSES:
            case BOOTSTRAP_CLASS_LOADS:
            case FAILED_RETRANSFORM_REQUESTS:
            case ABANDONED_BCIS:
            case META_DATA_OBJECTS_CREATED:
            case META_DATA_PURGE_OPERATIONS:
            case CLASS_FILE_READS:
                return MetricAggregatorType.SUM;

            case TRANSFORM_TIME:
            case NON_TRANSFORM_TIME:
            case META_DATA_CREATION_TIME:
            case META_DATA_PURGE_TIME:
            case CLASS_FILE_READ_TIME:
                return MetricAggregatorType.AVERAGE;

            default:
                throw new IllegalArgumentException("Cannot get aggregator type for unknown type [" + counterType + "]");
        }
    }
}
