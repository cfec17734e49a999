/*
 * Installs and removes the Jakarta Messaging exit rules through the IBCIEngineService, and
 * registers the send interceptors with the fast interceptor registry. The constructor wraps the
 * injected rule set in a RuleSetApplier once, and apply() and unapply() then delegate to it.
 * bindInterceptors() separately pulls the two send interceptor instances from the global injector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class applies all the transformations for JMS.
 *
 */
@Singleton
public class JakartaMessagingExitRuleApplier implements IRuleApplier {

  private static final IADLogger logger = ADLoggerFactory
      .getLogger("com.fenvetra.JakartaMessagingExitRuleApplier");

  private final RuleSetApplier ruleSetApplier;

  @Inject
  public JakartaMessagingExitRuleApplier(IBCIEngineService ibciService,
                                         JakartaMessagingExitRules jakartaMessagingRules) {
    // The logger, engine service and rule set are fixed for this applier's lifetime, and apply and
    // unapply both act on this one RuleSetApplier.
    ruleSetApplier = new RuleSetApplier(logger, ibciService, jakartaMessagingRules.getRuleSet());
  }

  public void bindInterceptors() {
    final ServiceComponent dagger =  LifeCycleManager.getInjector();
    // If the injector is not available yet, the method returns without binding anything and
    // reports nothing, so calling it too early leaves both interceptors unbound.
    if (dagger != null) {
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jakartaMessagingExitPointInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jakartaMessagingExitPointWithDestinationInterceptor());
    }
  }

  /**
   * Apply all rules defined for JMS
   */
  public void apply() {
    ruleSetApplier.applyRules();
  }

  /**
   * Unapply all rules defined for JMS
   */
  public void unapply() {
    ruleSetApplier.unapplyRules();
  }
}
