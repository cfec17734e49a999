/*
 * Keeps the boolean node property enable-quarkus-resteasy-vertx-entry, default false, and notifies
 * a QuarkusResteasyRuleApplier when it changes. The constructor registers the object with the
 * config manager, which delivers property values to the @NodeProperty method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "QuarkusRestEasyConfiguration")
public class QuarkusResteasyConfiguration {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.quarkus.QuarkusConfiguration");

  private static final String ENABLE_QUARKUS_RESTEASY_VERTX_ENTRY =
      "enable-quarkus-resteasy-vertx-entry";

  /**
   * Marked volatile so that a value written by the property callback is seen by readers on other
   * threads.
   */
  private volatile boolean enableQuarkusResteasyVertXEntry = false;

  private QuarkusResteasyRuleApplier quarkusResteasyRuleApplier;

  @Inject
  public QuarkusResteasyConfiguration(IConfigManager configManager) {
    configManager.registerConfigPropertyChangeListener(this);
  }

  @NodeProperty(
      key = ENABLE_QUARKUS_RESTEASY_VERTX_ENTRY,
      defaultValue = "false",
      description = "Sets whether use vertx entry for quarkus")
  public void quarkusScheduledAnnotationEnabledChanged(boolean enabled) {
    logger.info("Setting" + ENABLE_QUARKUS_RESTEASY_VERTX_ENTRY + " to " + enabled);
    // Only a real change triggers rulesChanged: receiving false while already false does nothing.
    // The rule applier must be set through setQuarkusResteasyRuleApplier before any changing value
    // arrives, because it is called without a null check.
    if (this.enableQuarkusResteasyVertXEntry != enabled) {
      this.enableQuarkusResteasyVertXEntry = enabled;
      this.quarkusResteasyRuleApplier.rulesChanged();
    }
  }

  public boolean isEnableQuarkusResteasyVertXEntry() {
    return enableQuarkusResteasyVertXEntry;
  }

  void setQuarkusResteasyRuleApplier(QuarkusResteasyRuleApplier quarkusResteasyRuleApplier) {
    this.quarkusResteasyRuleApplier = quarkusResteasyRuleApplier;
  }
}
