/*
 * Handles the end of asynchronous Apache HTTP 5 client exchanges, with the shared behaviour in
 * AApacheHTTPAsyncClientEndInterceptor. The payload is reached from the intercepted
 * exchange-handler object: its exact class name is looked up in a fixed map, and the matching
 * getter chain is walked through ReflectionUtility. Host and port are read from a request object
 * by ApacheAsyncHTTPHostUtil. Each lookup failure here yields null rather than an exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApacheHTTP5AsyncClientEndInterceptor extends AApacheHTTPAsyncClientEndInterceptor {

    private static final String NAME = "com.fenvetra.ApacheHTTP5AsyncClientEndInterceptor";
    private static final String DESCRIPTION = "exit.ApacheHTTP5AsyncClientEndInterceptor";
    /**
     * Derived from the enum ordinal, so it moves if the FastInterceptorClassRegistry.Id constants
     * are reordered.
     */
    private final static int ID = FastInterceptorClassRegistry.Id.ApacheHTTP5AsyncClientEndInterceptor.ordinal();
    static private final String ASYNC_CLIENT_EXCHANGE_HANDLER_ANON_CLASS = "org.apache.hc.client5.http.impl.async.HttpAsyncMainClientExec$1";
    static private final String ASYNC_CLIENT_BASIC_EXCHANGE_HANDLER = "org.apache.hc.core5.http.nio.support.BasicClientExchangeHandler";
    // getter chain that leads from each handler class to its request
    private static HashMap<String,String> classToGetterChainMap = new HashMap<String,String>(){{
        // Keys must equal the handler's getClass().getName() exactly; a subclass or any other
        // handler class finds no entry and gets a null payload. Each value is a dotted chain
        // passed unchanged to ReflectionUtility.invokeSimpleGetterRecursiveWithString.
        put(ASYNC_CLIENT_EXCHANGE_HANDLER_ANON_CLASS, "val$clientContext.getAttribute(http.request)");
        put(ASYNC_CLIENT_BASIC_EXCHANGE_HANDLER, "requestProducer.request");
    }};


    @Inject
    public ApacheHTTP5AsyncClientEndInterceptor(
            AFTEPConstructorArgs args,
            AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
            AsyncExitADDRegistrar exitADDRegistrar,
            SensitiveDataScrubber sensitiveDataScrubber) {
        super(
            args,
            asyncExitADDRegInfoRegistry,
            exitADDRegistrar,
            sensitiveDataScrubber);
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
    protected HTTPHost getHTTPHostInfo(Object request, Object invokedObject) {
        // A null request returns null at once without calling the host utility. Reflection
        // failures also end in null and are logged at debug level only when not cached, using the
        // logger inherited from the base class.
        if (request == null) {
            return null;
        }
        try {
            return ApacheAsyncHTTPHostUtil.generateApache5HttpHost(request);
        } catch (ReflectionException ex) {
            if (!ex.isCached()) {
                logger.debug("Error in retrieving host-port info: " + ex.getMessage());
            }
            return null;
        }
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // Only the invoked handler object is used; paramValues, returnValue and transformationId
        // play no part. A null handler or an unlisted class falls through to the debug message and
        // returns null.
        if (invokedObject != null && classToGetterChainMap.containsKey(invokedObject.getClass().getName())){
            return ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, classToGetterChainMap.get(invokedObject.getClass().getName()));
        }
        logger.debug("Error in retrieving Payload for apache5 async end");
        return null;
    }
}
