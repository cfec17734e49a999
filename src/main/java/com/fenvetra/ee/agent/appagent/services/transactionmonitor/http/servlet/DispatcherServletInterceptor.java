/*
 * Tracks Spring dispatcher servlet calls by making sure a current request context exists in the BT
 * context and binding a servlet request payload to it. At method begin it creates a servlet
 * request context from the first two parameters, request and response, when none exists, and marks
 * the returned state as owning it. Otherwise it reuses the existing context and only fills in a
 * missing request and response. It then applies trace context headers and, for an owned context
 * only, correlation headers. At method end an owned context is removed, so begin and end must see
 * the same state object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An interceptor to capture any artifacts specific for Spring
 * Dispatcher Servlets.
 */
@Singleton
public class DispatcherServletInterceptor extends AFastTrackedMethodInterceptor implements IBasicRequestReflector {
  private static final int ID = FastInterceptorClassRegistry.Id.DispatcherServletInterceptor.ordinal();
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm." + DispatcherServletInterceptor.class.getSimpleName());
  private static final String NAME = "com.fenvetra.DispatcherServletInterceptor";
  private static final String DESCRIPTION = "entry.servlet.Dispatcher";

  private final TraceContextConfiguration traceContextConfiguration;

  @Inject
  public DispatcherServletInterceptor(TraceContextConfiguration traceContextConfiguration) {
    this.traceContextConfiguration = traceContextConfiguration;
  }

  public int getInterceptorId() {
    return ID;
  }

  /**
   * Parameters must be passed because begin reads paramValues[0] and paramValues[1] as request and
   * response.
   */
  public boolean shouldPassParamsToOnMethodBegin() {
    return true;
  }

  /**
   * End must be called so that a request context created at begin gets removed.
   */
  @Override
  public boolean shouldCallOnMethodEnd() {
    return true;
  }

  public Object onMethodBeginTracked(Object invokedObject,
                                     String className, String methodName, Object[] paramValues, int transformationId) {
    Object state = null;

    // Methods without an invoked object are (should be) static, not
    // interested in those
    if (invokedObject == null) {
      return state;
    }

    // If there is no current request context for this service instance,
    // create a new one, do not correlate
    IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
    ICurrentRequestContext requestContext = btContext.getCurrentRequestContext();
    // No context exists yet, so this call creates one and owns it; correlation headers are applied
    // further down only on this path.
    if (requestContext == null) {
      logger.debugParams("Created new CRC: {}", new Object[]{requestContext});
      requestContext = TransactionMonitoringService.getTransactionMonitor().setupServletRequestContext(paramValues[0],
              paramValues[1], "SERVLET", BusinessTransactionType.SERVLET);
      // If the monitor creates no context, begin returns null and the end step then does nothing.
      if (requestContext == null) {
        return null;
      }
      // The byte value 1 marks ownership; it is boxed to Byte here and unboxed again in the check
      // below and in onMethodEndTracked.
      state = (byte) 1;
    } else {
      logger.debugParams("Found existing CRC: {}. We will not correlate." , new Object[]{requestContext});
      // With an existing context, the servlet request and response are set only when the context
      // has no request yet; values already there are left alone.
      if (requestContext.getHttpServletRequest() == null) {
        requestContext.setHttpServletRequest(paramValues[0]);
        requestContext.setHttpServletResponse(paramValues[1]);
      }
    }

    // The payload is taken from the BT context cache, rebound to the request on every call, and
    // stored on the context whether or not this call owns it.
    ServletRequest payload = btContext.getCachedPayloadInstance(ServletRequest.class);
    payload.init(paramValues[0], invokedObject, className);
    requestContext.setServletRequest(payload);

    // trace context propagation
    if (traceContextConfiguration.isPropagationEnabled()) {
      String traceparentHeader = payload.getHeader("traceparent");
      // Trace context is set only when traceparent is non-empty; tracestate is passed as read and
      // may be null.
      if (!StringOperations.isEmpty(traceparentHeader)) {
        String tracestateHeader = payload.getHeader("tracestate");
        TransactionMonitoringService.getTransactionMonitor().setUpTraceContext(traceparentHeader, tracestateHeader);
      }
    }

    CorrelationHeaders headers = getHttpCorrelation(payload);
    logger.debugParams("Read correlation header {}", new Object[]{headers});

    // Correlation is applied only when this call created the context and a singularity header is
    // present; with an existing context the headers are read and logged but not applied.
    if ((state != null) && ((Byte) state) == 1) {
      if (!StringOperations.isEmpty(headers.getSingularityHeader())) {
        // If we found a correlation header and the current request
        // context owns the RCRG in which we are working,
        // associate that CRC with the one that was initiating the
        // request
        boolean startedInitialCRC = TransactionMonitoringService.getTransactionMonitor().setUpCorrelation(headers);

        // A true result means setUpCorrelation created another context, which the end step here
        // does not track, so it is only logged.
        if (startedInitialCRC) {
          logger.debug("DispatcherServletInterceptor setup correlation should not have created a CRC, this may lead to leaked CRC");
        }
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Request Context setup with Servlet Request for [" +
              MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues) + "]");
    }

    return state;
  }

  public void onMethodEndTracked(Object state,
                                 Object invokedObject,
                                 String className,
                                 String methodName,
                                 Object[] paramValues,
                                 Throwable thrownException,
                                 Object returnValue,
                                 int transformationId) {
    // If this dispatcher servlet owned the CRC, remove the CRC
    if (state == null) return;
    if (logger.isDebugEnabled()) logger.debug("State non-null : " + state);
    // Only state 1 triggers removal; any other non-null value is ignored.
    if ((state != null) && ((Byte) state) == 1) {
      TransactionMonitoringService.getTransactionMonitor().removeRequestContext();
    }
  }

  @Override
  public String getHeader(Object object, String headerName) {
    // The object must be a ServletRequest payload, like the one built in onMethodBeginTracked;
    // anything else fails the cast with ClassCastException.
    ServletRequest payload = (ServletRequest) object;
    return payload.getHeader(headerName);
  }

  @Override
  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESCRIPTION;
  }

}
