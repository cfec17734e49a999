/*
 * Prepares a new WEB_SERVICE request context at a Jersey entry so that a later subordinate call
 * creates the business transaction instead of this interceptor. When no transaction is active, it
 * carries the servlet request and HTTP request and response from any existing request context into
 * the new one and records the request URI in HTTPInfo. It optionally attaches W3C trace context
 * read from the headers. acceptTransaction never accepts, the payload methods return null, and the
 * begin state is merged with an ownership flag; end calls the base class and then clears HTTPInfo.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GlassfishJerseySplitInterceptor extends ATransactionEntryPointInterceptor {

    /**
     * The id is the ordinal of this interceptor's constant in the registry enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GlassfishJerseySplitInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.GlassfishJerseySplit";
    private static final String DESC = "entry.webservice.org.glassfish.jersey.split";
    private final TransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public GlassfishJerseySplitInterceptor(ATEPConstructorArgs args) {
        super(args);
        txMonitor = args.getTransactionMonitor();
        traceContextConfiguration = args.getTraceContextConfiguration();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        // Everything below works on the BT context of the current thread.
        IBTContext btContext = txMonitor.getBTContext();

        // if there is an existing BT, we don't do any splitting
        if (btContext.getCurrentTransaction() != null) {
            logger.debugParams("Split not setup due to already existing transaction {}",
                    new Object[]{btContext.getCurrentTransaction()});
            return null;
        }

        final String task = "CRC setup for JAX-RS splitting";

        // These stay null when there is no request context, and the new context then receives null
        // values.
        ServletRequest servletRequest = null;
        Object httpRequest = null;
        Object httpResponse = null;

        if (btContext.getCurrentRequestContext() != null) {
            servletRequest = btContext.getCurrentRequestContext().getServletRequest();
            httpRequest = btContext.getCurrentRequestContext().getHttpServletRequest();
            httpResponse = btContext.getCurrentRequestContext().getHttpServletResponse();

            if (servletRequest != null) {
                // The URI is taken from the servlet request before the old context is removed.
                HTTPInfo.setRequestURI(servletRequest.getUri());
            }

            // The old context is dropped so that the next call installs a fresh one; the three
            // objects captured above are copied into it.
            btContext.removeRequestContext();
        }

        txMonitor.setCurrentRequestContext("WEB_SERVICE", BusinessTransactionType.WEB_SERVICE, null, null);
        // This relies on setCurrentRequestContext having installed a context, because
        // getCurrentRequestContext is dereferenced without a null check.
        btContext.getCurrentRequestContext().setServletRequest(servletRequest);
        btContext.getCurrentRequestContext().setHttpServletRequest(httpRequest);
        btContext.getCurrentRequestContext().setHttpServletResponse(httpResponse);

        if (traceContextConfiguration.isPropagationEnabled()) {
            // setUpTrace handles a null servlet request itself, so this call does not need its own
            // guard.
            setUpTrace(servletRequest, btContext);
        }

        logger.debug(task);
        // Merging true with the base state records that this interceptor set up the current
        // request context.
        boolean ownsCRC = true;
        return InterceptorStateUtils.mergeStatus(
                super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId),
                ownsCRC);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

        // This method does not check the state, so HTTPInfo.cleanup runs no matter what begin
        // returned.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, null, returnValue, transformationId);

        HTTPInfo.cleanup();
    }

    // never accepts here; the next subordinate call creates the transaction
    @Override
    protected boolean acceptTransaction(IMatchPointPayload matchPointPayload, int transformationId,
                                        boolean isPendingBT) {
        IBTContext btContext = txMonitor.getBTContext();
        // The flag is set on this thread's BT context, and returning false means no transaction is
        // started at this point.
        btContext.setSubordinateCallCreatesTransaction(true);
        return false;
    }

    @Override
    public IMatchPointPayload getPayLoad(IBTContext btContext,
                                         Object invokedObject, String className, String methodName, Object[] paramValues,
                                         boolean isServiceEndPoint, int transformationId) {
        // Null is returned so that no match-point payload is produced for this entry.
        return null;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext,
                                             Object invokedObject, String className, String methodName, Object[] paramValues,
                                             int transformationId) {
        return null;
    }

    @Override
    public String getEntryPointType() {
        return "WEB_SERVICE";
    }

    /**
     * The body is empty, so no snapshot display name is registered for this entry.
     */
    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className,
                                             IMatchPointPayload payload) {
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

    private void setUpTrace(ServletRequest servletRequest, IBTContext btContext) {
        // Without a servlet request no headers can be read, so no trace context is set.
        if (servletRequest == null) {
            logger.debug("Servlet request is null, so will not set up trace context");
            return;
        }

        String traceparentHeader = servletRequest.getHeader("traceparent");

        // per the W3C spec, tracestate is optional
        if (!StringOperations.isEmpty(traceparentHeader)) {
            String tracestateHeader = servletRequest.getHeader("tracestate");
            // If traceparent is present and tracestate is absent, the TraceContext receives
            // whatever getHeader returned for tracestate.
            btContext.setTraceContext(new TraceContext(traceparentHeader, tracestateHeader));
            logger.traceParams("Completed setting up trace context with traceparent: {}, tracestate: {}",
                    new Object[]{traceparentHeader, tracestateHeader});
        }
    }
}
