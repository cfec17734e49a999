package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;

import javax.inject.Inject;

/**
 * Put on the constructors of tracked classes: counts each instance created, by its class, in the
 * object registry while instance tracking is on.
 */
public class ClassInstanceCreationInterceptor extends AFastTrackedMethodInterceptor
{
    private static final String NAME = "com.fenvetra.ClassInstanceCreationInterceptor";

    @Inject
    public ClassInstanceCreationInterceptor()
    {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // The flag is read on every constructor call. When it is off, nothing is counted and the
        // registry is not touched.
        if (ObjectMonitoringServiceConfig.isInstanceMonitoringEnabled())
        {
            // The runtime class is used, so a superclass constructor running for a subclass
            // instance counts under the subclass. className serves only when there is no object.
            ObjectMonitoringService.getObjectRegistry().instanceCreated(
                    invokedObject != null ? invokedObject.getClass().getName() : className);
        }
        // No state is needed, because the end callback does nothing.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return "objectmonitor.Instance Count";
    }
}
