/*
 * Ends asynchronous Apache HTTP exit calls. It builds a current exit call from the request payload
 * and joins it to correlation info that txMonitor holds for that payload, when there is any.
 * Subclasses decide what the payload is and how host information is read from it. This class fixes
 * the backend resolver, the registration info, the snapshot detail text and the HTTP exit type.
 * The registration info is fetched once from the registry in the constructor and then returned for
 * every transformation id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class AApacheHTTPAsyncClientEndInterceptor extends
		AAsyncExitPointEndInterceptor {

	/**
	 * Taken from the registry at construction and returned unchanged by getADDRegistrationInfo,
	 * whatever the transformation id.
	 */
	private final ADDRegistrationInfo apacheADDRegInfo;

	public AApacheHTTPAsyncClientEndInterceptor(AFTEPConstructorArgs args,
			AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
			AsyncExitADDRegistrar exitADDRegistrar,
			SensitiveDataScrubber sensitiveDataScrubber) {
		super(args, exitADDRegistrar, sensitiveDataScrubber);
		this.apacheADDRegInfo = asyncExitADDRegInfoRegistry
				.getApacheHTTPADDRegInfo();
	}

	@Override
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
			AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
			Object invokedObject, String className, String methodName,
			Object[] paramValues, int transformationId) {

		// No return value exists when the exit call is created, so null is passed for it.
		Object payload = getPayload(invokedObject, paramValues, null,
				transformationId);

		HTTPHost httpHost = getHTTPHostInfo(payload, invokedObject);

		// Without host info no exit call is built, and null is returned instead.
		if (httpHost == null) {
			return null;
		}

		// The payload is the lookup key. If correlation info was stored for it, the exit call is
		// generated from that info; otherwise a plain HTTPCurrentExitCall with just the host is
		// returned.
		AsyncExitCorrelationInfo correlationInfo = txMonitor
				.lookupAsyncExitCorrelationInfo(payload);

		if (correlationInfo != null) {
			return AsyncExitPointUtil.generateHttpCurrentExitCall(this,
					httpHost, correlationInfo);
		}

		return new HTTPCurrentExitCall(this, httpHost);
	}

	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue,
			IRequestDataStore context, CurrentExitCall exitCall) {
		// The same shared resolver instance is returned regardless of the call's arguments, result
		// or exception.
		return HTTPBackendResolver.getInstance();
	}

	protected abstract HTTPHost getHTTPHostInfo(Object payload,
			Object invokedObject);

	@Override
	protected abstract Object getPayload(Object invokedObject,
			Object[] paramValues, Object returnValue, int transformationId);

	@Override
	protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
		return apacheADDRegInfo;
	}

	@Override
	protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
		// The cast expects an HTTPCurrentExitCall. Its display URL goes through scrubURL before it
		// appears in the snapshot detail.
		HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
		return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost()
				.getDisplayURL());
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.HTTP;
	}

}
