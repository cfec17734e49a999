package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Base of the Axon exit interceptors (a command sent to another node through the command bus
 * connector, send(destination, command)): reported as the generic "Axon" exit type, whose
 * backend is the destination, with the correlation header written into the command's metadata at
 * method begin.
 */
public abstract class AAxonExitInterceptor extends AFastTransactionExitPointInterceptor {

    public static final String AXON_EXIT_POINT_NAME = "Axon";

    protected abstract IADLogger getLogger();

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        // The destination names the backend. It is the first argument's toString when present.
        // Otherwise it is the invoked object's simple class name, or "Axon" when there is no
        // invoked object. Example: send("node-1", cmd) gives "node-1", and send(null, cmd) on a
        // MyConnector gives "MyConnector".
        final String destination = paramValues != null && paramValues.length > 0 && paramValues[0] != null
                ? paramValues[0].toString() : (invokedObject == null ? "Axon" : invokedObject.getClass().getSimpleName());
        // The detail comes only from a non-null second argument. With fewer than two arguments, or
        // a null command, the detail is null.
        final String commandName = paramValues != null && paramValues.length > 1 && paramValues[1] != null
                ? commandName(paramValues[1]) : null;
        // The host is set in an instance initializer so it is already in place when the exit call
        // is built. The port is always left null.
        AGenericTypeCurrentExitCall exitCall = new AGenericTypeCurrentExitCall(this) {
            {
                setHostAndPort(destination, null);
            }
        };
        exitCall.setDetailString(commandName);
        return exitCall;
    }

    /**
     * The command's payload type name, or its class name.
     */
    private static String commandName(Object command) {
        // getCommandName is looked up by reflection on the command's runtime class, and it must be
        // public. Any exception falls back to the class name, and so does a null return.
        try {
            Object name = command.getClass().getMethod("getCommandName").invoke(command);
            if (name != null) {
                return name.toString();
            }
        } catch (Exception e) {
            // not a command message
        }
        return command.getClass().getName();
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    /**
     * Correlation runs before send executes, so the header is in the command's metadata before it
     * leaves.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    /**
     * Correlating at method end would come after the command has already been sent.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall exitCall, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable thrownException,
                                                    Object returnValue, SnapshotExitCall snapshotExitCall) {
        snapshotExitCall.setDetailString(exitCall.getDetailString());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName() {
        return AXON_EXIT_POINT_NAME;
    }
}
