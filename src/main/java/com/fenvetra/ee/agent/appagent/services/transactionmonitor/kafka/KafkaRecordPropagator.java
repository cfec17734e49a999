package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries trace headers in a Kafka record's headers (ProducerRecord on send, ConsumerRecord on
 * receive), read and written through KafkaIntrospector.
 */
public class KafkaRecordPropagator implements OtelPropagator<Object> {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.KafkaRecordPropagator");

    /**
     * Used as the carrier whenever a method is given a null carrier.
     */
    private final Object record;

    public KafkaRecordPropagator(Object record) {
        this.record = record;
    }

    @Override
    public Object getCarrier() {
        return record;
    }

    @Override
    public void set(Object carrier, String key, String value) {
        // A null carrier means the wrapped record.
        KafkaIntrospector.setHeader(carrier != null ? carrier : record, key, value, logger);
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        // An empty list, never null, when the headers cannot be read.
        List<String> keys = new ArrayList<String>();
        try {
            Object headers = ReflectionUtility.invokeMethod(carrier != null ? carrier : record, "headers");
            if (headers instanceof Iterable) {
                // Kafka headers may repeat a key, so the returned keys may repeat too.
                for (Object header : (Iterable<?>) headers) {
                    Object key = ReflectionUtility.invokeMethod(header, "key");
                    // Headers with a null key are skipped.
                    if (key != null) {
                        keys.add(key.toString());
                    }
                }
            }
        } catch (Exception e) {
            // a record without readable headers has no keys
        }
        return keys;
    }

    @Override
    public String get(Object carrier, String key) {
        return KafkaIntrospector.getHeader(carrier != null ? carrier : record, key, logger);
    }
}
