package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * A service entry of the agent configuration.
 */
public class ServiceInfo implements IServiceInfo {

    private final String name;
    private final boolean enabled;
    private final ServiceConfig configuration;
    private final String className;

    public ServiceInfo(String name, boolean enabled, ServiceConfig configuration) {
        // Without a class name, for a service the kernel knows by name.
        this(name, enabled, configuration, null);
    }

    /**
     * @param className the service's class, for a service the kernel does not know by name, or null
     */
    public ServiceInfo(String name, boolean enabled, ServiceConfig configuration, String className) {
        // Arguments are not checked; a null name or configuration is kept as it is.
        this.name = name;
        this.enabled = enabled;
        this.configuration = configuration;
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public ServiceConfig getConfiguration() {
        return configuration;
    }

    @Override
    public String toString() {
        // Example: "foo" prints as "foo (disabled)" when disabled, and as just "foo" when enabled.
        return name + (enabled ? "" : " (disabled)");
    }
}
