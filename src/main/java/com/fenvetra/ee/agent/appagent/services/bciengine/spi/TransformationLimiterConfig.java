package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The limit on how many methods of one class the engine rewrites to call interceptors; methods
 * past the limit are left as they are. The limit is static so the engine reads it without an
 * instance; the kernel creates this singleton at start with the other configuration holders.
 */
@Singleton
public class TransformationLimiterConfig {

    /**
     * Fixed at 1000 methods per class; nothing in this class changes it.
     */
    private static final int MAX_METHODS_PER_CLASS = 1000;

    /**
     * For the injector; the instance holds no state.
     */
    @Inject
    public TransformationLimiterConfig() {
    }

    public static int getMaxMethodsPerClass() {
        return MAX_METHODS_PER_CLASS;
    }
}
