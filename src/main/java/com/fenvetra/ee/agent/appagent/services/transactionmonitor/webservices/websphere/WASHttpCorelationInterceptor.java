/*
 * Writes the correlation header into outbound HTTP requests sent through a WebSphere outbound
 * channel connection, acting as a transaction correlator that reports no metrics. When the
 * transaction monitor reports downstream transaction detection disabled, begin passes a null
 * context straight to propagateTransactionContext instead of running the inherited begin logic,
 * and produceCorrelationHeader maps a null context to the disabling header. The invoked connection
 * itself is the header carrier, and setHeaderOnCarrier reaches its request message reflectively.
 * The snapshot and backend resolver hooks throw on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class WASHttpCorelationInterceptor extends ATransactionExitPointInterceptor {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WASHttpCorelationInterceptor");

	private static final String NAME = "com.fenvetra.WASHttpCorelationInterceptor";
	private static final String DESCRIPTION = "exit.http.websphere.Correlation";


	@Override
	public void onMethodBeginTracked(MethodExecutionEnvironment env) {

		// Read through the static service accessor on each call, so it reflects the monitor's
		// current setting.
		if (TransactionMonitoringService.getTransactionMonitor()
				.isDownstreamTransactionDetectionDisabled()) {
			propagateTransactionContext(env, null);
		} else {
			super.onMethodBeginTracked(env);
		}

	}

	@Override
	protected boolean isTransactionCorrelator() {
		return true;
	}

	@Override
	protected boolean isHostResolverOnMethodBegin() {
		return false;
	}

	@Override
	protected boolean isMetricsReporter() {
		return false;
	}

	@Override
	protected Object getHeaderCarrier(MethodExecutionEnvironment env) {
		// The connection is returned as is; setHeaderOnCarrier unwraps it to reach the request
		// message.
		Object httpOutboundChannelConnection = env.getInvokedObject();
		return httpOutboundChannelConnection;
	}

	@Override
	protected String produceCorrelationHeader(ICurrentTransactionContext context) {
		String transactionHeader = (context != null) ? TransactionCorrelator
				.getCorrelationHeader(context, context.getCurrentExitCall())
				: TransactionCorrelator.getDisablingCorrelationHeader();
		return transactionHeader;
	}

	
	@Override
	protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
		try {
			// Path is carrier.httpOutSC, then getRequest() on it, then setHeader(name, value) on
			// the returned request message.
			Object httpOutSC = ReflectionUtility.getField(carrier, "httpOutSC", true);
			Object httprequestmessage = ReflectionUtility.invokeSimpleGetter(httpOutSC, "getRequest");
			ReflectionUtility.invokeMethod(httprequestmessage, "setHeader", Types.STRING_STRING_CLASS_ARRAY,
					new Object[] { headerName, headerValue });
			logger.debugParams("Propagating tx context for WAS webservice, corlation id: {}", new Object[] { headerValue });
		} catch (ReflectionException e) {
			// Only ReflectionException is caught, and it is logged only when isCached() is false;
			// other runtime exceptions leave this method.
			if (!e.isCached()) {
			logger.error("Error while writing corelation header" + headerValue + " for websphere webservice ", e);
			}
		}
	}
	
	@Override
	protected TransactionExitPointType getExitPointType() {
		// Classifies calls seen by this interceptor as HTTP exits.
		return TransactionExitPointType.HTTP;
	}


	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}


	@Override
	protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env,
			SnapshotExitCall exitCallDetail) {
		// Throws on every call, so no snapshot details are ever added by this interceptor.
		throw new UnsupportedOperationException("Operation not supported");
	}


	@Override
	protected IBackendResolver getBackendResolver(MethodExecutionEnvironment env,
			IRequestDataStore context) {
		throw new UnsupportedOperationException("Operation not supported");
	}
}
