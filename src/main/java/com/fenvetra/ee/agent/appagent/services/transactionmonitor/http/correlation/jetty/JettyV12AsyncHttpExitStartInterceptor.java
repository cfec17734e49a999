/*
 * Marks the start of an asynchronous Jetty 12 outgoing HTTP call as an HTTP exit point, building
 * on the generic async exit start interceptor. It asks to receive both the call's arguments and
 * its return value. The request payload is read from the first argument through JettyReflector. At
 * method end, a null return value takes the normal superclass path. A non-null return value is
 * instead reported as a string error on the thread's current transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.SimpleStringError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JettyV12AsyncHttpExitStartInterceptor extends AAsyncExitPointStartInterceptor {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV12AsyncHttpExitStartInterceptor");
	private static final String NAME = "com.fenvetra.JettyV12AsyncHttpExitStartInterceptor";
	private static final String DESCRIPTION = "exit." + NAME;
	private static final int ID = FastInterceptorClassRegistry.Id.JettyV12AsyncHttpExitStartInterceptor.ordinal();
	private final JettyReflector jettyReflector;
	private final ThreadLocalManager threadLocalManager;

	@Inject
	public JettyV12AsyncHttpExitStartInterceptor(
			ATEPConstructorArgs args, JettyReflector jettyReflector) {
		super(args);
		// Fetched once at construction and used only when reporting an error, to find or create
		// the thread's BT context.
		threadLocalManager = args.getTransactionMonitor().getThreadLocalManager();
		this.jettyReflector = jettyReflector;
	}

	@Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
		if (returnValue == null) {
			super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
		} else {
			// With request R and return value V, the message reads "request: R failed with reason:
			// V". A null payload prints as null, because %s formats null that way.
			String message = String.format("request: %s failed with reason: %s", getPayload(invokedObject, returnValue, paramValues), returnValue);
			// Only the error report happens in this branch; the superclass end handling is not
			// run.
			txMonitor.getErrorMonitor().reportError(new SimpleStringError(message), threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction());
		}
    }

    /**
     * Returning true asks for the return value that onMethodEndTracked branches on.
     */
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues)
    {
        // A missing or null first argument gives no payload, and the error message above then
        // shows null for the request.
        if (paramValues == null || paramValues.length < 1 || paramValues[0] == null)
        {
            return null;
        }
        return jettyReflector.getRequestForV12(logger, paramValues[0]);
    }

    /**
     * Returning true asks for the call's arguments, which getPayload reads at index 0.
     */
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    public String getName()
    {
        return NAME;
    }


    public String getDescription()
    {
        return DESCRIPTION;
    }

    public int getInterceptorId()
    {
        return ID;
    }

}
