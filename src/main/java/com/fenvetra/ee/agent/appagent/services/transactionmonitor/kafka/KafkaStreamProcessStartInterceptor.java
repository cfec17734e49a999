/*
 * Opens a business transaction for each Kafka Streams record, taken from the intercepted method's
 * return value. At method end the record's topic is resolved, falling back to "unknown-topic".
 * Nothing starts when the stream marker is off, the record is null, or the topic is internal while
 * internal-topic monitoring is disabled. The transaction is named from the topic and a "process"
 * operation, tagged with the stream application name KafkaStreamsMDCInterceptor stores in
 * KafkaIntrospector, and correlated through getNonHttpCorrelation on the record. As an
 * IBasicRequestReflector it also reads record headers, and for OpenTelemetry it supplies a
 * record-backed propagator and messaging span attributes.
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
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class KafkaStreamProcessStartInterceptor extends AKafkaEntryExitInterceptor implements IBasicRequestReflector {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" + KafkaStreamProcessStartInterceptor.class.getSimpleName());

    private static final String NAME = "com.fenvetra.KafkaStreamProcessStartInterceptor";

    private static final String DESC = "entry.kafka." + KafkaStreamProcessStartInterceptor.class.getSimpleName();

    private static final int ID = FastInterceptorClassRegistry.Id.KafkaStreamProcessStartInterceptor.ordinal();

    private final KafkaStreamsConfiguration kafkaStreamsConfiguration;

    @Inject
    protected KafkaStreamProcessStartInterceptor(AFTEPConstructorArgs args,
                                                 TransactionMonitoringService tms, IConfigManager configManager,
                                                 NetvizSocketEntryRegistry netvizSocketEntryRegistry,
                                                 KafkaStreamsConfiguration kafkaStreamsConfiguration) {
        super(args, tms, configManager, netvizSocketEntryRegistry);
        this.kafkaStreamsConfiguration = kafkaStreamsConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Returns no state because the record only exists as the method's return value, so all
        // work waits for the end hook.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Stream internal topics are only disabled when feature flag for it is turned off.
        String topicName = getTopic(returnValue);
        // Either guard ends the call without starting a transaction.
        if (!KafkaIntrospector.getStreamMarkerEnabled() || returnValue == null) {
            return;
        } else if (kafkaStreamsConfiguration.isKafkaStreamsInternalTopicsDisabled() && KafkaIntrospector.isInternalStreamsTopic(topicName)) {
            return;
        }
        // Read from a static value that KafkaStreamsMDCInterceptor fills on its first intercepted
        // call, so it can still be empty before that interceptor has run.
        final String streamApplicationName = KafkaIntrospector.getStreamApplicationName();
        // No entry request object is passed (null), and the record goes in as the return value.
        // The span name combines the resolved topic with the "process" operation.
        startBTWithTransactionName(invokedObject, null, returnValue, getSpanName(topicName, "process"), streamApplicationName, getNonHttpCorrelation(returnValue), null);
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
        // No header carrier is provided by this interceptor.
        return null;
    }

    @Override
    public String getHeader(Object object, String key) {
        // Header lookup for the request-reflector contract, delegated to KafkaIntrospector with
        // the given record and key.
        return KafkaIntrospector.getHeader(object, key, logger);
    }

    private String getTopic(Object kafkaRecord) {
        String topic = KafkaIntrospector.getTopicForProducer(kafkaRecord, logger);
        // An empty topic becomes "unknown-topic", so the span name and the destination attribute
        // always carry a non-empty value.
        return StringOperations.isEmpty(topic) ? "unknown-topic" : topic;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // True so the end hook, where this interceptor does all its work, is invoked.
        return true;
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected boolean isFrameworkMQ() {
        return true;
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {
        // Propagation context is carried by the record returned from the intercepted method.
        return new KafkaRecordPropagator(returnValue);
    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues, CurrentExitCall currentExitCall) {
        // Here the record comes from the first argument rather than the return value, so the
        // intercepted method must have at least one parameter or this index throws.
        Object kafkaRecord = paramValues[0];
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        // Partition and key are optional, and each is added only when non-null. A record with
        // partition 3 and key "k1" yields five attributes; one without a key yields four.
        Object partition = KafkaIntrospector.getAttributeFromRecord(kafkaRecord, "partition", logger);
        Object messageKey = KafkaIntrospector.getAttributeFromRecord(kafkaRecord, "key", logger);

        attributes.add(otelSdk.createOtelSpanAttribute("messaging.destination.kind", "topic"));
        // Lowercased to "kafka".
        attributes.add(otelSdk.createOtelSpanAttribute("messaging.system", "Kafka".toLowerCase()));
        attributes.add(otelSdk.createOtelSpanAttribute("messaging.destination", getTopic(kafkaRecord)));

        if (partition != null) {
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.kafka.partition", partition.toString()));
        }
        if (messageKey != null) {
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.kafka.message_key", messageKey.toString()));
        }
        return attributes;
    }

}
