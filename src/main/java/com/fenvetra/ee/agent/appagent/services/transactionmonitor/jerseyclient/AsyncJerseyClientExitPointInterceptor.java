/*
 * Tracks async Jersey client wrapper calls as HTTP exit points and links them into cross-tier
 * correlation. On each tracked begin, it resolves the ID for the Jersey HTTP registration info (or
 * queues that info for registration) and hands the ID to AsyncExitPointUtil. Only then does it
 * defer to the superclass. The overridden superclass hooks read the host and port from the first
 * parameter through JerseyClientReflector, and use that same parameter as the carrier for the
 * correlation header. They build the header from a caller chain that includes the ID, and add an
 * async property to the finished snapshot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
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
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor for the <em>wrapper</em> exit calls added to track
 * asynchronous calls originating from the AsyncJerseyClient.
 */
@Singleton
public class AsyncJerseyClientExitPointInterceptor extends AHTTPCorrelationInterceptor {

    /**
     * Shared suffix for the logger name, NAME and DESC; for example, DESC becomes
     * "exit.JaxRsRxExitInterceptor".
     */
    private static final String INTERCEPTOR = "JaxRsRxExitInterceptor";

    private static final IADLogger log = ADLoggerFactory.getLogger("com.fenvetra.tm.async.jerseyclient.." + INTERCEPTOR);

    private static final String NAME = "com.fenvetra.AsyncJerseyClient." + INTERCEPTOR;

    /**
     * The ID is the ordinal of this class's constant in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes the value getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncJerseyClientExitPointInterceptor.ordinal();

    private static final String DESC = "exit." + INTERCEPTOR;

    /**
     * Created once per interceptor and reused by every getCorrelationHeader call; with the
     * singleton scope, all intercepted calls share this one correlator.
     */
    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();

    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
	private final ADDRegistrationInfo jaxRsRxHTTPADDRegInfo;
    private final JerseyClientReflector reflector;

    @Inject
    public AsyncJerseyClientExitPointInterceptor(AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                                 AsyncExitADDRegistrar exitADDRegistrar,
                                                 SensitiveDataScrubber sensitiveDataScrubber,
                                                 JerseyClientReflector jerseyClientReflector){
        super(sensitiveDataScrubber);
        this.asyncExitADDRegistrar = exitADDRegistrar;
        // Read once at construction, so every later ID lookup in this class passes this same
        // registration info object.
        this.jaxRsRxHTTPADDRegInfo = asyncExitADDRegInfoRegistry.getJerseyHTTPADDRegInfo();
        this.reflector = jerseyClientReflector;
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
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                          Object[] paramValues, int transformationId) {
        // The ID, null or not, is passed with txMonitor to AsyncExitPointUtil before the
        // superclass begins tracking, so any change the util makes is already in place for the
        // tracked call.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jaxRsRxHTTPADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName,
                                          Object[] paramValues) {
        // Expects the Jersey request object as the first parameter. The reflector returns null
        // when its requestUri getter yields nothing or something other than a java.net.URI.
        return reflector.getHttpHostInfoFromRequestInfo(paramValues[0]);
    }

    /**
     * Resolves the registration ID again and builds a caller chain that includes it. It then asks
     * AsyncExitPointUtil for the header, passing the exit point type, its name and inBound false.
     */
    private String getCorrelationHeader(ICurrentTransactionContext currentTransactionContext) {
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jaxRsRxHTTPADDRegInfo);
        List<ComponentLink> tempCallerChain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor,
        		addId, currentTransactionContext);
        TransactionExitPointType exitPointType = getExitPointType();
        String exitPointTypeString = getExitPointName();
        return AsyncExitPointUtil.getAsyncCorrelationHeader(log, txMonitor, currentTransactionContext, txCorrelator,
                tempCallerChain, exitPointType, exitPointTypeString, false /*inBound*/);
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // The same first parameter used for host lookup is the carrier, so the header lands in
        // that request's header map.
        return paramValues[0];
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext currentTransactionContext ) {
        // A missing context is only logged at debug level; the null is still passed on, and the
        // util calls receive it.
        if(currentTransactionContext == null) {log.debugParams("no CTC in exitpoint"); }
        return getCorrelationHeader(currentTransactionContext);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // Puts a one-element list under headerName, replacing any values already stored under that
        // name. If the request yields no header map, nothing is written.
        reflector.addHeader(carrier, headerName, headerValue);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                ICurrentTransactionContext ctc, ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker,
                                                CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, ctc, requestContext, exitCallTracker, currentExitCall,
                isDBCall, timeTaken, errorObject, logLevel);
        // The base snapshot is built first, so the async property is added to a fully populated
        // exit call.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, ctc);
    }

}
