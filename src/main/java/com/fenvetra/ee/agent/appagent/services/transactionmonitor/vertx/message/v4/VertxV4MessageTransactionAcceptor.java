/*
 * Names and gates Vert.x event-bus entry points as transactions on top of the POJO acceptor. Both
 * naming overloads end in the protected one, which reads the method environment of the matched
 * payload, takes the event-bus address either from a reply handler object or from the first call
 * argument, and returns "EventBus - " plus that address. Discovery is turned on or off only by the
 * injected entry configuration, never by the config holder passed in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageReflectorUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxV4MessageTransactionAcceptor extends POJOTransactionAcceptor {

  private static final IADLogger logger =
      ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.message.VertxV4MessageTransactionAcceptor");

  private final VertxMessageEntryConfiguration vertxMessageEntryConfiguration;

  @Inject
  public VertxV4MessageTransactionAcceptor(TransactionMonitoringService tms,
                                           VertxMessageEntryConfiguration vertxMessageEntryConfiguration) {
    super(tms.getTransactionMonitorInstance());
    this.vertxMessageEntryConfiguration = vertxMessageEntryConfiguration;
  }

  @Override
  protected String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload,
                                                     IConfigHolder configHolder) {
    // Precondition: the payload must be a BasicMatchPointPayload, otherwise this cast throws
    // ClassCastException.
    BasicMatchPointPayload basicMPPayload = (BasicMatchPointPayload) matchPointPayload;
    String address = null;
    // Replies are matched by exact class name: for a ReplyHandler the address is read from the
    // handler object itself, for any other class from the first argument, so non-reply match
    // points need at least one parameter.
    if (basicMPPayload.getMethodEnv().getClassName().equals("io.vertx.core.eventbus.impl.ReplyHandler")) {
      address = VertxMessageReflectorUtils.getAddressFromReply(logger, basicMPPayload.getMethodEnv().getInvokedObject());
    } else {
      address = VertxMessageReflectorUtils.getAddress(logger, basicMPPayload.getMethodEnv().getParamValues()[0]);
    }
    // address can be null
    if (address == null) {
      address = "<Unknown endpoint>";
    }
    // Example: address "orders.create" gives "EventBus - orders.create", and a null address gives
    // "EventBus - <Unknown endpoint>".
    return "EventBus - " + address;
  }

  @Override
  public String getNameFromConfiguredNamingScheme(
          IMatchPointPayload matchPointPayload,
          DiscoveryNamingConfig discoveryConfig,
          IEntryPointDelegate entryPointDelegate,
          boolean btExcludeEarly) {
    // The discovery config, delegate and early-exclude flag are ignored; null is passed as the
    // holder, which the protected overload never reads.
    return getNameFromConfiguredNamingScheme(matchPointPayload, null);
  }

  @Override
  protected boolean isDiscoveryEnabled(IConfigHolder configurationHolder) {
    return vertxMessageEntryConfiguration.isEnabled();
  }
}
