/*
 * Contract through which callers drive tracing. Callers inspect or remove the current span, end
 * spans by kind (server, client, producer, consumer), and build a trace context provider and
 * attributes. They then pass that provider to createOutgoingSpan or createIncomingSpan.
 * Propagators are used to push span context out and to pull parent context and baggage in. Errors
 * and log records are reported against the current span.
 */
package com.appdynamics.opentelemetry.api;

import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;

import java.util.List;

public interface OtelSdk {

    /**
     * Reads the current span without removing it; popSpan also removes it.
     */
    OtelSpan peekSpan();

    OtelSpan popSpan();

    void endServerSpan();

    void endClientSpan();

    void endProducerSpan();

    void endConsumerSpan();

    OtelContext extractParentContext(OtelPropagator otelPropagator);

    OtelBaggage emptyBaggage();

    void propagateSpan(OtelSpan currentSpan, OtelPropagator propagator);

    OtelBaggage extractBaggage(OtelContext otelContext, OtelPropagator otelPropagator);

    OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes);

    /**
     * Same as the three-argument form, with isMQ marking the provider as message-queue typed.
     */
    OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes, boolean isMQ);

    OtelSpanAttribute createOtelSpanAttribute(String key, String value);

    void recordSpanError(Throwable exception);

    void setSpanErrorStatus(String errorDescription);

    /**
     * Builds a child span from the provider's name, propagator and attributes, with currentSpan as
     * the caller's span at that point.
     */
    OtelSpan createOutgoingSpan(OtelTraceContextProvider otelTraceContextProvider, OtelSpan currentSpan);

    OtelSpan createIncomingSpan(OtelTraceContextProvider otelTraceContextProvider);

    void pushLogRecord(String loggerName, String level, String message, Throwable throwable, String btId, String btName, String requestGuid);
}
