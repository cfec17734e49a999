/*
 * Builds the bytecode transformation rules for the Vert.x SQL client and binds the interceptor
 * instances they name. The constructor assembles the rule set once, from exit rules and
 * correlation rules, and wraps it in a RuleSetApplier. applyRules later pushes that set to the
 * instrumentation engine, and bindInterceptors registers instances from the injection component
 * with the fast registry. Correlation rules follow a request from pool getConnection through
 * SqlConnectionPool.execute and the pooled connection's schedule to
 * SocketConnectionBase.doSchedule, and back on CommandResponse.fire. Exit rules attach the exit
 * interceptors to doSchedule and fire.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

import java.util.HashSet;
import java.util.Set;

/**
 * Rules for Instrumenting VertxDB Exit Paths
 */

public class VertxDBRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.db.VertxDBRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    public VertxDBRuleApplier(IBCIEngineService bciEngine) {
        // Rules are built eagerly here, so each applier instance carries a fixed rule set.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, createVertxDBRules());
    }

    private RuleSet createVertxDBRules() {
        // A HashSet keeps no order among rules, so nothing may depend on the order in which they
        // were added.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        createExitRules(rules);
        createCorrelationRules(rules);
        return new RuleSet("Vertx_DB rules", rules);
    }

    private void createCorrelationRules(Set<TransformationRule> rules) {

        //This rule is to get the connection before executing the query.
        MethodInvocationDataGathererConfig dataGathererConfig =
                MIDCUtils.createReturnDataGathererConfig(new String[]{"this", "context"});
        MethodInfo methodInfo = new MethodInfo("getConnection", new String[]{});
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter("io.vertx.sqlclient.impl.PoolImpl", methodInfo);
        TransformationRule rule =
                new TransformationRule(classNameFilter,
                        ActivityInProcessProducerInterceptor.class,
                        CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, true, null));

        rules.add(rule);

        //This rule is to get the query to be executed on the connection.
        dataGathererConfig =
                MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        // The parameter list from EXECUTE_METHOD_PARAMS restricts the match to one execute
        // signature.
        methodInfo = new MethodInfo("execute", VertxDBConstants.EXECUTE_METHOD_PARAMS);
        classNameFilter = new MatchClassNameFilter("io.vertx.sqlclient.impl.pool.SqlConnectionPool",methodInfo);

        rule =
                new TransformationRule(classNameFilter,
                        ActivityInProcessProducerInterceptor.class,
                        CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, false, null));

        rules.add(rule);

        dataGathererConfig =
                MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        // Matched by method name without a parameter list, unlike the MethodInfo-based filters.
        classNameFilter = new MatchClassNameFilter("io.vertx.sqlclient.impl.pool.SqlConnectionPool$PooledConnection",
                new String[]{"schedule"});
        rule =
                new TransformationRule(classNameFilter,
                        VertxDBInProcessConsumerInterceptor.class,
                        CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null));

        rules.add(rule);

        dataGathererConfig =
                MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        // doSchedule is also targeted by the two exit rules below, so one call site carries a
        // producer, the exit interceptor and the exit start interceptor.
        methodInfo = new MethodInfo("doSchedule", VertxDBConstants.DO_SCHEDULE_METHOD_PARAMS);
        classNameFilter = new MatchClassNameFilter("io.vertx.sqlclient.impl.SocketConnectionBase", methodInfo);
        rule =
                new TransformationRule(classNameFilter,
                        ActivityInProcessProducerInterceptor.class,
                        CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, false, null));

        rules.add(rule);

        //Callback invoked on any query response.
        dataGathererConfig =
                MIDCUtils.createInvokedDataGathererConfig(new String[]{"this", "cmd"});
        // fire receives both this consumer and, from the exit rules, VertxDBExitEndInterceptor.
        classNameFilter = new MatchClassNameFilter("io.vertx.sqlclient.impl.command.CommandResponse",
                new String[]{"fire"});
        rule =
                new TransformationRule(classNameFilter,
                        VertxDBInProcessConsumerInterceptor.class,
                        CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null));

        rules.add(rule);
    }

    private void createExitRules(Set<TransformationRule> rules) {

        //Rules to handle the query execution using a connection.
        MethodInfo methodInfo = new MethodInfo("doSchedule", VertxDBConstants.DO_SCHEDULE_METHOD_PARAMS);
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter("io.vertx.sqlclient.impl.SocketConnectionBase", methodInfo);
        TransformationRule rule = new TransformationRule(classNameFilter, VertxDBExitInterceptor.class);
        rules.add(rule);

        methodInfo = new MethodInfo("doSchedule", VertxDBConstants.DO_SCHEDULE_METHOD_PARAMS);
        classNameFilter = new MatchClassNameFilter("io.vertx.sqlclient.impl.SocketConnectionBase", methodInfo);
        rule = new TransformationRule(classNameFilter, VertxDBExitStartInterceptor.class);
        rules.add(rule);

        classNameFilter = new MatchClassNameFilter("io.vertx.sqlclient.impl.command.CommandResponse",
                new String[]{"fire"});
        // The end interceptor on fire completes the exits that the start interceptor leaves open
        // for handshake commands.
        rule = new TransformationRule(classNameFilter, VertxDBExitEndInterceptor.class);
        rules.add(rule);
    }



    public void bindInterceptors() {
        // When no injector is available yet, no interceptor is bound.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            // Binds the four Vert.x DB interceptors named by the rules;
            // ActivityInProcessProducerInterceptor, which several rules also name, is not bound
            // here.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxDBExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxDBExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxDBExitEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxDBInProcessConsumerInterceptor());
        }
    }

    public void applyRules() {
        // Applies the rule set built in the constructor; calling it again reuses the same set.
        ruleSetApplier.applyRules();
    }
}
