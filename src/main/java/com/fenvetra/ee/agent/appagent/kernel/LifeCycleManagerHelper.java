/*
 * Static helpers that run agent lifecycle steps against a ServiceComponent passed in by the
 * caller. The helpers look up a Java-only service by name, force creation of objects that listen
 * for node property changes, toggle hot disable and enable on a fixed set of services, and create
 * the resource tracker early. The class keeps no state of its own; each method only calls getters
 * or lifecycle methods on the component. Hot disable and hot enable are not mirror images: disable
 * can also switch off JMX and flushes reflection caches, and enable undoes neither.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.util.string.StringOperations;

public class LifeCycleManagerHelper {

    // 고유로 JAVA에서만 쓰이는 Service들을 찾아서, 결과를 반환한다.
    public static Service getJavaOnlyServiceInstance(ServiceComponent serviceComponent, String serviceName) {
        // Names are tested in this order and the first match wins, so "JMXService" returns
        // getJMXService() without testing the later names. A name that matches none of the six
        // returns null, so callers must handle null.
        if (StringOperations.eqOrNull("MultiAgentManager", serviceName)) {
            return serviceComponent.getMultiAgentManagerService();
        }

        if (StringOperations.eqOrNull("InstrumentationSdkPluginManager", serviceName)) {
            return serviceComponent.getInstrumentationSdkPluginManager();
        }

        if (StringOperations.eqOrNull("JMXService", serviceName)) {
            return serviceComponent.getJMXService();
        }

        if (StringOperations.eqOrNull("AgentResourceMonitor", serviceName)) {
            return serviceComponent.getAgentResourceMonitoringService();
        }

        if (StringOperations.eqOrNull("ResourceMonitoringService", serviceName)) {
            return serviceComponent.getResourceMonitorService();
        }

        if (StringOperations.eqOrNull("PrometheusMetricService", serviceName)) {
            return serviceComponent.prometheusMetricsService();
        }

        return null;
    }

    /**
     * Each getter is called only for the side effect of building the object inside the component;
     * every return value is discarded.
     */
    public static void initNodePropertyListeners(ServiceComponent serviceComponent) {
        // these services don't do anything - its just so we force their creation here
        // so they can start listening for node property changes.
        // while it's a bit hacky, at least it is centralized here.
        serviceComponent.getKafkaConfiguration();
        serviceComponent.getVertxHttpConfiguration();
        serviceComponent.getVertxMessageEntryConfiguration();
        serviceComponent.getTransformationLimiterConfig();
        serviceComponent.getBoundedCollectionConfigManager();
        serviceComponent.getInlineRetransformationHelper();
        serviceComponent.muleMessageGUIDConfiguration();
        serviceComponent.springMVCNamingConfiguration();
        serviceComponent.akkaConfiguration();
        serviceComponent.getTurboExitPropertyListener();
        serviceComponent.ibmBpmUserTaskBtNamingConfiguration();
        serviceComponent.ibmBpmSystemTaskBtNamingConfiguration();
        serviceComponent.axonConfiguration();
        serviceComponent.ibmBpmDataCollectorConfiguration();
        serviceComponent.ibmBpmUserTaskBTInProcessCorrelationConfiguration();
        serviceComponent.jmsMessageConfiguration();
        serviceComponent.osbGenericExitConfiguration();
        serviceComponent.webClientConfiguration();
        serviceComponent.java9ModuleAccessConfiguration();
        serviceComponent.boundedOverflowConfig();
        serviceComponent.reverseProxyConfiguration();
        serviceComponent.ignoreNestedExceptionMessageConfig();
        serviceComponent.readOnlyEnvironmentMarker();
        serviceComponent.openAIMetricsConfiguration();
        serviceComponent.agentResourceOverheadReportService();
        serviceComponent.findEntryPointReporter();
        // A call missing from this list leaves that object unbuilt until something else asks the
        // component for it.
        serviceComponent.getFindEntryPointEventChannel();
    }

    public static void initServiceConfigListener(ServiceComponent serviceComponent) {
        // Delegates wholly to the component, which owns the listener setup.
        serviceComponent.initServiceConfigListeners();
    }

    // JAVA Service들을 "핫디스에블"한다. JAVA Service들을 비활성화 시키기 위한 Helper 메소드이다.
    public static void hotDisableJavaOnlyServices(ServiceComponent serviceComponent, boolean disableJMX) {
        // JMX is hot-disabled only when the caller asks for it; the other steps below run on every
        // call.
        if (disableJMX) {
            serviceComponent.getJMXService().hotDisable();
        }
        // The cached reflection data is flushed here, and hotEnableJavaOnlyServices does not
        // rebuild it.
        serviceComponent.getAgentReflectionUtility().flushCaches();
        serviceComponent.getServiceEndPointAddRegistrar().onHotDisable();
        serviceComponent.getAsyncExitADDRegistrar().onHotDisable();
        serviceComponent.prometheusMetricsService().hotDisable();
    }

    /**
     * Re-enables only the two registrars and the Prometheus service, so a JMX service disabled by
     * hotDisableJavaOnlyServices stays disabled.
     */
    public static void hotEnableJavaOnlyServices(ServiceComponent serviceComponent) {
        serviceComponent.getServiceEndPointAddRegistrar().onHotEnable();
        serviceComponent.getAsyncExitADDRegistrar().onHotEnable();
        serviceComponent.prometheusMetricsService().hotEnable();
    }

    // Agent 리소스 트래커를 미리 생성해준다.
    public static void initAgentTasks(ServiceComponent serviceComponent) {
        // The return value is discarded; the call exists so the component builds the tracker now
        // rather than on first use.
        serviceComponent.getAgentResourceTracker();
    }
}
