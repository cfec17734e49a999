/*
 * Dagger factory for JMSEntryPointRuleApplier. Each get() builds a new instance from the
 * provider's JakartaMessagingEntryRuleApplier and then runs the members injector on it, so field
 * injection follows construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta.JakartaMessagingEntryRuleApplier;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class JMSEntryPointRuleApplier_Factory implements Factory<JMSEntryPointRuleApplier> {
  private final MembersInjector<JMSEntryPointRuleApplier> jMSEntryPointRuleApplierMembersInjector;

  private final Provider<JakartaMessagingEntryRuleApplier> jakartaMessagingEntryRuleApplierProvider;

  public JMSEntryPointRuleApplier_Factory(
      MembersInjector<JMSEntryPointRuleApplier> jMSEntryPointRuleApplierMembersInjector,
      Provider<JakartaMessagingEntryRuleApplier> jakartaMessagingEntryRuleApplierProvider) {
    // These null checks run only when assertions are enabled.
    assert jMSEntryPointRuleApplierMembersInjector != null;
    this.jMSEntryPointRuleApplierMembersInjector = jMSEntryPointRuleApplierMembersInjector;
    assert jakartaMessagingEntryRuleApplierProvider != null;
    this.jakartaMessagingEntryRuleApplierProvider = jakartaMessagingEntryRuleApplierProvider;
  }

  @Override
  public JMSEntryPointRuleApplier get() {
    // The provider is asked again on every call, and the instance is passed through injectMembers
    // before being returned.
    return MembersInjectors.injectMembers(
        jMSEntryPointRuleApplierMembersInjector,
        new JMSEntryPointRuleApplier(jakartaMessagingEntryRuleApplierProvider.get()));
  }

  /**
   * Static entry point that only wraps the constructor.
   */
  public static Factory<JMSEntryPointRuleApplier> create(
      MembersInjector<JMSEntryPointRuleApplier> jMSEntryPointRuleApplierMembersInjector,
      Provider<JakartaMessagingEntryRuleApplier> jakartaMessagingEntryRuleApplierProvider) {
    return new JMSEntryPointRuleApplier_Factory(
        jMSEntryPointRuleApplierMembersInjector, jakartaMessagingEntryRuleApplierProvider);
  }
}
