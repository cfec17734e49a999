/*
 * Connects the two log-record interceptors to the bytecode instrumentation engine. The constructor
 * wraps the rule set from LogRecordRules in a RuleSetApplier, and apply and unapply hand their
 * work to it. bindInterceptors registers the interceptors as ready-built objects when
 * LifeCycleManager has a Dagger component, and by class otherwise.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.log;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LogRecordRuleApplier implements IRuleApplier {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.log." + LogRecordRuleApplier.class.getSimpleName());
  private final RuleSetApplier ruleSetApplier;

  @Inject
  public LogRecordRuleApplier(IBCIEngineService ibciEngineService) {
    // The rule set is read once, here, so later calls to apply and unapply all work on that same
    // rule set.
    ruleSetApplier = new RuleSetApplier(logger, ibciEngineService, new LogRecordRules().getRuleSet());
  }

  @Override
  public void bindInterceptors() {
    ServiceComponent dagger = LifeCycleManager.getInjector();
    // The component supplies instances whose constructor dependencies have already been injected.
    if (dagger != null) {
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.log4jLogRecordInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.log4j2LogRecordInterceptor());
    } else {
      // Without a component, only the classes are registered, each keyed by its fully qualified
      // name.
      InterceptorClassRegistryBoot.bindClass(Log4jLogRecordInterceptor.class.getName(), Log4jLogRecordInterceptor.class);
      InterceptorClassRegistryBoot.bindClass(Log4j2LogRecordInterceptor.class.getName(), Log4j2LogRecordInterceptor.class);
    }
  }

  @Override
  public void apply() {
    ruleSetApplier.applyRules();
  }

  @Override
  public void unapply() {
    ruleSetApplier.unapplyRules();
  }
}
