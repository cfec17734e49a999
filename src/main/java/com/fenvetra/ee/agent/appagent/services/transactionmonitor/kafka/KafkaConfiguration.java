package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether Kafka consumers are tracked as exit calls (records read from a topic). On by default;
 * the node property turns it off.
 */
@Singleton
@NodePropertyListener(id = "KafkaConfiguration")
public class KafkaConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" + KafkaConfiguration.class.getSimpleName());

    public static final String ENABLE_KAFKA_CONSUMER = "enable-kafka-consumer";

    /**
     * volatile, so a value set by the property listener is seen by interceptor threads without
     * locking.
     */
    private volatile boolean consumerEnabled = true;

    @Inject
    public KafkaConfiguration(final IConfigManager configManager) {
        // Registering makes enableKafkaConsumer run whenever the node property changes.
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * The default "true" matches the field's initial value, so behaviour is the same before the
     * first callback.
     */
    @NodeProperty(key = ENABLE_KAFKA_CONSUMER, defaultValue = "true", description = "Enable monitoring of Kafka consumers")
    public void enableKafkaConsumer(boolean flag) {
        logger.info(String.format("Propagating the value of node property %s as %s", ENABLE_KAFKA_CONSUMER, flag));
        this.consumerEnabled = flag;
    }

    public boolean isConsumerEnabled() {
        return consumerEnabled;
    }
}
