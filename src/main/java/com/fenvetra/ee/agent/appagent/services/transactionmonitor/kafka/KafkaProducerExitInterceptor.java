/*
 * Tracks a Kafka producer send as an exit call. While the stream marker is off, tracking at begin
 * and end goes through the base interceptor. This class gives the base the record (the first
 * argument) as header carrier, a correlation header and a snapshot policy. The snapshot policy
 * defers to the base unless the call has a component, the tracker's limit is not reached and
 * snapshots are off. In that case a snapshot is taken only for a non-DB call that threw or belongs
 * to a custom async messaging service. For OpenTelemetry it supplies a propagator that wraps the
 * record, messaging span attributes and a "<topic> send" span name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messagetypes.AsyncMessagingType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class KafkaProducerExitInterceptor extends AKafkaExitInterceptor implements KafkaConstants
{
    /**
     * Shared by setHeaderOnCarrier, which passes it to KafkaIntrospector, and returned from
     * getLogger.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" + KafkaProducerExitInterceptor.class.getSimpleName());

    private final static String NAME = "com.fenvetra." + KafkaProducerExitInterceptor.class.getSimpleName();
    private final static String DESC = "exit.kafka." + KafkaProducerExitInterceptor.class.getSimpleName();
    /**
     * Taken from the enum position in the registry, so reordering that enum changes the id this
     * interceptor reports.
     */
    private final static int ID = FastInterceptorClassRegistry.Id.KafkaProducerExitInterceptor.ordinal();

    /**
     * Used only by produceCorrelationHeader; provideCorrelationHeader uses the static
     * TransactionCorrelator instead.
     */
    private final TransactionCorrelatorInstance txCorrelator;
    private final KafkaStreamsConfiguration kafkaStreamsConfiguration;

    public KafkaProducerExitInterceptor(AFTEPConstructorArgs constructorArgs, AGenericExitPointDelegate genericExitPointDelegate, KafkaStreamsConfiguration kafkaStreamsConfiguration)
    {
        // Passes on to the four-argument constructor with a new correlator.
        this(constructorArgs, genericExitPointDelegate, new TransactionCorrelatorInstance(), kafkaStreamsConfiguration);
    }

    /**
     * Lets the caller choose the correlator that produceCorrelationHeader will use.
     */
    public KafkaProducerExitInterceptor(AFTEPConstructorArgs constructorArgs, AGenericExitPointDelegate genericExitPointDelegate, TransactionCorrelatorInstance txCorrelator, KafkaStreamsConfiguration kafkaStreamsConfiguration)
    {
        super(constructorArgs, genericExitPointDelegate);

        this.txCorrelator = txCorrelator;
        this.kafkaStreamsConfiguration = kafkaStreamsConfiguration;
    }

    /**
     * The base is built through its no-argument constructor here. The factory runs member
     * injection on the instance straight after construction.
     */
    @Inject
    public KafkaProducerExitInterceptor(KafkaStreamsConfiguration kafkaStreamsConfiguration)
    {
        this.kafkaStreamsConfiguration = kafkaStreamsConfiguration;
        txCorrelator = new TransactionCorrelatorInstance();
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        // Returns true for every transformation id, so correlation is requested when the send
        // begins and not when it ends.
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Stays null when the stream marker is on. onMethodEndTracked then also skips the base, so
        // the send is not tracked at all.
        Object result = null;

        if (!KafkaIntrospector.getStreamMarkerEnabled()) {
            result = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }

        return result;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        if (!KafkaIntrospector.getStreamMarkerEnabled()) {
            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        }
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue){
        Object headerCarrier = null;

        // The producer record is the first parameter, paramValues[0]
        if(paramValues!=null && paramValues.length >= 1){
            Object kafkaProducerRecord = getRecord(paramValues);
            headerCarrier = kafkaProducerRecord;
        }

        return headerCarrier;
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context){
        // Produced from the injected or default instance correlator for the given transaction
        // context.
        return txCorrelator.getCorrelationHeader(context, true);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String fieldName, String fieldValue){
        // The carrier is the record returned by getHeaderCarrier. KafkaIntrospector writes the
        // header and logs through this class's logger.
        KafkaIntrospector.setHeader(carrier, fieldName, fieldValue, logger);
    }
    @Override
    protected boolean canWriteExtraHeaders(){
        // Allows the base to write headers beyond the correlation header onto the record.
        return true;
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject,
                                                String className,
                                                String methodName,
                                                Object[] paramValues,
                                                Throwable thrownException,
                                                Object returnValue,
                                                ICurrentTransactionContext context,
                                                ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker,
                                                CurrentExitCall currentExitCall,
                                                boolean isDBCall,
                                                int timeTaken,
                                                IErrorObject errorObject,
                                                ADLevel level){
        SnapshotExitCall snapshot = null;

        // The snapshot is active when the current transaction has snapshots enabled.
        boolean isSnapshotActive  = context != null && context.isSnapshotEnabled();

        // The base handles the snapshot if any of three conditions holds: the exit call has no
        // component, the tracker's limit is reached, or snapshots are on. Only a call with a
        // component, below the limit and with snapshots off goes on to the lighter path below.
        if(currentExitCall.getComponentID() == null || exitCallTracker.isExitCallLimitReached() || isSnapshotActive){
            return super.populateSnapshot(invokedObject,
                                            className,
                                            methodName,
                                            paramValues,
                                            thrownException,
                                            returnValue,
                                            context,
                                            requestContext,
                                            exitCallTracker,
                                            currentExitCall,
                                            isDBCall,
                                            timeTaken,
                                            errorObject,
                                            level);
        }


        // On the lighter path the call must not be a DB call, and it must have thrown or have an
        // exit point name that is a custom async messaging service. Example: a call with a
        // component and no exception, whose name is not a custom service, leaves snapshot null,
        // and null is passed to decorateSnapshotExitCall.
        if(!isDBCall && (thrownException != null || AsyncMessagingType.isCustomAsyncMessagingService(getExitPointName()))){
            // The snapshot is taken first, then the current exit call is saved with its error
            // object, then the global counter is incremented. That counter is what
            // isExitCallLimitReached is checked against.
            snapshot = exitCallTracker.getSnapshotExitCall(true);
            exitCallTracker.saveCurrentExitCall(errorObject);
            exitCallTracker.incrementGlobalExitCallCounter();
        }

        return decorateSnapshotExitCall(snapshot,
                                        currentExitCall,
                                        invokedObject,
                                        className,
                                        methodName,
                                        paramValues,
                                        thrownException,
                                        returnValue,
                                        context,
                                        exitCallTracker,
                                        isSnapshotActive,
                                        isDBCall,
                                        level,
                                        errorObject);
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator<Object> provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue){
        // Wraps the first argument without checking the array length, unlike getHeaderCarrier.
        return new KafkaRecordPropagator(getRecord(paramValues));
    }

    @Override
    protected String provideCorrelationHeader(){
        // The header is built from the live transaction's own current exit call, not from a
        // passed-in context.
        ICurrentTransactionContext txc = txMonitor.getCurrentTransaction();
        return TransactionCorrelator.getCorrelationHeader(txc, txc.getCurrentExitCall());
    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues, CurrentExitCall currentExitCall){
        List<OtelSpanAttribute> attributes = new ArrayList<>();

        // Any other exit call type yields an empty list.
        if(currentExitCall instanceof KafkaCurrentExitCall){
            KafkaCurrentExitCall kafkaExitCall = (KafkaCurrentExitCall) currentExitCall;

            attributes.add(otelSdk.createOtelSpanAttribute("messaging.destination",kafkaExitCall.getDetailString()));
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.destination.kind","topic"));
            // Lower-cased at runtime, giving "kafka".
            attributes.add(otelSdk.createOtelSpanAttribute("messaging.system","Kafka".toLowerCase()));
            attributes.add(otelSdk.createOtelSpanAttribute("net.peer.name", kafkaExitCall.getHost()));
            attributes.add(otelSdk.createOtelSpanAttribute("net.peer.port", kafkaExitCall.getPort()));

            // Additional attributes collected on the exit call
            Map<String, String> additionalAttributes = kafkaExitCall.getAdditionalAttributes();
            // Extra attributes are appended after the five fixed ones, in the map's key iteration
            // order.
            if(additionalAttributes!=null){
                for(String attrName : additionalAttributes.keySet()){
                    attributes.add(otelSdk.createOtelSpanAttribute(attrName, additionalAttributes.get(attrName)));
                }
            }
        }

        return attributes;
    }

    @Override
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall){
        // Span name is "<topic> send"
        if(currentExitCall instanceof KafkaCurrentExitCall){
            KafkaCurrentExitCall kafkaCurrentExitCall = (KafkaCurrentExitCall) currentExitCall;
            // For topic "orders" this returns "orders send".
            return kafkaCurrentExitCall.getTopicName() + " " + "send";
        }else {
            logger.debug("CurrentExitCall type mismatch. Failed to generate span name.");
            // An empty name is returned rather than null.
            return "";
        }
    }

    @Override
    protected boolean isFrameworkMQ(){
        // Reports this framework as message queuing to the base.
        return true;
    }

    private Object getRecord(Object[] paramValues){
        // The caller must pass at least one argument, because index zero is read directly.
        return paramValues[0];
    }

    @Override
    protected IADLogger getLogger(){
        return logger;
    }
}
