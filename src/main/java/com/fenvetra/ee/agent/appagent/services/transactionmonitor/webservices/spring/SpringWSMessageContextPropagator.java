package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.annotation.Nullable;

/**
 * Lets OpenTelemetry read the SOAP headers of an incoming Spring WS message context (through
 * {@link SpringWSCorrelationUtil}, by reflection). Incoming messages are only read.
 */
public class SpringWSMessageContextPropagator implements OtelPropagator<Object> {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.SpringWSMessageContextPropagator");
    private static final SpringWSCorrelationUtil CORRELATION_UTIL = new SpringWSCorrelationUtil();

    private final Object messageContext;

    public SpringWSMessageContextPropagator(Object messageContext) {
        this.messageContext = messageContext;
    }

    @Override
    public Object getCarrier() {
        return messageContext;
    }

    @Override
    public void set(Object carrier, String key, String value) {
        // An incoming message is only read.
        logger.trace("Not setting header " + key + " on an incoming Spring WS message");
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        // No key listing is offered; callers get null.
        return null;
    }

    @Override
    @Nullable
    public String get(@Nullable Object carrier, String key) {
        // A null carrier reads as a missing header. The carrier argument is read, not the stored
        // messageContext.
        if (carrier == null) {
            return null;
        }
        return CORRELATION_UTIL.readHeaderFromMessageContext(carrier, key);
    }
}
