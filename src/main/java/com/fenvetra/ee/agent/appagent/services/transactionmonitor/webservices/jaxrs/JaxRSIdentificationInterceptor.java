package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.RestPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.SunRestPayload;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Identifies the JAX-RS resource of a Jersey 2 request at <code>ResourceMethodInvoker.apply</code>, once the
 * resource method is resolved. {@link GlassfishJerseySplitInterceptor} has set up, at
 * <code>ServerRuntime.process</code>, a request context whose subordinate call creates the transaction; this
 * is that call. The payload reads the request (the <code>ContainerRequest</code> argument, or the request of the
 * <code>RequestProcessingContext</code> argument in Jersey 2.26+) as the Jersey 1 payload does, and the resource
 * class, method and @Path values from the invoker's <code>getResourceMethod()</code>.
 */
@Singleton
public class JaxRSIdentificationInterceptor extends ARestServiceInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.JaxRSIdentificationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.JaxRSIdentificationInterceptor";
    private static final String DESCRIPTION = "entry.webservice.jax.rs.jersey2";

    private final ThreadLocalManager threadLocalManager;

    @Inject
    public JaxRSIdentificationInterceptor(ATEPConstructorArgs args, JaxRsTransactionAcceptor jaxRsTransactionAcceptor,
                                          ThreadLocalManager threadLocalManager) {
        super(args, jaxRsTransactionAcceptor);
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName,
                                             Object[] paramValues, int transformationId) {
        // Both the invoker and the first argument, the request or RequestProcessingContext, are
        // required. Without them no payload is made and the call is not identified.
        if (invokedObject == null || paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        // The instance comes from the BT context's payload cache; init points it at this call.
        RestPayload payload = getRestPayload();
        return payload.init(invokedObject, paramValues);
    }

    @Override
    protected RestPayload getRestPayload() {
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        return (RestPayload) btContext.getCachedPayloadInstance(Jersey2RestPayload.class);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.rs.JaxRSIdentificationInterceptor";
    }

    /**
     * REST payload of a Jersey 2 resource method invocation.
     */
    public static class Jersey2RestPayload extends SunRestPayload {

        public Jersey2RestPayload() {
        }

        /**
         * Jersey 2.26+ passes a RequestProcessingContext, whose request() is the ContainerRequest.
         */
        @Override
        public IMatchPointPayload init(Object invokedObject, Object[] paramValues) {
            Object request = paramValues[0];
            // Matched by class name so that no Jersey type is linked here.
            if (request != null && request.getClass().getName().endsWith("RequestProcessingContext")) {
                // When this yields null, the context itself is passed on unchanged.
                Object containerRequest = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "request()");
                if (containerRequest != null) {
                    // The clone keeps the caller's argument array untouched; only slot 0 is
                    // swapped in the copy.
                    Object[] unwrapped = paramValues.clone();
                    unwrapped[0] = containerRequest;
                    return super.init(invokedObject, unwrapped);
                }
            }
            return super.init(invokedObject, paramValues);
        }

        @Override
        protected Object getMethodObj() {
            if (invokedObject == null) {
                return null;
            }
            // Here the invoked object is the invoker, not the resource. RestPayload reads class,
            // name and @Path from this only when it is a java.lang.reflect.Method.
            return ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(invokedObject, "getResourceMethod()");
        }
    }
}
