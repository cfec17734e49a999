/*
 * Builds the bytecode transformation rules that instrument Kafka producer, consumer and Kafka
 * Streams classes, and installs or removes them on request. Two rule sets are built once as static
 * constants: one for producer and consumer entry points, and one for Streams internals. The
 * constructor wraps each set in its own applier from the injected factory, so the two can be
 * applied separately. apply() skips the Streams set when a system property turns it off.
 * bindInterceptors() registers interceptor instances taken from the injector with the fast
 * interceptor registry; the rules refer to interceptor classes by type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplierFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaRuleApplier implements IRuleApplier, KafkaConstants {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" + KafkaRuleApplier.class.getSimpleName());
    /**
     * Built during class initialization, so every KafkaRuleApplier instance shares these same rule
     * objects, and the set is created only once however many appliers are constructed.
     */
    private static final RuleSet RULES_SET = createKafkaRules();//kafka producer/consumer 规则
    /**
     * Kept apart from RULES_SET so that apply() can skip it alone, leaving producer and consumer
     * instrumentation in place.
     */
    private static final RuleSet KAFKA_STREAMS_RULES_SET = createKafkaStreamsRules();//kafka streams 规则，可通过系统属性关闭
    private final RuleSetApplier ruleSetApplier;
    private final RuleSetApplier kafkaStreamsRuleSetApplier;

    @Inject
    public KafkaRuleApplier(final IBCIEngineService bciEngineService, final RuleSetApplierFactory ruleSetApplierFactory) {
        // Each applier is bound to one rule set and to the same engine service. Both get their
        // logger from getLogger(), so a subclass override of that method affects both appliers.
        this.ruleSetApplier = ruleSetApplierFactory.create(this.getLogger(), bciEngineService, RULES_SET);
        this.kafkaStreamsRuleSetApplier = ruleSetApplierFactory.create(this.getLogger(), bciEngineService, KAFKA_STREAMS_RULES_SET);
    }

    @Override
    public void bindInterceptors() {
        // When the injector is null, no interceptor is bound and the method does nothing.
        final ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            // Thirteen interceptor instances are fetched from the injector, one per getter, and
            // each is registered with the fast interceptor registry.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaMarkerMethodInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaStreamMarkerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaStreamProcessStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaStreamProcessEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaConsumerExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getKafkaProducerExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaStreamsProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaConsumerV9LowLevelExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaIteratorInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaIteratorHasNextInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaConsumerV9LowLevelMethodInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaMDCInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.kafkaStreamsMDCInterceptor());
        }
    }

    @Override
    public void apply() {
        // The Streams rules go in first, and only when the property has not disabled them; the
        // producer and consumer rules are applied on every call.
        if (!this.isKafkaStreamsDisabledBySystemProperty()) {
            this.kafkaStreamsRuleSetApplier.applyRules();
        }
        this.ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        // Both sets are unapplied regardless of the system property, so the Streams set is
        // unapplied even when apply() skipped it.
        this.ruleSetApplier.unapplyRules();
        this.kafkaStreamsRuleSetApplier.unapplyRules();
    }

    protected boolean isKafkaStreamsDisabledBySystemProperty() {
        // An unset property falls back to the string "true", and true is also passed as the parse
        // fallback, so Streams stays enabled unless the property is set to a value that parses as
        // false. For example, the value "false" parses to false, this method returns true, and
        // apply() skips the Streams set.
        return !StringOperations.safeParseBoolean(SystemUtils.getProperty("appdynamics.kafka.streams.enabled", String.valueOf(true)), true);
    }

    //创建kafka producer/consumer的规则集
    private static RuleSet createKafkaRules() {
        // Producer and consumer rules go into one set, so they are always applied and unapplied
        // together under the name given to RuleSet.
        final Set<TransformationRule> rules = new HashSet<TransformationRule>();
        addKafkaProducerRules(rules);
        addKafkaConsumerRules(rules);
        return new RuleSet("Apache Kafka Rules", rules);
    }

    /**
     * create the rule set for kafka streams.
     */
    private static RuleSet createKafkaStreamsRules() {
        // Holds only the five Streams rules, which makes the system property switch affect nothing
        // else.
        final Set<TransformationRule> rules = new HashSet<TransformationRule>();
        addKafkaStreamRules(rules);
        return new RuleSet("Apache Kafka Streams Rules", rules);
    }

    /**
     * Adds five rules. StreamThread.runLoop gets the stream marker, PartitionGroup.nextRecord gets
     * the process-start interceptor and StreamTask.doProcess gets the process-end interceptor. The
     * producer's onSend gets the Streams producer interceptor, and StreamTask.process gets the
     * Streams MDC interceptor.
     */
    private static void addKafkaStreamRules(Set<TransformationRule> rules) {
        //定义StreamThread.runLoop处的拦截标记器
        String methodName = "runLoop";
        String returnType = "boolean";
        // runLoop is matched by its name and a boolean return type rather than by a parameter
        // list.
        MethodInfo methodInfo = new MethodInfo(methodName, returnType);
        MatchClassNameFilter streamThreadFilter = new MatchClassNameFilter("org.apache.kafka.streams.processor.internals.StreamThread", methodInfo);
        TransformationRule streamThreadRule = new TransformationRule(streamThreadFilter, KafkaStreamMarkerInterceptor.class);
        rules.add(streamThreadRule);
        //定义nextRecord处的拦截器
        MatchClassNameFilter partitionGroupFilter = new MatchClassNameFilter("org.apache.kafka.streams.processor.internals.PartitionGroup", new String[]{"nextRecord"});
        TransformationRule partitionGroupRule = new TransformationRule(partitionGroupFilter, KafkaStreamProcessStartInterceptor.class);
        rules.add(partitionGroupRule);
        //定义doProcess处的拦截器
        MatchClassNameFilter doProcessFilter = new MatchClassNameFilter("org.apache.kafka.streams.processor.internals.StreamTask", new String[]{"doProcess"});
        TransformationRule doProcessRule = new TransformationRule(doProcessFilter, KafkaStreamProcessEndInterceptor.class);
        rules.add(doProcessRule);
        //定义onSend处的拦截器
        MatchClassNameFilter onSendFilter = new MatchClassNameFilter("org.apache.kafka.clients.producer.internals.ProducerInterceptors", new String[]{"onSend"});
        // The hooked class belongs to the producer client rather than to Streams, yet the rule
        // sits in the Streams set, so it is installed only while Streams rules are enabled.
        TransformationRule onSendRule = new TransformationRule(onSendFilter, KafkaStreamsProducerInterceptor.class);
        rules.add(onSendRule);
        //定义StreamTask.process处的拦截器
        MatchClassNameFilter processFilter = new MatchClassNameFilter("org.apache.kafka.streams.processor.internals.StreamTask", new String[]{"process"});
        // StreamTask carries two rules, doProcess for the process-end interceptor and process for
        // the MDC interceptor, matched by method name.
        TransformationRule processRule = new TransformationRule(processFilter, KafkaStreamsMDCInterceptor.class);
        rules.add(processRule);
    }

    private static void addKafkaProducerRules(Set<TransformationRule> rules) {
        //KafkaProducer.send(ProducerRecord)
        String methodName = "send";
        // Both send overloads are matched by exact parameter types and share the same exit
        // interceptor, so whichever overload the application calls is caught.
        String[] paramsTypes = {"org.apache.kafka.clients.producer.ProducerRecord"};
        MethodInfo methodInfo = new MethodInfo(methodName, paramsTypes);
        MatchClassNameFilter sendRecordFilter = new MatchClassNameFilter("org.apache.kafka.clients.producer.KafkaProducer", methodInfo);
        TransformationRule sendRecordRule = new TransformationRule(sendRecordFilter, KafkaProducerExitInterceptor.class);
        rules.add(sendRecordRule);
        //KafkaProducer.send(ProducerRecord, Callback)
        String sendCallbackMethodName = "send";
        String[] sendCallbackParamsTypes = {"org.apache.kafka.clients.producer.ProducerRecord", "org.apache.kafka.clients.producer.Callback"};
        MethodInfo sendCallbackMethodInfo = new MethodInfo(sendCallbackMethodName, sendCallbackParamsTypes);
        MatchClassNameFilter sendCallbackFilter = new MatchClassNameFilter("org.apache.kafka.clients.producer.KafkaProducer", sendCallbackMethodInfo);
        TransformationRule sendCallbackRule = new TransformationRule(sendCallbackFilter, KafkaProducerExitInterceptor.class);
        rules.add(sendCallbackRule);
        //send与Callback.onCompletion之间的activity in process规则
        addKafkaProducerActivityInProcessRules(rules);
    }

    /**
     * send(ProducerRecord, Callback) gets a second rule here, so that overload carries both the
     * exit interceptor and the activity producer interceptor.
     */
    private static void addKafkaProducerActivityInProcessRules(Set<TransformationRule> rules) {
        String className = "org.apache.kafka.clients.producer.KafkaProducer";
        String methodName = "send";
        Class<? extends AMethodInterceptor> producerClass = ActivityInProcessProducerInterceptor.class;
        TransformationRule rule = addProducerActivityRule(className, methodName, producerClass);
        rules.add(rule);
        String callbackClassName = "org.apache.kafka.clients.producer.Callback";
        String callbackMethodName = "onCompletion";
        Class<? extends AMethodInterceptor> consumerClass = ActivityInProcessConsumerInterceptor.class;
        TransformationRule callbackRule = createConsumerActivityRule(callbackClassName, callbackMethodName, consumerClass);
        rules.add(callbackRule);
    }

    //为send(ProducerRecord, Callback)创建activity in process的producer端规则，以Callback参数作为关联对象
    private static TransformationRule addProducerActivityRule(String className, String methodName, Class<? extends AMethodInterceptor> producerClass) {
        // Only the two-argument send matches, since the correlation object comes from the Callback
        // argument.
        MethodInfo methodInfo = new MethodInfo(methodName, new String[]{"org.apache.kafka.clients.producer.ProducerRecord", "org.apache.kafka.clients.producer.Callback"});
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(className, methodInfo);
        // Gathers the argument at position 1, so for send(record, cb) the gathered object is cb.
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 1);
        ValidatorConfig kafkaProducerValidator = new ValidatorConfig();
        // The validator's single condition requires the gathered object's class to implement
        // Callback. It reuses the same gatherer config as the activity context, so for
        // send(record, cb) it is cb's class that gets checked.
        ClassMatchCondition matchCallBackImplementors = new ClassMatchCondition(POJOMatchType.IMPLEMENTS_INTERFACE, "org.apache.kafka.clients.producer.Callback");
        matchCallBackImplementors.setDataGathererConfig(dataGathererConfig);
        kafkaProducerValidator.setClassMatchConditions(new ClassMatchCondition[]{matchCallBackImplementors});
        // The producer context passes true for both flags and supplies the validator, whereas the
        // consumer context passes true, false and no validator.
        TransformationRule rule = new TransformationRule((ClassMethodFilter) classNameFilter, (Class) producerClass,
                (ATransformationRuleContext) CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, true, kafkaProducerValidator)
        );
        return rule;
    }

    //为Callback接口的实现方法创建activity in process的consumer端规则，以调用对象作为关联对象
    private static TransformationRule createConsumerActivityRule(String className, String methodName, Class<? extends AMethodInterceptor> consumerClass) {
        // Matches any implementation of the Callback interface whose method name equals
        // onCompletion exactly. The invoked object gathered there is the same instance the
        // producer rule took as send's second argument, and that shared object pairs each send
        // with its completion.
        MatchInterfaceFilter interfaceFilter = new MatchInterfaceFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
        TransformationRule rule = new TransformationRule((ClassMethodFilter) interfaceFilter, (Class) consumerClass,
                (ATransformationRuleContext) CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null)
        );
        return rule;
    }

    //kafka consumer端的规则
    private static void addKafkaConsumerRules(Set<TransformationRule> rules) {
        // For Spring
        MatchClassNameFilter listenerFilter = new MatchClassNameFilter("org.springframework.kafka.listener.KafkaMessageListenerContainer$ListenerConsumer", new String[]{"invokeListener"});
        // The consumer side covers a Spring listener marker, KafkaConsumer.poll, the
        // ConsumerRecord constructor, the low-level fetch classes and two iterator families with
        // next and hasNext hooks.
        TransformationRule listenerRule = new TransformationRule(listenerFilter, KafkaMarkerMethodInterceptor.class);
        rules.add(listenerRule);
        //KafkaConsumer.poll
        MatchClassNameFilter pollFilter = new MatchClassNameFilter("org.apache.kafka.clients.consumer.KafkaConsumer", new String[]{"poll"});
        // poll is matched by name only, so each poll overload gets the MDC interceptor.
        TransformationRule pollRule = new TransformationRule(pollFilter, KafkaMDCInterceptor.class);
        rules.add(pollRule);
        //ConsumerRecord的构造方法
        MatchClassNameFilter consumerRecordFilter = new MatchClassNameFilter("org.apache.kafka.clients.consumer.ConsumerRecord", new String[]{"<init>"});
        // "<init>" is the JVM name for constructors, so ConsumerRecord constructors are hooked as
        // each record is built.
        TransformationRule consumerRecordRule = new TransformationRule(consumerRecordFilter, KafkaConsumerExitInterceptor.class);
        rules.add(consumerRecordRule);
        //底层consumer API
        Class<KafkaConsumerV9LowLevelExitInterceptor> interceptor;
        // The class name is matched exactly, including its $-separated nested parts, and its apply
        // method gets the low-level exit interceptor.
        MatchClassNameFilter fetchResponseFilter = new MatchClassNameFilter("kafka.api.FetchResponse$$anonfun$dataGroupedByTopic$1", new String[]{"apply"});
        interceptor = KafkaConsumerV9LowLevelExitInterceptor.class;
        TransformationRule fetchResponseRule = new TransformationRule(fetchResponseFilter, interceptor);
        rules.add(fetchResponseRule);
        MatchClassNameFilter simpleConsumerFetchFilter = new MatchClassNameFilter("kafka.consumer.SimpleConsumer", new String[]{"fetch"});
        TransformationRule simpleConsumerFetchRule = new TransformationRule(simpleConsumerFetchFilter, KafkaConsumerV9LowLevelMethodInterceptor.class);
        rules.add(simpleConsumerFetchRule);
        // next and hasNext get separate interceptors. The same two interceptors are reused for
        // ConsumerIterator.next and IteratorTemplate.hasNext, so both iterator families feed the
        // same handlers.
        MatchClassNameFilter abstractIteratorNextFilter = new MatchClassNameFilter("org.apache.kafka.common.utils.AbstractIterator", new String[]{"next"});
        TransformationRule abstractIteratorNextRule = new TransformationRule(abstractIteratorNextFilter, KafkaIteratorInterceptor.class);
        rules.add(abstractIteratorNextRule);
        MatchClassNameFilter abstractIteratorHasNextFilter = new MatchClassNameFilter("org.apache.kafka.common.utils.AbstractIterator", new String[]{"hasNext"});
        TransformationRule abstractIteratorHasNextRule = new TransformationRule(abstractIteratorHasNextFilter, KafkaIteratorHasNextInterceptor.class);
        rules.add(abstractIteratorHasNextRule);
        MatchClassNameFilter consumerIteratorNextFilter = new MatchClassNameFilter("kafka.consumer.ConsumerIterator", new String[]{"next"});
        TransformationRule consumerIteratorNextRule = new TransformationRule(consumerIteratorNextFilter, KafkaIteratorInterceptor.class);
        rules.add(consumerIteratorNextRule);
        MatchClassNameFilter iteratorTemplateHasNextFilter = new MatchClassNameFilter("kafka.utils.IteratorTemplate", new String[]{"hasNext"});
        TransformationRule iteratorTemplateHasNextRule = new TransformationRule(iteratorTemplateHasNextFilter, KafkaIteratorHasNextInterceptor.class);
        rules.add(iteratorTemplateHasNextRule);
    }

    /**
     * Called from the constructor, so an override takes effect for both appliers; by default it
     * returns the static logger shared by all instances.
     */
    protected IADLogger getLogger() {
        return logger;
    }
}
