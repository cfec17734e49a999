package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import dagger.internal.Factory;

/**
 * Stateless Dagger factory held as the single enum constant. create returns that constant, and
 * each get() builds a new JakartaMessagingErrorRules, and with it a new rule set.
 */
public enum JakartaMessagingErrorRules_Factory implements Factory<JakartaMessagingErrorRules> {
  INSTANCE;

  @Override
  public JakartaMessagingErrorRules get() {
    return new JakartaMessagingErrorRules();
  }

  public static Factory<JakartaMessagingErrorRules> create() {
    return INSTANCE;
  }
}
