package com.fenvetra.ee.agent.appagent.java9;

import java.lang.instrument.Instrumentation;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the Java 9 module helpers, built over the agent's Instrumentation.
 */
@Module
public class Java9Module {

    private final IJava9Util java9Util;
    private final Java9PermissionObtainer java9PermissionObtainer;

    /**
     * The obtainer works through this same Java9Util. With a null Instrumentation every module
     * change does nothing; only getModuleForClass still works.
     */
    public Java9Module(Instrumentation instrumentation) {
        this.java9Util = new Java9Util(instrumentation);
        this.java9PermissionObtainer = new Java9PermissionObtainer(java9Util);
    }

    @Provides
    public IJava9Util getJava9Util() {
        return java9Util;
    }

    @Provides
    public Java9PermissionObtainer getJava9PermissionObtainer() {
        return java9PermissionObtainer;
    }
}
