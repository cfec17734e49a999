/*
 * Builds DynamicServiceManager instances for Dagger. It keeps one Provider for each of the ten
 * constructor dependencies. On every get() it asks each provider for a value and passes the values
 * in constructor order. Whether those values are new or shared objects is up to the providers.
 * create() is a static entry point that wraps the same ten providers.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.DataPipelineConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 *
 * A factory that injects the required dependencies into {@link DynamicServiceManager} instances.
 */
public final class DynamicServiceManager_Factory implements Factory<DynamicServiceManager> {

  /**
   * Providers are stored unresolved; no dependency is fetched until get() is called.
   */
  private final Provider<DynamicServiceManagerCommandFileProcessor> commFileProcessorProvider;
  private final Provider<DynamicServiceJarParser> dynamicServiceJarParserProvider;
  private final Provider<DynamicServiceMBeanManager> beanManagerProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<JMXServiceConfig> jmxServiceConfigProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IJava9Util> java9UtilProvider;
  private final Provider<IAgentInstallManager> installManagerProvider;
  private final Provider<DataPipelineConfiguration> dataPipelineConfigurationProvider;
  private final Provider<IAgentDisableManager> agentDisableManagerProvider;

  /**
   * The asserts run only when JVM assertions are enabled; without them a null provider is stored
   * and fails with NullPointerException at the first get().
   */
  public DynamicServiceManager_Factory(
      Provider<DynamicServiceManagerCommandFileProcessor> commFileProcessorProvider,
      Provider<DynamicServiceJarParser> dynamicServiceJarParserProvider,
      Provider<DynamicServiceMBeanManager> beanManagerProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<JMXServiceConfig> jmxServiceConfigProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IJava9Util> java9UtilProvider,
      Provider<IAgentInstallManager> installManagerProvider,
      Provider<DataPipelineConfiguration> dataPipelineConfigurationProvider,
      Provider<IAgentDisableManager> agentDisableManagerProvider) {
    assert commFileProcessorProvider != null;
    this.commFileProcessorProvider = commFileProcessorProvider;
    assert dynamicServiceJarParserProvider != null;
    this.dynamicServiceJarParserProvider = dynamicServiceJarParserProvider;
    assert beanManagerProvider != null;
    this.beanManagerProvider = beanManagerProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert jmxServiceConfigProvider != null;
    this.jmxServiceConfigProvider = jmxServiceConfigProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert java9UtilProvider != null;
    this.java9UtilProvider = java9UtilProvider;
    assert installManagerProvider != null;
    this.installManagerProvider = installManagerProvider;
    assert dataPipelineConfigurationProvider != null;
    this.dataPipelineConfigurationProvider = dataPipelineConfigurationProvider;
    assert agentDisableManagerProvider != null;
    this.agentDisableManagerProvider = agentDisableManagerProvider;
  }

  @Override
  public DynamicServiceManager get() {
    return
        new DynamicServiceManager(
            commFileProcessorProvider.get(),
            dynamicServiceJarParserProvider.get(),
            beanManagerProvider.get(),
            schedulerManagerProvider.get(),
            jmxServiceConfigProvider.get(),
            configManagerProvider.get(),
            java9UtilProvider.get(),
            installManagerProvider.get(),
            dataPipelineConfigurationProvider.get(),
            agentDisableManagerProvider.get());
  }

  /**
   * Does nothing beyond calling the constructor, so the same assert checks apply.
   */
  public static Factory<DynamicServiceManager> create(
      Provider<DynamicServiceManagerCommandFileProcessor> commFileProcessorProvider,
      Provider<DynamicServiceJarParser> dynamicServiceJarParserProvider,
      Provider<DynamicServiceMBeanManager> beanManagerProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<JMXServiceConfig> jmxServiceConfigProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IJava9Util> java9UtilProvider,
      Provider<IAgentInstallManager> installManagerProvider,
      Provider<DataPipelineConfiguration> dataPipelineConfigurationProvider,
      Provider<IAgentDisableManager> agentDisableManagerProvider) {
    return
        new DynamicServiceManager_Factory(
            commFileProcessorProvider,
            dynamicServiceJarParserProvider,
            beanManagerProvider,
            schedulerManagerProvider,
            jmxServiceConfigProvider,
            configManagerProvider,
            java9UtilProvider,
            installManagerProvider,
            dataPipelineConfigurationProvider,
            agentDisableManagerProvider);
  }
}
