package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHeaderSettingHttpResponseReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Adds the agent's headers and cookies to a Micronaut MutableHttpResponse by reflection.
 */
@Singleton
public class MicronautHttpResponseReflector extends AHeaderSettingHttpResponseReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautHttpResponseReflector");

    @Inject
    public MicronautHttpResponseReflector() {
        super(logger);
    }

    /**
     * MutableHttpResponse.header(CharSequence, CharSequence).
     */
    @Override
    protected void writeHeader(Object response, String name, String value) throws ReflectionException {
        // Reflection failures propagate as ReflectionException to the caller. The lookup must use
        // the declared CharSequence parameter types, not String.
        ReflectionUtility.invokeMethod(response, "header", new Class[]{CharSequence.class, CharSequence.class}, new Object[]{name, value});
    }
}
