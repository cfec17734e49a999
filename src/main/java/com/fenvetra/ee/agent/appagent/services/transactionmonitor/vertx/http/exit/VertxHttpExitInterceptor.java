/*
 * Records outgoing Vert.x HTTP client calls as asynchronous exit calls and carries transaction
 * correlation across them. Each tracked begin first checks the Vert.x HTTP configuration, then
 * looks up (or queues registration of) the Vert.x HTTP ADD id and hands it to AsyncExitPointUtil
 * before the base interceptor runs. Correlation is deferred to method end, where the returned
 * request object is the header carrier and the header is written onto it by reflection. Host and
 * port come from the request object obtained from the invoked object, and snapshots get an async
 * exit property added after the base class fills them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderChain;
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;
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
 * Singleton, so the ADD registration info and helpers captured in the constructor are shared by
 * every intercepted HTTP call.
 */
@Singleton
public class VertxHttpExitInterceptor extends AHTTPCorrelationInterceptor {

    private static final String INTERCEPTOR = "VertxHttpExitInterceptor";
    /**
     * The logger name is built from INTERCEPTOR, so renaming that constant also changes the logger
     * category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.http."+  INTERCEPTOR);

    private static final String NAME = "com.fenvetra.VertxHttpExitInterceptor";
    private static final String DESC = "exit.vertx.http.VertxHttpExitInterceptor";
    /**
     * The id is the ordinal of the registry enum entry, so reordering that enum changes the value
     * returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxHttpExitInterceptor.ordinal();

    private final VertxHttpConfiguration vertxHttpConfiguration;
    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Fetched once at construction and reused both at method begin and when building the
     * correlation header, so both places resolve the same ADD id.
     */
    private final ADDRegistrationInfo vertxADDRegInfo;
    private final VertxHttpReflectorUtils vertxHttpReflectorUtils;


    @Inject
    public VertxHttpExitInterceptor(
            VertxHttpReflectorUtils vertxHttpReflectorUtils,
            VertxHttpConfiguration configuration,
            AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
            AsyncExitADDRegistrar exitADDRegistrar,
            TxCorrelator txCorrelator,
            SensitiveDataScrubber sensitiveDataScrubber) {
        // The base correlation interceptor receives the scrubber.
        super(sensitiveDataScrubber);
        this.vertxHttpReflectorUtils = vertxHttpReflectorUtils;
        vertxHttpConfiguration = configuration;
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.vertxADDRegInfo = asyncExitADDRegInfoRegistry.getVertxHTTPADDRegInfo();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className,
                                       String methodName, Object[] paramValues, int transformationId) {
        // When Vert.x HTTP tracking is disabled this returns before the base class runs, so no
        // exit state is created for the call.
        if(!vertxHttpConfiguration.isEnabled()){
            return null;
        }

        // Asked on every call: it returns the id if the registration info is already registered;
        // otherwise it queues the info for registration, and the id may be null.
        Long addId = this.asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(vertxADDRegInfo);

        // The possibly null id and the transaction monitor go to AsyncExitPointUtil before the
        // base begin runs, so the exit is started after that step.
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, this.txMonitor);

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected boolean isAsync() {
        // Always true: every Vert.x HTTP exit is treated as asynchronous by the base class.
        return true;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // The request is pulled out of the invoked object by reflection; className is passed so
        // the reflector can handle the intercepted class.
        Object requestObject = vertxHttpReflectorUtils.getRequestObject(logger, invokedObject, className);
        if (requestObject == null) {
            logger.debug("Unable to retrieve host and port info as request object is null");
            // A missing request gives a null host, which is logged only at debug level.
            return null;
        }

        return vertxHttpReflectorUtils.getHTTPHost(logger, requestObject);
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // The carrier is the return value rather than an argument, which only works because
        // correlation runs at method end, when the returned request exists.
        return returnValue;
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {

        // The context may be null; then the header chain step is skipped and null goes on to the
        // caller chain and correlator.
        if (context != null) {
            HeaderChain headerChain = context.getHeaderChain();
            // A header chain whose out-of-process thread call chain is empty is cleared from the
            // context before the header is built, and this is logged at info level on every such
            // call.
            if (headerChain != null && headerChain.getThreadCallChainForOutOfProcess().isEmpty()) {
                logger.info("Setting header chain to null");
                context.setHeaderChain(null);
            }
        }

        // The id is looked up again here, and it may be null if registration is still queued.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(vertxADDRegInfo);

        // The caller chain includes the ADD id, and the correlator turns it with the context into
        // the header value.
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(this.txMonitor, addId, context);
        String transactionHeader = this.txCorrelator.getCorrelationHeader(context, chain);
        return transactionHeader;
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        vertxHttpReflectorUtils.addHeader(logger, carrier , headerName, headerValue);
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // No correlation at begin, because the carrier (the returned request) does not exist yet.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        // Correlation happens after the intercepted method returns, using getHeaderCarrier on its
        // return value.
        return true;
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className,
                                                String methodName, Object[] paramValues, Throwable thrownException,
                                                Object returnValue, ICurrentTransactionContext context,
                                                ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
                                                boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException,
                returnValue, context,
                requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        // The base snapshot is built first and then passed with the monitor and context to
        // AsyncExitPointUtil, which returns the snapshot that is reported.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, this.txMonitor, context);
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
