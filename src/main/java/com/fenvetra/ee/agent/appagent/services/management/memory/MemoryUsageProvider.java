package com.fenvetra.ee.agent.appagent.services.management.memory;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the garbage collector MXBeans; each figure is the difference since the figure was last
 * read, so a per-minute reading gives per-minute values.
 */
public class MemoryUsageProvider implements IMemoryUsageProvider {

    /** Collectors of the young generation in the common JVMs. */
    static final String[] MINOR_COLLECTORS = {"Copy", "ParNew", "PS Scavenge", "G1 Young Generation", "ZGC Minor Cycles",
            "ZGC Minor Pauses", "Shenandoah Pauses", "GPGC New"};
    /** Collectors of the old generation in the common JVMs. */
    static final String[] MAJOR_COLLECTORS = {"MarkSweepCompact", "ConcurrentMarkSweep", "PS MarkSweep", "G1 Old Generation",
            "ZGC Major Cycles", "ZGC Cycles", "ZGC", "Shenandoah Cycles", "GPGC Old"};

    /**
     * Keyed by bean name plus "#count", "#time" or "#pause", so each counter of each bean has its
     * own last value.
     */
    private final Map<String, Long> lastValues = new HashMap<String, Long>();
    /**
     * Volatile because initGCBeans replaces the lists whole while other threads read them.
     */
    private volatile List<GarbageCollectorMXBean> minorBeans = new ArrayList<GarbageCollectorMXBean>();
    private volatile List<GarbageCollectorMXBean> majorBeans = new ArrayList<GarbageCollectorMXBean>();

    @Override
    public void initGCBeans(Set<String> minorCollectionBeans, Set<String> majorCollectionBeans) {
        minorBeans = select(minorCollectionBeans, MINOR_COLLECTORS);
        majorBeans = select(majorCollectionBeans, MAJOR_COLLECTORS);
    }

    private static List<GarbageCollectorMXBean> select(Set<String> configured, String[] defaults) {
        List<GarbageCollectorMXBean> beans = new ArrayList<GarbageCollectorMXBean>();
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            boolean wanted = false;
            // Configured names replace the defaults entirely; the defaults apply only to a null or
            // empty set.
            if (configured != null && !configured.isEmpty()) {
                wanted = configured.contains(bean.getName());
            } else {
                for (String name : defaults) {
                    wanted |= name.equals(bean.getName());
                }
            }
            if (wanted) {
                beans.add(bean);
            }
        }
        return beans;
    }

    private synchronized long delta(String key, long value) {
        Long last = lastValues.put(key, value);
        // A first reading, or a counter that went backwards, is taken whole rather than as a
        // negative delta. Example: 10 then 14 gives 4, and 14 then 3 gives 3. The first call
        // therefore reports everything counted since the JVM started.
        return last == null || value < last ? Math.max(value, 0) : value - last;
    }

    private long sum(List<GarbageCollectorMXBean> beans, String what, boolean count) {
        long total = 0;
        for (GarbageCollectorMXBean bean : beans) {
            long v = count ? bean.getCollectionCount() : bean.getCollectionTime();
            // A reading of 0, or -1 when the count or time is undefined, is skipped and leaves the
            // last value as it was.
            if (v > 0) {
                total += delta(bean.getName() + what, v);
            }
        }
        return total;
    }

    @Override
    public boolean isMinorGCBeanNull() {
        return minorBeans.isEmpty();
    }

    @Override
    public boolean isMajorGCBeanNull() {
        return majorBeans.isEmpty();
    }

    @Override
    public long getMinorGCCount() {
        return sum(minorBeans, "#count", true);
    }

    @Override
    public long getMinorGCTime() {
        return sum(minorBeans, "#time", false);
    }

    @Override
    public long getMajorGCCount() {
        return sum(majorBeans, "#count", true);
    }

    @Override
    public long getMajorGCTime() {
        return sum(majorBeans, "#time", false);
    }

    @Override
    public long getZingNewCollectorPauseTime() {
        return zingPause("GPGC New Pauses");
    }

    @Override
    public long getZingOldCollectorPauseTime() {
        return zingPause("GPGC Old Pauses");
    }

    private long zingPause(String beanName) {
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Only the first bean with the name counts; a negative time is skipped, so the method
            // gives 0.
            if (bean.getName().equals(beanName) && bean.getCollectionTime() >= 0) {
                return delta(beanName + "#pause", bean.getCollectionTime());
            }
        }
        return 0;
    }
}
