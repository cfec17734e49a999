/*
 * Connects outbound WebSocket calls to the fast exit-point framework of its superclass. Each
 * intercepted call gets a WebSocketExitCall bound to the invoked object. The backend is resolved
 * at method begin through the shared WebSocketBackendResolver. The call's endpoint then feeds both
 * the snapshot detail string and the OpenTelemetry span attributes. No correlation header is sent:
 * correlation is off at begin and at end, and the header carrier is null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;

public class WebSocketExitInterceptor extends AFastTransactionExitPointInterceptor {
	/**
	 * The ID is the registry enum's ordinal, so reordering that enum changes this value.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.WebSocketExitInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.tm.WebSocketExitInterceptor";
	private static final String DESCRIPTION = "exit.websocket.Basic";

	@Override
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
			AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject,
			String className, String methodName, Object[] paramValues, int transformationId) {

		// Only the invoked object is kept; the class, method, parameters and transformation id are
		// not used.
		WebSocketExitCall cec = new WebSocketExitCall(this, invokedObject);
		return cec;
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
		return DESCRIPTION;
	}

	@Override
	protected boolean isMetricsReporter() {
		return true;
	}

	@Override
	protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
		// True makes the backend resolve when the call starts, instead of waiting for its return
		// value.
		return true;
	}


	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
		// The same resolver is returned whatever the arguments, exception or return value.
		return WebSocketBackendResolver.getInstance();
	}

	@Override
	protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
		// Both correlation hooks return false, which matches getHeaderCarrier returning null.
		return false;
	}

	@Override
	protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
		return false;
	}

	@Override
	protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
		return null;
	}

	@Override
	protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
		// The type guard leaves the snapshot detail unset for exit calls of any other type.
		if(currentExitCall instanceof WebSocketExitCall) {
			WebSocketExitCall wec = (WebSocketExitCall)currentExitCall;
			String detailString = wec.getEndpoint();
			// A null endpoint leaves the snapshot's detail string untouched.
			if(detailString != null) {
				exitCallDetail.setDetailString(wec.getEndpoint());
			}
		}
	}


	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.WEBSOCKET;
	}

	@Override
	public boolean isOpenTelemetrySupportedForFramework() {
		return true;
	}

	@Override
	protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object clientEndpoint, Object[] messages, CurrentExitCall currentExitCall) {
		List<OtelSpanAttribute> attributes = new ArrayList<OtelSpanAttribute>();
		// Exit calls of other types get an empty list, never null.
		if (currentExitCall instanceof WebSocketExitCall) {
			WebSocketExitCall websocket = (WebSocketExitCall)currentExitCall;
			attributes.add(otelSdk.createOtelSpanAttribute("net.sock.peer.addr", websocket.getEndpoint()));
			// The lowercased value here is "websocket".
			attributes.add(otelSdk.createOtelSpanAttribute("exit-point-type", "WebSocket".toLowerCase()));
		}
		return attributes;
	}
}
