/*
 * Tracks Kafka producer sends made inside Kafka Streams as messaging exit calls. The begin and end
 * hooks both read the topic from the record, which is the first argument. When the stream marker
 * and the internal-topics-disabled setting are both on, they skip internal Streams topics. All
 * other calls go to the base exit interceptor. On begin, the base logic writes a correlation
 * header into the record through setHeaderOnCarrier. The record also backs the OpenTelemetry
 * propagator, and the Kafka exit call supplies the span name and messaging attributes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messagetypes.AsyncMessagingType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class KafkaStreamsProducerInterceptor extends AKafkaExitInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka"
            + KafkaStreamsProducerInterceptor.class.getSimpleName());

    private final static String NAME = "com.fenvetra.KafkaStreamsProducerInterceptor";
    private final static String DESC = "exit.kafka.KafkaStreamsProducerInterceptor";
    /**
     * The id is the ordinal of this entry in the registry enum, so reordering that enum changes
     * the value this interceptor reports.
     */
    private final static int ID = FastInterceptorClassRegistry.Id.KafkaStreamsProducerInterceptor.ordinal();
    private final KafkaStreamsConfiguration kafkaStreamsConfiguration;
    private final ITransactionCorrelator txCorrelator;

    @Inject
    public KafkaStreamsProducerInterceptor(KafkaStreamsConfiguration kafkaStreamsConfiguration){
        this.kafkaStreamsConfiguration = kafkaStreamsConfiguration;
        // The correlator is created here rather than injected, so each interceptor instance holds
        // its own.
        this.txCorrelator = new TransactionCorrelatorInstance();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Topic filtering applies only when both flags are on. Otherwise every call goes straight
        // to the base class.
        if(KafkaIntrospector.getStreamMarkerEnabled()&&kafkaStreamsConfiguration.isKafkaStreamsInternalTopicsDisabled()){
            // Precondition: paramValues has at least one element, because getRecord reads index 0
            // without checking.
            Object producerRecord = getRecord(paramValues);
            String topicName;
            try {
                // The topic is read with a reflective no-argument getter named "topic" and cast to
                // String.
                topicName = (String) ReflectionUtility.invokeSimpleGetter(producerRecord,"topic");
                // Returning null without calling super means no exit call is started for an
                // internal topic.
                if(KafkaIntrospector.isInternalStreamsTopic(topicName))
                    return null;
            } catch (ReflectionException e) {
                if (! e.isCached()) {
                    logger.debug("Reflection error while fetching topicName from Kafka Streams Producer Record:" + e.getMessage());
                }
                // A failed topic lookup also leaves the call untracked, the same as an internal
                // topic.
                return null;
            }
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // This must match the begin check exactly. Otherwise the base end logic would run for a
        // call whose begin step was skipped.
        if(KafkaIntrospector.getStreamMarkerEnabled()&&kafkaStreamsConfiguration.isKafkaStreamsInternalTopicsDisabled()){
            Object producerRecord = getRecord(paramValues);
            String topicName;
            try {
                topicName = (String) ReflectionUtility.invokeSimpleGetter(producerRecord,"topic");
                if(KafkaIntrospector.isInternalStreamsTopic(topicName))
                    return;
            } catch (ReflectionException e) {
                if (! e.isCached()) {
                    logger.debug("Reflection error while fetching topicName from Kafka Streams Producer Record:" + e.getMessage());
                }
                return;
            }
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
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
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // A null or empty argument array yields a null carrier instead of reaching getRecord's
        // unchecked index 0.
        if (paramValues != null && paramValues.length >= 1) {
            Object producerRecord = getRecord(paramValues);
            return producerRecord;
        }
        return null;
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        // Builds the header from the per-instance correlator created in the constructor.
        return txCorrelator.getCorrelationHeader(context, true);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // Header writing is delegated to KafkaIntrospector, which logs through this class's
        // logger.
        KafkaIntrospector.setHeader(carrier, headerName, headerValue, logger);
    }

    @Override
    protected boolean canWriteExtraHeaders() {
        return true;
    }


    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = null;
        // A null context counts as snapshot not active.
        boolean isSnapshotActive = (context != null) ? context.isSnapshotEnabled() : false;
        // The local snapshot path runs only when all three hold: the exit call has a component id,
        // the exit call limit is not reached, and snapshots are not active. Otherwise the base
        // class handles it.
        if (currentExitCall.getComponentID() != null && !exitCallTracker.isExitCallLimitReached() && !isSnapshotActive) {
            if (!isDBCall) {
                // For example, a non-DB send with no exception to an exit point that is not a
                // custom async service leaves snapshotExitCall null. Nothing is saved or counted,
                // and decorateSnapshotExitCall receives null.
                if (thrownException != null || AsyncMessagingType.isCustomAsyncMessagingService(getExitPointName())) {
                    snapshotExitCall = exitCallTracker.getSnapshotExitCall(true);
                    // The exit call is saved and the global counter incremented only together with
                    // taking a snapshot exit call. This keeps the three in step.
                    exitCallTracker.saveCurrentExitCall(errorObject);
                    exitCallTracker.incrementGlobalExitCallCounter();
                }
            }
            return this.decorateSnapshotExitCall(snapshotExitCall, currentExitCall, invokedObject, className, methodName, paramValues, thrownException, returnValue, context, exitCallTracker, isSnapshotActive, isDBCall, logLevel, errorObject);
        } else {
            return super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        }
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator<Object> provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {
        // The propagator wraps the record from the first argument, the same object used as the
        // header carrier.
        return new KafkaRecordPropagator(getRecord(paramValues));
    }

    @Override
    protected String provideCorrelationHeader() {
        // There is no null check here, so a current transaction must exist when this is called.
        ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
        return TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues, CurrentExitCall currentExitCall) {
        // Any exit call that is not a KafkaCurrentExitCall gets an empty attribute list.
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        if (currentExitCall instanceof KafkaCurrentExitCall) {
            KafkaCurrentExitCall kafkaExitCall = (KafkaCurrentExitCall) currentExitCall;
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.destination", kafkaExitCall.getDetailString()));
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.destination.kind", "topic"));
            // This evaluates to "kafka".
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.system", "Kafka".toLowerCase()));

            Map<String, String> additionalAttributes = kafkaExitCall.getAdditionalAttributes();
            if (additionalAttributes != null) {
                // Extra attributes are added after the three fixed ones. A key that repeats a
                // fixed name becomes a second entry, because the list does not remove duplicates.
                for (String key : additionalAttributes.keySet()) {
                    attributes.add(otelSdk.createOtelSpanAttribute((key), additionalAttributes.get(key)));
                }
            }
        }
        return attributes;
    }

    @Override
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        if (currentExitCall instanceof KafkaCurrentExitCall) {
            KafkaCurrentExitCall kafkaCurrentExitCall = (KafkaCurrentExitCall) currentExitCall;
            // For example, topic "orders" gives the span name "orders send".
            return kafkaCurrentExitCall.getTopicName() + " " + "send";
        }
        logger.debug("CurrentExitCall type mismatch. Failed to generate span name.");
        // On a type mismatch the span name falls back to an empty string and is not null.
        return "";
    }

    @Override
    protected boolean isFrameworkMQ() {
        return true;
    }

    private Object getRecord(Object[] paramValues) {
        return paramValues[0];
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }
}
