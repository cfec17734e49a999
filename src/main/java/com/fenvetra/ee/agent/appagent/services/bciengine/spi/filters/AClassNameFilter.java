package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * A further condition on the name of a class that a class filter has matched.
 */
public abstract class AClassNameFilter {

    /**
     * @param className the class name in Java form (dots)
     */
    public abstract boolean matchClassName(String className);
}
