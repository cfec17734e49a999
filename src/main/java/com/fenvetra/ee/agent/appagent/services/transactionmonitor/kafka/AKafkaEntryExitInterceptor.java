package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Base of the Kafka consumer-side interceptors that start a business transaction per record (or
 * per stream task) and report the receive as an incoming Kafka call. The record's topic partition
 * links the transaction to the socket the record came over (network visibility).
 */
public abstract class AKafkaEntryExitInterceptor extends AEntryExitInterceptor implements KafkaConstants {

    private final NetvizSocketEntryRegistry netvizSocketEntryRegistry;

    protected AKafkaEntryExitInterceptor(AFTEPConstructorArgs args, TransactionMonitoringService tms,
                                         IConfigManager configManager, NetvizSocketEntryRegistry netvizSocketEntryRegistry) {
        // configManager must be non-null; only its config channel is kept.
        super(args, tms, configManager.getIConfigChannel());
        this.netvizSocketEntryRegistry = netvizSocketEntryRegistry;
    }

    @Override
    protected RequestDataStoreMetadataType getDatastoreMetadataType() {
        // Marks the request data store entries as coming from a Kafka consumer.
        return RequestDataStoreMetadataType.KAFKA_CONSUMER;
    }

    /**
     * Tells network visibility that the current transaction entered over the socket registered for
     * the correlation object (a topic partition).
     */
    @Override
    protected void setSocketEventInCTC(Object socketEventCorrelationObject) {
        // Without a registry, network visibility gets no entry. The transaction passed is the one
        // current in the BT context.
        if (netvizSocketEntryRegistry != null) {
            netvizSocketEntryRegistry.notifyEntry(socketEventCorrelationObject, txMonitor.getBTContext().getCurrentTransaction());
        }
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        // The exit call is built from the parameters only; the invoked object is not used.
        return new KafkaCurrentExitCall(paramValues, this);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall) {
        // Uses the Kafka generic delegate's resolver, or null when that delegate is not available.
        AGenericExitPointDelegate delegate = AKafkaExitInterceptor.kafkaDelegate(null);
        return delegate == null ? null : delegate.getBackendResolver();
    }

    /**
     * The incoming call is reported by the base's exit metrics, not by the exit point machinery.
     */
    @Override
    protected boolean isMetricsReporter() {
        return false;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // The backend is resolved when the call begins, from the exit call built out of the
        // parameters.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // No correlation step runs at begin or at end for any transformation of these
        // interceptors.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall exitCall, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable thrownException,
                                                    Object returnValue, SnapshotExitCall snapshotExitCall) {
        // Other exit call types leave the snapshot detail unset.
        if (exitCall instanceof KafkaCurrentExitCall) {
            snapshotExitCall.setDetailString(((KafkaCurrentExitCall) exitCall).getTopicName());
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Reported as a custom exit type named KAFKA_NAME rather than as one of the built-in
        // types.
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName() {
        return KAFKA_NAME;
    }
}
