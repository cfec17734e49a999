/*
 * Marks an asynchronous gRPC entry at the end of an intercepted call, and does so only while gRPC
 * tracking is enabled. onMethodEndTracked passes the invocation to the inherited
 * handleMarkAndProcess. getAsyncPayload supplies the first argument of the intercepted call as the
 * async payload. The async configuration, payload context map, transaction utility and
 * thread-local manager are passed to the base class, and this class keeps only the gRPC
 * configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks an asynchronous gRPC entry when tracking is enabled; the first
 * intercepted parameter is used as the async payload.
 */
@Singleton
public class GrpcAsyncEntryMarkerInterceptor extends AAsyncEntryMarkerInterceptor
{
	/**
	 * NAME and DESCRIPTION are both built from this string, so renaming it changes both.
	 */
	private static final String			INTERCEPTOR	= "GrpcAsyncEntryMarkerInterceptor";

	private static final String			NAME		= "com.fenvetra.grpc." + INTERCEPTOR;
	private static final String			DESCRIPTION	= "entry.grpc." + INTERCEPTOR;

	/**
	 * The value is the ordinal of this interceptor's constant in FastInterceptorClassRegistry.Id,
	 * so reordering that enum changes what getInterceptorId returns.
	 */
	private static final int			ID			= FastInterceptorClassRegistry.Id.GrpcAsyncEntryMarkerInterceptor.ordinal();

	private final GrpcConfiguration	grpcConfiguration;

	@Inject
	public GrpcAsyncEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager, GrpcConfiguration grpcConfiguration)
	{
		super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
		this.grpcConfiguration = grpcConfiguration;
	}

	public int getInterceptorId()
	{
		return ID;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	public String getDescription()
	{
		return DESCRIPTION;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
	{
		// The enabled flag is checked on every call, so turning gRPC off stops marking without
		// rebuilding the interceptor.
		if (grpcConfiguration.isEnabled())
			handleMarkAndProcess(invokedObject, methodName, paramValues, transformationId);
	}

	@Override
	protected Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues, int transformationId)
	{
		// Takes the first intercepted argument as the payload, so the call must supply at least
		// one parameter value.
		return paramValues[0];
	}

	/**
	 * Returns true because getAsyncPayload reads from paramValues.
	 */
	public boolean shouldPassParamsToOnMethodBegin()
	{
		return true;
	}

}
