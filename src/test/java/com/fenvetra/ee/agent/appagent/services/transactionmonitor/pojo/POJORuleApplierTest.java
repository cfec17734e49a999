package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuntimeMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.TurboPOJOIdentifier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.TurboPOJOIdentifierContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AnalyticsConfigState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelBridge;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PercentileMethodProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.businesstransaction.BTConfigUpdateHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;

import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A POJO match rule of the configuration becomes an instrumentation rule that routes the matched
 * method to the identifier which starts the rule's business transaction.
 */
public class POJORuleApplierTest {

    /**
     * Both matches are EQUALS: one exact class and a single exact method.
     */
    private static POJOMatchRule rule(String className, String methodName) {
        POJOMatchRule rule = new POJOMatchRule();
        rule.setClassMatch(new StringMatch("EQUALS", className));
        rule.setMethodMatch(new StringMatch[]{new StringMatch("EQUALS", methodName)});
        return rule;
    }

    @Test
    public void pojoMatchRuleStartsItsTransactionAtTheMatchedMethod() {
        // The definition's name becomes the static BT name the rule carries.
        CustomMatchPointDefinition definition = new CustomMatchPointDefinition("Place Order", rule("com.acme.Orders", "place"));
        definition.setName("Place Order");
        TransactionMatchPointConfig config = new TransactionMatchPointConfig();
        config.setEnabled(true);
        config.setCustomMatchPointDefinitions(Collections.singletonList(definition));

        POJORuleApplier applier = new POJORuleApplier();
        applier.setTransactionMatchPointConfig(config);
        List<TransformationRule> rules = applier.createRules();

        // One enabled definition gives exactly one rule.
        assertEquals(1, rules.size());
        TransformationRule transformationRule = rules.get(0);
        assertEquals(TurboPOJOIdentifier.class.getName(), transformationRule.getInterceptorClassName());
        TurboPOJOIdentifierContext context = (TurboPOJOIdentifierContext) transformationRule.getTransformationRuleContext();
        assertTrue(context.isStaticName());
        assertEquals("Place Order", context.getStaticName());
        // The class filter is an exact match, so another class in the same package is rejected.
        assertTrue(transformationRule.getClassMethodFilter().mayMatchClassName("com.acme.Orders"));
        assertFalse(transformationRule.getClassMethodFilter().mayMatchClassName("com.acme.Invoices"));
        // The method match uses only the name; the access flag 1 and descriptor "()V" are the same
        // in both cases.
        assertTrue(transformationRule.matchMethod("com.acme.Orders",
                new MethodInfo(1, "place", "()V", Collections.emptyList())));
        assertFalse(transformationRule.matchMethod("com.acme.Orders",
                new MethodInfo(1, "cancel", "()V", Collections.emptyList())));
    }

    @Test
    public void disabledConfigurationGivesNoRules() {
        TransactionMatchPointConfig config = new TransactionMatchPointConfig();
        // With the configuration disabled, its definitions produce no rules.
        config.setEnabled(false);
        config.setCustomMatchPointDefinitions(Collections.singletonList(
                new CustomMatchPointDefinition("Place Order", rule("com.acme.Orders", "place"))));
        POJORuleApplier applier = new POJORuleApplier();
        applier.setTransactionMatchPointConfig(config);
        assertTrue(applier.createRules().isEmpty());
    }

    @Test
    public void runtimeMatcherChecksClassAndMethod() {
        POJORuntimeMatcher matcher = new POJORuntimeMatcher();
        BasicMatchPointPayload payload = new BasicMatchPointPayload();
        // The payload carries the instance, the class name, the method name and empty arguments,
        // which the matcher compares against the rule.
        payload.init(new Object(), "com.acme.Orders", "place", new Object[0]);
        assertEquals(TransactionMatchType.MATCH, matcher.matchPayLoad(payload, rule("com.acme.Orders", "place"), "r", false));
        assertEquals(TransactionMatchType.NO_MATCH, matcher.matchPayLoad(payload, rule("com.acme.Orders", "cancel"), "r", false));
        assertEquals(TransactionMatchType.NO_MATCH, matcher.matchPayLoad(payload, rule("com.acme.Other", "place"), "r", false));
    }

    @Test
    public void matchedMethodThroughTheIdentifierStartsTheRulesBusinessTransaction() {
        CustomMatchPointDefinition definition = new CustomMatchPointDefinition("Place Order", rule("com.acme.Orders", "place"));
        TransactionMatchPointConfig config = new TransactionMatchPointConfig();
        config.setEnabled(true);
        config.setCustomMatchPointDefinitions(Collections.singletonList(definition));
        POJORuleApplier applier = new POJORuleApplier();
        applier.setTransactionMatchPointConfig(config);
        final TransformationRule rule = applier.createRules().get(0);
        // Id 7 is the one passed to onMethodBeginTracked below; the stubbed rule engine hands back
        // this info, holding the rule, for any call whose return type fits.
        final TransformationInfo info = new TransformationInfo(7, "com.acme.Orders",
                new MethodInfo(1, "place", "()V", Collections.emptyList()), new TransformationRule[]{rule});

        // These stubs answer with neutral values, so the registry and monitor can be built without
        // a running agent.
        IConfigManager configManager = stub(IConfigManager.class, null);
        IMetricHandler metricHandler = stub(IMetricHandler.class, null);
        ExitCallRegistry exitCallRegistry = new ExitCallRegistry(null, null, configManager, null);
        // The handler is built with nulls, so getEventService is overridden to return a stub event
        // service.
        EventHandler eventHandler = new EventHandler(null, null) {
            @Override
            public IEventGenerationService getEventService() {
                return stub(IEventGenerationService.class, null);
            }
        };
        // The same config manager, metric handler and event handler are shared by the registry and
        // the monitor below.
        BusinessTransactionRegistry registry = new BusinessTransactionRegistry(stub(IAgentSchedulerManager.class, null),
                configManager, metricHandler, stub(IAgentDelegate.class, null), eventHandler, new BTLogger(), exitCallRegistry,
                new BackendRegistrationDelegate(exitCallRegistry), null, null, new BTOverflowCounter(),
                new BTThresholdCalculator(), new BTConfigUpdateHandler(), new PercentileMethodProperty(configManager));
        // The engine stub returns the rule engine from any method typed to it, and the rule engine
        // stub returns the info above.
        ITransformationRuleEngine ruleEngine = stub(ITransformationRuleEngine.class, info);
        IBCIEngineService engine = stub(IBCIEngineService.class, ruleEngine);
        // The monitor comes from a static accessor, and it is the one the identifier starts
        // transactions on, as the assertions below show.
        TransactionMonitor monitor = TransactionMonitoringService.getTransactionMonitor();
        // One ThreadLocalManager is passed to the SQL cache, the monitor and the socket event
        // manager.
        ThreadLocalManager threadLocals = new ThreadLocalManager();
        monitor.initializeInjectedDependencies(engine, configManager,
                new SqlCacheHolder(stub(IAgentSchedulerManager.class, null), configManager, threadLocals, null), null, null, null, null, null, null, null, null,
                null, eventHandler, null, null, metricHandler, null, null, registry, new BTLogger(), new BTThresholdCalculator(), null,
                threadLocals, new SegmentManager(), null, new AnalyticsConfigState(), null, null, null, null,
                new SocketEventManager(threadLocals, configManager), null, null, new OtelBridge(), null);

        // the rule binds this interceptor; the engine calls it at the start of com.acme.Orders.place()
        TurboPOJOIdentifier identifier = (TurboPOJOIdentifier) newInterceptor(rule.getInterceptorClassName());
        // On this first call no BT is known yet, so the identifier returns null.
        assertNull(identifier.onMethodBeginTracked(new Object(), "com.acme.Orders", "place", new Object[0], 7));

        // first call: the rule's name is reported as a discovered POJO transaction, none runs yet
        assertEquals(1, registry.unregisteredTransactionsSize());
        assertNull(monitor.getCurrentTransaction());

        // once the controller knows the BT, the next call starts it
        BusinessTransaction known = new BusinessTransaction("Place Order", "POJO", TransactionMonitoringService.getComponentID());
        // The id set here is the one the started transaction reports.
        known.setId(42L);
        // Once the registry knows "Place Order", the next tracked call of the same method starts
        // it.
        registry.setTransactions(Collections.singletonList(known));
        assertNotNull(identifier.onMethodBeginTracked(new Object(), "com.acme.Orders", "place", new Object[0], 7));
        AgentBusinessTransaction started = monitor.getCurrentTransaction().getTransaction();
        assertEquals("Place Order", started.getInternalName());
        assertEquals(42L, started.getId());
    }

    /**
     * The interceptor needs a public no-argument constructor; any reflective failure becomes an
     * AssertionError that carries its cause.
     */
    private static Object newInterceptor(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Answers every call with the given result where its type fits, a fresh BT data holder, else a neutral value. */
    @SuppressWarnings("unchecked")
    private static <T> T stub(final Class<T> type, final Object result) {
        return (T) Proxy.newProxyInstance(POJORuleApplierTest.class.getClassLoader(), new Class<?>[]{type},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Class<?> rt = method.getReturnType();
                        // equals is answered by identity; without this the boolean rule below
                        // would make a stub unequal to itself.
                        if (method.getName().equals("equals")) {
                            return proxy == args[0];
                        }
                        // The hash follows the identity equality above.
                        if (method.getName().equals("hashCode")) {
                            return System.identityHashCode(proxy);
                        }
                        // The given result is tried before every fallback; isInstance is false for
                        // primitive types, so they never receive it.
                        if (result != null && rt.isInstance(result)) {
                            return result;
                        }
                        // Each call gets a new holder, so no two callers share one.
                        if (rt == BTPerformanceDataHolder.class) {
                            return new BTPerformanceDataHolder(0L, null, null);
                        }
                        if (rt == boolean.class) {
                            return false;
                        }
                        // A long return type needs a Long: returning Integer 0 for it would fail
                        // when the proxy unboxes the value.
                        if (rt == int.class || rt == long.class) {
                            return rt == int.class ? (Object) 0 : (Object) 0L;
                        }
                        // Interface return types get another stub, but without the result, so
                        // nested stubs fall back to neutral values.
                        if (rt.isInterface() && rt != Object.class) {
                            return stub(rt, null);
                        }
                        // Concrete classes, arrays and String get null.
                        return null;
                    }
                });
    }
}
