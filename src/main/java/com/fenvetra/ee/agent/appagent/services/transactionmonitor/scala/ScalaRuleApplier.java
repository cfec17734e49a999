package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.GenericConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpMultiNodeCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestRetrieverInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpSingleNodeCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayForScalaRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayErrorCodeInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Rules of the Scala stack, applied by the servlet rule applier:
 * <ul>
 * <li>Play (the {@link PlayForScalaRules}), when Play monitoring is on;</li>
 * <li>local Akka actors: the sending transaction continues where the actor processes the message
 * (<code>ActorCell.sendMessage(Envelope)</code> produces, <code>ActorCell.invoke(Envelope)</code> consumes, the envelope
 * correlating them);</li>
 * <li>Scala and Play 2.1.1 fork-join pools: a task submitted with <code>ForkJoinPool.execute</code> continues the
 * submitting transaction where a worker runs it (<code>ForkJoinTask.doExec</code>);</li>
 * <li>Akka remoting: sends to remote actors are exits (Akka 2.0/2.1 <code>RemoteTransport.send</code>; Akka 2.2+
 * <code>EndpointWriter.writeSend</code>, reached from <code>RemoteActorRef.$bang</code> by in-process correlation of the
 * message), received remote messages are entry points (<code>DefaultMessageDispatcher.dispatch</code>);</li>
 * <li>Akka HTTP: the server request starts at <code>RequestContextImpl</code>'s construction, its transaction moves to
 * the response created while <code>complete</code> runs and ends when the route's <code>RouteResult$Complete</code> or the
 * response rendering context is built; responses report their status; client requests are exits;</li>
 * <li>spray-can: the server request starts with its open request and responses report their status.</li>
 * </ul>
 * Local actor and remote rules follow the {@link AkkaConfiguration} node properties at the time the rules are applied.
 */
@Singleton
public class ScalaRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.ScalaRuleApplier");
    static final String RULE_CONTEXT = "Scala";

    private final IBCIEngineService bciEngine;
    private final PlayConfiguration playConfiguration;
    private final AkkaConfiguration akkaConfiguration;
    private final RuleSetApplier playRuleApplier;
    /**
     * Built on the first apply and then reused, so unapply removes the very rules that were
     * applied. AkkaConfiguration is therefore read only once: later changes to its properties do
     * not alter this rule set.
     */
    private RuleSetApplier scalaRuleApplier;

    @Inject
    public ScalaRuleApplier(IBCIEngineService bciEngine, PlayConfiguration playConfiguration, AkkaConfiguration akkaConfiguration) {
        this.bciEngine = bciEngine;
        this.playConfiguration = playConfiguration;
        this.akkaConfiguration = akkaConfiguration;
        // Built eagerly; whether the rules are applied is decided again on each apply.
        this.playRuleApplier = new RuleSetApplier(logger, bciEngine, new PlayForScalaRules().getRuleSet());
    }

    @Override
    public void bindInterceptors() {
        // Without an injector nothing is bound and the method returns silently.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger == null) {
            return;
        }
        // Play
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.messageReceivedEntryPointInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.playAsyncEntryMarkerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.playAsyncContextCompletionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.playPre25AsyncContextCompletionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.playResponseInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.playNettyResponseInterceptor());
        // local actors and fork-join pools
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaLocalActorProducerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaLocalActorConsumerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaLocalActorProducerDataCollectorInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.forkJoinTaskProducer());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.forkJoinTaskConsumer());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.play211ForkJoinTaskProducer());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.play211ForkJoinTaskConsumer());
        // remoting
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaExitPointInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akka220HeaderPropagationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akka220RemoteProtocolTransactionDecorator());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akka220RemoteActorIncomingCorrelationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaMessageDeserializerInterceptor());
        // Akka HTTP
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getAkkaHttpStartInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpRequestRetrieverInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpRequestStashInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpStashInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpResponseInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpErrorCodeInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getAkkaHttpCompletionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getAkkaAsyncMultiNodeHttpCompletionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpStreamEntryStartInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpStreamEntryCompletionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.akkaHttpExitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncAkkaHttpExitStartInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncAkkaHttpExitEndInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncAkka25HttpExitEndInterceptor());
        // spray
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.sprayEntryStartInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.sprayEntryCompletionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.sprayErrorCodeInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.sprayExitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncSprayExitStartInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncSprayExitEndInterceptor());
        // the generic consumer continues the remote send on the endpoint writer thread
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.genericConsumerInterceptor());
    }

    @Override
    public synchronized void apply() {
        // A missing Play configuration counts as enabled.
        if (playConfiguration == null || playConfiguration.isPlayEnabled()) {
            playRuleApplier.applyRules();
        } else {
            logger.info("Play monitoring is disabled; Play rules are not applied");
        }
        if (scalaRuleApplier == null) {
            scalaRuleApplier = new RuleSetApplier(logger, bciEngine, createRuleSet());
        }
        scalaRuleApplier.applyRules();
    }

    @Override
    public synchronized void unapply() {
        // Called even when Play was disabled at apply time.
        playRuleApplier.unapplyRules();
        // Null only while apply has never run.
        if (scalaRuleApplier != null) {
            scalaRuleApplier.unapplyRules();
        }
    }

    RuleSet createRuleSet() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // A missing Akka configuration enables every group. Local actors and both fork-join pools
        // share the local correlation switch, while Akka HTTP and spray rules are always included.
        if (akkaConfiguration == null || akkaConfiguration.isLocalActorCorrelationEnabled()) {
            addLocalActorRules(rules);
            // Scala's own pool and the pool under akka.dispatch each get their own producer and
            // consumer classes, so every rule keeps a distinct interceptor ID.
            addForkJoinRules(rules, "scala.concurrent.forkjoin.ForkJoinPool", "scala.concurrent.forkjoin.ForkJoinTask",
                    ForkJoinTaskProducer.class, ForkJoinTaskConsumer.class);
            addForkJoinRules(rules, "akka.dispatch.forkjoin.ForkJoinPool", "akka.dispatch.forkjoin.ForkJoinTask",
                    Play211ForkJoinTaskProducer.class, Play211ForkJoinTaskConsumer.class);
        }
        if (akkaConfiguration == null || akkaConfiguration.isRemoteMonitoringEnabled()) {
            addRemoteRules(rules);
        }
        addAkkaHttpRules(rules);
        addSprayRules(rules);
        return new RuleSet(RULE_CONTEXT, rules);
    }

    /**
     * Matches the class by name and the method by exact name, with any signature. "<init>" selects
     * constructors.
     */
    private static TransformationRule rule(String className, String methodName, Class<?> interceptor) {
        return new TransformationRule(new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName)), interceptor);
    }

    private static void addLocalActorRules(Set<TransformationRule> rules) {
        // Both sides gather argument 0, the Envelope, so the producer's mark and the consumer's
        // lookup use the same object. Throughout this class, producing rules pass false and
        // consuming rules pass true as the second argument.
        MethodInvocationDataGathererConfig envelope = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        // Unlike rule(), these MethodInfo filters also require a single Envelope parameter.
        MethodInfo sendMessage = new MethodInfo("sendMessage", new String[]{"akka.dispatch.Envelope"});
        MethodInfo invoke = new MethodInfo("invoke", new String[]{"akka.dispatch.Envelope"});
        rules.add(new TransformationRule(new MatchClassNameFilter("akka.actor.ActorCell", sendMessage), AkkaLocalActorProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(envelope, false, false, null)));
        // A second rule on the same method, so both the producer and the data collector run on
        // each sendMessage.
        rules.add(new TransformationRule(new MatchClassNameFilter("akka.actor.ActorCell", sendMessage), AkkaLocalActorProducerDataCollectorInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter("akka.actor.ActorCell", invoke), AkkaLocalActorConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(envelope, true, false, null)));
    }

    private static void addForkJoinRules(Set<TransformationRule> rules, String poolClass, String taskClass,
                                         Class<?> producer, Class<?> consumer) {
        // The producer takes execute's argument 0, the submitted task. The consumer takes the
        // invoked object of doExec, which is that same task.
        MethodInvocationDataGathererConfig task = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        MethodInvocationDataGathererConfig self = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
        rules.add(new TransformationRule(new MatchClassNameFilter(poolClass, new StringMatchBoot(StringMatchBootType.EQUALS, "execute")), producer,
                CustomActivityContextHelper.createCustomActivityContext(task, false, false, null)));
        rules.add(new TransformationRule(new MatchClassNameFilter(taskClass, new StringMatchBoot(StringMatchBootType.EQUALS, "doExec")), consumer,
                CustomActivityContextHelper.createCustomActivityContext(self, true, false, null)));
    }

    private static void addRemoteRules(Set<TransformationRule> rules) {
        // Akka 2.0/2.1: the send runs on the sending thread.
        rules.add(rule("akka.remote.RemoteTransport", "send", AkkaExitPointInterceptor.class));
        // Akka 2.2+: the message travels from the sender to the endpoint writer, where the exit is written.
        MethodInvocationDataGathererConfig message = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        rules.add(new TransformationRule(new MatchClassNameFilter("akka.remote.RemoteActorRef", new StringMatchBoot(StringMatchBootType.EQUALS, "$bang")),
                Akka220HeaderPropagationInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(message, false, false, null)));
        MethodInvocationDataGathererConfig sentMessage = MIDCUtils.createPositionDataGathererConfig(new String[]{"message"}, 0);
        rules.add(new TransformationRule(new MatchClassNameFilter("akka.remote.EndpointWriter", new StringMatchBoot(StringMatchBootType.EQUALS, "writeSend")),
                GenericConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(sentMessage, true, false, null)));
        // writeSend carries both the generic consumer and this decorator.
        rules.add(rule("akka.remote.EndpointWriter", "writeSend", Akka220RemoteProtocolTransactionDecorator.class));
        // received messages
        rules.add(rule("akka.remote.DefaultMessageDispatcher", "dispatch", Akka220RemoteActorIncomingCorrelationInterceptor.class));
        // The trailing $ names the class of the Scala object MessageSerializer.
        rules.add(rule("akka.remote.MessageSerializer$", "deserialize", AkkaMessageDeserializerInterceptor.class));
    }

    private static void addAkkaHttpRules(Set<TransformationRule> rules) {
        rules.add(rule("akka.http.scaladsl.server.RequestContextImpl", "<init>", AkkaHttpEntryStartInterceptor.class));
        rules.add(rule("akka.http.scaladsl.server.RequestContextImpl", "complete", AkkaHttpRequestRetrieverInterceptor.class));
        // HttpResponse construction carries two rules: this one and the error code rule below.
        rules.add(rule("akka.http.scaladsl.model.HttpResponse", "<init>", AkkaHttpResponseInterceptor.class));
        rules.add(rule("akka.http.scaladsl.model.HttpResponse", "<init>", AkkaHttpErrorCodeInterceptor.class));
        rules.add(rule("akka.http.scaladsl.server.RouteResult$Complete", "<init>", AkkaHttpMultiNodeCompletionInterceptor.class));
        rules.add(rule("akka.http.impl.engine.rendering.ResponseRenderingContext", "<init>", AkkaHttpSingleNodeCompletionInterceptor.class));
        rules.add(rule("akka.http.impl.engine.client.PoolInterfaceActor", "dispatchRequest", AkkaHttpExitInterceptor.class));
    }

    private static void addSprayRules(Set<TransformationRule> rules) {
        rules.add(rule("spray.can.server.OpenRequestComponent$DefaultOpenRequest", "<init>", SprayEntryStartInterceptor.class));
        rules.add(rule("spray.http.HttpResponse", "<init>", SprayErrorCodeInterceptor.class));
    }
}
