/*
 * Completes a Vert.x database exit call on the end side, after VertxDBExitInterceptor has tracked
 * it at begin. Each hook reads the invoked object's cmd field by reflection. That object is the
 * key for two things: taking the stored VertxDBExitCall out of txMonitor's cross-thread tracking,
 * and looking up async correlation info. With correlation info, the new exit call reuses the
 * recorded start times and snapshot exit call. Without it, the call is rebuilt from the stored
 * call's vendor, version, host, port and database. If nothing was tracked under that same object,
 * createCurrentExitCall returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per injector, so the final fields below are set once in the constructor and then
 * shared by every intercepted call.
 */
@Singleton
public class VertxDBExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    private static final String INTERCEPTOR = "VertxDBExitEndInterceptor";
    /**
     * Evaluates to "exit.vertx.db.VertxDBExitEndInterceptor", which getDescription returns.
     */
    private static final String DESC = "exit.vertx.db." + INTERCEPTOR;
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    /**
     * This is an enum ordinal, so reordering the registry's Id enum changes the value that
     * getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxDBExitEndInterceptor.ordinal();

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.db.VertxDBExitEndInterceptor");

    private final ADDRegistrationInfo vertxDBADDRegInfo;
    private final VertxBackendResolver backendResolver;

    @Inject
    public VertxDBExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
            AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        // Takes the same getVertxDBAddRegInfo entry as VertxDBExitInterceptor, so the begin and
        // end sides share one ADD registration.
        this.vertxDBADDRegInfo = asyncExitADDRegInfoRegistry.getVertxDBAddRegInfo();
        // A single shared resolver that getBackendResolver returns no matter what arguments it
        // gets.
        this.backendResolver = VertxBackendResolver.getInstance();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className,
            String methodName, Object[] paramValues, int transformationId) {

        Object cmd = null;
        try {
            // A null invokedObject skips the lookup and leaves cmd null, so the method returns
            // null without calling the superclass.
            if (invokedObject != null) {
                cmd = ReflectionUtility.getField(invokedObject, "cmd");
            }
        } catch (ReflectionException e) {
            // A reflection failure is logged at most and never rethrown; cmd stays null and the
            // check below returns null.
            if (!e.isCached()) {
                logger.debug("Error in getting cmd field from invoked Object", e);
            }
        }

        // No correlation without a cmd, and none for the InitialHandshakeCommand.
        if (cmd == null || cmd.getClass().getName().contains("InitialHandshakeCommand")) {
            return null;
        }

        // The cmd value read above is not passed on; createCurrentExitCall reads the field again
        // through getPayload.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
            AFastTransactionExitPointInterceptor interceptor, Object invokedObject, String instrumentedMethodClassName,
            String methodName, Object[] paramValues, int transformationId) {

        // returnValue is passed as null because the payload comes only from the invoked object's
        // cmd field.
        Object payload = getPayload(invokedObject, paramValues, null, transformationId);
        if (payload == null) {
            logger.debug("Failed to create Vertx DB CurrentExitCall as payload object is null.");
            return null;
        }

        // The stored call is keyed by the cmd object. It is found only if VertxDBExitInterceptor
        // tracked an exit call under this same object in its createCurrentExitCall.
        VertxDBExitCall currentExitCall = (VertxDBExitCall) txMonitor.removeObjectAcrossThreadsCorrelationInfo(payload);
        if (currentExitCall == null) {
            logger.debug("No exit call details found against payload for Vertx DB CurrentExitCall");
           return null;
        }

        // Uses the same cmd key; a null result sends control to the fallback branch.
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);

        VertxDBExitCall vertxDBExitCall;
        // with correlation info, build the exit call from the recorded start times and snapshot exit call
        if (correlationInfo != null) {
            vertxDBExitCall = new VertxDBExitCall(btContext, interceptor, currentExitCall,
                    correlationInfo.getStartTimeInMS(), correlationInfo.getStartTimeInNS(),
                    correlationInfo.getSnapshotExitCall());
        } else {
            // The fallback passes this interceptor and copies only the connection details from the
            // stored call; no recorded start times or snapshot exit call carry over.
            logger.debug("Could not find correlation info, so creating a normal Vertx DB CurrentExitCall");
            vertxDBExitCall = new VertxDBExitCall(btContext, this,
                    currentExitCall.getVendor(), currentExitCall.getVersion(),
                    currentExitCall.getHost(), currentExitCall.getPort(),
                    currentExitCall.getDatabase());
        }
        // Both branches copy the stored call's detail string onto the new call.
        vertxDBExitCall.setDetailString(currentExitCall.getDetailString());

        return vertxDBExitCall;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String instrumentedMethodClassName,
            String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
            IRequestDataStore context, CurrentExitCall exitCall) {
        return backendResolver;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // JDBC, the same exit point type that VertxDBExitInterceptor reports.
        return TransactionExitPointType.JDBC;
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return vertxDBADDRegInfo;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        try {
            // No ReflectionException reaches callers. A failure is logged at error level unless it
            // is cached, then null is returned, which makes createCurrentExitCall return null.
            return ReflectionUtility.getField(invokedObject, "cmd");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error in getting cmd field from invoked Object", e);
            }
        }
        return null;
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        return currentExitCall.getDetailString();
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * Must stay true so paramValues reach onMethodBeginTracked, which hands them on to the
     * superclass.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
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
