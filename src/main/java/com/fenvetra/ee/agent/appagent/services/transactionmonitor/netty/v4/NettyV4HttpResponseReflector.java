package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHeaderSettingHttpResponseReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Adds the agent's headers and cookies to a Netty 4 HttpResponse by reflection.
 */
@Singleton
public class NettyV4HttpResponseReflector extends AHeaderSettingHttpResponseReflector {

    /**
     * The base class is given this logger.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.NettyV4HttpResponseReflector");

    @Inject
    public NettyV4HttpResponseReflector() {
        super(logger);
    }

    /**
     * Adds through the response's HttpHeaders: headers().add(String, Object).
     */
    @Override
    protected void writeHeader(Object response, String name, String value) throws ReflectionException {
        // When the response has no headers, nothing is written and no error is raised.
        Object headers = ReflectionUtility.invokeMethod(response, "headers");
        if (headers != null) {
            // add keeps existing values, so writing the same name twice sends it twice. The
            // request propagator uses set instead.
            ReflectionUtility.invokeMethod(headers, "add", new Class[]{String.class, Object.class}, new Object[]{name, value});
        }
    }

    /**
     * Called by the entry interceptor once its request is handed over. This reflector writes straight
     * onto the response it is given and keeps nothing per request or per thread, so there is nothing to
     * release.
     */
    public void cleanup() {
    }
}
