/*
 * Dagger Factory that builds a QuarkusResponseReflector and runs the supplied MembersInjector on
 * it before returning it. Every get() call constructs a new object; nothing is cached here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class QuarkusResponseReflector_Factory implements Factory<QuarkusResponseReflector> {
  private final MembersInjector<QuarkusResponseReflector> quarkusResponseReflectorMembersInjector;

  public QuarkusResponseReflector_Factory(MembersInjector<QuarkusResponseReflector> quarkusResponseReflectorMembersInjector) {
    // This null check runs only when assertions are enabled.
    assert quarkusResponseReflectorMembersInjector != null;
    this.quarkusResponseReflectorMembersInjector = quarkusResponseReflectorMembersInjector;
  }

  @Override
  public QuarkusResponseReflector get() {
    return MembersInjectors.injectMembers(quarkusResponseReflectorMembersInjector, new QuarkusResponseReflector());
  }

  public static Factory<QuarkusResponseReflector> create(MembersInjector<QuarkusResponseReflector> quarkusResponseReflectorMembersInjector) {
    return new QuarkusResponseReflector_Factory(quarkusResponseReflectorMembersInjector);
  }
}
