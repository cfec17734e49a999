package com.fenvetra.ee.agent.appagent.boot.heapcount;

/**
 * Counts object allocations per thread for the heap counting of transactions. The counter in use
 * is {@link #currentHeapCounter}; it does nothing until heap counting installs an enabled counter.
 * Allocations are counted per tracked class, by the index heap counting gives the class.
 */
public abstract class AHeapCounter {

    /**
     * How allocations are counted: FAST counts them in total only, SLOW keeps the counts of every
     * tracked class so that they can be handed over at the end of an exit call.
     */
    public enum Mode {
        FAST,
        SLOW
    }

    /**
     * Volatile, so a counter installed on one thread is seen at once by every allocating thread.
     */
    public static volatile AHeapCounter currentHeapCounter = new DisabledHeapCounter();

    public abstract boolean isEnabled();

    public abstract Mode getCurrentMode();

    /**
     * Counts one allocation of the tracked class with this index, on the current thread.
     */
    public abstract void countAllocation(int classIndex);

    /**
     * The current thread's allocation counts, by tracked class index.
     */
    public abstract long[] getAllAllocationCountsForCurrentThread();

    /**
     * The counter that stands while heap counting is off.
     */
    private static final class DisabledHeapCounter extends AHeapCounter {
        /**
         * One shared empty array serves every call, so callers see no counts and must not write
         * into it.
         */
        private static final long[] NONE = new long[0];

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public Mode getCurrentMode() {
            // FAST keeps no per-class counts, and neither does this counter.
            return Mode.FAST;
        }

        @Override
        public void countAllocation(int classIndex) {
        }

        @Override
        public long[] getAllAllocationCountsForCurrentThread() {
            return NONE;
        }
    }
}
