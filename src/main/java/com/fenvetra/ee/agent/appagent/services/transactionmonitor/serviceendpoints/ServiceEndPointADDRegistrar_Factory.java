/*
 * Builds ServiceEndPointADDRegistrar instances for Dagger from three providers plus a members
 * injector. The static create method wraps the four arguments in a factory. Each get call pulls a
 * fresh value from every provider, constructs a new registrar and runs the members injector on it
 * before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ServiceEndPointADDRegistrar_Factory implements Factory<ServiceEndPointADDRegistrar> {
  private final MembersInjector<ServiceEndPointADDRegistrar> serviceEndPointADDRegistrarMembersInjector;
  private final Provider<ADDRegistrationChannel> registrationChannelProvider;
  private final Provider<EventGenerationServiceFactory> egsProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  public ServiceEndPointADDRegistrar_Factory(MembersInjector<ServiceEndPointADDRegistrar> serviceEndPointADDRegistrarMembersInjector, Provider<ADDRegistrationChannel> registrationChannelProvider, Provider<EventGenerationServiceFactory> egsProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider
    // surfaces later as a NullPointerException inside get.
    assert serviceEndPointADDRegistrarMembersInjector != null;
    this.serviceEndPointADDRegistrarMembersInjector = serviceEndPointADDRegistrarMembersInjector;
    assert registrationChannelProvider != null;
    this.registrationChannelProvider = registrationChannelProvider;
    assert egsProvider != null;
    this.egsProvider = egsProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public ServiceEndPointADDRegistrar get() {  
    // Nothing is cached here: two get calls yield two registrars, each built from whatever the
    // providers return at that moment.
    return MembersInjectors.injectMembers(serviceEndPointADDRegistrarMembersInjector, new ServiceEndPointADDRegistrar(registrationChannelProvider.get(), egsProvider.get(), schedulerManagerProvider.get()));
  }

  public static Factory<ServiceEndPointADDRegistrar> create(MembersInjector<ServiceEndPointADDRegistrar> serviceEndPointADDRegistrarMembersInjector, Provider<ADDRegistrationChannel> registrationChannelProvider, Provider<EventGenerationServiceFactory> egsProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    // Behaves the same as calling the constructor, but returns the result typed as Factory.
    return new ServiceEndPointADDRegistrar_Factory(serviceEndPointADDRegistrarMembersInjector, registrationChannelProvider, egsProvider, schedulerManagerProvider);
  }
}
