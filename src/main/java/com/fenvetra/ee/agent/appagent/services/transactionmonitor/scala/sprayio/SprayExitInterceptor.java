/*
 * Instruments an outbound Spray HTTP call as an asynchronous exit point by filling in the hooks of
 * AHTTPCorrelationInterceptor. At method begin it looks up the Spray diagnostic-data id and then
 * defers to the base class, which calls back into this class for the host, the header carrier and
 * the header value. The request object that HttpRequests pulls from the parameters is used two
 * ways: it supplies the host and port, and it carries the correlation header. The flag methods fix
 * host resolution and correlation to the begin phase and mark the call as async.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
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

@Singleton
public class SprayExitInterceptor extends AHTTPCorrelationInterceptor {

    /**
     * Taken from the enum constant's ordinal, so reordering or inserting constants in
     * FastInterceptorClassRegistry.Id changes the id this interceptor reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SprayExitPointInterceptor.ordinal();
    private static final String INTERCEPTOR = "SprayExitInterceptor";
    /**
     * NAME and DESC both append the simple interceptor name to a fixed prefix, for example giving
     * com.fenvetra.scala.SprayExitInterceptor.
     */
    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    private static final String DESC = "exit.scala.spray." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);
    
    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Looked up once in the constructor and reused by every begin call and every header
     * production; later calls never consult the registry again.
     */
    private final ADDRegistrationInfo sprayADDRegInfo;

    @Inject
	public SprayExitInterceptor(TxCorrelator txCorrelator, AsyncExitADDRegistrar exitADDRegistrar, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, SensitiveDataScrubber sensitiveDataScrubber, AFTEPConstructorArgs args) {
		super(args, sensitiveDataScrubber);
		this.txCorrelator = txCorrelator;
		this.asyncExitADDRegistrar = exitADDRegistrar;
		this.sprayADDRegInfo = asyncExitADDRegInfoRegistry.getSprayHTTPADDRegInfo();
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
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
    	// The id may be null. It is handed to AsyncExitPointUtil together with txMonitor before
    	// the base class runs, so that step always precedes whatever the base begin logic does.
    	Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(sprayADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Unconditionally true for every exit call, so the host is resolved in the begin phase,
        // while the request is available from the parameters.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Correlation runs in the begin phase for every transformation id, and the end-phase hook
        // below returns false for every id to match.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Null means no request could be extracted from the parameters. Returning null then leaves
        // the exit without host information instead of throwing.
        Object httpRequest = HttpRequests.getHttpRequestForExit(logger, paramValues);
        if (httpRequest == null) {
            logger.debug("HttpRequest is null");
            return null;
        }
        // The host is built from both the invoked object and the request, not from the request
        // alone.
        return HttpRequests.createHTTPHost(logger, invokedObject, httpRequest);
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // Returns the same request object used for the host lookup and ignores returnValue, so
        // setHeaderOnCarrier writes the header onto that request. The result is null when the
        // parameters hold no request.
        return HttpRequests.getHttpRequestForExit(logger, paramValues);
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        // Same lookup as at begin. A null id is passed through to getCallerChainWithAddId along
        // with a context that may also be null, and txCorrelator turns the resulting chain into
        // the header value.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(sprayADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        String transactionHeader = txCorrelator.getCorrelationHeader(context, chain);
        return transactionHeader;
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        HttpRequests.decorateHeader(logger, carrier, headerName, headerValue);
    }

    @Override
    protected boolean isAsync() {
        // True marks this exit as asynchronous for the base class.
        return true;
    }
    
    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
    	// The base snapshot is built first and then passed, with txMonitor and context, to
    	// AsyncExitPointUtil. The snapshot that utility returns is what this method returns.
    	SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }
    
}
