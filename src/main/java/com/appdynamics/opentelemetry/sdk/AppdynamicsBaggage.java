package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelBaggage;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.BaggageEntry;

import java.util.function.BiConsumer;

/**
 * OpenTelemetry baggage as the agent sees it.
 */
public class AppdynamicsBaggage implements OtelBaggage {

    private final Baggage baggage;

    public AppdynamicsBaggage(Baggage baggage) {
        // Null becomes empty baggage, so no method below needs a null check.
        this.baggage = baggage == null ? Baggage.empty() : baggage;
    }

    public void forEach(BiConsumer<? super String, ? super BaggageEntry> consumer) {
        baggage.forEach(consumer);
    }

    @Override
    public String getEntryValue(String key) {
        return baggage.getEntryValue(key);
    }

    @Override
    public boolean isEmpty() {
        return baggage.isEmpty();
    }

    /**
     * The wrapped baggage, for handing back to OpenTelemetry calls.
     */
    public Baggage getBaggage() {
        return baggage;
    }
}
