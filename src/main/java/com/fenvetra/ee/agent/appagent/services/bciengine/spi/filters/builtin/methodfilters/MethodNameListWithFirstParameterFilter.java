package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Matches the methods with one of the given names whose first parameter has the given type (Java
 * form, for example "int").
 */
public class MethodNameListWithFirstParameterFilter extends AMethodFilter {

    private final Set<String> methodNames;
    private final String firstParameterType;

    public MethodNameListWithFirstParameterFilter(Set<String> methodNames, String firstParameterType) {
        // Copied, so later changes to the caller's set do not alter matching or equality.
        this.methodNames = new HashSet<String>(methodNames);
        this.firstParameterType = firstParameterType;
    }

    @Override
    public boolean matchMethod(MethodInfo methodInfo) {
        if (!methodNames.contains(methodInfo.getName())) {
            return false;
        }
        String[] params = methodInfo.getParamTypeNames();
        // A method without parameters never matches. firstParameterType must not be null, as it is
        // dereferenced here and in equals and hashCode.
        return params.length > 0 && firstParameterType.equals(params[0]);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MethodNameListWithFirstParameterFilter)) {
            return false;
        }
        MethodNameListWithFirstParameterFilter other = (MethodNameListWithFirstParameterFilter) o;
        return methodNames.equals(other.methodNames) && firstParameterType.equals(other.firstParameterType);
    }

    @Override
    public int hashCode() {
        return methodNames.hashCode() * 31 + firstParameterType.hashCode();
    }
}
