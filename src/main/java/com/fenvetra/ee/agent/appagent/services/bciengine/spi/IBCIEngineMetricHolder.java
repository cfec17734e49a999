package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The counters the engine keeps about its work (classes loaded and transformed, methods rewritten,
 * time spent, retransformation failures and so on), reported as agent metrics.
 */
public interface IBCIEngineMetricHolder {

    /**
     * Every increment method takes the amount to add to its counter, not a new total.
     */
    void incrementClassLoads(int incr);

    void incrementClassTransforms(int incr);

    void incrementMethodTransforms(int incr);

    void incrementTransformTime(long transformTime);

    void incrementNonTransformTime(long nonTransformTime);

    void incrementClassReTransformed(int incr);

    void incrementValidationFailure(int incr);

    void incrementTransformationTimeout(int incr);

    void incrementBootstrapClassLookups(int incr);

    void incrementBootstrapClassLoadMisses(int incr);

    void incrementBootstrapClassRefreshes(int incr);

    void incrementBootstrapClassLoads(int incr);

    void incrementFailedRetransformRequests(int incr);

    void incrementAbandonedBCIs(int incr);

    void incrementNumberOfMetaDataCreated(int incr);

    void incrementTimeToCreateMetaData(long incr);

    void incrementNumberOfPurgeMetaDataOperations(int incr);

    void incrementTimeToPurgeMetaData(long incr);

    void incrementNumberOfClassFileReads(int incr);

    void incrementTimeToReadClassFiles(long incr);

    void hotDisable();

}
