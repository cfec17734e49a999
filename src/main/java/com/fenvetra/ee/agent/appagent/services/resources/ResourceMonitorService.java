package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the resources (thread pools, connection pools) transactions were seen to own or wait for,
 * by type and name, while the service runs.
 */
@Singleton
public class ResourceMonitorService implements IAgentService {

    /**
     * Keyed by type and name, e.g. "Thread Pool|default".
     */
    private final Map<String, IResource> resources = new ConcurrentHashMap<String, IResource>();
    private volatile boolean running;

    @Inject
    public ResourceMonitorService() {
    }

    @Override
    public String getName() {
        return "ResourceMonitoringService";
    }

    /**
     * Records a resource; ignored while the service is not running.
     */
    public void registerResource(IResource resource) {
        // Registrations while stopped or hot-disabled are dropped, not queued.
        if (running && resource != null) {
            // The first resource of a given type and name is kept; later ones with the same key
            // are ignored.
            resources.putIfAbsent(resource.getResourceType() + "|" + resource.getResourceName(), resource);
        }
    }

    public Collection<IResource> getResources() {
        // A live read-only view: it shows later registrations and the clear on stop, and iterates
        // without failing under concurrent changes.
        return Collections.unmodifiableCollection(resources.values());
    }

    @Override
    public void setServiceContext(IServiceContext serviceContext) {
    }

    @Override
    public void configure(IServiceConfig serviceConfig) {
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void allServicesStarted() {
    }

    @Override
    public void stop() {
        running = false;
        // Only stop forgets the recorded resources. A hot disable keeps them and just stops
        // recording new ones.
        resources.clear();
    }

    @Override
    public void hotDisable() {
        running = false;
    }

    @Override
    public void hotEnable() {
        running = true;
    }
}
