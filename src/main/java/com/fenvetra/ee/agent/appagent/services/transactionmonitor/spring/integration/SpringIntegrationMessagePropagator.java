package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.appdynamics.opentelemetry.api.OtelPropagator;

import javax.annotation.Nullable;

/**
 * Lets OpenTelemetry read and write the headers of a Spring Integration message.
 */
public class SpringIntegrationMessagePropagator implements OtelPropagator<Object> {

    /**
     * The message this propagator was built for; getCarrier returns it unchanged.
     */
    private final Object message;

    public SpringIntegrationMessagePropagator(Object message) {
        this.message = message;
    }

    @Override
    public Object getCarrier() {
        return message;
    }

    @Override
    public void set(Object carrier, String key, String value) {
        // Writes to the carrier argument, which need not be the message held by this propagator.
        SpringIntegrationHelper.setHeader(carrier, key, value, new Object[]{key});
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return null;
    }

    @Override
    @Nullable
    public String get(@Nullable Object carrier, String key) {
        // The carrier is passed on as given, even when null.
        return SpringIntegrationHelper.readHeaderFromMessage(carrier, new Object[]{key});
    }
}
