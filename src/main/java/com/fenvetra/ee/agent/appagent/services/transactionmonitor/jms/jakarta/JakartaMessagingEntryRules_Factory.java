/*
 * Stateless Dagger factory held as the single enum constant. create returns that constant, and
 * each get() builds a new JakartaMessagingEntryRules, and with it a new rule set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import dagger.internal.Factory;

public enum JakartaMessagingEntryRules_Factory implements Factory<JakartaMessagingEntryRules> {
  INSTANCE;

  @Override
  public JakartaMessagingEntryRules get() {
    return new JakartaMessagingEntryRules();
  }

  public static Factory<JakartaMessagingEntryRules> create() {
    return INSTANCE;
  }
}
