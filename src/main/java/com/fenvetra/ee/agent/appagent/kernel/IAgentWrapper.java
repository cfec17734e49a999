/*
 * Declares what the kernel can ask of an agent wrapper: account profile access, agent type and
 * flavor checks, version strings, runtime and install directories, premain status, account edition
 * and install manager injection.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;

public interface IAgentWrapper {

    public abstract AccountProfile getAccountProfile();

    public abstract void setAccountProfile(AccountProfile accountProfile);

    public abstract String getAgentVersion();

    public abstract boolean isJavaAgent();

    public abstract boolean isProxy();

    public abstract AgentType getAgentType();

    public abstract boolean isDotNet();

    public abstract boolean isClient();

    public abstract boolean isLite();

    public abstract String getAgentRuntimeDir();

    public abstract String getAgentInstallDir();

    /**
    * true if this agent was started through the premain method (versus the agent main method)
    */
    public abstract boolean isInPreMain();

    public abstract boolean setAccountEdition(String accountEdition);

    public abstract void setInstallManager(IAgentInstallManager installManager);

    public abstract String getVersion();

}
