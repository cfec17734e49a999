/*
 * Enum singleton factory with no inputs; each get() constructs a new JakartaMessagingExitRules,
 * which builds its RuleSet afresh.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import dagger.internal.Factory;

public enum JakartaMessagingExitRules_Factory implements Factory<JakartaMessagingExitRules> {
  INSTANCE;

  @Override
  public JakartaMessagingExitRules get() {
    return new JakartaMessagingExitRules();
  }

  public static Factory<JakartaMessagingExitRules> create() {
    return INSTANCE;
  }
}
