/*
 * Registers Kafka as a generic exit point: on start it builds a KafkaRuleApplier over the given
 * instrumentation engine, binds the interceptors and then applies the rules. It reports "Kafka" as
 * the exit point type and KafkaCurrentExitCall as the exit-call class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplierFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class KafkaExitPointDelegate extends AGenericExitPointDelegate {
  private static final String NAME = "KafkaExitPointDelegate";
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafkaKafkaExitPointDelegate");
  /**
   * Set only in start, and null before start runs.
   */
  private KafkaRuleApplier ruleApplier;

  @Override
  public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean isConstructorMode) {
    this.getLogger().info("Applying Apache Kafka Rules");
    // Interceptors are bound before the rules are applied. The snapshot service and
    // constructor-mode flag are not used.
    this.ruleApplier = new KafkaRuleApplier(bciEngine, new RuleSetApplierFactory());
    this.ruleApplier.bindInterceptors();
    this.ruleApplier.apply();
  }

  @Override
  public String getGenericExitPointType() {
    return KafkaConstants.KAFKA_NAME;
  }

  @Override
  public Class getGenericExitCall() {
    // The exit-call class instantiated for Kafka exits.
    return KafkaCurrentExitCall.class;
  }

  @Override
  protected String getName() {
    return NAME;
  }

  protected IADLogger getLogger() {
    return logger;
  }
}
