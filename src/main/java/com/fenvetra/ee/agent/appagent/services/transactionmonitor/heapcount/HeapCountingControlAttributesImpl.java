package com.fenvetra.ee.agent.appagent.services.transactionmonitor.heapcount;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapCountingControlAttributes;

/**
 * The heap allocation counting settings, replaced as a whole when one of their node properties
 * changes: whether counting is on ("heap-count-bci-enable"), whether allocations made inside
 * the agent's interceptors are counted too, and the classes whose allocations are tracked.
 */
public final class HeapCountingControlAttributesImpl implements IHeapCountingControlAttributes {

    /**
     * Whether heap counting is on, with the property value it is configured by.
     */
    public enum HeapCountingState {
        DISABLED("false"),
        ENABLED("true");

        private final String stringRepresentation;

        HeapCountingState(String stringRepresentation) {
            this.stringRepresentation = stringRepresentation;
        }

        public String getStringRepresentation() {
            return stringRepresentation;
        }

        /**
         * The state for a property value ("true"/"enabled"/"on" turn it on); anything else is off.
         */
        public static HeapCountingState fromString(String value) {
            // A missing value means off.
            if (value == null) {
                return DISABLED;
            }
            // Trimmed and compared ignoring case: " ON " and "Enabled" turn counting on, while
            // "yes" or "1" leave it off.
            String v = value.trim();
            return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("enabled") || v.equalsIgnoreCase("on")
                    ? ENABLED : DISABLED;
        }
    }

    /**
     * Off, with no allocations counted inside interceptors and no classes tracked.
     */
    public static final HeapCountingControlAttributesImpl DEFAULT_HEAP_COUNTING_CONTROL_ATTRIBUTES =
            new HeapCountingControlAttributesImpl(HeapCountingState.DISABLED.getStringRepresentation(), false, "");

    /**
     * All fields are final, so an instance never changes; new settings always mean a new instance.
     */
    private final HeapCountingState configuredState;
    private final boolean countingAllocationsInInterceptors;
    private final String heapCountClassNamesToTrack;

    public HeapCountingControlAttributesImpl(String configuredState, boolean countingAllocationsInInterceptors,
                                             String heapCountClassNamesToTrack) {
        // The raw string is parsed once here. Only the parsed state is kept, so "on" and "true"
        // give the same state.
        this.configuredState = HeapCountingState.fromString(configuredState);
        this.countingAllocationsInInterceptors = countingAllocationsInInterceptors;
        // A null class list becomes "", so the getter never returns null.
        this.heapCountClassNamesToTrack = heapCountClassNamesToTrack == null ? "" : heapCountClassNamesToTrack;
    }

    @Override
    public HeapCountingState getConfiguredState() {
        return configuredState;
    }

    @Override
    public boolean isCountingAllocationsInInterceptors() {
        return countingAllocationsInInterceptors;
    }

    @Override
    public String getHeapCountClassNamesToTrack() {
        return heapCountClassNamesToTrack;
    }

    public boolean isEnabled() {
        return configuredState == HeapCountingState.ENABLED;
    }
}
