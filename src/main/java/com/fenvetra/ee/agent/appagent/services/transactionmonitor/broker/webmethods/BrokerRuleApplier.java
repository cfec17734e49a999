/*
 * Builds four instrumentation rules for the messaging server classes. Each rule pairs a class name
 * and an exact method signature with an interceptor class, and applyRules installs them through
 * RuleSetApplier. The constructor also registers the BrokerConfig singleton for config changes, so
 * its node-property callbacks receive updates. bindInterceptors registers interceptor instances:
 * three come from the injector when one exists, and BrokerExit is always created directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

public class BrokerRuleApplier {

    /**
     * The rule set is built once, when the class initializes, and is shared by every applier.
     */
    public static final RuleSet SET = createBrokerRules();

    private final RuleSetApplier rules;

    public BrokerRuleApplier(IADLogger logger, IBCIEngineService bciEngine, IConfigManager configManager) {
        rules = new RuleSetApplier(logger, bciEngine, SET);
        // Without this registration, the change callbacks annotated in BrokerConfig would not be
        // connected to this config manager.
        configManager.registerConfigPropertyChangeListener(BrokerConfig.getInstance());
    }

    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // When no injector is available, the three injected interceptors are not bound and only
        // BrokerExit is registered.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getBrokerEntry());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getUniversalMessageProducerExit());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getDefaultDispatcherInterceptor());
        }
        // BrokerExit has no injected constructor, so it is created with new, and this happens even
        // when the injector is null.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new BrokerExit());
    }

    static RuleSet createBrokerRules() {
        // The rules are collected in a HashSet, so their insertion order is not kept.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        //broker publish
        String className = "com.wm.app.b2b.server.dispatcher.comms.BrokerTransport";
        String methodName = "publish";
        String argumentType = "com.wm.app.b2b.server.dispatcher.DispatcherMessage[]";
        // The single parameter is a DispatcherMessage array. BrokerExit reads that array from
        // argument 0.
        MethodInfo methodInfo = new MethodInfo(methodName, new String[]{argumentType});
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(className, methodInfo);
        TransformationRule rule = new TransformationRule(classNameFilter, BrokerExit.class);
        rules.add(rule);

        //UM Send
        String className1 = "com.wm.app.b2b.server.dispatcher.um.producer.Producer";
        String methodName1 = "send";
        String[] argumentTypes = {
                "com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias",
                "java.lang.String",
                "boolean",
                "int",
                "com.wm.data.IData",
                "java.lang.String",
                "java.lang.String",
                "java.lang.String",
                "java.lang.String",
                "boolean",
                "boolean"
        };
        // The signature lists all eleven parameter types in order, including the primitive boolean
        // and int types.
        MethodInfo methodInfo1 = new MethodInfo(methodName1, argumentTypes);
        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(className1, methodInfo1);
        TransformationRule rule1 = new TransformationRule(classNameFilter1, UniversalMessageProducerExit.class);
        rules.add(rule1);

        //Default dispatcher publish
        String className2 = "com.wm.app.b2b.server.dispatcher.Dispatcher";
        String methodName2 = "publish";
        String[] argumentTypes1 = {
                "com.wm.lang.ns.NSName",
                "java.lang.String",
                "com.wm.data.IData",
                "java.lang.String",
                "boolean",
                "boolean",
        };
        // The signature lists the six parameter types of the dispatcher publish method in order.
        MethodInfo methodInfo2 = new MethodInfo(methodName2, argumentTypes1);
        MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter(className2, methodInfo2);
        TransformationRule rule2 = new TransformationRule(classNameFilter2, DefaultDispatcherInterceptor.class);
        rules.add(rule2);

        //trigger broker
        String className3 = "com.wm.app.b2b.server.dispatcher.trigger.Trigger";
        String methodName3 = "processMessage";
        String argumentType1 = "com.wm.msg.IMessage";
        // The single IMessage parameter is the value BrokerEntry reads from argument 0.
        MethodInfo methodInfo3 = new MethodInfo(methodName3, new String[]{argumentType1});
        MatchClassNameFilter classNameFilter3 = new MatchClassNameFilter(className3, methodInfo3);
        TransformationRule rule3 = new TransformationRule(classNameFilter3, BrokerEntry.class);
        rules.add(rule3);

        return new RuleSet("WebMethods Message Broker rules", rules);
    }

    public void applyRules() {
        // This delegates to the RuleSetApplier that was built around SET in the constructor.
        rules.applyRules();
    }

}
