/*
 * Registers byte-code interception rules that report socket activity: connects, accepts, closes,
 * stream and NIO channel reads and writes, plus Kafka channel sends and Netty epoll writes. The
 * constructor binds interceptor instances first, and addOrRemoveRulesForSocket then toggles the
 * rules on or off. Enabling first lifts the engine's system exclusion for each exact JDK socket
 * class name. It then gathers the rules from the rule builders and hands them to one shared
 * BCIRuleApplier. Disabling reuses that applier to install an empty rule set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.ORMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.SingleSpecifiedMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodFilterGenerator;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerSocketEventInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizSocketChannelMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizNettyStreamChannelWriteMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.events.SocketAcceptedInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.events.SocketClosedInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.events.SocketConnectedInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams.SocketEventStreamReadInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams.SocketEventStreamWriteInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketConstants.*;

/**
 * One shared instance owns the applier and the on/off flag, so every enable or disable call acts
 * on the same rule set.
 */
@Singleton
public class NetVizSocketRuleApplier  implements DoNotObfuscate {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.NetVizSocketRuleApplier");

    /**
     * Eight class names, each matched exactly rather than by prefix. They are exempted from the
     * engine's system exclude before any rule targeting them is applied; the Java 13 nested stream
     * classes are listed too.
     */
    private static final String[] EXCLUDE_OVERRIDE_CLASS_NAMES = {
            SOCKET_CLASS_NAME, SERVER_SOCKET_CLASS_NAME, SOCKET_INPUT_STREAM_CLASS_NAME,
            SOCKET_OUTPUT_STREAM_CLASS_NAME, SOCKET_CHANNEL_CLASS_NAME, SUN_NIO_CH_SOCKETCHANNELIMPL,
            JAVA_13_SOCKET_READ_STREAM, JAVA_13_SOCKET_WRITE_STREAM
    };

    /**
     * Held lazily so the engine is resolved only when overrides or rules are applied, not while
     * this object is being constructed.
     */
    private final Lazy<IBCIEngineService> bciEngine;
    /**
     * Stays null until the first applyRules call creates it; whether it is null decides between
     * starting a new set and modifying the current one.
     */
    private BCIRuleApplier ruleApplier;

    /**
     * Records each exclude override handed to the engine; it is synchronized because
     * applyExcludeOverride runs outside the lock that guards the rule applier.
     */
    private final Set<SystemExcludeOverride> setOfExcludeOverrides = Collections.synchronizedSet(new HashSet<SystemExcludeOverride>());
    /**
     * True once an enable call has run; it is written only by addOrRemoveRulesForSocket.
     */
    private boolean rulesApplied;

    /**
     * Interceptor instances are bound before any rule that names their class is applied. The read,
     * accept, close and connect interceptors are created directly.
     */
    @Inject
    public NetVizSocketRuleApplier(Lazy<IBCIEngineService> bciEngine) {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketEventStreamReadInterceptor());
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        // The write, channel, Kafka and Netty interceptors come from the injector, so they are
        // bound only when the injector is already available.
        if (serviceComponent != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent.socketEventStreamWriteInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent.netvizSocketChannelMethodInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent.kafkaConsumerSocketEventInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent.netvizNettyStreamChannelWriteMethodInterceptor());
        }
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketAcceptedInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketClosedInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketConnectedInterceptor());
        this.bciEngine = bciEngine;
    }

    private void applyExcludeOverrides() {
        // Each name gets its own EQUALS matcher wrapped in a SystemExcludeOverride, so a class
        // that merely shares a prefix with one of these names is not exempted.
        for (String nextExcludeOverrideClass : EXCLUDE_OVERRIDE_CLASS_NAMES) {
            StringMatchBoot excludeDefinition = new StringMatchBoot(StringMatchBootType.EQUALS, nextExcludeOverrideClass);
            SystemExcludeOverride excludeOverride = new SystemExcludeOverride(excludeDefinition);
            applyExcludeOverride(excludeOverride);
        }
    }

    /**
     * Overrides are registered before the rules so the engine does not skip the excluded JDK
     * classes. The five builders contribute 2 + 6 + 3 + 1 + 1 = 13 rules, all applied in one
     * batch.
     */
    public void applyRules() {
        applyExcludeOverrides();
        List<TransformationRule> rules = new ArrayList<TransformationRule>();
        rules.addAll(addNIOSocketRules());
        rules.addAll(createSocketStreamNPMRules());
        rules.addAll(createSocketEventLifeCycleNPMRules());
        rules.addAll(addKafkaSocketRules());
        rules.addAll(addNettySocketRules());
        // The boolean result is discarded; a retransform failure has already been reported inside
        // the private overload.
        applyRules(rules);
        logger.info("NetViz Socket stats collection BCI rules defined");
    }

    /**
     * One rule: methods named exactly doWrite on the Netty epoll stream channel class, matched by
     * name only, whatever the parameter list.
     */
    List<TransformationRule> addNettySocketRules() {
        List<TransformationRule> rules = new ArrayList<TransformationRule>();
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,DO_WRITE_METHOD );
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(ABSTRACT_EPOLL_STREAM_CHANNEL_CLASS, methodNameMatcher);
        TransformationRule rule = new TransformationRule(classNameFilter, NetvizNettyStreamChannelWriteMethodInterceptor.class);
        rules.add(rule);
        return rules;
    }



    /**
     * Six rules in total. Blocking socket stream write and read are matched by method name only.
     * The NIO channel and Java 13 nested stream methods are matched by full signature.
     */
    List<TransformationRule> createSocketStreamNPMRules() {
        List<TransformationRule> rules = new ArrayList<TransformationRule>();
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, WRITE);
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(SOCKET_OUTPUT_STREAM_CLASS_NAME, methodNameMatcher);
        TransformationRule rule = new TransformationRule(classNameFilter, SocketEventStreamWriteInterceptor.class);
        rules.add(rule);

        StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, READ);
        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(SOCKET_INPUT_STREAM_CLASS_NAME, methodNameMatcher1);
        TransformationRule rule1 = new TransformationRule(classNameFilter1, SocketEventStreamReadInterceptor.class);
        rules.add(rule1);

        TransformationRule rule2 = new TransformationRule(getNIOChannelReadFilter(), SocketEventStreamReadInterceptor.class);
        rules.add(rule2);

        TransformationRule rule3 = new TransformationRule(getJava13SocketNIOReadFilter(), SocketEventStreamReadInterceptor.class);
        rules.add(rule3);

        // getNIOChannelWriteFilter and getJava13SocketNIOWriteFilter are also used in
        // addNIOSocketRules, so each matching write method gets both the stream write interceptor
        // and the channel method interceptor.
        TransformationRule rule4 = new TransformationRule(getNIOChannelWriteFilter(), SocketEventStreamWriteInterceptor.class);
        rules.add(rule4);

        TransformationRule rule5 = new TransformationRule(getJava13SocketNIOWriteFilter(), SocketEventStreamWriteInterceptor.class);
        rules.add(rule5);

        return rules;
    }

    /**
     * Three rules: connect and close on Socket, and accept on ServerSocket. Each is matched by
     * exact method name, so every overload of that name is covered.
     */
    List<TransformationRule> createSocketEventLifeCycleNPMRules() {
        List<TransformationRule> rules = new ArrayList<TransformationRule>();

        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, CONNECT);
        ClassMethodFilter classMethodFilter = new MatchClassNameFilter(SOCKET_CLASS_NAME, methodNameMatcher);
        TransformationRule rule = new TransformationRule(classMethodFilter, SocketConnectedInterceptor.class);
        rules.add(rule);

        StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, ACCEPT);
        ClassMethodFilter classMethodFilter1 = new MatchClassNameFilter(SERVER_SOCKET_CLASS_NAME, methodNameMatcher1);
        TransformationRule rule1 = new TransformationRule(classMethodFilter1, SocketAcceptedInterceptor.class);
        rules.add(rule1);

        StringMatchBoot methodNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, CLOSE);
        ClassMethodFilter classMethodFilter2 = new MatchClassNameFilter(SOCKET_CLASS_NAME, methodNameMatcher2);
        TransformationRule rule2 = new TransformationRule(classMethodFilter2, SocketClosedInterceptor.class);
        rules.add(rule2);

        return rules;
    }

    /**
     * Two rules that put the channel method interceptor on the same write signatures that the
     * stream write rules target.
     */
    Collection<TransformationRule> addNIOSocketRules() {
        Collection<TransformationRule> rules = new ArrayList<TransformationRule>(2);

        TransformationRule rule = new TransformationRule(getNIOChannelWriteFilter(), NetVizSocketChannelMethodInterceptor.class);
        rules.add(rule);

        TransformationRule rule1 = new TransformationRule(getJava13SocketNIOWriteFilter(), NetVizSocketChannelMethodInterceptor.class);
        rules.add(rule1);

        logger.debug("Socket stats collection addNIOSocketRulesForJavaAgent()");
        return rules;
    }

    Collection<TransformationRule> addKafkaSocketRules() {
        Collection<TransformationRule> rules = new ArrayList<TransformationRule>(1);
        // This constructor takes a plain array of method names, so only methods named send on the
        // Kafka channel class are matched.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(KAFKA_CONSUMER_SOCKET_CHANNEL,new String[]{KAFKA_CONSUMER_SOCKET_CHANNEL_METHOD});

        TransformationRule rule = new TransformationRule(classNameFilter, KafkaConsumerSocketEventInterceptor.class);
        rules.add(rule);
        return rules;
    }

    /**
     * Returns true only when every rule was applied and the set was finished without an
     * UnableToRetransformException.
     */
    private boolean applyRules(Collection<TransformationRule> rules) {
        boolean bReturn = false;
        try {
            // Locking on this keeps two callers from each creating an applier, and keeps their
            // start and finish calls from interleaving on the shared one.
            synchronized (this) {
                boolean isNewRuleSet = false;
                if (ruleApplier == null) {
                    isNewRuleSet = true;
                    ruleApplier = new BCIRuleApplier(logger, bciEngine.get(), true);
                }

                // The first call opens a fresh set. Later calls, such as re-enabling after a
                // disable, modify the set the applier already holds.
                if (isNewRuleSet) {
                    ruleApplier.startApplyingNewSet();
                } else {
                    ruleApplier.startModifyingCurrentSet();
                }

                for (TransformationRule rule : rules) {
                    ruleApplier.applyInterceptor(rule);
                }

                // Finished the same way on both paths; if applyInterceptor throws, this is skipped
                // and the method returns false.
                ruleApplier.finishApplyingNewSet();
                bReturn = true;
            }
        } catch (UnableToRetransformException e) {
            // The exception reports itself through the logger, tagged with this class and method
            // name, and no exception reaches the caller.
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
        }

        logger.debug("Socket stats collection applyRules() for NetViz instrumentation");
        return bReturn;
    }

    /**
     * Acts only on a change of state. For example, the sequence enable, enable, disable, enable
     * applies the rules, does nothing, clears them, then applies them again through
     * startModifyingCurrentSet.
     */
    public void addOrRemoveRulesForSocket(boolean enabled) {
        if (!rulesApplied && enabled) {
            this.applyRules();
            // Set even if applying failed, because applyRules returns nothing here; a repeated
            // enable therefore will not retry.
            rulesApplied = true;
        } else if (rulesApplied && !enabled) {

            try {
                // An empty set is started and finished with no interceptors applied in between.
                ruleApplier.startApplyingNewSet();
                ruleApplier.finishApplyingNewSet();
            } catch (UnableToRetransformException e) {
                e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
            }

            // Cleared even when the retransform failed, so the next enable runs applyRules again.
            rulesApplied = false;
        }
    }

    private void applyExcludeOverride(SystemExcludeOverride excludeOverride) {
        // The engine is resolved on the first call here; each override is registered with the
        // transformation rule engine before being recorded.
        bciEngine.get().geTransformationRuleEngine().overrideSystemExclude(excludeOverride);
        setOfExcludeOverrides.add(excludeOverride);
    }

    /**
     * Matches read(ByteBuffer) returning int or read(ByteBuffer[], int, int) returning long.
     * Either signature passes the OR filter on classes tied to SocketChannel through the
     * superclass-name filter.
     */
    private ClassMethodFilter getNIOChannelReadFilter() {
        MethodSignature methodSignature = MethodFilterGenerator.convertToMethodSignature(new MethodInfo(READ,
                INT_TYPE, new String[]{JAVA_NIO_BYTE_BUFFER}));

        MethodSignature methodSignature1 = MethodFilterGenerator.convertToMethodSignature(new MethodInfo(READ,
                LONG, new String[]{JAVA_NIO_BYTE_BUFFER_ARRAY, INT_TYPE, INT_TYPE}));

        AMethodFilter methodFilter = new ORMethodFilter(new SingleSpecifiedMethodFilter(methodSignature), new SingleSpecifiedMethodFilter(methodSignature1));

        return new MatchSuperClassNameFilter(SOCKET_CHANNEL_CLASS_NAME, methodFilter);
    }

    /**
     * Same shape as the read filter: write(ByteBuffer) returning int or write(ByteBuffer[], int,
     * int) returning long, through the superclass-name filter on SocketChannel.
     */
    private ClassMethodFilter getNIOChannelWriteFilter() {
        MethodSignature methodSignature = MethodFilterGenerator.convertToMethodSignature(new MethodInfo(WRITE,
                INT_TYPE, new String[]{JAVA_NIO_BYTE_BUFFER}));

        MethodSignature methodSignature1 = MethodFilterGenerator.convertToMethodSignature(new MethodInfo(WRITE,
                LONG, new String[]{JAVA_NIO_BYTE_BUFFER_ARRAY, INT_TYPE, INT_TYPE}));

        AMethodFilter methodFilter = new ORMethodFilter(new SingleSpecifiedMethodFilter(methodSignature), new SingleSpecifiedMethodFilter(methodSignature1));

        return new MatchSuperClassNameFilter(SOCKET_CHANNEL_CLASS_NAME, methodFilter);
    }

    /**
     * Matches only read(byte[], int, int) returning int on the nested Socket input stream class,
     * named exactly.
     */
    private ClassMethodFilter getJava13SocketNIOReadFilter() {
        MethodSignature methodSignature = MethodFilterGenerator.convertToMethodSignature(new MethodInfo(READ,
                INT_TYPE, new String[]{BYTE_ARRAY, INT_TYPE, INT_TYPE}));
        AMethodFilter methodFilter = new SingleSpecifiedMethodFilter(methodSignature);

        return new MatchClassNameFilter(JAVA_13_SOCKET_READ_STREAM, methodFilter);
    }

    /**
     * Matches only write(byte[], int, int) returning void on the nested Socket output stream
     * class, named exactly.
     */
    private ClassMethodFilter getJava13SocketNIOWriteFilter() {
        MethodSignature methodSignature = MethodFilterGenerator.convertToMethodSignature(new MethodInfo(WRITE,
                VOID, new String[]{BYTE_ARRAY, INT_TYPE, INT_TYPE}));
        AMethodFilter methodFilter = new SingleSpecifiedMethodFilter(methodSignature);

        return new MatchClassNameFilter(JAVA_13_SOCKET_WRITE_STREAM, methodFilter);
    }

}
