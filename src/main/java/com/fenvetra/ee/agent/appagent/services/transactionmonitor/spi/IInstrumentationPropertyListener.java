package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

import java.util.Set;

/**
 * Told by the DynamicRulesManager when a dynamic instrumentation property (for example classes
 * discovered to implement a listener interface) gets new class names.
 */
public interface IInstrumentationPropertyListener
{
    /**
     * Called with the changed property's name and its set of class names.
     */
    void instrumentationPropertyChanged(String propertyName, Set<String> classNames);
}
