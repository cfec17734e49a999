/*
 * Adds correlation to outgoing asynchronous WebClient HTTP exit calls. The protected overrides
 * give the AHTTPCorrelationInterceptor base class what it needs: argument index 1 (a java.net.URI)
 * becomes the target HTTPHost, argument index 2 is the carrier that receives the correlation
 * header, and the snapshot is marked as an async exit. onMethodBeginTracked checks the WebClient
 * configuration and the ADD registration before handing over to the base class. The ADD
 * registration info is read once at construction and shared by the begin hook and the header
 * builder. Both of those look up the ADD id again on each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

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
 * Intercepts the async http exit of WebClient
 *
 */

@Singleton
public class WebClientExitInterceptor extends AHTTPCorrelationInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.WebClientExitInterceptor");
    private static final String NAME = "com.fenvetra.WebClientExitInterceptor";
    private static final String DESC = "exit.WebClientExitInterceptor";
    /**
     * The id is an enum ordinal, so reordering the constants of FastInterceptorClassRegistry.Id
     * changes the value that getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WebClientExitInterceptor.ordinal();

    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Fetched once from the registry and reused for every ADD id lookup, both when a call begins
     * and when the header is built.
     */
    private final ADDRegistrationInfo webClientADDRegInfo;
    private final TransactionMonitor transactionMonitor;
    private final WebClientReflector webClientReflector;
    private final WebClientConfiguration webClientConfiguration;


    @Inject
    public WebClientExitInterceptor(
            ATEPConstructorArgs args,
            AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
            AsyncExitADDRegistrar exitADDRegistrar,
            TxCorrelator txCorrelator,
            WebClientReflector webClientReflector,
            WebClientConfiguration webClientConfiguration,
            SensitiveDataScrubber sensitiveDataScrubber
    ) {

        // The scrubber only goes to the base class; this class keeps the transaction monitor taken
        // from the constructor args.
        super(sensitiveDataScrubber);
        this.transactionMonitor = args.getTransactionMonitor();
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.webClientADDRegInfo = asyncExitADDRegInfoRegistry.getWebClientHTTPADDRegInfo();
        this.webClientReflector = webClientReflector;
        this.webClientConfiguration = webClientConfiguration;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // At least three arguments are needed because the URI sits at index 1 and the carrier at
        // index 2; anything shorter gives a null host.
        if (paramValues == null || paramValues.length < 3) {
            logger.debug("Error in retrieving parameter values");
            return null;
        }

        // Gives null unless paramValues[1] is a java.net.URI.
        HTTPHost httpHost = webClientReflector.createHttpHost(logger, paramValues[1]);

        if (httpHost == null) {
            logger.debug("Error in tracking HttpHostInfo for WebClient Async Exit Call");
        } else {
            // The carrier is registered against the host with the transaction monitor's
            // cross-thread tracking, so the same object links this exit to its host on other
            // threads.
            transactionMonitor.trackObjectAcrossThreadsCorrelationInfo(paramValues[2], httpHost);
        }
        return httpHost;
    }


    @Override
    public Object onMethodBeginTracked(Object invokedObject, final String className, String methodName, Object[] paramValues, int transformationId) {
        // When disabled, this returns null before the ADD lookup or the base class runs, so the
        // call is not tracked at all.
        if(!webClientConfiguration.isEnabled()){
            logger.trace("Returning as WebClient configuration is disabled");
            return null;
        }

        // Either returns the registered id or queues the registration; the result goes straight to
        // the util so that the case where the id is null is handled before the base tracking
        // starts.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(webClientADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, transactionMonitor);

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // Uses the same three-argument guard as getHostAndPortInfo; the return value plays no part
        // in choosing the carrier.
        if (paramValues == null || paramValues.length < 3) {
            logger.debug("Error in retrieving parameter values");
            return null;
        }

        // This is the same object that getHostAndPortInfo tracked across threads.
        return paramValues[2];
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {

        // The id is looked up again rather than cached, so a registration that finished after the
        // call began is used here. The context may be null.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(webClientADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(transactionMonitor, addId, context);

        String header = txCorrelator.getCorrelationHeader(context, chain);
        return header;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // Any reflection failure is handled inside the reflector, so this never throws for a
        // carrier without addHeader.
        webClientReflector.addHeader(logger, carrier, headerName, headerValue);
    }


    @Override
    protected SnapshotExitCall populateSnapshot(
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Throwable thrownException,
            Object returnValue,
            ICurrentTransactionContext context,
            ICurrentRequestContext requestContext,
            IRequestDataStore exitCallTracker,
            CurrentExitCall currentExitCall,
            boolean isDBCall,
            int timeTaken,
            IErrorObject errorObject,
            ADLevel logLevel
    ) {
        // Builds the normal snapshot first; the util then adds the async exit property using the
        // same context.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue,
                context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);

        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, transactionMonitor, context);
    }

    @Override
    protected boolean isAsync() {
        // Marks every exit from this interceptor as asynchronous to the base class.
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Tells the base class this interceptor is not the reporter of response time and errors.
        return false;
    }
}
