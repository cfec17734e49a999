/*
 * Reads Kafka producer, consumer and record data through reflection, and keeps call-scoped markers
 * and lookups in ClearableThreadLocal holders so separate interceptors can share them during one
 * call. Producer helpers resolve a topic and a broker "host:port" from client metadata. Consumer
 * helpers collect the assigned TopicPartitions and store them for later listing. Record helpers
 * read attributes and write or read string headers stored as bytes. Each setter has a matching
 * cleanup that removes the value, and getters fall back to null, false or an empty list when
 * nothing was set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KafkaIntrospector {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" + KafkaIntrospector.class.getSimpleName());
    /**
     * Topic-to-broker-URL map installed by setTopicBrokerMap and read by getBrokerURLByTopic; a
     * null value means no map has been installed.
     */
    private static ClearableThreadLocal<Map<String, String>> topicBrokerURLMapTL = new ClearableThreadLocal<>();
    private static ClearableThreadLocal<String> brokerUrl = new ClearableThreadLocal<>();
    private static ClearableThreadLocal<Boolean> customConsumerMarkerEnabled = new ClearableThreadLocal<>();
    private static ClearableThreadLocal<Boolean> streamMarkerEnabled = new ClearableThreadLocal<>();
    /**
     * Used only as a presence flag: getIsSocketEventSet tests for non-null, so only setting and
     * removal matter and the stored true is never read.
     */
    private static ClearableThreadLocal<Boolean> isSocketEventSet = new ClearableThreadLocal<>();

    //stream related variables
    private static ClearableThreadLocal<Set<TopicPartition>> topicPartitionSet = new ClearableThreadLocal<>();
    private static ClearableThreadLocal<String> streamApplicationName = new ClearableThreadLocal<>();

    /**
     * Shared by setHeader and getHeader, which log it at different levels depending on which step
     * failed.
     */
    private static final String HEADER_FAILURE_MESSAGE = "Unable to modify/fetch headers field for Kafka Record. " +
            "This could be because this version of Kafka does not support headers.";

    public static void setTopicBrokerMap(Map<String, String> topicBrokerMap) {
        topicBrokerURLMapTL.set(topicBrokerMap);
    }

    public static void setStreamApplicationName(String applicationName) {
        streamApplicationName.set(applicationName);
    }

    public static String getStreamApplicationName() {
        return streamApplicationName.get();
    }

    /**
     * Returns null when no map is installed or the topic is empty by StringOperations.isEmpty, so
     * a lookup never touches a missing map.
     */
    public static String getBrokerURLByTopic(String topic) {
        if (topicBrokerURLMapTL.get() == null || StringOperations.isEmpty(topic)) {
            return null;
        } else {
            return topicBrokerURLMapTL.get().get(topic);
        }
    }

    public static boolean isTopicBrokerSet() {
        return topicBrokerURLMapTL.get() != null;
    }

    public static void cleanupTopicBrokerMap() {
        topicBrokerURLMapTL.remove();
    }

    /**
     * Gives up at once while the stream marker is on; otherwise tries the leader of the topic's
     * first available partition, then the first node in the cluster's node map, and joins host and
     * port. A null invoked object or empty topic skips both lookups and yields null.
     */
    public static String getBrokerURL(Object invokedObject, String topic, IADLogger logger) {
        String brokerURL = null;
        if (getStreamMarkerEnabled()) {
            // the broker url is not resolved from producer metadata while inside a stream call
            return null;
        }
        if (invokedObject != null && !StringOperations.isEmpty(topic)) {
            // use the leader of the topic's first available partition, falling back to any known node
            Object leaderNode = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(invokedObject,
                    "metadata.fetch().availablePartitionsByTopic.get(" + topic + ").iterator().next().leader");
            if (leaderNode != null) {
                // Joins host and port with a colon, e.g. host "b1" and port 9092 give "b1:9092",
                // the form getUrlAttribute later splits.
                brokerURL = (String) ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(leaderNode, "host") + ":" +
                        (Integer) ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(leaderNode, "port");
            }
            if (brokerURL == null) {
                Object node = ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject,
                        "metadata.fetch().nodesById.values().iterator().next()");
                if (node != null) {
                    brokerURL = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(node, "host") + ":" +
                            (Integer) ReflectionUtility.invokeSimpleGetterRecursiveWithString(node, "port");
                }
            }
        }

        // Reached for a null invoked object, an empty topic or two failed lookups; the
        // stream-marker case returns before this and is not logged.
        if (brokerURL == null) {
            logger.debugParams("Kafka 'broker url' is null for topic: {}", topic);
        }
        return brokerURL;
    }

    /**
     * Calls the record's topic() method; a null record or a reflection failure gives null, while a
     * null from topic() becomes the text "null" through String.valueOf.
     */
    public static String getTopicForProducer(Object requestObject, IADLogger logger) {
        String topic = null;
        try {
            if (requestObject != null) {
                topic = String.valueOf(ReflectionUtility.invokeMethod(requestObject, "topic"));
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error occurred while introspecting 'topic'", e);
            }
        }
        return topic;
    }

    /**
     * Builds the set from subscriptions.assignedPartitions, skipping entries whose topic or
     * partition field is null. The result is stored even when empty, so a later listing reflects
     * this call and not an earlier one.
     */
    public static Set<TopicPartition> getTopicPartitionsForConsumer(Object invokedObject, IADLogger logger) {
        Set<TopicPartition> topicPartitions = new HashSet<>();
        if(invokedObject == null) {
            topicPartitionSet.set(topicPartitions);
            return topicPartitions;
        }
        try {
            //fetching the partitions assigned to the consumer's subscription
            Collection topicPartitionCollection = (Collection) ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, "subscriptions.assignedPartitions");
            if(topicPartitionCollection != null) {
                for(Object topicPartitionObject: topicPartitionCollection) {
                    String topic = (String) ReflectionUtility.getField(topicPartitionObject, "topic");
                    Integer partition = (Integer) ReflectionUtility.getField(topicPartitionObject, "partition");
                    if (topic != null && partition != null) {
                        TopicPartition topicPartition = new TopicPartition(partition, topic);
                        topicPartitions.add(topicPartition);
                    }
                }
            }
        } catch (ReflectionException re) {
            if (!re.isCached()) {
                logger.error("Error occurred while introspecting 'topic-partitions' subscription from consumer");
            }
        }
        // On a reflection failure the partitions collected before it are still stored and
        // returned.
        topicPartitionSet.set(topicPartitions);
        return topicPartitions;
    }

    /**
     * Reads _1.topic from the argument; a null argument or a null topic both give null.
     */
    public static String getTopicForV9Consumer(Object param, IADLogger logger) {
        String topic = null;
        if (param != null) {
            Object topicObj = ReflectionUtility.invokeSimpleGetterRecursiveWithString(param, "_1.topic");
            if (topicObj == null) {
                logger.debug("Topic object is null while introspecting 'topic'");
                return topic;
            }
            topic = String.valueOf(topicObj);
        }
        return topic;
    }

    public static String getBrokerUrl() {
        return brokerUrl.get();
    }

    public static void setBrokerUrl(String hName) {
        brokerUrl.set(hName);
    }

    public static void cleanupBrokerUrl() {
        brokerUrl.remove();
    }

    public static boolean isBrokerUrlSet() {
        return brokerUrl.get() != null;
    }

    /**
     * Behaves like isCustomConsumerMarkerEnabled: an unset holder counts as false.
     */
    public static boolean getCustomConsumerMarkerEnabled() {
        Boolean result = customConsumerMarkerEnabled.get();
        if(result == null) return false;
        return result;
    }

    public static void setCustomConsumerMarkerEnabled(boolean val) {
        customConsumerMarkerEnabled.set(val);
    }

    public static void cleanupCustomConsumerMarkerEnabled() {
        customConsumerMarkerEnabled.remove();
    }

    public static boolean isCustomConsumerMarkerEnabled() {
        Boolean result = customConsumerMarkerEnabled.get();
        return result != null && result;
    }

    /**
     * An unset holder counts as false, so getBrokerURL only skips its lookup after
     * setStreamMarkerEnabled(true).
     */
    public static boolean getStreamMarkerEnabled() {
        Boolean result = streamMarkerEnabled.get();
        if(result == null) return false;
        return result;
    }

    public static void setStreamMarkerEnabled(boolean val) {
        streamMarkerEnabled.set(val);
    }

    public static void cleanupStreamMarkerEnabled() {
        streamMarkerEnabled.remove();
    }

    public static boolean isStreamMarkerEnabled() {
        Boolean result = streamMarkerEnabled.get();
        return result != null && result;
    }

    /**
     * Returns a new ArrayList so callers cannot change the stored set, and an immutable empty list
     * when nothing was stored.
     */
    public static List<TopicPartition> getListOfTopicPartitionsForConsumer() {
        if (topicPartitionSet.get() != null) {
            return new ArrayList<>(topicPartitionSet.get());
        }
        return Collections.emptyList();
    }

    public static void cleanupTopicPartitionSet() {
        topicPartitionSet.remove();
    }

    public static boolean getIsSocketEventSet() {
        return isSocketEventSet.get() != null;
    }

    public static void setIsSocketEventsSet() {
        isSocketEventSet.set(true);
    }

    public static void cleanSocketEventsSetVariable() {
        isSocketEventSet.remove();
    }

    /**
     * Reads the clientId field directly instead of calling a method; returns null when the field
     * can't be read.
     */
    public static String getClientId(Object invokedObject, IADLogger logger) {
        String clientId = null;
        try {
            clientId = (String)ReflectionUtility.getField(invokedObject, "clientId");
        } catch (ReflectionException re) {
            if (!re.isCached()) {
                logger.error("Error occurred while getting clientId from Producer");
            }
        }
        return clientId;
    }

    /**
     * Invokes a no-argument method by name, such as "partition", "key", "topic" or "value"; a
     * failure and a genuine null result both come back as null.
     */
    public static Object getAttributeFromRecord(Object kafkaRecord, String attributeMethod, IADLogger logger) {
        Object attribute = null;
        try {
            attribute = ReflectionUtility.invokeMethod(kafkaRecord, attributeMethod);
        } catch (ReflectionException re) {
            if (!re.isCached()) {
                logger.error("Error occurred when fetch was called on Producer for the method:" + attributeMethod);
            }
        }
        return attribute;
    }

    /**
     * A null value is skipped. If the record has no headers() method the call returns quietly
     * after a warning. Otherwise the value is encoded with the platform default charset and passed
     * to headers.add, matched with the parameter types in Types.STRING_BYTE_ARRAY_CLASS_ARRAY.
     */
    public static void setHeader(Object producerRecord, String headerKey, String headerValue, IADLogger logger) {
        if (headerValue == null) {
            return;
        }
        Object headers;
        try {
            headers = ReflectionUtility.invokeMethod(producerRecord, "headers");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn(HEADER_FAILURE_MESSAGE, e);
            }
            //this will happen when using an older version of kafka which does not have this method.
            return;
        }

        Object[] argValues = {headerKey, headerValue.getBytes()};
        try {
            ReflectionUtility.invokeMethod(headers, "add", Types.STRING_BYTE_ARRAY_CLASS_ARRAY, argValues);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error(HEADER_FAILURE_MESSAGE, e);
            }
        }
    }

    /**
     * Takes the last header with the given key through lastHeader and decodes its bytes with the
     * platform default charset; a missing headers object, a missing header, a null value or any
     * reflection failure all give null.
     */
    public static String getHeader(Object kafkaRecord, String key, IADLogger logger) {
        try {
            Object headers = ReflectionUtility.invokeSimpleGetter(kafkaRecord, "headers");
            if(headers == null) {
                logger.warn(HEADER_FAILURE_MESSAGE);
                return null;
            }
            Object recordHeader = ReflectionUtility.invokeMethod(headers, "lastHeader", new Class[]{String.class}, new Object[]{key});
            if(recordHeader == null) {
                logger.info(HEADER_FAILURE_MESSAGE);
                return null;
            }

            Object headerValue = ReflectionUtility.invokeMethod(recordHeader, "value");
            if (headerValue == null) {
                return null;
            }
            // return value is byte[]. changing to string value
            byte[] header = (byte[]) headerValue;
            return new String(header);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn(HEADER_FAILURE_MESSAGE);
            }
            return null;
        }
    }

    /**
     * Splits on ':' and returns part pos only when there are exactly two parts, e.g. "b1:9092"
     * gives "b1" for 0 and "9092" for 1, while "b1" or "::1:9092" give null; pos is expected to be
     * 0 or 1.
     */
    public static String getUrlAttribute(String brokerURL, int pos) {
        // BrokerURL is of form "host:port"
        if (brokerURL != null) {
            String[] brokerURLSplit = brokerURL.split(":");
            if (brokerURLSplit.length == 2) return brokerURLSplit[pos];
        } else {
            logger.debug("Broker URL is null");
        }
        return null;
    }

    /**
     * Matches by substring, so a topic counts as internal when any entry of
     * KafkaConstants.INTERNAL_TOPIC_MATCHERS appears anywhere in its name.
     */
    public static boolean isInternalStreamsTopic(String topicName) {
        for (String matcher : KafkaConstants.INTERNAL_TOPIC_MATCHERS) {
            if (topicName.contains(matcher)) {
                return true;
            }
        }
        return false;
    }
}
