package com.fenvetra.ee.agent.appagent.services.transactionmonitor.osgi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

public class OSGiLaunchInterceptor extends AFastTrackedMethodInterceptor {

    private final static int ID = FastInterceptorClassRegistry.Id.OSGiLaunchInterceptor.ordinal();
    private final static String INTERCEPTOR_NAME = "OSGiLaunchInterceptor";
    private final static String NAME = "com.fenvetra.tm." + INTERCEPTOR_NAME;
    private final static String DESC = "felix.OSGiLaunchInterceptor";
    private final static IADLogger logger = ADLoggerFactory.getLogger(NAME);
    protected final static String OSGI_FRAMEWORK_BOOTDELEGATION_PROPERTY = "org.osgi.framework.bootdelegation";
    protected final static String SINGULARITY_PKG_TO_APPEND = "com.fenvetra.*";

    /**
     * Invoked when an intercepted OSGi framework constructor begins. Appends the agent package to the
     * boot delegation property of the configuration map passed as the first argument.
     *
     * @param invokedObject    the object that method was invoked from
     * @param className        the class name
     * @param methodName       the invoked method name
     * @param paramValues      array of method arguments passed into the invoked method
     * @param transformationId the transformation id
     * @return always null
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Only the first argument is read, as the framework configuration map; a missing or null
        // argument leaves the constructor untouched.
        if (paramValues != null && paramValues.length > 0 && paramValues[0] != null) {
            Object configMap = paramValues[0];
            try {
                // Calls get and put reflectively, so any map-like object works and the interceptor
                // needs no compile-time link to the framework classes.
                Object value = ReflectionUtility.invokeMethod(configMap, "get", Types.OBJECT_CLASS_ARRAY, new Object[]{OSGI_FRAMEWORK_BOOTDELEGATION_PROPERTY});
                StringBuilder newValue;
                // A missing, non-string or empty value is replaced outright by the agent package,
                // so no leading comma is written.
                if (value instanceof String && !((String) value).isEmpty()) {
                    String valueStr = (String) value;

                    // The containment test keeps repeated construction from appending the package
                    // twice; for example "javax.*" becomes "javax.*,com.fenvetra.*" once and
                    // then stays the same.
                    if (!valueStr.contains(SINGULARITY_PKG_TO_APPEND)) {
                        newValue = new StringBuilder(valueStr).append(",").append(SINGULARITY_PKG_TO_APPEND);
                    } else {
                        newValue = new StringBuilder(valueStr);
                    }
                } else {
                    newValue = new StringBuilder(SINGULARITY_PKG_TO_APPEND);
                }
                ReflectionUtility.invokeMethod(configMap, "put", Types.OBJECT_OBJECT_CLASS_ARRAY, new Object[]{OSGI_FRAMEWORK_BOOTDELEGATION_PROPERTY, newValue.toString()});
                logger.info("Successfully set property, " + OSGI_FRAMEWORK_BOOTDELEGATION_PROPERTY + " in Apache Felix OSGi container to: " + newValue);
            }catch (ReflectionException e){
                logger.warn("Unable to set boot delegation property in Apache Felix OSGi container", e);
            }
        }
        // No state is needed at method end, so null is returned.
        return null;
    }

    /**
     * Invoked when an intercepted method ends. Does nothing.
     *
     * @param state            the state returned from {@link #onMethodBeginTracked(Object, String, String, Object[], int)}
     * @param invokedObject    the object that method was invoked from
     * @param className        the class name
     * @param methodName       the invoked method name
     * @param paramValues      array of method arguments passed into the invoked method
     * @param thrownException  a possible exception thrown by the method
     * @param returnValue      the value returned by the method
     * @param transformationId the transformation id
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

    }

    /**
     * Returns whether or not {@link #onMethodBeginTracked(Object, String, String, Object[], int)} will have
     * method parameters passed into it.
     *
     * @return true, since the configuration map argument is needed
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Must stay true, or paramValues arrives without the configuration map and the begin hook
        // does nothing.
        return true;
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
