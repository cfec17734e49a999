package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the agent's own classes out of the Castor class descriptor cache used by Spring WS marshalling
 * (<code>XMLClassDescriptorResolverImpl$DescriptorCacheImpl.addAllDescriptors(Map)</code>, and the mapping loader
 * set by <code>XMLClassDescriptorResolverImpl.setMappingLoader</code>). Descriptors keyed by the name of an agent
 * class are removed from the map before Castor caches them, so Castor never marshals through an agent class
 * seen in the application's class hierarchy.
 */
public class CastorClassDescriptorResolverInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.CastorClassDescriptorResolverInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.CastorClassDescriptorResolverInterceptor";
    private static final String DESCRIPTION = "webservice.spring.castor.ClassDescriptorResolver";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CastorClassDescriptorResolverInterceptor");
    /**
     * The trailing dot limits matches to packages under com.fenvetra, so a name such as
     * com.fenvetrax.A is kept.
     */
    static final String[] AGENT_PACKAGES = {"com.fenvetra."};

    public CastorClassDescriptorResolverInterceptor() {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // The descriptor map is needed at method begin.
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // A first argument that is not a Map is left untouched.
        if (paramValues == null || paramValues.length == 0 || !(paramValues[0] instanceof Map)) {
            return null;
        }
        try {
            removeAgentDescriptors((Map<?, ?>) paramValues[0]);
        } catch (RuntimeException e) {
            // An unmodifiable or concurrently changed map is left as it is.
            logger.debug("Unable to filter the Castor descriptors", e);
        }
        // No state is kept, and onMethodEndTracked does nothing.
        return null;
    }

    /**
     * Removes the entries whose key names (or is) an agent class.
     *
     * @return the number of entries removed
     */
    static int removeAgentDescriptors(Map<?, ?> descriptors) {
        int removed = 0;
        // Removal goes through the key set's iterator. This avoids a
        // ConcurrentModificationException and removes the entry from the map Castor then caches.
        for (Iterator<?> it = descriptors.keySet().iterator(); it.hasNext(); ) {
            Object key = it.next();
            // Class keys are compared by class name and other keys by String.valueOf, so a null
            // key reads "null" and is kept.
            String name = key instanceof Class ? ((Class<?>) key).getName() : String.valueOf(key);
            if (isAgentClass(name)) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    static boolean isAgentClass(String className) {
        if (className == null) {
            return false;
        }
        for (String prefix : AGENT_PACKAGES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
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
}
