/*
 * Dagger factory for QuarkusScheduledInterceptor. On each get it takes constructor arguments from
 * its provider, builds a new interceptor and applies member injection before returning it. create
 * only wraps the constructor, so both ways of getting a factory behave the same.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Factory for the {@link QuarkusScheduledInterceptor} type.
 */
public final class QuarkusScheduledInterceptor_Factory implements Factory<QuarkusScheduledInterceptor> {
  private final MembersInjector<QuarkusScheduledInterceptor> quarkusScheduledInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public QuarkusScheduledInterceptor_Factory(
      MembersInjector<QuarkusScheduledInterceptor> quarkusScheduledInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // Null checks run only when assertions are enabled; a null provider otherwise fails in get.
    assert quarkusScheduledInterceptorMembersInjector != null;
    this.quarkusScheduledInterceptorMembersInjector = quarkusScheduledInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public QuarkusScheduledInterceptor get() {
    // Each call returns a fresh instance, because this factory keeps no cache of its own.
    return MembersInjectors.injectMembers(
        quarkusScheduledInterceptorMembersInjector,
        new QuarkusScheduledInterceptor(
            argsProvider.get()));
  }

  public static Factory<QuarkusScheduledInterceptor> create(
      MembersInjector<QuarkusScheduledInterceptor> quarkusScheduledInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new QuarkusScheduledInterceptor_Factory(
        quarkusScheduledInterceptorMembersInjector,
        argsProvider);
  }
}
