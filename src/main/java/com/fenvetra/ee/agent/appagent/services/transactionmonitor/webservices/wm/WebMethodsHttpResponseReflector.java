package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHeaderSettingHttpResponseReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Adds the agent's headers and cookies to a webMethods HTTP response by reflection.
 */
@Singleton
public class WebMethodsHttpResponseReflector extends AHeaderSettingHttpResponseReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.WebMethodsHttpResponseReflector");

    @Inject
    public WebMethodsHttpResponseReflector() {
        super(logger);
    }

    /**
     * The response's setResponseFieldValue(String, String).
     */
    @Override
    protected void writeHeader(Object response, String name, String value) throws ReflectionException {
        // The method is looked up by the exact (String, String) signature. A ReflectionException
        // propagates to the base class.
        ReflectionUtility.invokeMethod(response, "setResponseFieldValue", new Class[]{String.class, String.class}, new Object[]{name, value});
    }
}
