package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

import java.util.Arrays;

/**
 * Matches a method that any of its filters matches.
 */
public class ORMethodFilter extends AMethodFilter {

    private final AMethodFilter[] filters;

    public ORMethodFilter(AMethodFilter... filters) {
        // Cloned so the caller cannot change the filters after construction.
        this.filters = filters.clone();
    }

    @Override
    public boolean matchMethod(MethodInfo methodInfo) {
        // Stops at the first filter that matches. With no filters nothing matches.
        for (AMethodFilter filter : filters) {
            if (filter.matchMethod(methodInfo)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Order-sensitive: OR(a, b) is not equal to OR(b, a), though both match the same methods.
        return o instanceof ORMethodFilter && Arrays.equals(filters, ((ORMethodFilter) o).filters);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(filters);
    }

    @Override
    public String toString() {
        return "OR" + Arrays.toString(filters);
    }
}
