/*
 * Turns each record handed out by a consumer iterator into its own business transaction while the
 * custom consumer marker is on. The begin hook stops the transaction left from the previous
 * record; the end hook reads topic and partition from the returned record and starts a new
 * transaction named from the topic and "receive", with correlation read from the record's headers
 * through getHeader. Span attributes come from the record in paramValues[0] plus the broker map in
 * KafkaIntrospector, and propagation wraps the returned record in KafkaRecordPropagator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaIteratorInterceptor extends AKafkaEntryExitInterceptor implements KafkaConstants, IBasicRequestReflector {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" + KafkaIteratorInterceptor.class.getSimpleName());
    private static final String NAME = "com.fenvetra.KafkaIteratorInterceptor";
    private static final String DESC = "entry.kafka.KafkaIteratorInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaIteratorInterceptor.ordinal();

    /**
     * Compared against the exact runtime class name, so subclasses or other iterator types never
     * match.
     */
    private List<String> allowedClasses = Arrays.asList("kafka.consumer.ConsumerIterator", "org.apache.kafka.clients.consumer.ConsumerRecords$ConcatenatedIterable$1");

    @Inject
    public KafkaIteratorInterceptor(AFTEPConstructorArgs args, TransactionMonitoringService tms,
                                    IConfigManager configManager, NetvizSocketEntryRegistry netvizSocketEntryRegistry) {
        super(args, tms, configManager, netvizSocketEntryRegistry);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Both hooks repeat this check because begin and end arrive as separate calls and each
        // must skip iterators outside the allowed list.
        if (!KafkaIntrospector.getCustomConsumerMarkerEnabled() || !allowedClasses.contains(invokedObject.getClass().getName())) return null;
        this.stopBTAndSendExitMetrics(invokedObject, className, methodName, paramValues, transformationId);
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if (!KafkaIntrospector.getCustomConsumerMarkerEnabled() || !allowedClasses.contains(invokedObject.getClass().getName())) return;
        // Starts empty so a null from the topic getter is caught by the isEmpty check below rather
        // than starting a nameless transaction.
        String topicName = "";
        int partition;
        try {
            topicName = (String) ReflectionUtility.invokeSimpleGetter(returnValue, "topic");
            partition = (Integer) ReflectionUtility.invokeSimpleGetter(returnValue, "partition");
        } catch (ReflectionException e) {
            // Any reflection failure abandons the record: no transaction is started for it.
            if (!e.isCached()) logger.error("unable to fetch topic name, hence returning", e);
            return;
        }

        if (StringOperations.isEmpty(topicName)) {
            if (logger.isDebugEnabled()) logger.debug("no topic name found, returning");
            return;
        }
        // The TopicPartition passed in ties the new transaction to the partition the record came
        // from.
        this.startBTWithTransactionName(invokedObject, paramValues, returnValue, getSpanName(topicName, "receive"),
                topicName, this.getNonHttpCorrelation(returnValue), new TopicPartition(partition, topicName));
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        return null;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    protected IADLogger getLogger() {
        return logger;
    }

    @Override
    public String getHeader(Object returnValue, String headerName) {
        return KafkaIntrospector.getHeader(returnValue, headerName, logger);
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues, CurrentExitCall currentExitCall) {
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        Object requestObject = paramValues[0];
        Object partition = KafkaIntrospector.getAttributeFromRecord(requestObject, "partition", logger);
        if (partition != null) {
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.kafka.partition", partition.toString()));
        }
        Object messageKey = KafkaIntrospector.getAttributeFromRecord(requestObject, "key", logger);
        if (messageKey != null) {
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.kafka.message_key", messageKey.toString()));
        }
        Object clientId = KafkaIntrospector.getClientId(invokedObject, logger);
        if (clientId != null) {
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.kafka.client_id", clientId.toString()));
        }
        Object topic = KafkaIntrospector.getAttributeFromRecord(requestObject, "topic", logger);
        if (topic != null) {
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.destination", topic.toString()));
        }
        Object value = KafkaIntrospector.getAttributeFromRecord(requestObject, "value", logger);
        // A record with a null value is reported as a tombstone, so this attribute is always
        // present as "true" or "false".
        attributes.add(otelSdk.createOtelSpanAttribute("messaging.kafka.tombstone", value == null ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));

        String brokerURL = KafkaIntrospector.getBrokerURLByTopic(topic.toString());
        String brokerHost = KafkaIntrospector.getUrlAttribute(brokerURL, 0);
        if (brokerHost != null) {
            attributes.add(otelSdk.createOtelSpanAttribute("net.peer.name", brokerHost));
        }
        String brokerPort = KafkaIntrospector.getUrlAttribute(brokerURL, 1);
        if (brokerPort != null) {
            attributes.add(otelSdk.createOtelSpanAttribute("net.peer.port", brokerPort));
        }
        attributes.add(otelSdk.createOtelSpanAttribute("messaging.destination.kind", "topic"));
        attributes.add(otelSdk.createOtelSpanAttribute("messaging.system", "Kafka".toLowerCase()));
        return attributes;
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {
        Object messageObject = returnValue;
        return new KafkaRecordPropagator(messageObject);
    }

    @Override
    protected boolean isFrameworkMQ() {
        return true;
    }
}
