package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config;

import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * Base of the entry-point interceptors whose transactions are POJO transactions: the payload is
 * the invoked object, class, method and parameters ({@link BasicMatchPointPayload}), the
 * entry point type is POJO (so the POJO entry point delegate's acceptor accepts the transaction),
 * and the class shows in snapshots under its own name.
 */
public abstract class APOJOEntryPointInterceptor extends ATransactionEntryPointInterceptor {

    /**
     * Must stay equal to the type POJOTransactionAcceptor reports. Changing only one of them
     * breaks the pairing.
     */
    public static final String POJO_ENTRY_POINT_TYPE = "POJO";

    public APOJOEntryPointInterceptor() {
        super();
    }

    public APOJOEntryPointInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
                                             String methodName, Object[] paramValues, int transformationId) {
        // The payload instance is cached per thread by the BT context and re-initialised here.
        BasicMatchPointPayload payload = null;
        // Without a BT context there is no cache, so every call gets a new payload.
        if (btContext != null) {
            payload = (BasicMatchPointPayload) btContext.getCachedPayloadInstance(BasicMatchPointPayload.class);
        }
        if (payload == null) {
            payload = new BasicMatchPointPayload();
        }
        // The payload is re-initialised with this call's object, class, method and parameters,
        // whether it came from the cache or is new.
        payload.init(invokedObject, className, methodName, paramValues);
        return payload;
    }

    /**
     * POJO entry points carry no correlation header of their own; subclasses that read one
     * (messaging consumers) set up the correlation before calling the base.
     */
    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName,
                                               Object[] paramValues) {
        return false;
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        ITransactionSnapshotService snapshotService = TransactionMonitoringService.getTransactionMonitor().getSnapshotService();
        // A mapping is added only for a class name not yet mapped. A class that is already mapped
        // keeps its existing display name.
        if (snapshotService != null && className != null && !snapshotService.hasMappingForClassName(className)) {
            snapshotService.addClassMapping(className, CallType.POJO, className);
        }
    }

    /**
     * Whether a snapshot is wanted for every call of the transformation; POJO rules leave this to
     * the snapshot policy.
     */
    protected boolean needSnapshot(int indexId) {
        // Always false here, so a snapshot on every call requires a subclass override.
        return false;
    }

    @Override
    public String getEntryPointType() {
        return POJO_ENTRY_POINT_TYPE;
    }

    @Override
    public String getLoggerName() {
        // Uses the runtime subclass's simple name, so each subclass logs under its own logger.
        return "com.fenvetra.tm.pojo." + getClass().getSimpleName();
    }
}
