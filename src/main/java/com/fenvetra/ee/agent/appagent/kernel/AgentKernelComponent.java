package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.Java9Module;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;

import dagger.Component;

import javax.inject.Singleton;

/**
 * The kernel's object graph: built from the kernel's own provider methods, it hands out the
 * handlers the life cycle manager needs and the per-kernel service component.
 */
@Singleton
@Component(modules = {AgentKernel.class, Java9Module.class})
public interface AgentKernelComponent {

    // These getters are the kernel's only entry points into the graph; the bindings come from
    // AgentKernel and Java9Module.
    EventHandler getEventHandler();

    MetricHandler getMetricHandler();

    /**
     * The channel the kernel reports its own agent events through.
     */
    AgentEventChannel getMetricAndEventReporter();

    // Each call builds a new ServiceComponent bound to the life cycle manager passed in.
    ServiceComponent getServiceComponent(LifeCycleManager lifeCycleManager);
}
