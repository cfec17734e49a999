/*
 * Dagger factory that builds EnrichedLogMetadataInjectionManager from four providers and then runs
 * member injection on the new object. The providers are stored unresolved and asked for values
 * only inside get, so each call pulls its dependencies from them again. create is a static
 * shortcut that returns a factory wired the same way as the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class EnrichedLogMetadataInjectionManager_Factory implements Factory<EnrichedLogMetadataInjectionManager> {
  private final MembersInjector<EnrichedLogMetadataInjectionManager> enrichedLogMetadataInjectionManagerMembersInjector;
  private final Provider<IConfigurationChannel> configurationChannelProvider;
  private final Provider<LogInjectionFailureMonitor> logInjectionFailureMonitorProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  private final Provider<EnrichedLogGuidInjectionReflector> enrichedLogGuidInjectionReflectorProvider;

  /**
   * Each argument is checked with assert, which throws only when assertions are enabled; otherwise
   * a null is stored and fails later, inside get.
   */
  public EnrichedLogMetadataInjectionManager_Factory(MembersInjector<EnrichedLogMetadataInjectionManager> enrichedLogMetadataInjectionManagerMembersInjector, Provider<IConfigurationChannel> configurationChannelProvider, Provider<LogInjectionFailureMonitor> logInjectionFailureMonitorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<EnrichedLogGuidInjectionReflector> enrichedLogGuidInjectionReflectorProvider) {  
    assert enrichedLogMetadataInjectionManagerMembersInjector != null;
    this.enrichedLogMetadataInjectionManagerMembersInjector = enrichedLogMetadataInjectionManagerMembersInjector;
    assert configurationChannelProvider != null;
    this.configurationChannelProvider = configurationChannelProvider;
    assert logInjectionFailureMonitorProvider != null;
    this.logInjectionFailureMonitorProvider = logInjectionFailureMonitorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert enrichedLogGuidInjectionReflectorProvider != null;
    this.enrichedLogGuidInjectionReflectorProvider = enrichedLogGuidInjectionReflectorProvider;
  }

  @Override
  public EnrichedLogMetadataInjectionManager get() {  
    // The constructor runs first with the four provider values in parameter order;
    // MembersInjectors.injectMembers then applies the members injector to the built object and
    // returns it, so any field or method injection sees a fully constructed manager.
    return MembersInjectors.injectMembers(enrichedLogMetadataInjectionManagerMembersInjector, new EnrichedLogMetadataInjectionManager(configurationChannelProvider.get(), logInjectionFailureMonitorProvider.get(), threadLocalManagerProvider.get(), enrichedLogGuidInjectionReflectorProvider.get()));
  }

  /**
   * Static entry point that forwards its five arguments unchanged to the constructor; it does no
   * caching or scoping of its own.
   */
  public static Factory<EnrichedLogMetadataInjectionManager> create(MembersInjector<EnrichedLogMetadataInjectionManager> enrichedLogMetadataInjectionManagerMembersInjector, Provider<IConfigurationChannel> configurationChannelProvider, Provider<LogInjectionFailureMonitor> logInjectionFailureMonitorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<EnrichedLogGuidInjectionReflector> enrichedLogGuidInjectionReflectorProvider) {  
    return new EnrichedLogMetadataInjectionManager_Factory(enrichedLogMetadataInjectionManagerMembersInjector, configurationChannelProvider, logInjectionFailureMonitorProvider, threadLocalManagerProvider, enrichedLogGuidInjectionReflectorProvider);
  }
}
