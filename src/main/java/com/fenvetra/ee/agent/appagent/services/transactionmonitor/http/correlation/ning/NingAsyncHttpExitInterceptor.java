/*
 * Turns asynchronous HTTP requests sent through the Ning client into tracked async exit calls that
 * carry a correlation header. At the start of each intercepted call it resolves the Ning
 * registration id and then hands control to the base interceptor. The other methods override
 * base-class hooks. The host is read from the request (first argument) and tied to the callback
 * (second argument), and the header is built from the caller chain and written into the request
 * headers through NingReflector. The snapshot gets an async property, and OpenTelemetry gets a
 * request propagator plus method and URL attributes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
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
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton()
public class NingAsyncHttpExitInterceptor extends AHTTPCorrelationInterceptor
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.NingAsyncHttpExitInterceptor");

    private static final String NAME = "com.fenvetra.NingAsyncHttpExitInterceptor"; //$NON-NLS-1$
    private static final String DESC = "exit.NingAsyncHttpExitInterceptor"; //$NON-NLS-1$
	/**
	 * Taken from the enum constant's position, so reordering the constants in
	 * FastInterceptorClassRegistry.Id changes this interceptor's id.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.NingAsyncHttpExitInterceptor.ordinal();
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    private final ADDRegistrationInfo ningADDRegInfo;
    
    private final TransactionMonitor txMonitor;
    /**
     * Created here rather than injected, and shared by every correlation header that
     * getCorrelationHeader builds on this instance.
     */
    private final TransactionCorrelatorInstance txCorrelator;
   
    @Inject
	public NingAsyncHttpExitInterceptor(ATEPConstructorArgs args, final AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, final AsyncExitADDRegistrar exitADDRegistrar, final SensitiveDataScrubber sensitiveDataScrubber)
	{
		super(sensitiveDataScrubber);

		this.txMonitor = args.getTransactionMonitor();
		this.txCorrelator = new TransactionCorrelatorInstance();
		this.asyncExitADDRegistrar = exitADDRegistrar;
		// Only the Ning entry is kept, and it goes to the registrar each time an id is needed
		// instead of being resolved to an id once here.
		this.ningADDRegInfo = asyncExitADDRegInfoRegistry.getNingHTTPADDRegInfo();
	}

    @Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
	{
		// The registrar returns the known id or queues the registration, and the resulting id goes
		// to AsyncExitPointUtil before the base tracking runs, so that step always comes first.
		Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(ningADDRegInfo);
		AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, this.txMonitor);
		return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
	}

	@Override
	protected boolean isAsync()
	{
		return true;
	}

	@Override
	protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
		 // Expects the request as the first argument and the completion callback as the second;
		 // with no arguments no HTTPHost is built and null is returned.
		 if ( (paramValues==null) || (paramValues.length==0))
		 {
			 logger.debug("Error in retrieving parameter values");
			 return null;
		 }

		 Object request = paramValues[0];

		 if (request==null)
		 {
		     logger.debug("Request object was null. Unable to create HTTPHost instance.");
			 return null;
		 }

		 // Null when the request exposes neither URI getter; see NingReflector.createHTTPHost.
		 HTTPHost httpHost = NingReflector.createHTTPHost(logger,request);
		//setup the context for the callback - paramValues[1]//callback
         if (paramValues.length >= 2 && httpHost != null)
         {
             // Ties the host to the callback object through the monitor. When there is no second
             // argument or no host, this is skipped with only a debug log, and the host is still
             // returned.
             this.txMonitor.trackObjectAcrossThreadsCorrelationInfo(paramValues[1], httpHost);
         }
         else
         {
            logger.debug("Error in tracking HttpHostInfo for Ning Async Exit Call");
         }
		return httpHost;
    }
	
	private String getCorrelationHeader(ICurrentTransactionContext ctc)
	{
		// Resolved again for every header instead of reusing the value from onMethodBeginTracked;
		// the id and the context select the caller chain encoded in the header.
		Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(ningADDRegInfo);
		List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, ctc);
		TransactionExitPointType exitPointType =  getExitPointType();
        String exitPointTypeString = getExitPointName();
        return AsyncExitPointUtil.getAsyncCorrelationHeader(logger, txMonitor, ctc, txCorrelator, chain, exitPointType, exitPointTypeString, false);
	}
	
	@Override
	protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue)
	{
	    // The request itself holds the headers, so it is the carrier; a null request is logged and
	    // returned unchanged.
	    Object request = paramValues[0];
        if (request==null)
        {
            logger.debug("Request object was null. Unable to propagate transaction context.");
        }	    
        return request;
	}
	
    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context)
    {
        // Uses the context passed in, which may be null; provideCorrelationHeader uses the
        // monitor's current transaction instead.
        return getCorrelationHeader(context);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue)
    {
        // Written by reflection; a null carrier, a null header map or an empty value is only
        // logged and nothing is added.
        NingReflector.addHeader(logger, carrier, headerName, headerValue);
    }

    @Override
	protected SnapshotExitCall populateSnapshot(Object invokedObject, String className,
			String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
			ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall, boolean isDBCall,
			int timeTaken, IErrorObject errorObject, ADLevel logLevel)
	{
		SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException,
				returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
		// The base snapshot is built first and then passed, with the monitor and context, to
		// AsyncExitPointUtil, whose result is returned.
		return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, this.txMonitor, context);
	}

	@Override
	protected boolean isResponseTimeAndErrorReporter()
	{
		return false;
	}

    @Override
	public int getInterceptorId()
	{
		return ID;
	}

    @Override
	public String getName()
	{
		return NAME;
	}

    @Override
	public String getDescription()
	{
		return DESC;
	}

	@Override
	public boolean isOpenTelemetrySupportedForFramework() {
		return true;
	}

	/**
	 * Shared by the OpenTelemetry hooks; a null argument array gives null, otherwise the first
	 * argument is returned as is.
	 */
	protected Object getRequestObject(Object[] paramValues) {
		if (paramValues == null) {
			logger.debug("Error in extracting request object from paramValues passed to NingAsyncHttpExitInterceptor. " +
					"Was the interceptor applied correctly?");
			return null;
		}
		return paramValues[0];
	}

	@Override
	protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {
		Object requestObject = getRequestObject(paramValues);
		// The propagator wraps the request object even when it is null.
		return new NettyAsyncHttpDefaultRequestPropagator(requestObject);
	}

	@Override
	protected String getHttpMethod(Object invokedObject, Object[] paramValues) {
		Object requestObject = getRequestObject(paramValues);
		// Read through a reflective getter; any non-null value is turned into text with
		// String.valueOf, and a missing one falls back to GET.
		Object httpMethod = ReflectionUtility.invokeSimpleGetterRecursiveWithString(requestObject, "method");

		if (httpMethod == null) {
			logger.debugParams("Error in extracting http method from the request Object, Defaulting it to GET",
					new Object[0]);
			return "GET";
		}
		return String.valueOf(httpMethod);
	}

	@Override
	protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues, CurrentExitCall currentExitCall) {
		List<OtelSpanAttribute> attributes = new ArrayList<>();
		// Other exit call types get an empty list; an HTTP exit call gets exactly two attributes,
		// method then URL.
		if (currentExitCall instanceof HTTPCurrentExitCall) {
			HTTPCurrentExitCall httpHost = (HTTPCurrentExitCall) currentExitCall;
			attributes.add(this.otelSdk.createOtelSpanAttribute("http.method", this.getHttpMethod(invokedObject, paramValues)));
			attributes.add(this.otelSdk.createOtelSpanAttribute("http.url", httpHost.getUrl()));
		}
		return attributes;
	}

	@Override
	protected String provideCorrelationHeader() {
		// Builds the same header as produceCorrelationHeader, but with the transaction the monitor
		// reports as current.
		final ICurrentTransactionContext ctc = this.txMonitor.getCurrentTransaction();
		return getCorrelationHeader(ctc);
	}

}
