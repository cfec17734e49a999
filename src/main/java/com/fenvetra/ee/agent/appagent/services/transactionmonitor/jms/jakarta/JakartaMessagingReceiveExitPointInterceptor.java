/*
 * Receive-side interceptor that the exit rules attach to receive and receiveNoWait on
 * MessageConsumer and JMSConsumer. It only supplies its name and description and passes true to
 * the inherited JMS receive logic.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSReceiveExitPointInterceptor;

import javax.inject.Singleton;

@Singleton
public class JakartaMessagingReceiveExitPointInterceptor extends JMSReceiveExitPointInterceptor {
  private static final String NAME = "com.fenvetra.JakartaMessagingReceiveExitPointInterceptor";
  private static final String DESCRIPTION = "entry.jakarta.Receive";

  @Singleton
  public JakartaMessagingReceiveExitPointInterceptor() {
    super(true);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }
}
