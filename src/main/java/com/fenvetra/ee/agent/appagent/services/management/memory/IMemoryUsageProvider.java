package com.fenvetra.ee.agent.appagent.services.management.memory;

import java.util.Set;

/**
 * Tells the garbage collectors' work since it was last asked: collections and time spent, for
 * minor and major collectors, and the pause times of Azul Zing's collectors.
 */
public interface IMemoryUsageProvider {

    /**
     * Chooses the collector beans by name; an empty set picks the JVM's own young (minor) or old
     * (major) collector.
     */
    void initGCBeans(Set<String> minorCollectionBeans, Set<String> majorCollectionBeans);

    /**
     * True when no minor collector was chosen; the minor figures then stay 0.
     */
    boolean isMinorGCBeanNull();

    boolean isMajorGCBeanNull();

    long getMinorGCCount();

    long getMinorGCTime();

    long getMajorGCCount();

    long getMajorGCTime();

    /**
     * Pause time since the last call, in the milliseconds the collector beans report.
     */
    long getZingNewCollectorPauseTime();

    long getZingOldCollectorPauseTime();
}
