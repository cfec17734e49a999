/*
 * Dagger factory for SpringRestClientInterceptor. Each get() builds a new interceptor from the
 * current constructor arguments and scrubber, then applies members injection to it before
 * returning it. The static create method is equivalent to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SpringRestClientInterceptor_Factory implements Factory<SpringRestClientInterceptor> {
  private final MembersInjector<SpringRestClientInterceptor> springRestClientInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public SpringRestClientInterceptor_Factory(
      MembersInjector<SpringRestClientInterceptor> springRestClientInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // Assertion-only checks; with assertions disabled, null providers are stored as given.
    assert springRestClientInterceptorMembersInjector != null;
    this.springRestClientInterceptorMembersInjector = springRestClientInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public SpringRestClientInterceptor get() {
    // Members injection runs after the constructor, including the superclass constructor, has
    // finished; the same object is returned.
    return MembersInjectors.injectMembers(
        springRestClientInterceptorMembersInjector,
        new SpringRestClientInterceptor(argsProvider.get(), sensitiveDataScrubberProvider.get()));
  }

  public static Factory<SpringRestClientInterceptor> create(
      MembersInjector<SpringRestClientInterceptor> springRestClientInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new SpringRestClientInterceptor_Factory(
        springRestClientInterceptorMembersInjector, argsProvider, sensitiveDataScrubberProvider);
  }
}
