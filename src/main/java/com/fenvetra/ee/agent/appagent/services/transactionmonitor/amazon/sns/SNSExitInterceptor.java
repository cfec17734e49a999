/*
 * Intercepts SNS calls and reports each one as a CUSTOM exit named "Amazon SNS" that contributes
 * to metrics. The arguments of the intercepted call are used to build an SNS exit-call object. The
 * backend is resolved through a singleton SNS resolver at method begin. No correlation data is
 * injected at begin or end, and no header carrier is returned. Snapshots receive the detail string
 * of the SNS exit call. The static id, name and description identify the interceptor to the
 * registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sns;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class SNSExitInterceptor extends AFastTransactionExitPointInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.snsSNSExitInterceptor");
    private static final String NAME = "com.fenvetra.SNSExitInterceptor";
    private static final String DESC = "exit.amazon-sns";
    /**
     * Taken from the registry enum's ordinal, so it depends on the order of the enum's constants.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SNSExitInterceptor.ordinal();

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        // The exit call receives the raw argument array and works out the call details from it.
        return new SNSCurrentExitCall(paramValues, this);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className,
                                                      String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        // One resolver instance is shared across all SNS calls and threads.
        return SNSBackendResolver.getInstance();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Correlation is disabled at begin and at end, so no outgoing SNS message is tagged.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        // A null carrier leaves no place to write correlation headers.
        return null;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Returns true directly instead of following the metrics flag, so hosts are resolved at
        // method begin for every call.
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                    Object invokedObject, String className,
                                                    String methodName, Object[] paramValues,
                                                    Throwable thrownException, Object returnValue,
                                                    SnapshotExitCall snapshotExitCall) {
        // The guard skips exit calls that were not created by this interceptor, and in that case
        // the snapshot's detail string is left unset.
        if (currentExitCall instanceof SNSCurrentExitCall) {
            snapshotExitCall.setDetailString(currentExitCall.getDetailString());
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName() {
        return "Amazon SNS";
    }

    /**
     * A protected accessor that lets subclasses share this class's logger.
     */
    protected IADLogger getLogger() {
        return logger;
    }

    @Override
    public int getInterceptorId() {
        // The registry ordinal, fixed when the class is loaded.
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
