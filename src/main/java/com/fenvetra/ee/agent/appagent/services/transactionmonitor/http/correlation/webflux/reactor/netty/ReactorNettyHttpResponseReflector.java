package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHeaderSettingHttpResponseReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Adds the agent's headers and cookies to a Reactor Netty HttpServerResponse by reflection.
 */
@Singleton
public class ReactorNettyHttpResponseReflector extends AHeaderSettingHttpResponseReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.reactor.netty.ReactorNettyHttpResponseReflector");

    @Inject
    public ReactorNettyHttpResponseReflector() {
        // The logger goes to the base class, which reports failures of writeHeader.
        super(logger);
    }

    /**
     * HttpServerResponse.addHeader(CharSequence, CharSequence).
     */
    @Override
    protected void writeHeader(Object response, String name, String value) throws ReflectionException {
        // The parameter types must match the declared addHeader(CharSequence, CharSequence) for
        // the reflective lookup. addHeader adds a value rather than replacing one, so an existing
        // header of the same name stays.
        ReflectionUtility.invokeMethod(response, "addHeader", new Class[]{CharSequence.class, CharSequence.class}, new Object[]{name, value});
    }

    /**
     * Called by the entry interceptor once its request is handed over. This reflector writes straight
     * onto the response it is given and keeps nothing per request or per thread, so there is nothing to
     * release.
     */
    public void cleanup() {
    }
}
