/*
 * Dagger factory for JakartaMessageListenerInterceptor: each get() builds a new instance with the
 * no-argument constructor and then passes it through the stored members injector before returning
 * it, while create wraps a given members injector in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class JakartaMessageListenerInterceptor_Factory implements Factory<JakartaMessageListenerInterceptor> {
  private final MembersInjector<JakartaMessageListenerInterceptor>
      jakartaMessageListenerInterceptorMembersInjector;

  public JakartaMessageListenerInterceptor_Factory(
      MembersInjector<JakartaMessageListenerInterceptor>
          jakartaMessageListenerInterceptorMembersInjector) {
    // This null check runs only when assertions are enabled; otherwise a null injector is stored
    // as is.
    assert jakartaMessageListenerInterceptorMembersInjector != null;
    this.jakartaMessageListenerInterceptorMembersInjector =
        jakartaMessageListenerInterceptorMembersInjector;
  }

  @Override
  public JakartaMessageListenerInterceptor get() {
    // A new object is built on every call, because this factory keeps no cache of its own.
    return MembersInjectors.injectMembers(
        jakartaMessageListenerInterceptorMembersInjector,
        new JakartaMessageListenerInterceptor());
  }

  public static Factory<JakartaMessageListenerInterceptor> create(
      MembersInjector<JakartaMessageListenerInterceptor>
          jakartaMessageListenerInterceptorMembersInjector) {
    return new JakartaMessageListenerInterceptor_Factory(
        jakartaMessageListenerInterceptorMembersInjector);
  }
}
