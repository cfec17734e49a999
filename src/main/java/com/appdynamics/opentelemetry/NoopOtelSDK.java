/*
 * Implements the SDK contract without tracing anything. Span factories hand back the shared
 * NoOpSpan, while lookups, context providers, attributes, parent context and extracted baggage
 * come back as null. Every end, error, propagation and log call does nothing. The private
 * constructor leaves INSTANCE as the only object, so callers of the lookup and factory methods
 * must cope with null results.
 */
package com.appdynamics.opentelemetry;

import com.appdynamics.opentelemetry.api.EmptyOtelBaggage;
import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelBaggage;
import com.appdynamics.opentelemetry.api.OtelContext;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;

import java.util.List;

public class NoopOtelSDK implements OtelSdk {

    /**
     * Sole instance, since the constructor is private.
     */
    public static final NoopOtelSDK INSTANCE = new NoopOtelSDK();
    /**
     * Shared baggage object; emptyBaggage hands out this same instance on every call.
     */
    public static final OtelBaggage EMPTY_BAGGAGE = new EmptyOtelBaggage();


    private NoopOtelSDK() {
    }

    @Override
    public OtelSpan popSpan() {
        // Null stands for "no current span", so a caller that pops and then ends the result must
        // check for null first.
        return null;
    }

    @Override
    public OtelSpan peekSpan() {
        return null;
    }

    @Override
    public OtelSpan createOutgoingSpan(OtelTraceContextProvider otelTraceContextProvider, OtelSpan otelSpan) {
        // Ignores both arguments and returns the same shared span every time, even if the provider
        // is the null one from createOtelTraceContextProvider.
        return NoOpSpan.INSTANCE;
    }

    @Override
    public OtelSpan createIncomingSpan(OtelTraceContextProvider otelTraceContextProvider) {
        return NoOpSpan.INSTANCE;
    }

    @Override
    public void endServerSpan() {

    }

    @Override
    public void endClientSpan() {

    }

    @Override
    public void endProducerSpan() {

    }

    @Override
    public void endConsumerSpan() {

    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes) {
        // Null provider; it is still accepted by createOutgoingSpan and createIncomingSpan here
        // because they never read it.
        return null;
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes, boolean isMQ) {
        return null;
    }

    @Override
    public OtelSpanAttribute createOtelSpanAttribute(String key, String value) {
        return null;
    }

    @Override
    public void recordSpanError(Throwable exception) {

    }

    @Override
    public void setSpanErrorStatus(String errorDescription) {

    }

    @Override
    public OtelContext extractParentContext(OtelPropagator otelPropagator) {
        return null;
    }

    @Override
    public OtelBaggage emptyBaggage() {
        return EMPTY_BAGGAGE;
    }

    @Override
    public void propagateSpan(OtelSpan currentSpan, OtelPropagator propagator) {
        // no propagation in noop otel sdk
    }

    @Override
    public OtelBaggage extractBaggage(OtelContext otelContext, OtelPropagator otelPropagator) {
        // Unlike emptyBaggage, this returns null rather than EMPTY_BAGGAGE.
        return null;
    }

    @Override
    public void pushLogRecord(String loggerName, String level, String message, Throwable throwable, String btId, String btName, String requestGuid) {
        // no log pushing in noop otel sdk
    }
}
