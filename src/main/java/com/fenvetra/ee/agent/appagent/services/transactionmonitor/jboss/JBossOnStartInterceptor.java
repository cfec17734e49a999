package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jboss;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Early interceptor on the start of JBoss Modules (<code>org.jboss.modules.Main.main</code>): before the
 * module system reads its configuration, the agent packages are added to the JBoss system packages so
 * that agent classes are delegated instead of being loaded by a module class loader.
 */
public class JBossOnStartInterceptor extends AFastTrackedMethodInterceptor {

    /**
     * The id is the ordinal of the registry enum entry, so reordering that enum changes the id.
     */
    private final static int ID = FastInterceptorClassRegistry.Id.JBossOnStartInterceptor.ordinal();
    private final static String INTERCEPTOR_NAME = "JBossOnStartInterceptor";
    private final static String NAME = "com.fenvetra.tm." + INTERCEPTOR_NAME;
    private final static String DESC = "jboss.JBossOnStartInterceptor";
    private final static IADLogger logger = ADLoggerFactory.getLogger(NAME);

    /**
     * Sets the JBoss startup system properties when main begins.
     *
     * @return always null, nothing is needed at method end
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Everything is caught so a failure here never keeps JBoss main from running. Only a
        // warning is logged.
        try {
            JBossStartupHelper.setStartupSystemProperties();
            logger.info("Set JBoss startup system properties before JBoss Modules start");
        } catch (Throwable t) {
            logger.warn("Unable to set JBoss startup system properties", t);
        }
        // The null state is what onMethodEndTracked receives, and that method ignores it.
        return null;
    }

    /**
     * Does nothing.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

    }

    /**
     * The arguments of main are not read.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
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
