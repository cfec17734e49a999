/*
 * Holds the single switch that controls whether the custom definition prefix is prepended to
 * custom backend names. The value arrives through node property change callbacks when a config
 * manager is available at construction. One lazily created instance serves the resolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;

@NodePropertyListener(id="CustomBackendResolverConfiguration")
public class CustomBackendResolverConfiguration
{
    private boolean isPrependingCustomDefPrefixField=false;

    private CustomBackendResolverConfiguration()
    {
        // With no injector, the object never registers, so the flag keeps its false default for
        // the life of the instance.
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();

        if (serviceComponent != null)
        {
            serviceComponent.getConfigManager().registerConfigPropertyChangeListener(this);
        }

    }

    /**
     * Called through the node property listener with the configured value. Backends already named
     * keep their cached display names until they are deleted.
     */
    @NodeProperty(
            key = "is-prepending-custom-def-backend-prefix",
            description = "Whether prepending the custom def prefix to the custom backend prefix. Since the display name is cached, the backends need to be deleted to take effect.",
            defaultValue = "false"
    )
    public void setIsPrependingCustomDefPrefix(boolean isPrependingCustomDefPrefix)
    {
        this.isPrependingCustomDefPrefixField = isPrependingCustomDefPrefix;
    }

    public boolean isPrependingCustomDefPrefix()
    {
        return isPrependingCustomDefPrefixField;
    }

    /**
     * Holder idiom: the instance, and its listener registration, is created on the first
     * getInstance call.
     */
    private static class CustomBackendResolverConfigurationInstance {
        public static final CustomBackendResolverConfiguration INSTANCE = new CustomBackendResolverConfiguration();
    }

    public static CustomBackendResolverConfiguration getInstance() {
        return CustomBackendResolverConfigurationInstance.INSTANCE;
    }



}
