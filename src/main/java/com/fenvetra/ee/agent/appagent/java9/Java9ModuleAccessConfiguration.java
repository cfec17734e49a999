package com.fenvetra.ee.agent.appagent.java9;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The access of the agent to the packages of named modules (Java9PermissionObtainer): the agent
 * always opens the packages it reflects on to itself. The kernel creates this singleton at start
 * with the other configuration holders.
 */
@Singleton
public class Java9ModuleAccessConfiguration {

    @Inject
    public Java9ModuleAccessConfiguration() {
    }
}
