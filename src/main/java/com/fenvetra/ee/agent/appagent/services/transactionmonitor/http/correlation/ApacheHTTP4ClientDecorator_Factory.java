/*
 * Builds ApacheHTTP4ClientDecorator instances for Dagger: the constructor stores a members
 * injector and two providers. Each get() pulls a SensitiveDataScrubber and an
 * HTTPErrorCodeReporter from those providers and passes them to the decorator's constructor. It
 * then runs member injection on the new object before returning it. create() is a static shortcut
 * to the same constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApacheHTTP4ClientDecorator_Factory implements Factory<ApacheHTTP4ClientDecorator> {
  private final MembersInjector<ApacheHTTP4ClientDecorator> apacheHTTP4ClientDecoratorMembersInjector;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;
  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

  public ApacheHTTP4ClientDecorator_Factory(
      MembersInjector<ApacheHTTP4ClientDecorator> apacheHTTP4ClientDecoratorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later, when get() dereferences it.
    assert apacheHTTP4ClientDecoratorMembersInjector != null;
    this.apacheHTTP4ClientDecoratorMembersInjector = apacheHTTP4ClientDecoratorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
  }

  @Override
  public ApacheHTTP4ClientDecorator get() {
    // Constructor arguments are supplied first and injected members second, so the decorator's
    // constructor cannot rely on any field or method injection having happened yet.
    return MembersInjectors.injectMembers(
        apacheHTTP4ClientDecoratorMembersInjector,
        new ApacheHTTP4ClientDecorator(
            sensitiveDataScrubberProvider.get(), httpErrorCodeReporterProvider.get()));
  }

  public static Factory<ApacheHTTP4ClientDecorator> create(
      MembersInjector<ApacheHTTP4ClientDecorator> apacheHTTP4ClientDecoratorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    return new ApacheHTTP4ClientDecorator_Factory(
        apacheHTTP4ClientDecoratorMembersInjector,
        sensitiveDataScrubberProvider,
        httpErrorCodeReporterProvider);
  }
}
