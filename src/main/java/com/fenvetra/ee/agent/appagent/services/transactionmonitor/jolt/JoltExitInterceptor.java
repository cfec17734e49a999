/*
 * Records Jolt calls as custom "Jolt" exits and correlates them after the call returns.
 * Correlation runs at method end, and getHeaderCarrier returns the call's return value. So the
 * header built by txCorrelator is written into the message the call returned, through
 * JOutMsgUtil.addHeader. Host resolution also waits until method end. Each call gets a
 * JoltCurrentExitCall, whose host, port and service become properties on the snapshot exit call.
 * The backend resolver is fetched once in the constructor from the generic "Jolt" delegate and is
 * returned for every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

public class JoltExitInterceptor extends AFastTransactionExitPointInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JoltExitInterceptor");
    private static final String NAME = "com.fenvetra.JoltExitInterceptor";
    private static final String DESC = "exit.JoltExitInterceptor";
    /**
     * Ordinal of this interceptor's registry enum entry, returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JoltExitInterceptor.ordinal();
    private final ITransactionCorrelator txCorrelator = new TransactionCorrelatorInstance();

    private final AGenericExitTypeBackendResolver backendResolver;

    /**
     * TransactionMonitoringService must already hold a "Jolt" entry that is an
     * AGenericExitPointDelegate; otherwise construction fails.
     */
    public JoltExitInterceptor()
    {
        Map genericExitPointDelegates = TransactionMonitoringService.getGenericExitPointDelegates();
        IExitPointDelegate iExitPointDelegate = (IExitPointDelegate)genericExitPointDelegates.get("Jolt");
        AGenericExitPointDelegate genericExitPointDelegate = (AGenericExitPointDelegate)iExitPointDelegate;
        backendResolver = genericExitPointDelegate.getBackendResolver();
    }

    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor exitInterceptor, Object invokedObject, String theClass, String methodName, Object[] methodArgs, int methodHashCode)
    {
        // Only the interceptor and the invoked object are handed to the exit call; the other
        // arguments are not used here.
        return new JoltCurrentExitCall(this, invokedObject);
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return "com.fenvetra.JoltExitInterceptor";
    }

    public String getDescription() {
        return "exit.JoltExitInterceptor";
    }

    protected boolean isMetricsReporter()
    {
        return true;
    }

    protected boolean isHostResolverOnMethodBegin(CurrentExitCall exitCall)
    {
        return false;
    }

    /**
     * Together with false on method begin, this means the host is resolved only after the call
     * completes.
     */
    protected boolean isHostResolverOnMethodEnd(CurrentExitCall exitCall)
    {
        return true;
    }

    protected boolean isResponseTimeAndErrorReporter()
    {
        return true;
    }

    protected IFastBackendResolver getBackendResolver(Object invokedObject, String theClass, String methodName, Object[] methodArgs, Throwable thrown, Object returnValue, IRequestDataStore requestContext, CurrentExitCall exitCall)
    {
        return backendResolver;
    }

    protected boolean isTransactionCorrelationOnMethodBegin(int methodHashCode)
    {
        return false;
    }

    /**
     * Correlation can happen only at method end, because the header carrier is the return value,
     * which does not exist at method begin.
     */
    protected boolean isTransactionCorrelationOnMethodEnd(int methodHashCode)
    {
        return true;
    }

    protected Object getHeaderCarrier(Object invokedObject, Object[] methodArgs, Object returnValue)
    {
        // JOutMsgUtil decorates this object only if it is a bea.jolt.JoOutMsg; a null or any other
        // type is logged and left unchanged.
        return returnValue;
    }

    protected String produceCorrelationHeader(ICurrentTransactionContext btContext)
    {
        return txCorrelator.getCorrelationHeader(btContext);
    }

    protected void setHeaderOnCarrier(Object headerCarrier, String headerName, String headerValue)
    {
        JOutMsgUtil.addHeader(logger, headerCarrier, headerName, headerValue);
    }

    protected void addBackendCallDetailsForSnapshot(CurrentExitCall exitCall, Object invokedObject, String theClass, String methodName, Object[] methodArgs, Throwable thrown, Object returnValue, SnapshotExitCall snapshotExitCall)
    {
        // Registers theClass as a POJO call of type "Jolt" with the snapshot service on every
        // snapshot, before any properties are set.
        TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(theClass, CallType.POJO, "Jolt");

        // Properties are set only for exit calls built by createCurrentExitCall; any other
        // CurrentExitCall type leaves the snapshot without host, port and service.
        if ((exitCall instanceof JoltCurrentExitCall)) {
            JoltCurrentExitCall joltExitCall = (JoltCurrentExitCall)exitCall;
            snapshotExitCall.setProperties(new NameValuePair[] { new NameValuePair("Host", joltExitCall.getHost()), new NameValuePair("Port", joltExitCall.getPort()), new NameValuePair("Service", joltExitCall.getService()) });
        }
    }

    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    protected final String getExitPointName()
    {
        return "Jolt";
    }
}
