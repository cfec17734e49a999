/*
 * Intercepts outgoing HTTP calls made through the Jetty 8 client and treats each one as an
 * asynchronous exit, by filling in the hooks that AHTTPCorrelationInterceptor declares. The host
 * and port, and the object that receives the correlation header, both come from the intercepted
 * method's parameters. JettyReflector reads the host and writes the header by reflection. The
 * Jetty ADD registration info is fetched once at construction and shared by onMethodBeginTracked
 * and produceCorrelationHeader, which each ask the registrar for the ADD id separately. The
 * snapshot the superclass builds is then extended with the async exit property.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class intercepts the Jetty 8 outgoing calls (Exitpoint Interception).
 */
@Singleton
public class JettyV8HttpExitInterceptor extends AHTTPCorrelationInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV8HttpExitInterceptor");
    private final static String NAME = "com.fenvetra.JettyV8HttpExitInterceptor";
    private static final String DESC = "exit.JettyV8HttpExitInterceptor";
    /**
     * The id is the enum constant's ordinal, so it shifts if constants are inserted or reordered
     * before it in that enum.
     */
    private final static int ID = FastInterceptorClassRegistry.Id.JettyV8HttpExitInterceptor.ordinal();

    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Resolved once from the registry in the constructor; both the begin hook and the header hook
     * pass this same instance to the registrar.
     */
    private final ADDRegistrationInfo jettyADDRegInfo;
    private final TransactionMonitor transactionMonitor;
    private final JettyReflector jettyReflector;


    @Inject
    public JettyV8HttpExitInterceptor(ATEPConstructorArgs args,
                                      AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                      AsyncExitADDRegistrar exitADDRegistrar,
                                      TxCorrelator txCorrelator,
                                      JettyReflector jettyReflector,
                                      SensitiveDataScrubber sensitiveDataScrubber) {
        // The scrubber goes to the superclass; this class keeps no reference to it.
        super(sensitiveDataScrubber);
        this.transactionMonitor = args.getTransactionMonitor();
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.jettyADDRegInfo = asyncExitADDRegInfoRegistry.getJettyHTTPADDRegInfo();
        this.jettyReflector = jettyReflector;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Without parameters there is nothing to read a host from, so the reflector is never
        // called and the result is a null host.
        if (paramValues == null) {
            logger.debug("paramValues is null");
            return null;
        }

        // The reflector derives the host from the parameter array and gives null when it cannot;
        // that null is returned to the caller unchanged after a debug log.
        HTTPHost httpHost = jettyReflector.createHTTPHostforV8(logger, paramValues);

        if (httpHost == null) {
            logger.debug("Error in tracking HttpHostInfo for Jetty Async Exit Call");
        }
        return httpHost;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // The registrar is asked for the ADD id on every tracked method begin, and the result may
        // be null. It is handed to AsyncExitPointUtil together with the transaction monitor before
        // the superclass begins tracking, so that step always happens first.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jettyADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, transactionMonitor);

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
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
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // Expects at least one parameter and returns the first one as the header carrier. A null
        // or empty array fails here with an exception rather than returning null.
        return paramValues[0];
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        // The id is fetched again here rather than kept from method begin, so the header uses
        // whatever the registrar returns at this moment.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jettyADDRegInfo);
        // The context may be null, as the annotation allows, and is passed on as is to build the
        // caller chain that includes the ADD id.
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(transactionMonitor, addId, context);

        String header = txCorrelator.getCorrelationHeader(context, chain);
        return header;
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // Writing the header is done entirely by reflection on the carrier, which is the first
        // parameter chosen in getHeaderCarrier.
        jettyReflector.addHeaderForV8(logger, carrier, headerName, headerValue);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
                                                ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker,
                                                CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken,
                                                IErrorObject errorObject, ADLevel logLevel) {

        // The superclass builds the full snapshot first, and only its result is extended here.
        SnapshotExitCall snapshotExitCall =  super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException,
                returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);

        // Whatever the util returns becomes the snapshot reported for this exit call.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, transactionMonitor, context);
    }

    @Override
    protected boolean isAsync() {
        // Always true, so every call through this interceptor is handled as asynchronous.
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Always false, so this interceptor does not act as the response time and error reporter
        // for the exit.
        return false;
    }

}
