package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AScalaHttpEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of Akka HTTP server requests: the method handed the <code>akka.http.scaladsl.model.HttpRequest</code>
 * as first argument starts the transaction, read through {@link AkkaHttpRequest}. The transaction stays open
 * under the request until the response is emitted: {@link AkkaHttpStashInterceptor} and
 * {@link AkkaHttpResponseInterceptor} move it from the request to its response, which the completion
 * interceptors see.
 */
@Singleton
public class AkkaHttpEntryStartInterceptor extends AScalaHttpEntryStartInterceptor {
    private static final String INTERCEPTOR = "AkkaHttpEntryStartInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.akka.http." + INTERCEPTOR;
    /**
     * The id is the position of this entry in the registry enum, so reordering that enum changes
     * the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpEntryStartInterceptor.ordinal();
    /**
     * Matched by class name, not by Class object, so no Akka class has to be loaded or visible
     * from this class loader.
     */
    static final String HTTP_REQUEST_CLASS = "akka.http.scaladsl.model.HttpRequest";

    private final AkkaHttpReflectorUtils reflectorUtils;

    @Inject
    public AkkaHttpEntryStartInterceptor(ATEPConstructorArgs args, IConfigManager configManager, AsyncConfiguration asyncConfiguration,
                                         AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
                                         ThreadLocalManager threadLocalManager, AkkaHttpReflectorUtils reflectorUtils,
                                         NettyHttpResponseReflector responseReflector) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, responseReflector);
        this.reflectorUtils = reflectorUtils;
    }

    /**
     * The HttpRequest (a subclass of it, such as the request of a stream server, is accepted).
     */
    @Override
    protected boolean acceptsRequest(Object argument) {
        // Accepts the request class itself or any subclass; the check is on names along the
        // superclass chain.
        return isHttpRequest(argument);
    }

    /**
     * The object must not be null: getClass() would throw. Every caller checks for null first.
     * Interfaces are not looked at, only superclasses.
     */
    static boolean isHttpRequest(Object object) {
        // The loop ends after Object, whose superclass is null. It returns false when no class in
        // the chain has the HttpRequest name.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            if (HTTP_REQUEST_CLASS.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected ServletRequest getCachedPayload(IBTContext btContext) {
        // The payload is cached in the transaction context under AkkaHttpRequest.class; the cast
        // relies on that cached instance being a ServletRequest.
        return (ServletRequest) btContext.getCachedPayloadInstance(AkkaHttpRequest.class);
    }

    @Override
    protected IHttpRequestReflector getRequestReflector(ServletRequest payload) {
        return payload.getRequestReflector();
    }

    @Override
    protected CorrelationHeaders getHttpCorrelation(Object request) {
        // The request is only reached reflectively, so the correlation headers are read through
        // the shared reflector utils.
        return reflectorUtils.getHttpCorrelation(request);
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

    @Override
    public String getLoggerName() {
        // The logger category sits under the akkahttp package name, which differs from NAME.
        return "com.fenvetra.tm.scala.akkahttp." + INTERCEPTOR;
    }
}
