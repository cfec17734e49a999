/*
 * Handles the exit side of Vert.x message replies in async mode. When an intercepted reply call
 * ends, it removes a correlation header from the call's second argument and then lets the base
 * exit-point logic finish. The backend resolver comes from the generic exit point delegate
 * registered under "Vertx-Msg-Async", the same name returned as the exit point name. Correlation
 * is done at method begin only. getHeaderCarrier names paramValues[1] as the carrier,
 * setHeaderOnCarrier writes the TxCorrelator header into it, and the end hook removes that entry
 * from the same argument. Snapshot details carry the address type and address held by the
 * VertxMessageCurrentExitCall.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageReflectorUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.Nullable;

@Singleton
public class VertxMessageAsyncReplyExitInterceptor extends AFastTransactionExitPointInterceptor {
	private static final String INTERCEPTOR = "VertxMessageAsyncReplyExitInterceptor";

	private static final String NAME = "com.fenvetra.VertxMessageAsyncReplyExitInterceptor";

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.message.VertxMessageAsyncReplyExitInterceptor");

	/**
	 * Ordinal of the registry enum entry, so reordering that enum changes this id.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.VertxV4MessageReplyExitInterceptor
			.ordinal();

	private static final String DESC = "exit.vertx.message.VertxMessageAsyncReplyExitInterceptor";

    private final TxCorrelator transactionCorrelator;
    private final AGenericExitTypeBackendResolver vertxMessageBackendResolver;


	@Inject
	public VertxMessageAsyncReplyExitInterceptor(
			TxCorrelator transactionCorrelator
	) {
		super();
        this.transactionCorrelator = transactionCorrelator;
		// An AGenericExitPointDelegate must already be registered under this key when the
		// interceptor is built; the key matches getExitPointName, so the resolver belongs to the
		// same exit point this interceptor reports.
		IExitPointDelegate exitPointDelegate = (IExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get("Vertx-Msg-Async");
		this.vertxMessageBackendResolver = ((AGenericExitPointDelegate)exitPointDelegate).getBackendResolver();
	}

	@Override
	public void onMethodEndTracked(Object interceptorState, Object invokedObject, String className, String methodName,
								   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
		// Removes the singularityheader entry from the second argument, the object
		// getHeaderCarrier returns, before the base class completes the exit call; paramValues
		// must have at least two entries.
		VertxMessageReflectorUtils.removeHeaderInReply(logger, paramValues[1], "singularityheader");
		super.onMethodEndTracked(interceptorState, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor#getInterceptorId()
	 */
	@Override
	public int getInterceptorId() {
		return ID;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor#getName()
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor#getDescription()
	 */
	@Override
	public String getDescription() {
		return DESC;
	}

	@Override
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// Creates a new exit call for each invocation from the method name, invoked object and
		// arguments; the context, interceptor and transformation id passed here are not used.
		return new VertxMessageCurrentExitCall(this, logger, methodName, invokedObject, paramValues);
	}

	@Override
	protected boolean isMetricsReporter() {
		return true;
	}

	/**
	 * (see {@link AFastTransactionExitPointInterceptor#isResponseTimeAndErrorReporter()}
	 *
	 */
	@Override
	protected boolean isResponseTimeAndErrorReporter() {
		return true;
	}

	/**
	 * (see {@link AFastTransactionExitPointInterceptor#isHostResolverOnMethodBegin(CurrentExitCall)}
	 *
	 */
	@Override
	protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
		return true;
	}

	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
		// Returns the one resolver fetched in the constructor, whatever the call arguments are.
		return vertxMessageBackendResolver;
	}

	@Override
	protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
		// Correlation is done when the reply call begins and never at its end, where the override
		// instead removes the header.
		return true;
	}

	@Override
	protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
		return false;
	}

	/**
	 * (see {@link AFastTransactionExitPointInterceptor#addBackendCallDetailsForSnapshot(CurrentExitCall, Object, String, String, Object[], Throwable, Object, com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall)}
	 *
	 */
	@Override
	protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
													Object invokedObject, String className, String methodName,
													Object[] paramValues, Throwable thrownException, Object returnValue,
													SnapshotExitCall exitCallDetail)
	{
		// Other exit call types get no extra properties.
		if (currentExitCall instanceof VertxMessageCurrentExitCall)
		{
			VertxMessageCurrentExitCall cec = (VertxMessageCurrentExitCall)currentExitCall;
			// Attaches the address type and address held by the exit call as two named snapshot
			// properties.
			exitCallDetail.setProperties(new NameValuePair[] {new NameValuePair("Address Type", cec.getAddressType()), new NameValuePair("Address", cec.getAddress())});
		}
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		// Reported as a custom exit type under the name returned by getExitPointName.
		return TransactionExitPointType.CUSTOM;
	}

	@Override
	protected final String getExitPointName() {
		return "Vertx-Msg-Async";
	}

	/**
	 * Left empty, so no trace context is written for this exit.
	 */
	@Override
	protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue,
										 TraceContext traceContext) {
	}

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        // The header value comes from the injected TxCorrelator for the given transaction context.
        return transactionCorrelator.getCorrelationHeader(context, true) ;
    }

    @Override
	protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
		// Writes the header into the reply carrier through the reflection helper; this is the
		// counterpart of the removal in onMethodEndTracked.
		VertxMessageReflectorUtils.addHeaderInReply(logger, carrier, headerName, headerValue);
	}

	@Nullable
	@Override
	protected Object getHeaderCarrier(@Nullable Object invokedObject, Object[] paramValues, @Nullable Object returnValue) {
		// The second argument serves as the carrier, so at least two arguments are required; the
		// invoked object and return value are not used.
		return paramValues[1];
	}

}
