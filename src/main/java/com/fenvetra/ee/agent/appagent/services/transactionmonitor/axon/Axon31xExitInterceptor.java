/*
 * Propagates correlation from outgoing Axon 3.1 calls by writing headers into the metadata of the
 * intercepted method's second argument. The constructor looks up the generic exit-point delegate
 * registered under getExitPointName() and keeps its backend resolver, which is then returned for
 * every call whatever the arguments. Method begin is skipped when AxonConfiguration reports exits
 * disabled. Otherwise the call goes to AAxonExitInterceptor, and the hooks below supply the
 * carrier, a correlation header from a per-instance TransactionCorrelatorInstance, and the
 * metadata writer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Axon31xExitInterceptor extends AAxonExitInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.axon.Axon31xExitInterceptor");
    private static final String DESC = "exit.axon.Axon31xExitInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.AxonExitInterceptor31x.ordinal();


    /**
     * Created per interceptor instance; it turns the current transaction context into the
     * correlation header value.
     */
    private final TransactionCorrelatorInstance txCorrelator;
    private final AxonConfiguration axonConfiguration;
    private final AGenericExitTypeBackendResolver backendResolver;

    @Inject
    public Axon31xExitInterceptor(TransactionMonitoringService tms, AxonConfiguration axonConfiguration)
    {
        this.txCorrelator = new TransactionCorrelatorInstance();
        this.axonConfiguration = axonConfiguration;
        // The lookup is keyed by the exit point name, and the casts require the registered
        // delegate to be an AGenericExitPointDelegate whose resolver is an
        // AGenericExitTypeBackendResolver; otherwise construction throws a ClassCastException, or
        // a NullPointerException when no delegate is registered.
        IExitPointDelegate iExitPointDelegate = (IExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get(getExitPointName());
        backendResolver = (AGenericExitTypeBackendResolver)((AGenericExitPointDelegate)iExitPointDelegate).getBackendResolver();

    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Returning null here bypasses the superclass's begin handling for this invocation.
        if(!axonConfiguration.isExitEnabled())
        {
            return null;
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues,
                transformationId);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // The same resolver is returned for every call, and none of the arguments are consulted.
        return backendResolver;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue)
    {
        // The second argument is used as the carrier for the correlation headers
        if(paramValues != null && paramValues.length >= 2)
        {
            return paramValues[1];
        }

        // Reached when the arguments are null or fewer than two; if this null carrier reaches
        // setHeaderOnCarrier, AxonReflectorUtils finds no metadata and only logs at debug.
        logger.debug("Could not retrieve the parameter for propagating context in Axon Exit");
        return null;
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context)
    {
        return txCorrelator.getCorrelationHeader(context);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // Writes into the delegate's MetaData by replacing its internal values map with a mutable
        // copy that also holds the new header.
        AxonReflectorUtils.injectHeader31x(carrier, headerName, headerValue, logger);
    }

    @Override
    protected boolean canWriteExtraHeaders() {
        // Always true here, so the 3.1 metadata carrier is reported as accepting headers beyond
        // the correlation header.
        return true;
    }


    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.Axon31xExitInterceptor";
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

}
