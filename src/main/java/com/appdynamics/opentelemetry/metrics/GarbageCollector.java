package com.appdynamics.opentelemetry.metrics;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

/**
 * Reports each garbage collector's collection count and time as OpenTelemetry metrics.
 */
public final class GarbageCollector {

    static final AttributeKey<String> GC_NAME = AttributeKey.stringKey("jvm.gc.name");

    private GarbageCollector() {
    }

    public static void registerObservers() {
        // Same meter name as MemoryPools, so all the JVM metrics share one instrumentation scope.
        Meter meter = GlobalOpenTelemetry.getMeter("com.appdynamics.jvm");
        meter.counterBuilder("jvm.gc.collection.count").setDescription("Number of collections").setUnit("{collection}")
                .buildWithCallback(measurement -> {
                    // The collectors are listed anew at each collection, so the reported set
                    // follows whatever collectors the JVM has at that time.
                    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
                        // The MXBean returns -1 when the count is not available, and such values
                        // are left out.
                        if (gc.getCollectionCount() >= 0) {
                            measurement.record(gc.getCollectionCount(), Attributes.of(GC_NAME, gc.getName()));
                        }
                    }
                });
        meter.counterBuilder("jvm.gc.collection.time").setDescription("Time spent in collections").setUnit("ms")
                .buildWithCallback(measurement -> {
                    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
                        // Here too, -1 means the time is not available. The time is in
                        // milliseconds, which matches the ms unit.
                        if (gc.getCollectionTime() >= 0) {
                            measurement.record(gc.getCollectionTime(), Attributes.of(GC_NAME, gc.getName()));
                        }
                    }
                });
    }
}
