package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

/**
 * Matches the one method with exactly this name and descriptor.
 */
public class SingleSpecifiedMethodFilter extends AMethodFilter {

    private final MethodSignature signature;

    public SingleSpecifiedMethodFilter(MethodSignature signature) {
        this.signature = signature;
    }

    @Override
    public boolean matchMethod(MethodInfo methodInfo) {
        // Both name and descriptor must match exactly; overloads with other descriptors are not
        // matched.
        return signature.getName().equals(methodInfo.getName()) && signature.getDesc().equals(methodInfo.getDesc());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SingleSpecifiedMethodFilter && signature.equals(((SingleSpecifiedMethodFilter) o).signature);
    }

    @Override
    public int hashCode() {
        return signature.hashCode();
    }

    @Override
    public String toString() {
        return signature.toString();
    }
}
