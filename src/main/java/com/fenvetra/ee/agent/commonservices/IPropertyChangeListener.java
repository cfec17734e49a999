package com.fenvetra.ee.agent.commonservices;

/**
 * Told when a property it follows changes.
 */
public interface IPropertyChangeListener {
    /**
     * newPropertyValue is the value after the change, passed as a String.
     */
    void propertyChanged(String propertyName, String newPropertyValue);
}
