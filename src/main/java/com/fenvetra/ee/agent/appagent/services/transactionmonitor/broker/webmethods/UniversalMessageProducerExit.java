/*
 * Reports each Universal Messaging producer publish as a broker exit call, with backend resolution
 * and correlation done only at method begin. createCurrentExitCall takes the destination id from
 * argument 7, and host and name from the _rnameString and _name fields of the connection alias in
 * argument 0; a failed read gives null. The correlation header is built without backend resolution
 * and written through BrokerExitUtils into the _env node of argument 4, unless BrokerConfig
 * disables broker correlation. Unlike the dispatcher exit, it does not override the begin or end
 * hooks, so no publish is filtered out.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point for Universal Messaging producers: the published message is reported as an exit call and gets a
 * correlation header written into its _env node.
 */
@Singleton
public class UniversalMessageProducerExit extends AFastTransactionExitPointInterceptor {

    private static final String CLASS_SIMPLE_NAME = "UniversalMessageProducerExit";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.webmethods." + CLASS_SIMPLE_NAME);

    private static final String NAME = "com.fenvetra.UniversalMessageProducerExit";
    private static final String DESC = "exit.UniversalMessageProducerExit";
    /**
     * The id is the ordinal of this class's entry in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.UniversalMessageProducerExit.ordinal();

    // The parameter in send where we'll find the message we're dispatching.
    private static final int MESSAGE_PARAM_LOCATION = 4;

    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();
    /**
     * Taken from the singleton at construction; the enable flag itself is read on each
     * getHeaderCarrier call.
     */
    private final BrokerConfig brokerConfig = BrokerConfig.getInstance();
    private final BrokerExitUtils brokerExitUtils;


    @Inject
    public UniversalMessageProducerExit(AFTEPConstructorArgs constructorArgs, BrokerExitUtils brokerExitUtils) {
        super(constructorArgs);
        this.brokerExitUtils = brokerExitUtils;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject, String className, String methodName, Object[] paramValues,
                                                    int transformationId) {
        // Argument 0 is used as the connection alias for both host and name, and argument 7 holds
        // the destination; a signature change in the intercepted method breaks these fixed
        // indexes.
        return new BrokerExitCall(
                this,
                brokerExitUtils.getDestIdSafe(paramValues[7]),
                getUMConnectionAliasRName(paramValues[0]),
                getUMConnectionAliasName(paramValues[0])
        );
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

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        // A fresh resolver per call means no state is carried between publishes.
        return new BrokerBackendResolver();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        if ( ! brokerConfig.isBrokerCorrelationEnabled()) {
            return null;
        }

        //5th param is message's internal structure
        return arguments[MESSAGE_PARAM_LOCATION];
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext ctc) {
        boolean doNotResolveBackend = true;
        return txCorrelator.getCorrelationHeader(ctc, doNotResolveBackend);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        brokerExitUtils.addEnvProperty(logger, carrier, headerName, headerValue);
    }

    @Override
    protected boolean canWriteExtraHeaders() {
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                    Object invokedObject,
                                                    String className,
                                                    String methodName,
                                                    Object[] paramValues,
                                                    Throwable thrownException,
                                                    Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {

        // Only a BrokerExitCall has a broker detail string; other exit call types leave the
        // snapshot detail empty.
        if (currentExitCall instanceof BrokerExitCall) {
            exitCallDetail.setDetailString(((BrokerExitCall)currentExitCall).getWmBrokerSnapshotDetailString());
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    String getUMConnectionAliasRName(Object umConnAlies) {
        try {
            // Reads the field declared on the alias object's own class only (no superclass scan);
            // a failure yields a null host, logged at debug unless cached.
            return (String) ReflectionUtility.getField(umConnAlies, "_rnameString");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("failed to read rname", new Object[]{e});
            }
            return null;
        }
    }

    String getUMConnectionAliasName(Object umConnAlies) {
        try {
            // Unlike _rnameString, _name is looked up with superclass scanning enabled, so it may
            // be declared on a parent class of the alias.
            return (String) ReflectionUtility.getField(umConnAlies, "_name", true);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("failed to read", new Object[]{e});
            }
            return null;
        }
    }
}
