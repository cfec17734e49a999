package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Base of the Kafka exit interceptors (producers and consumers): the exit call is a
 * {@link KafkaCurrentExitCall} (topic and broker), the backend is resolved by the generic Kafka
 * exit point delegate's resolver at method begin, metrics are reported, and the snapshot shows the
 * topic. Correlation is off unless a subclass turns it on (the producers do).
 */
public abstract class AKafkaExitInterceptor extends AFastTransactionExitPointInterceptor implements KafkaConstants {

    /**
     * Null when built by the no-arg constructor. kafkaDelegate then looks up the registered
     * delegate each time a backend is resolved.
     */
    private final AGenericExitPointDelegate genericExitPointDelegate;

    /**
     * For injection: the generic Kafka delegate is looked up when it is first needed.
     */
    protected AKafkaExitInterceptor() {
        super();
        // Because this is null, getBackendResolver falls back to the delegate registered under
        // KAFKA_NAME.
        this.genericExitPointDelegate = null;
    }

    protected AKafkaExitInterceptor(AFTEPConstructorArgs args, AGenericExitPointDelegate genericExitPointDelegate) {
        super(args);
        this.genericExitPointDelegate = genericExitPointDelegate;
    }

    protected abstract IADLogger getLogger();

    /**
     * The given delegate, else the one registered under the Kafka exit type.
     */
    static AGenericExitPointDelegate kafkaDelegate(AGenericExitPointDelegate given) {
        // A delegate passed in takes priority over the registry lookup.
        if (given != null) {
            return given;
        }
        // The registry entry may be missing or of another type. Either way this returns null, and
        // getBackendResolver then returns null too.
        Object delegate = TransactionMonitoringService.getGenericExitPointDelegates().get(KAFKA_NAME);
        return delegate instanceof AGenericExitPointDelegate ? (AGenericExitPointDelegate) delegate : null;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        // The exit call is built from the invoked object and its arguments. It holds the topic
        // that the snapshot detail shows.
        return new KafkaCurrentExitCall(invokedObject, paramValues, this);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall) {
        AGenericExitPointDelegate delegate = kafkaDelegate(genericExitPointDelegate);
        return delegate == null ? null : delegate.getBackendResolver();
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // The host is resolved at method begin, so the backend is known before the Kafka call
        // runs.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Correlation is off at both begin and end here. A subclass that needs it overrides these
        // methods.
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
        // Other exit call types leave the snapshot's detail string unset.
        if (exitCall instanceof KafkaCurrentExitCall) {
            snapshotExitCall.setDetailString(((KafkaCurrentExitCall) exitCall).getTopicName());
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // A CUSTOM type paired with KAFKA_NAME identifies these exit points.
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName() {
        return KAFKA_NAME;
    }
}
