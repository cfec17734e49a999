/*
 * Starts server-side transactions for incoming Jetty 12 HTTP requests by supplying Jetty 12
 * request access to the shared servlet entry logic. Every hook reads the request from the first
 * intercepted argument through JettyV12HttpRequestReflector. That covers building the match
 * payload, checking for an incoming correlation header, creating the OpenTelemetry propagator and
 * collecting the standard HTTP span attributes. For snapshots it records the request's URL and URI
 * through the snapshot's scrubbing method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.GenericHttpServerRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JettyV12HttpEntryInterceptor extends ServletInterceptor {

  private static final int ID = FastInterceptorClassRegistry.Id.JettyV12HttpEntryInterceptor.ordinal();
  private static final String NAME = "JettyV12HttpEntryInterceptor";
  private static final String DESC = "entry.jetty.http.JettyV12HttpEntryInterceptor";

  /**
   * One reflector shared by every hook, and also handed to the payload, the propagator and the
   * span attribute helper.
   */
  private final JettyV12HttpRequestReflector requestReflector;

  @Inject
  public JettyV12HttpEntryInterceptor(IConfigManager configManager,
      ATEPConstructorArgs args, JettyV12HttpRequestReflector requestReflector) {
    super(args, configManager);
    this.requestReflector = requestReflector;
  }

  @Override
  protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
    // Null or empty arguments give a null request. The hooks below pass that null on to the
    // reflector as it is.
    if (paramValues == null || paramValues.length < 1) {
      logger.debug("Cannot get http request because it is not available from parameters");
      return null;
    }
    return paramValues[0];
  }

  @Override
  protected IMatchPointPayload initPayLoad(IBTContext btContext,
      Object invokedObject, String className, String methodName,
      Object[] paramValues, int transformationId) {
    // Reuses the ServletRequest instance cached on the BT context instead of creating one per
    // call; init then binds it to this request. The last init argument is passed as null.
    ServletRequest payload =
        (ServletRequest) btContext.getCachedPayloadInstance(ServletRequest.class);
    Object requestContext = getHttpRequest(paramValues, invokedObject);
    payload.init(requestContext, invokedObject, className, requestReflector, null);
    return payload;
  }

  @Override
  protected boolean isCorrelationHeaderFound(Object invokedObject, String className,
      String methodName, Object[] paramValues) {
    Object httpRequest = getHttpRequest(paramValues, invokedObject);
    // Only the singularity header decides the result. It counts as found when
    // StringOperations.isEmpty reports it as not empty.
    CorrelationHeaders headers = requestReflector.getHttpCorrelation(httpRequest);
    boolean found = !StringOperations.isEmpty(headers.getSingularityHeader());
    // The check skips building the message string when debug logging is off.
    if (logger.isDebugEnabled()){
      logger.debug("Correlation header is " + (found ? "found" : "not found"));
    }
    return found;
  }

  @Override
  protected void addDisplayNameForSnapshot(IBTContext btContext, String className,
      IMatchPointPayload payload) {
    ServletRequest request = (ServletRequest)payload;
    ICurrentTransactionContext context = btContext.getCurrentTransaction();
    // Without a current transaction there is no snapshot to annotate, so the URI property is
    // skipped.
    if(context == null) {
      logger.debug("Current transaction is null");
      return;
    }
    Snapshot snapshot = context.getSnapshot();
    // The cast above assumes the payload came from initPayLoad, which always returns a
    // ServletRequest.
    snapshot.scrubAndAddUriProperty(request.getUrl(), request.getUri());
  }

  @Override
  protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
    Object jettyHttpRequest = getHttpRequest(paramValues, invokedObject);
    // A new propagator is built on every call, wrapping this request together with the shared
    // reflector.
    return new GenericHttpServerRequestPropagator(requestReflector, jettyHttpRequest);
  }

  @Override
  protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, String methodName, Object[] paramValues,
                                                IBTContext btContext) {
    List<OtelSpanAttribute> attributes = new ArrayList<>();
    // Any exception while reading attributes is printed to standard output rather than rethrown.
    // The attributes added before the failure are still returned, so span creation goes on.
    try {
      Object httpRequest = getHttpRequest(paramValues, invokedObject);
      addOTelStdHttpAttributes(attributes, httpRequest, requestReflector);
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
    return attributes;
  }

  @Override
  public int getInterceptorId() {
    return JettyV12HttpEntryInterceptor.ID;
  }

  @Override
  public String getName() {
    return JettyV12HttpEntryInterceptor.NAME;
  }

  @Override
  public String getDescription() {
    return JettyV12HttpEntryInterceptor.DESC;
  }

  @Override
  public String getLoggerName() {
    // The logger name is a literal and is not derived from NAME or DESC.
    return "com.fenvetra.tm.jetty.JettyV12HttpEntryInterceptor";
  }
}
