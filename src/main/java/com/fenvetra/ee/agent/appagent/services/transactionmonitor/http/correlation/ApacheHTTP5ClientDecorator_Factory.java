/*
 * Builds ApacheHTTP5ClientDecorator instances for dependency injection. get() asks the scrubber
 * provider for a SensitiveDataScrubber, passes it to the decorator's public constructor, and then
 * runs the new object through the members injector before returning it. The static create method
 * is a shorthand for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApacheHTTP5ClientDecorator_Factory implements Factory<ApacheHTTP5ClientDecorator> {
  private final MembersInjector<ApacheHTTP5ClientDecorator> apacheHTTP5ClientDecoratorMembersInjector;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public ApacheHTTP5ClientDecorator_Factory(
      MembersInjector<ApacheHTTP5ClientDecorator> apacheHTTP5ClientDecoratorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These null checks only run when JVM assertions are enabled; otherwise a null argument is
    // stored and fails later, inside get().
    assert apacheHTTP5ClientDecoratorMembersInjector != null;
    this.apacheHTTP5ClientDecoratorMembersInjector = apacheHTTP5ClientDecoratorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public ApacheHTTP5ClientDecorator get() {
    // get() keeps no instance of its own, so every call builds a new decorator and asks the
    // provider for a scrubber again.
    return MembersInjectors.injectMembers(
        apacheHTTP5ClientDecoratorMembersInjector,
        new ApacheHTTP5ClientDecorator(sensitiveDataScrubberProvider.get()));
  }

  public static Factory<ApacheHTTP5ClientDecorator> create(
      MembersInjector<ApacheHTTP5ClientDecorator> apacheHTTP5ClientDecoratorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new ApacheHTTP5ClientDecorator_Factory(
        apacheHTTP5ClientDecoratorMembersInjector, sensitiveDataScrubberProvider);
  }
}
