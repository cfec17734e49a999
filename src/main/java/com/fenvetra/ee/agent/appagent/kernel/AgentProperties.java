/*
 * Keeps one process-wide set of agent properties. The static block registers the single instance
 * with AgentPropertiesBase, so callers of the base type reach it. JVM flags are delegated to a
 * JavaAgentProperties holder. Agent type, directories and install version are read from an install
 * manager supplied through setInstallManager. Until that setter runs, every method that reads
 * installManager throws NullPointerException.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentPropertiesBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;

/**
 * Singleton holding the global agent properties.
 */
public class AgentProperties extends AgentPropertiesBase implements
		IAgentProperties {
	/**
	 * Declared before the static block, so the instance is already built when the block registers
	 * it.
	 */
	private static final AgentProperties INSTANCE = new AgentProperties();

	private final JavaAgentProperties javaAgentProperties = new JavaAgentProperties();

	static {
		AgentPropertiesBase.setIAgentProperties(INSTANCE);
	}

	private IAgentInstallManager installManager;

	/**
	 * Set only through the package-private setVersion, and returned by getAgentVersion. getVersion
	 * asks the install manager instead, so the two can differ.
	 */
	private String version;

	private AccountProfile accountProfile;

	public AccountProfile getAccountProfile() {
		return accountProfile;
	}

	public static final AgentProperties getInstance() {
		return INSTANCE;
	}

	public void setAccountProfile(AccountProfile newProfile) {
		this.accountProfile = newProfile;
	}

	public String getAgentVersion() {
		return version;
	}

	void setVersion(String version) {
		this.version = version;
	}

	public boolean isSunJVM() {
		return javaAgentProperties.isSunJVM();
	}

	void setSunJVM(boolean sunJVM) {
		javaAgentProperties.setSunJVM(sunJVM);
	}

	/**
	 * True only for the APP_AGENT type; the .NET and Python types checked below return false here.
	 */
	public boolean isJavaAgent() {
		return installManager.getAgentType() == AgentType.APP_AGENT;
	}

	public AgentType getAgentType() {
		return installManager.getAgentType();
	}

	@Override
	public boolean isDotNet() {
		return installManager.getAgentType() == AgentType.DOT_NET_APP_AGENT;
	}

	public boolean isPythonAgent() {
		return installManager.getAgentType() == AgentType.PYTHON_APP_AGENT;
	}

	public String getAgentRuntimeDir() {
		return installManager.getAgentRuntimeDir();
	}

	public String getAgentInstallDir() {
		return installManager.getInstallDir();
	}

	public IAgentInstallManager getInstallManager() {
		return installManager;
	}

	@Override
	public boolean isInPreMain() {
		return this.javaAgentProperties.isInPremain();
	}

	public void setInPreMain(boolean inPreMain) {
		this.javaAgentProperties.setInPremain(inPreMain);
	}

	public void setInstallManager(IAgentInstallManager installManager) {
		this.installManager = installManager;
	}
	
	public String getVersion() {
		return installManager.getVersion();
	}

}
