/*
 * Builds UndertowHttpResponseReflector objects for Dagger. Each get call asks the provider for the
 * UndertowReflectorUtils constructor argument, then runs the members injector on the new object.
 * Both collaborators are fixed when the factory is built, either through create or through the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class UndertowHttpResponseReflector_Factory implements Factory<UndertowHttpResponseReflector> {
  private final MembersInjector<UndertowHttpResponseReflector> undertowHttpResponseReflectorMembersInjector;

  private final Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider;

  public UndertowHttpResponseReflector_Factory(
      MembersInjector<UndertowHttpResponseReflector> undertowHttpResponseReflectorMembersInjector,
      Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider) {
    // These null checks are Java asserts, so they run only when assertions are enabled; otherwise
    // a null argument is stored and fails later inside get.
    assert undertowHttpResponseReflectorMembersInjector != null;
    this.undertowHttpResponseReflectorMembersInjector = undertowHttpResponseReflectorMembersInjector;
    assert undertowReflectorUtilsProvider != null;
    this.undertowReflectorUtilsProvider = undertowReflectorUtilsProvider;
  }

  @Override
  public UndertowHttpResponseReflector get() {
    // This factory caches nothing. Each call constructs a new reflector and pulls a new value from
    // the provider, and member injection runs after construction.
    return MembersInjectors.injectMembers(
        undertowHttpResponseReflectorMembersInjector,
        new UndertowHttpResponseReflector(undertowReflectorUtilsProvider.get()));
  }

  public static Factory<UndertowHttpResponseReflector> create(
      MembersInjector<UndertowHttpResponseReflector> undertowHttpResponseReflectorMembersInjector,
      Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider) {
    return new UndertowHttpResponseReflector_Factory(
        undertowHttpResponseReflectorMembersInjector, undertowReflectorUtilsProvider);
  }
}
