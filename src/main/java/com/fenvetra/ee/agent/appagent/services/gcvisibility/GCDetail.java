package com.fenvetra.ee.agent.appagent.services.gcvisibility;

/**
 * A memory pool's usage around its last collection, in bytes: before and after it, and how much
 * it grew since the collection before.
 */
public class GCDetail {

    public long beforeGC;
    public long afterGC;
    /**
     * Stays -1 until the first update, and while it does getInitialChange returns beforeGC
     * unchanged.
     */
    private long previousAfterGC = -1;

    public GCDetail() {
    }

    /**
     * A copy; a null source gives an empty detail.
     */
    public GCDetail(GCDetail other) {
        if (other != null) {
            // Locks the source so its three fields come from one update and never from two
            // concurrent ones.
            synchronized (other) {
                this.beforeGC = other.beforeGC;
                this.afterGC = other.afterGC;
                this.previousAfterGC = other.previousAfterGC;
            }
        }
    }

    public synchronized void update(long beforeGCUsage, long afterGCUsage) {
        previousAfterGC = afterGC;
        beforeGC = beforeGCUsage;
        afterGC = afterGCUsage;
    }

    /**
     * @return what the collection freed (negative when the pool grew, as an old generation does
     * by promotion)
     */
    public synchronized long getReclaimed() {
        return beforeGC - afterGC;
    }

    /**
     * @return how much the pool grew between the previous collection and this one
     */
    public synchronized long getInitialChange() {
        // Example: the previous collection left 40 bytes and this one began at 100, so the pool
        // grew by 60.
        return previousAfterGC < 0 ? beforeGC : beforeGC - previousAfterGC;
    }
}
