/*
 * Exit interceptor for outgoing Axon messages using the 24x helpers. When exits are enabled it
 * lets the parent run, takes the second call argument as the header carrier, and writes onto it
 * the correlation header produced by a TransactionCorrelatorInstance. The backend resolver is
 * fetched once in the constructor from the shared generic exit point delegates and returned on
 * every call.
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Axon24xExitInterceptor extends AAxonExitInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.axon.Axon24xExitInterceptor");
    private static final String DESC = "exit.axon.Axon24xExitInterceptor";
    /**
     * As with the entry interceptor, this ID is an enum ordinal and shifts if the registry enum is
     * reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AxonExitInterceptor24x.ordinal();
    private final TransactionCorrelatorInstance txCorrelator;
    private final AxonConfiguration axonConfiguration;
    private final AGenericExitTypeBackendResolver backendResolver;

    /**
     * Construction requires the static delegate map to hold an AGenericExitPointDelegate under
     * getExitPointName(). A missing entry ends in a NullPointerException, and an entry of another
     * type ends in a ClassCastException.
     */
    @Inject
    public Axon24xExitInterceptor(TransactionMonitoringService tms, AxonConfiguration axonConfiguration) {
        this.txCorrelator = new TransactionCorrelatorInstance();
        this.axonConfiguration = axonConfiguration;
        this.backendResolver = ((AGenericExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get(getExitPointName())).getBackendResolver();
    }

    /**
     * Returns null without calling the parent when AxonConfiguration has exit instrumentation
     * disabled.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        if(!axonConfiguration.isExitEnabled()) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    /**
     * Returns the resolver cached at construction whatever the call arguments, so every exit
     * through this interceptor shares one backend resolver.
     */
    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        return backendResolver;
    }

    /**
     * The carrier is paramValues[1]. A call with fewer than two arguments yields null and is
     * logged at debug level.
     */
    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        if (paramValues != null && paramValues.length >= 2) {
            return paramValues[1];
        }
        logger.debug("Could not retrieve the parameter for propagating context in Axon Exit");
        return null;
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext sctx) {
        return txCorrelator.getCorrelationHeader(sctx);
    }

    /**
     * Writing to the carrier is delegated to AxonReflectorUtils.injectHeader24x, which is given
     * this class's logger.
     */
    @Override
    protected void setHeaderOnCarrier(Object carrier, String correlationHeaderName, String correlationHeader) {
        AxonReflectorUtils.injectHeader24x(carrier, correlationHeaderName, correlationHeader, logger);
    }

    @Override
    protected boolean canWriteExtraHeaders() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return "com.fenvetra.Axon24xExitInterceptor";
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }
}
