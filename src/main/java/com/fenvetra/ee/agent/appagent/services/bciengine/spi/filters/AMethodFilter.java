package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * Decides which methods of a matched class a rule applies to. Filters are kept in rules that are
 * compared for equality, so a filter should define equals and hashCode.
 */
public abstract class AMethodFilter {

    /**
     * Used as the method part of a complex filter, and combined by ORMethodFilter.
     */
    public abstract boolean matchMethod(MethodInfo methodInfo);
}
