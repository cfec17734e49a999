/*
 * Collector kinds reported by GCUtility's detection, with UNKNOWN when nothing is recognised.
 */
package com.fenvetra.ee.agent.appagent.services.gcvisibility;

public enum GarbageCollectorType {
    DEFAULT,
    SERIAL,
    PARALLEL,
    PARALLEL_OLD,
    PARALLEL_NEW_CMS,
    CMS,
    G1,
    ZGC,
    SHENANDOAH,
    UNKNOWN
}
