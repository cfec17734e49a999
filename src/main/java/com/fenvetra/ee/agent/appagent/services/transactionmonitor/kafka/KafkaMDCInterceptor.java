package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs around KafkaConsumer.poll: before the poll it records, for this thread, the consumer's
 * assigned topic partitions and the broker each topic is read from, so that the records built
 * during the poll (KafkaConsumerExitInterceptor) and the socket they come over
 * (KafkaConsumerSocketEventInterceptor) can be named; after the poll it clears them.
 */
@Singleton
public class KafkaMDCInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" + KafkaMDCInterceptor.class.getSimpleName());

    private static final String NAME = "com.fenvetra.KafkaMDCInterceptor";
    private static final String DESC = "exit.kafka." + KafkaMDCInterceptor.class.getSimpleName();

    @Inject
    public KafkaMDCInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // A new map for every poll, so no broker from an earlier poll carries over.
        Map<String, String> topicBrokers = new HashMap<String, String>();
        for (TopicPartition topicPartition : KafkaIntrospector.getTopicPartitionsForConsumer(invokedObject, logger)) {
            String topic = topicPartition.getTopic();
            // Partitions of the same topic share one broker lookup. For example, orders-0 and
            // orders-1 trigger a single lookup for "orders".
            if (!topicBrokers.containsKey(topic)) {
                topicBrokers.put(topic, KafkaIntrospector.getBrokerURL(invokedObject, topic, logger));
            }
        }
        // The map is set even when empty, replacing the previous poll's map.
        KafkaIntrospector.setTopicBrokerMap(topicBrokers);
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // All three are cleared after the poll. The cleared socket flag lets the next poll
        // register its socket again. The cleared partition set makes the socket interceptor skip
        // channel sends outside a poll.
        KafkaIntrospector.cleanupTopicBrokerMap();
        KafkaIntrospector.cleanupTopicPartitionSet();
        KafkaIntrospector.cleanSocketEventsSetVariable();
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }
}
