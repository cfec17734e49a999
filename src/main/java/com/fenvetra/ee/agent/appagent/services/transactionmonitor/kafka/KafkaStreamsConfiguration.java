/*
 * Holds the node property that decides whether Kafka Streams internal topics are monitored, read
 * by the stream start and end interceptors. It registers itself with the config manager on
 * construction, after which the annotated setter receives the property value. The flag starts off,
 * so internal topics are filtered until the property is set to true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "KafkaStreamsConfiguration")
public class KafkaStreamsConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" + KafkaStreamsConfiguration.class.getSimpleName());

    public static final String ENABLE_KAFKA_STREAMS_INTERNAL_TOPICS = "enable-kafka-streams-internal-topics";
    public static final String PROPERTY_DESC = "Enable monitoring for kafka streams' internal topics";
    /**
     * volatile so a value written by the property setter is seen by interceptors reading it from
     * other threads.
     */
    private volatile boolean kafkaStreamsInternalTopicsEnabled = false;

    @Inject
    public KafkaStreamsConfiguration(final IConfigManager configManager) {
        // Without this registration the setter would never be called and the flag would stay
        // false.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(
            key = ENABLE_KAFKA_STREAMS_INTERNAL_TOPICS,
            defaultValue = "false",
            description = PROPERTY_DESC
    )
    public void enableKafkaStreamsInternalTopics(boolean flag) {
        logger.info(String.format("Propagating the value of node property %s as %s", ENABLE_KAFKA_STREAMS_INTERNAL_TOPICS, flag));
        this.kafkaStreamsInternalTopicsEnabled = flag;
    }

    public boolean isKafkaStreamsInternalTopicsDisabled() {
        // Inverted view that callers use; it is true while the property is false or has never been
        // delivered.
        return !kafkaStreamsInternalTopicsEnabled;
    }
}
