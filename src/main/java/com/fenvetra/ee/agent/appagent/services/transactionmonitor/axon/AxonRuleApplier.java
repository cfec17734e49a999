package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The Axon rules. Entry: the command bus's doDispatch(CommandMessage, handler) on the receiving
 * node, told apart by the handler type of each version (2.4: CommandHandler, 3.1: MessageHandler).
 * Exit: the distributed command bus connector's send(destination, CommandMessage) (2.4: a routing
 * key String, 3.1: a Member). The exit rules are added only while the generic "Axon" exit type is
 * registered, since the exit interceptors resolve their backends through it.
 */
@Singleton
public class AxonRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.axon.AxonRuleApplier");

    static final String SIMPLE_COMMAND_BUS = "org.axonframework.commandhandling.SimpleCommandBus";
    static final String COMMAND_MESSAGE = "org.axonframework.commandhandling.CommandMessage";
    static final String CONNECTOR = "org.axonframework.commandhandling.distributed.CommandBusConnector";

    private final IBCIEngineService bciEngine;
    private final Axon24xEntryInterceptor entry24x;
    private final Axon31xEntryInterceptor entry31x;
    /**
     * The exit interceptors are held as Providers, so they are created only when the Axon exit
     * type is registered.
     */
    private final Provider<Axon24xExitInterceptor> exit24x;
    private final Provider<Axon31xExitInterceptor> exit31x;

    @Inject
    public AxonRuleApplier(IBCIEngineService bciEngine, Axon24xEntryInterceptor entry24x, Axon31xEntryInterceptor entry31x,
                           Provider<Axon24xExitInterceptor> exit24x, Provider<Axon31xExitInterceptor> exit31x) {
        this.bciEngine = bciEngine;
        this.entry24x = entry24x;
        this.entry31x = entry31x;
        this.exit24x = exit24x;
        this.exit31x = exit31x;
    }

    /**
     * This binds only the two entry interceptors. The exit interceptors are bound in
     * applyEntryRules, inside the registration check.
     */
    public void bindEntryInterceptors() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(entry24x);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(entry31x);
    }

    public void applyEntryRules() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // The two entry rules differ only in the handler's parameter type, so each Axon version
        // matches exactly one of them.
        rules.add(new TransformationRule(new MatchClassNameFilter(SIMPLE_COMMAND_BUS, new MethodInfo("doDispatch",
                new String[]{COMMAND_MESSAGE, "org.axonframework.commandhandling.CommandHandler"})), Axon24xEntryInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter(SIMPLE_COMMAND_BUS, new MethodInfo("doDispatch",
                new String[]{COMMAND_MESSAGE, "org.axonframework.messaging.MessageHandler"})), Axon31xEntryInterceptor.class));
        // The check is made each time this runs. A type registered after a run gets no exit rules
        // from that run.
        if (TransactionMonitoringService.getGenericExitPointDelegates().get(AAxonExitInterceptor.AXON_EXIT_POINT_NAME) != null) {
            // The exit interceptors are bound before the rule set is applied at the end, and only
            // on this branch.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(exit24x.get());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(exit31x.get());
            // The connector is matched as an interface, so every implementation's send is covered.
            // The entry side instead matches SimpleCommandBus by class name.
            rules.add(new TransformationRule(new MatchInterfaceFilter(CONNECTOR, new MethodInfo("send",
                    new String[]{"java.lang.String", COMMAND_MESSAGE})), Axon24xExitInterceptor.class));
            rules.add(new TransformationRule(new MatchInterfaceFilter(CONNECTOR, new MethodInfo("send",
                    new String[]{"org.axonframework.commandhandling.distributed.Member", COMMAND_MESSAGE})), Axon31xExitInterceptor.class));
        } else {
            logger.info("Axon exit type is not registered; Axon exit rules are not applied");
        }
        // All rules are applied as one set named after this class. Without the Axon type, the set
        // holds only the two entry rules.
        new RuleSetApplier(logger, bciEngine, new RuleSet(AxonRuleApplier.class.getName(), rules)).applyRules();
    }
}
