package com.appdynamics.opentelemetry.metrics;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

/**
 * Reports each memory pool's used and committed bytes as OpenTelemetry metrics.
 */
public final class MemoryPools {

    static final AttributeKey<String> POOL_NAME = AttributeKey.stringKey("jvm.memory.pool.name");

    private MemoryPools() {
    }

    public static void registerObservers() {
        Meter meter = GlobalOpenTelemetry.getMeter("com.appdynamics.jvm");
        // Up-down counters, since used and committed bytes fall as well as rise.
        meter.upDownCounterBuilder("jvm.memory.used").setDescription("Used bytes of a memory pool").setUnit("By")
                .buildWithCallback(measurement -> {
                    // The pools are listed anew at each collection.
                    for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                        // getUsage returns null for a pool that is no longer valid, so such pools
                        // are skipped.
                        MemoryUsage usage = pool.getUsage();
                        if (usage != null) {
                            measurement.record(usage.getUsed(), Attributes.of(POOL_NAME, pool.getName()));
                        }
                    }
                });
        meter.upDownCounterBuilder("jvm.memory.committed").setDescription("Committed bytes of a memory pool").setUnit("By")
                .buildWithCallback(measurement -> {
                    for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                        // The same null check applies as for used bytes.
                        MemoryUsage usage = pool.getUsage();
                        if (usage != null) {
                            // Committed bytes are never below used bytes for the same pool.
                            measurement.record(usage.getCommitted(), Attributes.of(POOL_NAME, pool.getName()));
                        }
                    }
                });
    }
}
