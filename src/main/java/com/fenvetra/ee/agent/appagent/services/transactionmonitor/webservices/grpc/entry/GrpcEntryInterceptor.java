/*
 * Detects gRPC server entry points for transaction monitoring on top of the generic web-service
 * entry-point base class. The base class receives the gRPC payload generator and transaction
 * acceptor through the overridden getters. onMethodBeginTracked runs the base begin logic only
 * while gRPC is enabled. The correlation and trace-context readers treat the second intercepted
 * argument as gRPC metadata, and they act only when the BT context has no current transaction.
 * Header values are read by reflection: GrpcUtils builds a key for the header name, then the
 * metadata's get method is invoked with that key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GrpcEntryInterceptor extends AWebserviceEntryPointInterceptor implements IBasicRequestReflector
{
    private static final String       INTERCEPTOR          = "GrpcEntryInterceptor";

    private static final String       NAME                 = "com.fenvetra.grpc." + INTERCEPTOR;
    private static final String       DESCRIPTION          = "entry.grpc." + INTERCEPTOR;
    private static final IADLogger    grpcLogger           = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc." + INTERCEPTOR);

	/**
	 * This is an ordinal of FastInterceptorClassRegistry.Id, so it depends on the enum's
	 * declaration order.
	 */
	private static final int			ID					= FastInterceptorClassRegistry.Id.GrpcEntryInterceptor.ordinal();

    private final GrpcPayloadGenerator payloadGenerator;
    private final ITransactionMonitor txMonitor;
    private final GrpcConfiguration   grpcConfiguration;
    private final ITransactionAcceptor txAcceptor;
    private final GrpcUtils reflectorUtils;

    @Inject
    public GrpcEntryInterceptor(GrpcPayloadGenerator grpcPayloadGenerator, ATEPConstructorArgs args, GrpcConfiguration grpcConfiguration, GrpcTransactionAcceptor transactionAcceptor, GrpcUtils reflectorUtils)
    {
        super(args);

        this.payloadGenerator = grpcPayloadGenerator;
        // The transaction monitor comes from the shared constructor args and is used to set up
        // correlation and trace context from incoming headers.
        this.txMonitor = args.getTransactionMonitor();
        this.grpcConfiguration = grpcConfiguration;
        this.txAcceptor = transactionAcceptor;
        this.reflectorUtils = reflectorUtils;
    }

	public int getInterceptorId()
	{
		return ID;
	}

	@Override
	protected ISOAPPayloadGenerator getSOAPPayloadReflector()
	{
		return payloadGenerator;
	}

    @Override
    protected ITransactionAcceptor getTransactionAcceptor()
    {
        return txAcceptor;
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
    protected boolean isCorrelationEnabled()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // When gRPC is disabled, the method logs at trace level and returns null instead of the
        // state the base class would produce.
        if(grpcConfiguration.isEnabled())
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        else
            grpcLogger.trace("gRPC config is disabled, not detecting entry");

        return null;
    }

    /**
     * If metadata is not null then try to get a singularity correlation header.
     * If there is a header found, set up correlation from it.
     */
    @Override
    protected void readCorrelationHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        // Correlation is read only for a fresh entry; if a transaction is already current, nothing
        // happens.
        if(btContext.getCurrentTransaction() == null)
        {
            CorrelationHeaders headers = CorrelationHeaders.EMPTY;
            // The second argument of the intercepted call is taken as the metadata, so paramValues
            // must have at least two elements.
            Object metadata = paramValues[1];
            
            if(metadata != null)
                headers = getHttpCorrelation(metadata);
            else
                grpcLogger.debug("metadata is null, unable to get correlation header");

            // If metadata is null, headers stays CorrelationHeaders.EMPTY. Self-cleaning
            // correlation is set up only when a non-empty singularity header was found.
            if(StringOperations.isNotEmpty(headers.getSingularityHeader()))
                txMonitor.setUpCorrelationSelfCleanup(headers);
            else
                grpcLogger.debug("Correlation header not found");
        }
    }

    @Override
	protected void readTraceContextHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
        if(btContext.getCurrentTransaction() != null) {
            // A transaction is already in progress
            return;
        }

        Object metadata = paramValues[1];
        // Null metadata means there is no trace context to read, so the method returns without
        // touching the monitor.
        if(metadata == null) {
            return;
        }

        String traceparent = getTraceparentHeader(metadata);
        // Trace context is set up only when traceparent has a value. tracestate is optional and is
        // passed as null when getHeader finds nothing.
        if(StringOperations.isEmpty(traceparent)) {
            return;
        }

        String tracestate = getTracestateHeader(metadata);
        txMonitor.setUpTraceContext(traceparent, tracestate);
    }

    private String getTraceparentHeader(Object metadata) {
        return getHeader(metadata, "traceparent");
    }

    private String getTracestateHeader(Object metadata) {
        return getHeader(metadata, "tracestate");
    }

    @Override
    public String getHeader(Object metadata, String headerName) {
        try
        {
            // A null key means no metadata key could be built for this name, so the lookup stops
            // before calling get.
            Object headerKey = reflectorUtils.createMetadataKey(metadata, headerName);
            if (headerKey == null) {
                return null;
            }

            // The get method is looked up using the superclass of the key's class as the parameter
            // type. The key object is an instance of a subclass of the type that get declares, so
            // its own class would not match.
            Object headerValue = ReflectionUtility.invokeMethod(metadata, "get", new Class[] {headerKey.getClass().getSuperclass()}, new Object[] { headerKey });
            if(headerValue == null)
                return null;

            grpcLogger.debugParams("Header found {}", new Object[] { headerValue });

            // The header value is returned as its toString form. An absent header and a reflection
            // failure both give null.
            return headerValue.toString();
        }
        catch (ReflectionException e)
        {
            // Only exceptions not flagged as cached are logged. Whether logged or not, the method
            // then returns null.
            if(!e.isCached())
                grpcLogger.debug("Unable to get header " + headerName, e);
        }
        return null;
    }

}
