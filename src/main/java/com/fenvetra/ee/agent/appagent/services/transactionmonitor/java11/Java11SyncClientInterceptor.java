/*
 * Supplies the hooks that the AHTTPCorrelationInterceptor base needs for an HTTP exit call whose
 * request object is the first intercepted argument. getHostAndPortInfo, getHeaderCarrier and
 * provideAppdynamicsPropagator all read that argument. Host lookup and header writing go through
 * Java11ClientReflectorUtils, and the correlation value comes from TxCorrelator. Apart from the
 * two collaborators set once by the injecting constructor, the class keeps no mutable state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.Nullable;

/**
 * Exit interceptor for the synchronous HTTP client of Java SDK 11.
 *
 * The intercepted calls take the HttpRequest as the first argument, through which the info
 * necessary for the exit call is obtained and the correlation header is added.
 */
@Singleton
public class Java11SyncClientInterceptor extends AHTTPCorrelationInterceptor {

    private static final String INTERCEPTOR = "Java11SyncClientInterceptor";
    private static final String NAME = "com.fenvetra.java11." + INTERCEPTOR;
    private static final String DESC = "exit.http." + INTERCEPTOR;
    /**
     * ID is the ordinal of this class's entry in FastInterceptorClassRegistry.Id, so reordering
     * that enum changes the value getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Java11SyncClientInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.sync.java11.client" + INTERCEPTOR);

    private final TxCorrelator txCorrelator;
    private final Java11ClientReflectorUtils java11ClientReflectorUtils;

    @Inject
    public Java11SyncClientInterceptor(TxCorrelator txCorrelator,
                                       SensitiveDataScrubber sensitiveDataScrubber,
                                       Java11ClientReflectorUtils java11ClientReflectorUtils) {
        super(sensitiveDataScrubber);
        this.txCorrelator = txCorrelator;
        this.java11ClientReflectorUtils = java11ClientReflectorUtils;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className,
                                          String methodName, Object[] paramValues) {
        // Precondition: the request is the first argument; an empty argument array would throw
        // ArrayIndexOutOfBoundsException here.
        Object request = paramValues[0];
        return java11ClientReflectorUtils.getHttpHost(request);
    }

    @Nullable
    @Override
    protected Object getHeaderCarrier(@Nullable Object invokedObject, Object[] paramValues, @Nullable Object returnValue) {
        // http request is the first parameter
        return paramValues[0];
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext currentTransactionContext) {
        // The context may be null, as the annotation allows; it is passed to TxCorrelator
        // unchanged together with a fixed false flag.
        return txCorrelator.getCorrelationHeader(currentTransactionContext, false);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerKey, String headerValue) {
        // The header is written through Java11ClientReflectorUtils, so the carrier must be a
        // request object that utility can handle, such as the one getHeaderCarrier returns.
        java11ClientReflectorUtils.addHeaderToRequest(carrier, headerKey, headerValue);
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    /**
     * Override method to indicate that OpenTelemetry is supported
     */
    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator<Object> provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {
        // A new propagator is built on every call around the same first-argument request and the
        // shared reflector utility.
        Object request = paramValues[0];
        return new Java11AsyncHttpRequestOtelPropagator(request, java11ClientReflectorUtils);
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
}
