/*
 * Serves as the entry interceptor that the rule set attaches to Sun Jersey's resource method
 * dispatch, and it reads request data from the second intercepted argument through reflective
 * getter chains. Before handing off to the base class's tracking, it may set up a trace context
 * from traceparent and tracestate headers and a correlation from upstream headers, taking each
 * only if the thread's BT context lacks it. Whether correlation setup reported ownership is merged
 * into the status returned by the base class. The payload comes from the BT context's cache and is
 * initialised with the invoked object and the arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.RestPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.SunRestPayload;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Sun Jersey interceptor.
 */
@Singleton
public class SunJerseyInterceptor extends ARestServiceInterceptor implements IBasicRequestReflector
{
	/**
	 * The interceptor id is this interceptor's ordinal in the registry's Id enum.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.SunJerseyInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.SunJerseyInterceptor";
	private static final String DESCRIPTION = "entry.webservice.jax.rs.jersey";

	/**
	 * Getter chain template in which %s becomes the header name; for example, "traceparent" yields
	 * getRequest().getHeaderValue(traceparent).
	 */
	private static final String GET_HEADER_VALUE = "getRequest().getHeaderValue(%s)";
	/**
	 * Built once at class load, since the trace header names are fixed.
	 */
	private static final String GET_TRACEPARENT_HEADER_VALUE = String.format(GET_HEADER_VALUE, "traceparent");
	private static final String GET_TRACESTATE_HEADER_VALUE = String.format(GET_HEADER_VALUE, "tracestate");

	private final ITransactionMonitor txMonitor;
	private final ThreadLocalManager threadLocalManager;
	private final TraceContextConfiguration traceContextConfiguration;

	@Inject
	public SunJerseyInterceptor(ATEPConstructorArgs args, JaxRsTransactionAcceptor jaxRsTransactionAcceptor, ThreadLocalManager threadLocalManager,
								TraceContextConfiguration traceContextConfiguration)
	{
		super(args, jaxRsTransactionAcceptor);
		this.txMonitor = args.getTransactionMonitor();
		this.threadLocalManager = threadLocalManager;
		this.traceContextConfiguration = traceContextConfiguration;
	}

    /**
     * Builds the chain anew on each call, so any header name works; the getter's result is cast to
     * String.
     */
    @Override
    public String getHeader(Object request, String headerName)
    {
        String getterChain = String.format(GET_HEADER_VALUE, headerName);
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, getterChain);
    }

    /**
     * Trace and correlation setup run only when paramValues has at least two entries and the
     * second is non-null; otherwise ownsCrc stays false and only the base class's status is
     * returned.
     */
    @Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
	{
		boolean ownsCrc = false;
		if (paramValues != null && paramValues.length >= 2 && paramValues[1] != null)
		{
			// Get or create BT context.
			IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();

			// Set up trace context.
			if (traceContextConfiguration.isPropagationEnabled())
			{
				TraceContext traceContext = btContext.getTraceContext();
				// A traceparent already on the context is kept, so the headers are read only when
				// none is set or it is empty.
				if (traceContext == null || StringOperations.isEmpty(traceContext.getTraceparent()))
				{
					String traceparent = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(paramValues[1],
																										  GET_TRACEPARENT_HEADER_VALUE);
					if (StringOperations.isNotEmpty(traceparent))
					{
						// tracestate is read only after a non-empty traceparent is found.
						String tracestate = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(paramValues[1],
																											 GET_TRACESTATE_HEADER_VALUE);
						txMonitor.setUpTraceContext(traceparent, tracestate);
					}
				}
			}

			// Set up correlation.
			if (btContext.getCorrelationHeaders().getSingularityHeader() == null)
			{
				// Correlation is read only while the context has no singularity header, so an
				// earlier setup on this thread is not replaced.
				CorrelationHeaders correlationHeaders = getHttpCorrelation(paramValues[1]);

				logger.debugParams("Read correlation headers: {}", new Object[]{correlationHeaders});

				// If there is a singularity header then we know there was an upstream tracked BT;
				// If it's a BT it can determine whether it should be tracked based on configuration rules defined on it.
				if(StringOperations.isNotEmpty(correlationHeaders.getSingularityHeader()))
					ownsCrc = txMonitor.setUpCorrelation(correlationHeaders);
			}
		}

		// Combines the base class's begin status with the ownsCrc flag from correlation setup.
		return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
	}

	@Override
	protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
	{
		RestPayload payLoad = null;
        // Stricter than onMethodBeginTracked, because the first argument must be non-null too;
        // otherwise null is returned and no payload is built.
        if(paramValues != null && paramValues.length >= 2 && paramValues[0] != null && paramValues[1] != null)
		{
			payLoad = getRestPayload();
			payLoad.init(invokedObject, paramValues);
		}
		return payLoad;
	}
    
    @Override
    protected RestPayload getRestPayload()
    {
        // Creates a BT context if the thread has none, then takes the SunRestPayload instance that
        // context caches.
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        return (RestPayload) btContext.getCachedPayloadInstance(SunRestPayload.class);
    }


	public int getInterceptorId()
	{
		return ID;
	}

	@Override
	public String getName()
	{
		// Returns the same value as NAME.
		return "com.fenvetra.SunJerseyInterceptor";
	}

	public String getDescription()
	{
		// Returns the same value as DESCRIPTION.
		return "entry.webservice.jax.rs.jersey";
	}

	@Override
	public String getLoggerName()
	{
		return "com.fenvetra.tm.rs.SunJerseyInterceptor";
	}
}
