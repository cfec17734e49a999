/*
 * Starts Vert.x database exit calls whose completion is handled by VertxDBExitEndInterceptor. On
 * begin it skips InitialHandshakeCommand arguments, gets or queues the shared Vert.x DB ADD
 * registration, then hands off to the superclass. createCurrentExitCall builds the exit call
 * through VertxDBReflector and tracks it across threads under a payload taken from the parameters.
 * The end interceptor takes that call back by the same object. Snapshots get query details from
 * the parameters and, after the superclass has filled them, an async-exit property.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Behaviour is set mainly by the overridden flag methods; all fields are final and set once in the
 * constructor.
 */
@Singleton
public class VertxDBExitInterceptor extends AFastTransactionExitPointInterceptor {

    private static final String INTERCEPTOR = "VertxDBExitInterceptor";
    private static final String DESC = "exit.vertx.db." + INTERCEPTOR;
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    /**
     * An enum ordinal, so reordering the registry's Id enum changes the value that
     * getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxDBExitInterceptor.ordinal();

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.db.VertxDBExitInterceptor");

    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    private final ADDRegistrationInfo vertxADDRegInfo;
    private final VertxDBReflector vertxDBReflector;
    private final VertxBackendResolver backendResolver;
    /**
     * Passed to VertxDBReflector.populateExitCallDetails when snapshot details are filled in.
     */
    private final JDBCConfiguration jdbcConfiguration;

    @Inject
    public VertxDBExitInterceptor(AsyncExitADDRegistrar asyncExitADDRegistrar,
            AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, VertxDBReflector vertxDBReflector,
            JDBCConfiguration jdbcConfiguration) {
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        // The same registration info that VertxDBExitEndInterceptor takes from the registry.
        this.vertxADDRegInfo = asyncExitADDRegInfoRegistry.getVertxDBAddRegInfo();
        this.vertxDBReflector = vertxDBReflector;
        this.backendResolver = VertxBackendResolver.getInstance();
        this.jdbcConfiguration = jdbcConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String instrumentedMethodClassName,
            String methodName, Object[] paramValues, int transformationId) {

        // no exit call for the InitialHandshakeCommand
        if (paramValues != null && paramValues[0] != null && paramValues[0].getClass().getName().contains("InitialHandshakeCommand")) {
            // Returning here also skips the ADD registration and the superclass, so no exit call
            // is created or tracked for a handshake command.
            return null;
        }

        // register the ADD if not already registered
        Long addId =  asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(vertxADDRegInfo);
        // addId may be null, for example while the registration is only queued. This runs before
        // the superclass call so its effect on txMonitor is in place when the exit call is
        // created.
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, instrumentedMethodClassName, methodName, paramValues, transformationId);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String instrumentedMethodClassName,
            String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
            IRequestDataStore context, CurrentExitCall exitCall) {
        return backendResolver;
    }

    /**
     * No transaction correlation is done at begin or end; the end side is matched through the
     * payload tracked in createCurrentExitCall instead.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected boolean isAsync() {
        // Marks the exit as asynchronous; the end side is handled separately by
        // VertxDBExitEndInterceptor.
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        // Metrics are reported from here, but response time and errors are not (see
        // isResponseTimeAndErrorReporter).
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // The backend host is resolved at begin, using the shared resolver that getBackendResolver
        // returns.
        return true;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        // No carrier object is supplied, which fits correlation running through the tracked
        // payload rather than headers.
        return null;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
            String instrumentedMethodClassName, String methodName, Object[] paramValues, Throwable thrownException,
            Object returnValue, SnapshotExitCall exitCallDetail) {
        // Query details come only from the method parameters, formatted according to
        // jdbcConfiguration, not from invokedObject or returnValue.
        VertxDBReflector.populateExitCallDetails(exitCallDetail, paramValues, jdbcConfiguration);
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
            AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject,
            String instrumentedMethodClassName, String methodName, Object[] paramValues, int transformationId) {

        // Built before tracking, so the object stored under the payload is the same one returned
        // to the caller.
        CurrentExitCall currentExitCall = VertxDBReflector.generateExitCall(invokedObject, btContext, aFastTransactionExitPointInterceptor);

        Object payload = VertxDBReflector.getPayloadForQuery(paramValues);
        // With a null payload the call is still returned but never tracked, so the end
        // interceptor's lookup finds nothing and it returns null.
        if (payload != null) {
            txMonitor.trackObjectAcrossThreadsCorrelationInfo(payload, currentExitCall);
        }

        return currentExitCall;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JDBC;
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String instrumentedMethodClassName,
            String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
            ICurrentTransactionContext context, ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker,
            CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {

        SnapshotExitCall snapshotExitCall =  super.populateSnapshot(invokedObject, instrumentedMethodClassName, methodName,
                paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall,
                isDBCall, timeTaken, errorObject, logLevel);
        // The async property is added after the superclass has filled the snapshot, and the
        // utility's return value is what callers receive.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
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
}
