/*
 * Closes the business transaction opened for a Kafka Streams record when the intercepted
 * processing method returns, and reports an exit for it. Nothing happens at method begin. At
 * method end the record is read by reflection from the intercepted object's "record" field, and
 * KafkaIntrospector resolves its topic. When internal Streams topics are not monitored, records on
 * internal topics are skipped, the same filter KafkaStreamProcessStartInterceptor applies before
 * starting a transaction. The topic name is also the exit call's only parameter value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;

public class KafkaStreamProcessEndInterceptor
        extends AKafkaEntryExitInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" + KafkaStreamProcessEndInterceptor.class.getSimpleName());

    private static final String NAME = "com.fenvetra.KafkaStreamProcessEndInterceptor";

    private static final String DESC = "entry.kafka." + KafkaStreamProcessEndInterceptor.class.getSimpleName();

    private static final int ID = FastInterceptorClassRegistry.Id.KafkaStreamProcessEndInterceptor.ordinal();

    /**
     * Shared flag holder read on every method end, so a change to the node property takes effect
     * without rebuilding the interceptor.
     */
    private final KafkaStreamsConfiguration kafkaStreamsConfiguration;

    @Inject
    protected KafkaStreamProcessEndInterceptor(AFTEPConstructorArgs args,
                                               TransactionMonitoringService tms, IConfigManager configManager,
                                               NetvizSocketEntryRegistry netvizSocketEntryRegistry,
                                               KafkaStreamsConfiguration kafkaStreamsConfiguration) {
        super(args, tms, configManager, netvizSocketEntryRegistry);
        this.kafkaStreamsConfiguration = kafkaStreamsConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // No state is needed at begin, because all work happens in onMethodEndTracked, which
        // receives this null as its state.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Stream internal topics are only disabled when feature flag for it is turned off.
        if (kafkaStreamsConfiguration.isKafkaStreamsInternalTopicsDisabled() &&
                KafkaIntrospector.isInternalStreamsTopic(getTopic(getStreamRecord(invokedObject)))) {
            // The topic is only resolved when the flag reports internal topics as disabled, since
            // && short-circuits. Returning here stops no transaction and sends no exit metrics.
            return;
        }
        // Reached for every record when internal-topic monitoring is enabled, and otherwise only
        // for records on non-internal topics.
        stopBTAndSendExitMetrics(invokedObject, className, methodName, paramValues, transformationId);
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
        // No header carrier is offered, so this interceptor supplies no object for header
        // propagation.
        return null;
    }

    private String getTopic(Object kafkaRecord) {
        // Unlike the start interceptor's version, no "unknown-topic" fallback is applied, so
        // whatever the introspector returns, including an empty value, is passed through.
        return KafkaIntrospector.getTopicForProducer(kafkaRecord, logger);
    }

    @Override
    protected String[] getParamValuesForExitCall(Object invokedObject, String tName) {
        // tName is ignored. The result is always a one-element array holding the processed
        // record's topic, e.g. {"orders"}.
        String topicName = getTopic(getStreamRecord(invokedObject));
        return new String[]{topicName};
    }

    private Object getStreamRecord(Object invokedObject) {
        Object streamRecord;
        try {
            streamRecord = ReflectionUtility.getField(invokedObject, "record");
        } catch (ReflectionException e) {
            // On a reflection failure the topic lookup goes ahead with a null record, and the
            // error is logged only for exceptions not flagged as cached.
            streamRecord = null;
            if (!e.isCached()) {
                logger.error("Error fetching Record processed by Stream");
            }
        }
        return streamRecord;
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected boolean isFrameworkMQ() {
        return true;
    }
}
