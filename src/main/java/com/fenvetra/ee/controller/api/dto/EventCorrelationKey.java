package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.EventCorrelationType;

/**
 * A key under which an event is correlated with other events or entities.
 */
public class EventCorrelationKey implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * equals and hashCode are not overridden, so two keys with the same type and value are
     * distinct in sets and maps.
     */
    private EventCorrelationType correlationType;

    private String correlationValue;

    public EventCorrelationKey() {
    }

    /**
     * Neither argument is checked, so a null type or value is kept as given.
     */
    public EventCorrelationKey(EventCorrelationType correlationType, String correlationValue) {
        this.correlationType = correlationType;
        this.correlationValue = correlationValue;
    }

    public EventCorrelationType getCorrelationType() {
        return correlationType;
    }

    public void setCorrelationType(EventCorrelationType correlationType) {
        this.correlationType = correlationType;
    }

    public String getCorrelationValue() {
        return correlationValue;
    }

    public void setCorrelationValue(String correlationValue) {
        this.correlationValue = correlationValue;
    }

    @Override
    public String toString() {
        return "EventCorrelationKey[" + "correlationType=" + correlationType + ", " + "correlationValue=" + correlationValue + "]";
    }
}
