package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The correlation header the producer side writes into a record's headers is what the consumer
 * side reads from the record.
 */
public class KafkaRecordHeaderTest {

    /** Stands for a record header: key and byte value. */
    public static class Header {
        private final String key;
        /**
         * The value is kept as bytes; the propagator converts the string header to and from them.
         */
        private final byte[] value;

        Header(String key, byte[] value) {
            this.key = key;
            this.value = value;
        }

        public String key() {
            return key;
        }

        public byte[] value() {
            return value;
        }
    }

    /** Stands for a record's headers: added in order, the last of a key wins. */
    public static class Headers {
        private final List<Header> headers = new ArrayList<Header>();

        /**
         * add appends without dropping an earlier header of the same key, and returns this so
         * calls can chain.
         */
        public Headers add(String key, byte[] value) {
            headers.add(new Header(key, value));
            return this;
        }

        /**
         * The whole list is scanned so the last header with the key wins; null when none has it.
         */
        public Header lastHeader(String key) {
            Header last = null;
            for (Header header : headers) {
                if (header.key().equals(key)) {
                    last = header;
                }
            }
            return last;
        }
    }

    /** Stands for a producer or consumer record. */
    public static class Record {
        private final Headers headers = new Headers();

        public Headers headers() {
            return headers;
        }
    }

    @Test
    public void headerWrittenByTheProducerIsReadByTheConsumer() {
        Record record = new Record();
        KafkaRecordPropagator producerSide = new KafkaRecordPropagator(record);
        producerSide.set(producerSide.getCarrier(), "singularityheader", "appId=1*ctrlguid=abc");

        // The consumer side reads from the record it was built with, so a null carrier is passed
        // to get.
        KafkaRecordPropagator consumerSide = new KafkaRecordPropagator(record);
        assertEquals("appId=1*ctrlguid=abc", consumerSide.get(null, "singularityheader"));
        assertNull(consumerSide.get(null, "traceparent"));
    }
}
