/*
 * Declares, as one package-private contract, no-argument accessors through which kernel code can
 * reach agent components. These include JMX, monitoring and resource services, configuration
 * holders, rule appliers, and many interceptor, decorator and reflector types for servlet, Netty,
 * Vert.x, Akka, Kafka, JMS, MongoDB, gRPC, OkHttp and other stacks. The interface holds no fields,
 * default methods or state, so the implementing object alone decides how each returned component
 * is built, cached or shared between calls. Java gives declaration order no meaning, so no call
 * order is imposed here, and the grouping by technology only helps reading. Every return type is
 * written fully qualified, which is why the package declaration is followed by no imports.
 */
package com.fenvetra.ee.agent.appagent.kernel;

/**
 * The interface has no access modifier, so only types in the kernel package can name it in an
 * implements clause or a variable declaration. Any non-abstract implementer must give a body for
 * every declaration below. Adding an accessor therefore breaks compilation of each implementing
 * class until it gains a matching method, and removing one breaks every caller that still uses it.
 * No declaration lists a checked exception, so an implementation cannot throw one from these
 * accessors.
 */
interface ServiceComponentJavaOnly {
    /**
     * Accessor names mix a get prefix, as in getJMXService, with bare names, as in
     * infinispanConfiguration. Java attaches no meaning to either style, but an implementing
     * method must use exactly the spelling declared here; otherwise it becomes an unrelated new
     * method and the class stays unimplemented. An implementation may narrow the return type to a
     * subclass of the declared one, since Java allows covariant returns.
     */
    public com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService getJMXService();
/**
 * InstrumentationSdkPluginManager lives in this same kernel package, yet it is still written with
 * its full name like every other return type; the simple name would compile equally well here.
 */
public com.fenvetra.ee.agent.appagent.kernel.InstrumentationSdkPluginManager getInstrumentationSdkPluginManager();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanConfiguration infinispanConfiguration();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor servletInterceptor();
/**
 * The producer and consumer interceptors come from the same common.activity package and are
 * declared next to each other, and GenericConsumerInterceptor from that package appears near the
 * end. Nothing in this interface links the returned objects, so any cooperation between them
 * depends on the implementing class and on the code that uses them.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor activityInProcessProducerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor activityInProcessConsumerInterceptor();
/**
 * Types from the async.correlation package and its flow subpackage are split into two runs, here
 * and again a few declarations later after the RxJava, API HTTP and OpenTracing entries. A search
 * by package finds every announcement, cancellation, execution, suppression and shutdown type,
 * whereas reading only this run misses the Arg1, Callee, Versatile and Inconclusive variants.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCaptureSuppressionInterceptor asyncCaptureSuppressionInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionBeginInterceptor asyncFlowSubscriptionBeginInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionCancellationInterceptor asyncFlowSubscriptionCancellationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionEndInterceptor asyncFlowSubscriptionEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskCalleeCancellationInterceptor asyncTaskCalleeCancellationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskExecutionInterceptor asyncTaskExecutionInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.DelegateAsyncTaskAnnouncementInterceptor delegateAsyncTaskAnnouncementInterceptor();
/**
 * RxJavaSubscriptionInterceptor comes from an rxjava.v1 package. The RxJava2 producer and consumer
 * types come from rxjava.v2, and RxJavaRuleApplier comes from the plain rxjava package, all
 * declared far below. Each of the three packages is reached only through its own accessors.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1.RxJavaSubscriptionInterceptor rxJavaSubscriptionInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiHttpHelper apiHttpHelper();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorHelper currentSegmentDataProcessorHelper();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OpenTracingNotificationHandler openTracingNotificationHandler();
/**
 * The method is named apiHttpTransactionNaming but returns ApiHttpEntryNaming. Callers find it
 * under the method name, while implementers must return the type written here, so a text search
 * for one name does not find the other.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ApiHttpEntryNaming apiHttpTransactionNaming();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskAnnouncementVersatileInterceptor asyncTaskAnnouncementVersatileInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskArg1AnnouncementInterceptor asyncTaskArg1AnnouncementInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskCalleeAnnouncementInterceptor asyncTaskCalleeAnnouncementInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskArg1CancellationInterceptor asyncTaskArg1CancellationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskInconclusiveExecutionInterceptor asyncTaskInconclusiveExecutionInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ThreadPoolShutdownInterceptor threadPoolShutdownInterceptor();
/**
 * jerseySplitInterceptor returns GlassfishJerseySplitInterceptor, while its neighbours return
 * JaxRSIdentificationInterceptor and SunJerseyInterceptor from the same webservices.jaxrs package.
 * The accessor name leaves out the Glassfish part of its type name.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.GlassfishJerseySplitInterceptor jerseySplitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRSIdentificationInterceptor jaxrsIdentificationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.SunJerseyInterceptor sunJerseyInterceptor();
/**
 * The Infinispan entry and exit interceptor types share the grid.infinispan package with the
 * InfinispanConfiguration returned near the top, but the configuration accessor is declared apart
 * from them.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanEntryInterceptor infinispanEntryInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanExitInterceptor infinispanExitInterceptor();
/**
 * AgentSelfMonitoringManager comes from the com.fenvetra.ee.util tree rather than the
 * agent.appagent tree, so the interface spans more than one package hierarchy. The same holds
 * later for AgentReflectionUtility and for the agent.util types such as
 * BoundedCollectionConfigManager and ThreadArrayCleanupDaemon.
 */
public com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager agentSelfMonitoringManager();
public com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceNameManager getSelfServiceNameManager();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.ESBRuleApplier esbRuleApplier();
/**
 * From here through the Micronaut-on-Netty entries, return types come from four packages: netty,
 * netty.v3, netty.v4 and netty.v4.micronaut. The version-neutral netty types are
 * NettyConfiguration, NettyHttpResponseReflector, the channel pipeline producer and consumer
 * interceptors, and NettyMarkerInterceptor. They sit among the versioned ones, so the package, not
 * the position, tells which Netty generation a type belongs to.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3RuleApplier nettyV3RuleApplier();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3ExitInterceptor nettyV3ExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3EntryInterceptor nettyV3EntryInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration nettyConfiguration();
/**
 * nettyHttpRequestReflector has no version in its name but returns NettyV3HttpRequestReflector.
 * Two declarations later, nettyHttpResponseReflector returns the version-neutral
 * NettyHttpResponseReflector, so these look-alike accessors return types from different packages.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3HttpRequestReflector nettyHttpRequestReflector();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3SslMethodInterceptor nettyV3SslMethodInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector nettyHttpResponseReflector();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineProducerInterceptor nettyChannelPipelineProducerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineConsumerInterceptor nettyChannelPipelineConsumerInterceptor();
/**
 * Netty v4 accessors come in two runs, each led by its own rule applier type.
 * NettyV4EntryRuleApplier is followed by the entry, async completion, producer, consumer, error
 * code and completion error interceptors. NettyV4ExitRuleApplier is followed by the exit producer,
 * consumer, failure, start, end, marker and error code interceptors.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryRuleApplier nettyV4EntryRuleApplier();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryInterceptor nettyV4EntryInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4AsyncEntryCompletionInterceptor nettyV4AsyncEntryCompletionInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ProducerInterceptor nettyV4ProducerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ConsumerInterceptor nettyV4ConsumerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ErrorCodeInterceptor nettyV4ErrorCodeInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4AsyncEntryCompletionErrorInterceptor nettyV4AsyncEntryCompletionErrorInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitRuleApplier nettyV4ExitRuleApplier();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitProducerInterceptor nettyV4ExitProducerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitConsumerInterceptor nettyV4ExitConsumerInterceptor();
/**
 * The connect-failed and resolver-failed consumer interceptors have fully qualified names of their
 * own, distinct from NettyV4ExitConsumerInterceptor. Each therefore needs its own accessor and its
 * own implementation.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ConnectFailedExitConsumerInterceptor nettyV4ConnectFailedExitConsumerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ResolverFailedExitConsumerInterceptor nettyV4ResolverFailedExitConsumerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitInterceptor nettyV4ExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitHttpErrorCodeInterceptor nettyV4ExitHttpErrorCodeInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitStartInterceptor nettyV4ExitStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitEndInterceptor nettyV4ExitEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitMarkerInterceptor nettyV4ExitMarkerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyMarkerInterceptor nettyMarkerInterceptor();
/**
 * GenericNettyV4EntryInterceptor and NettyV4EntryInterceptor are different types in the same
 * netty.v4 package, each with its own accessor.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.GenericNettyV4EntryInterceptor genericNettyV4EntryInterceptor();
/**
 * Micronaut types come from two places: netty.v4.micronaut here, which holds an unversioned and a
 * Micronaut4 entry interceptor plus exit producer and consumer types, and a top-level micronaut
 * package further down. That package has its own MicronautHttpEntryInterceptor, error code
 * interceptor and rule applier. The simple names are close, so the package decides which one a
 * change touches.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautNettyHttpEntryInterceptor micronautNettyHttpEntryInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.Micronaut4NettyHttpEntryInterceptor micronaut4NettyHttpEntryInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautExitProducerInterceptor micronautExitProducerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautExitConsumerInterceptor micronautExitConsumerInterceptor();
/**
 * The Play entry, completion, marker and response types come from scala.play, while
 * PlayConfiguration comes from the enclosing scala package.
 * PlayPre25AsyncContextCompletionInterceptor is a type separate from
 * PlayAsyncContextCompletionInterceptor, and each has its own accessor.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.MessageReceivedEntryPointInterceptor messageReceivedEntryPointInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayAsyncContextCompletionInterceptor playAsyncContextCompletionInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayPre25AsyncContextCompletionInterceptor playPre25AsyncContextCompletionInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayAsyncEntryMarkerInterceptor playAsyncEntryMarkerInterceptor();
/**
 * The three Quarkus RESTEasy types (entry start, entry end and error code) come from
 * quarkus.resteasy. QuarkusResteasyRuleApplier from that package, together with QuarkusRuleApplier
 * and QuarkusScheduledInterceptor from the plain quarkus package, are declared near the end.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy.QuarkusAsyncEntryStartInterceptor quarkusAsyncEntryStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy.QuarkusAsyncEntryEndInterceptor quarkusAsyncEntryEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy.QuarkusHttpErrorCodeInterceptor quarkusHttpErrorCodeInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration playConfiguration();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayResponseInterceptor playResponseInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayNettyResponseInterceptor playNettyResponseInterceptor();
/**
 * AkkaLocalActorProducerInterceptor and ForkJoinTaskProducer are declared here. Their like-named
 * consumer types, AkkaLocalActorConsumerInterceptor and ForkJoinTaskConsumer, come much later, so
 * the two halves of each named pair are far apart in this list.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorProducerInterceptor akkaLocalActorProducerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskProducer forkJoinTaskProducer();
/**
 * The Ribbon start and end types are bare-named accessors, but the error interceptor uses a get
 * prefix. RibbonHttpExitInterceptor (also get-prefixed) and RibbonConsumerInterceptor appear
 * further down, all in http.correlation.ribbon.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.AsyncRibbonExitPointStartInterceptor asyncRibbonExitPointStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.AsyncRibbonExitPointEndInterceptor asyncRibbonExitPointEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonErrorInterceptor getRibbonErrorInterceptor();
public com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService getMultiAgentManagerService();
/**
 * Kafka types all come from the kafka package but are spread across many places in the list.
 * Configuration and producer accessors carry a get prefix (getKafkaConfiguration,
 * getKafkaStreamsConfiguration, getKafkaProducerExitInterceptor), while iterator, consumer,
 * marker, stream and MDC interceptors use bare names.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConfiguration getKafkaConfiguration();
/**
 * The JDBC bind interceptor is reached through a get-prefixed accessor, and the JDBCReflector from
 * the same jdbc package is reached later through getJdbcReflector.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.PreparedStatementBindInterceptor getPreparedStatementBindInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryStartInterceptor vertxHttpEntryStartInterceptor();
/**
 * vertxHttpMarkerInterceptor returns VertxHttpEntryMarkerInterceptor from vertx.http.entry, while
 * vertxMarkerInterceptor below returns VertxMarkerInterceptor from vertx.http. These are two
 * different marker types with near-identical accessor names.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryMarkerInterceptor vertxHttpMarkerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryCompletionInterceptor vertxHttpEntryCompletionInterceptor();
/**
 * The accessor spells "producer" with a lowercase p, unlike its type
 * Vertx36PlusInProcessProducerInterceptor. An implementing method must copy this exact casing to
 * count as an implementation.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.Vertx36PlusInProcessProducerInterceptor vertx36PlusInProcessproducerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxHttpExitInterceptor vertxHttpExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpErrorCodeInterceptor vertxHttpErrorCodeInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpStatusCodeConsumerInterceptor vertxHttpStatusCodeConsumerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpURITrackingProducerInterceptor vertxHttpUriTrackingProducerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxMarkerInterceptor vertxMarkerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxClientConsumerInterceptor vertxClientConsumerInterceptor();
/**
 * Vert.x message types come from vertx.message and vertx.message.v4.
 * VertxMessageAsyncReplyExitInterceptor belongs to the v4 package although its name carries no V4.
 * vertxV4MessageReplyEntryPoint returns VertxV4MessageReplyEntryPointInterceptor without
 * "Interceptor" in the accessor name.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryInterceptor vertxMessageEntryInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageExitInterceptor vertxMessageExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageAsyncExitInterceptor vertxMessageAsyncExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4.VertxV4MessageEntryInterceptor vertxV4MessageEntryInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4.VertxV4MessageReplyEntryPointInterceptor vertxV4MessageReplyEntryPoint();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4.VertxMessageAsyncReplyExitInterceptor vertxMessageAsyncReplyExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4.VertxV4MessageReplyExitInterceptor vertxV4MessageReplyExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4.VertxV4MessageRuleApplier vertxV4MessageRuleApplier();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageRuleApplier vertxMessageRuleApplier();
/**
 * VertxMessageExitTypeConfiguration is reached by a bare name here. The related
 * VertxMessageEntryConfiguration and VertxHttpConfiguration are reached later through get-prefixed
 * accessors.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageExitTypeConfiguration vertxMessageExitTypeConfiguration();
/**
 * The four Vert.x database types, covering exit, exit start, exit end and in-process consumer,
 * come from vertx.db.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db.VertxDBExitInterceptor vertxDBExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db.VertxDBExitStartInterceptor vertxDBExitStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db.VertxDBExitEndInterceptor vertxDBExitEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db.VertxDBInProcessConsumerInterceptor vertxDBInProcessConsumerInterceptor();
/**
 * ScalaRuleApplier and the two Play 2.11 fork-join types come from the scala package. The
 * unversioned ForkJoinTaskProducer and ForkJoinTaskConsumer from the same package are separate
 * types.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaRuleApplier scalaRuleApplier();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Play211ForkJoinTaskConsumer play211ForkJoinTaskConsumer();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Play211ForkJoinTaskProducer play211ForkJoinTaskProducer();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaIteratorInterceptor kafkaIteratorInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaIteratorHasNextInterceptor kafkaIteratorHasNextInterceptor();
/**
 * Akka HTTP exit accessors return one synchronous exit type, one async start type and two async
 * end types. AsyncAkkaHttpExitEndInterceptor and AsyncAkka25HttpExitEndInterceptor are distinct,
 * so each needs its own implementation.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpExitInterceptor akkaHttpExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkkaHttpExitStartInterceptor asyncAkkaHttpExitStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkkaHttpExitEndInterceptor asyncAkkaHttpExitEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkka25HttpExitEndInterceptor asyncAkka25HttpExitEndInterceptor();

/**
 * JBossEUMContextInterceptor sits among the Akka entries, but its package is eum.interceptors. The
 * other types from that package (the common, Jetty, no-args and response marker interceptors) are
 * declared near the end.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JBossEUMContextInterceptor jBossEUMContextInterceptor();

/**
 * Five Akka HTTP types from scala.akkahttp cover error code, response, stash, request retrieval
 * and request stash. The entry start and completion types from the same package come later behind
 * get-prefixed accessors.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpErrorCodeInterceptor akkaHttpErrorCodeInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseInterceptor akkaHttpResponseInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpStashInterceptor akkaHttpStashInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestRetrieverInterceptor akkaHttpRequestRetrieverInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestStashInterceptor akkaHttpRequestStashInterceptor();

/**
 * The stream entry start and completion types come from the scala.akkahttp.stream subpackage. They
 * are distinct from AkkaHttpEntryStartInterceptor and the multi-node and single-node completion
 * types in scala.akkahttp.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamEntryStartInterceptor akkaHttpStreamEntryStartInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamEntryCompletionInterceptor akkaHttpStreamEntryCompletionInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorConsumerInterceptor akkaLocalActorConsumerInterceptor();
/**
 * The Akka220 header propagation, remote protocol decorator and remote incoming correlation types
 * come from the scala package and carry 220 in their names. The unversioned
 * AkkaExitPointInterceptor and AkkaLocalActorProducerDataCollectorInterceptor sit between them.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220HeaderPropagationInterceptor akka220HeaderPropagationInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaExitPointInterceptor akkaExitPointInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorProducerDataCollectorInterceptor akkaLocalActorProducerDataCollectorInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220RemoteProtocolTransactionDecorator akka220RemoteProtocolTransactionDecorator();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220RemoteActorIncomingCorrelationInterceptor akka220RemoteActorIncomingCorrelationInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaMessageDeserializerInterceptor akkaMessageDeserializerInterceptor();

/**
 * AkkaConfiguration comes from scala.akka, a different package from the scala package that holds
 * most Akka interceptor types above.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration akkaConfiguration();

/**
 * The Jakarta messaging types come from jms.jakarta and include two rule applier types, one for
 * errors and one for exits, plus exit point, exit-with-destination and listener interceptors. The
 * jms package just below declares like-named JMSExitPointInterceptor,
 * JMSExitPointWithDestinationInterceptor and MessageListenerInterceptor, which are distinct types
 * with their own accessors.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta.JakartaMessagingErrorRuleApplier jakartaMessagingErrorRuleApplier();


public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta.JakartaMessagingExitRuleApplier jakartaMessagingExitRuleApplier();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta.JakartaMessagingExitPointInterceptor jakartaMessagingExitPointInterceptor();


public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta.JakartaMessagingExitPointWithDestinationInterceptor jakartaMessagingExitPointWithDestinationInterceptor();


public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta.JakartaMessageListenerInterceptor jakartaMessageListenerInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointInterceptor jmsExitPointInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageConfiguration jmsMessageConfiguration();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MessageListenerInterceptor messageListenerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.CompletionListenerInterceptor completionListenerInterceptor();
/**
 * TibcoSoapEntryPointInterceptor comes from webservices.tibco even though it sits among the JMS
 * entries. TibcoHttpEntryPointInterceptor from that package is reached later through a
 * get-prefixed accessor.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoSoapEntryPointInterceptor tibcoSoapEntryPointInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointWithDestinationInterceptor jmsExitPointWithDestinationInterceptor();
/**
 * The IBM MQ related types are spread out: the put exit interceptor here, the entry marker and get
 * entry-exit interceptors further down in jms, and MQHostResolver in jms.host.wmq behind
 * getMQHostResolver.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQPutExitPointInterceptor wmqPutExitPointInterceptor();
/**
 * The two Kafka consumer V9 low-level types, one for the method and one for the exit, are separate
 * from the unversioned KafkaConsumerExitInterceptor declared between them.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerV9LowLevelMethodInterceptor kafkaConsumerV9LowLevelMethodInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerExitInterceptor kafkaConsumerExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerV9LowLevelExitInterceptor kafkaConsumerV9LowLevelExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaStreamsConfiguration getKafkaStreamsConfiguration();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaStreamsProducerInterceptor kafkaStreamsProducerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaProducerExitInterceptor getKafkaProducerExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonConfiguration axonConfiguration();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonRuleApplier axonRuleApplier();
/**
 * This run covers web service client and service types across several packages: webservices.axis2,
 * webservices.axis, esb.synapse, webservices.cxf, webservices.jaxwsri and webservices.oc4j. Each
 * package keeps its own client or service type, so there is one accessor per framework and role.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2ServiceInterceptor axis2ServiceInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2RPCClientInterceptor axis2RPCClientInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2WorkerCorrelationInterceptor axis2WorkerCorrelationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisClientInterceptor axisClientInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseWebServiceInterceptor synapseWebServiceInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpCorrelationInterceptor synapseHttpCorrelationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFClientInterceptor cxfClientInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFServiceInterceptor cxfServiceInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFJaxRsServiceInterceptor cxfJaxRsServiceInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIClientInterceptor jaxWSRIClientInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIServiceInterceptor jaxWSRIServiceInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JWSClientInterceptor oc4JWSClientInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JHTTPCorrelationInterceptor oc4JHTTPCorrelationInterceptor();
/**
 * This run returns HTTP client correlation types from http.correlation, including separate
 * decorators for Apache HTTP 4 and 5, the 4.x request director, Apache sync and async
 * transactions, the Java 9 client and request, and the JDK HTTP transaction. Versioned and
 * unversioned Apache types are distinct, each with its own accessor.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPClientDefaultInterceptor httpClientDefaultInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPClientGetInterceptor httpClientGetInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP5ClientDecorator apacheHTTP5ClientDecorator();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP4ClientDecorator apacheHTTP4ClientDecorator();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP4RequestDirectorDecorator apacheHTTP4RequestDirectorDecorator();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPTransactionDecorator apacheHTTPTransactionDecorator();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheAsyncHTTPTransactionDecorator apacheAsyncHTTPTransactionDecorator();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.Java9HttpClientDecorator java9HttpClientDecorator();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.Java9HttpRequestDecorator java9HttpRequestDecorator();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.JDKHTTPTransactionDecorator jdkHTTPTransactionDecorator();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.JRubyHttpCorrelationInterceptor jRubyHttpCorrelationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.TibcoBWServletTransportDriverTransactionDecorator tibcoBWServletTransportDriverTransactionDecorator();
/**
 * JRubyHttpNetExitInterceptor comes from a jruby package, while the like-named
 * JRubyHttpCorrelationInterceptor just above comes from http.correlation.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby.JRubyHttpNetExitInterceptor jRubyHttpNetExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisHTTPCorrelationInterceptor axisHTTPCorrelationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue.GlueHTTPCorrelationInterceptor glueHTTPCorrelationInterceptor();
/**
 * The Spring web service types come from webservices.spring. The WebSphere and WebLogic JAX-RPC
 * client types come from their own websphere.jaxrpc and weblogic.jaxrpc packages, and the XFire
 * client type from webservices.xfire.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWebServiceClientInterceptor springWebServiceClientInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWSInterceptorPost2dot0 springWSInterceptorPost2dot0();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc.WAS61JAXRPCClientInterceptor was61JAXRPCClientInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc.WLSJAXRPCClientInterceptor wlsJAXRPCClientInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire.XFireClientInterceptor xFireClientInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskConsumer forkJoinTaskConsumer();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration getVertxHttpConfiguration();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryConfiguration getVertxMessageEntryConfiguration();
/**
 * TransformationLimiterConfig and InlineRetransformationHelper come from the bciengine packages,
 * and BoundedCollectionConfigManager from agent.util.bounded.collections. All three lie outside
 * the transactionmonitor tree and, unlike most neighbours, use a get prefix.
 */
public com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationLimiterConfig getTransformationLimiterConfig();
public com.fenvetra.ee.agent.util.bounded.collections.BoundedCollectionConfigManager getBoundedCollectionConfigManager();
public com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineRetransformationHelper getInlineRetransformationHelper();
/**
 * The Kafka marker method, stream marker, stream process start and stream process end types all
 * come from the kafka package.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaMarkerMethodInterceptor kafkaMarkerMethodInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaStreamMarkerInterceptor kafkaStreamMarkerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaStreamProcessStartInterceptor kafkaStreamProcessStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaStreamProcessEndInterceptor kafkaStreamProcessEndInterceptor();
/**
 * Mule types come from esb.mule.v38.http.entry and esb.mule.v41.http.entry.
 * muleV38HTTPEntryCompletionInterceptor returns MuleV38HTTPServerEntryCompletionInterceptor, so
 * the accessor name drops "Server" from its type name.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryInterceptor muleV38HTTPServerEntryInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryCompletionInterceptor muleV38HTTPEntryCompletionInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumerInterceptor muleV41ConsumerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumePayloadInterceptor muleV41ConsumePayloadInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ErrorIdentificationInterceptor muleV41ErrorIdentificationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41HttpErrorCodeInterceptor muleV41HttpErrorCodeInterceptor();
/**
 * Reactor Netty entry start is split into two versioned types, V08x and V07x. The completion,
 * error code, separate 404 error code, exit rule applier and exit consumer types are unversioned,
 * all in http.correlation.webflux.reactor.netty.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryStartInterceptorV08x reactorNettyAsyncEntryStartInterceptorV08x();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryStartInterceptorV07x reactorNettyAsyncEntryStartInterceptorV07x();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryCompletionInterceptor reactorNettyAsyncEntryCompletionInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttpErrorCodeInterceptor reactorNettyHttpErrorCodeInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttp404ErrorCodeInterceptor reactorNettyHttp404ErrorCodeInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyExitRuleApplier reactorNettyExitRuleApplier();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyExitConsumerInterceptor reactorNettyExitConsumerInterceptor();
/**
 * undertowAsyncEntryStartInterceptor returns UndertowEntryPointInterceptor, whose name says
 * neither Async nor Start. The AJP completion type is distinct from the plain async completion
 * type.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow.UndertowEntryPointInterceptor undertowAsyncEntryStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow.UndertowAsyncEntryCompletionInterceptor undertowAsyncEntryCompletionInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow.UndertowHttpErrorCodeInterceptor undertowHttpErrorCodeInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow.UndertowAsyncAjpEntryCompletionInterceptor undertowAsyncAjpEntryCompletionInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow.UndertowAsyncEntryMarkerInterceptor undertowAsyncEntryMarkerInterceptor();
/**
 * The async Vert.x HTTP exit start and end types share the vertx.http.exit package with
 * VertxHttpExitInterceptor and VertxClientConsumerInterceptor declared earlier.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointStartInterceptor asyncVertxHttpExitPointStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointEndInterceptor asyncVertxHttpExitPointEndInterceptor();
/**
 * Java9PermissionObtainer comes from agent.appagent.java9, as does Java9ModuleAccessConfiguration
 * declared near the end.
 */
public com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer getJava9PermissionObtainer();
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPResponseTimeInterceptor httpResponseTimeInterceptor();
/**
 * The accessor spells REST in capitals, while the returned types spell it Rest. Implementing
 * methods must keep the accessor's spelling.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringRestClientInterceptor springRESTClientInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringRestClientCorrelationInterceptor springRESTClientCorrelationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPGetInputStreamInterceptor httpGetInputStreamInterceptor();
/**
 * The Apache async client types are split by version: an unversioned and an HTTP5 decorator, one
 * start type, an unversioned and an HTTP5 end type, and one consumer type.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientDecorator apacheHTTPAsyncClientDecorator();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP5AsyncClientDecorator apacheHTTP5AsyncClientDecorator();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientStartInterceptor apacheHTTPAsyncClientStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientEndInterceptor apacheHTTPAsyncClientEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP5AsyncClientEndInterceptor apacheHTTP5AsyncClientEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientConsumerInterceptor apacheHTTPAsyncClientConsumerInterceptor();
/**
 * The Ning async HTTP types (rule applier, exit, exit start and exit end) follow the same
 * four-part naming as the WebClient types below it. WebClient also adds a consumer interceptor and
 * a configuration type.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpRuleApplier ningAsyncHttpRuleApplier();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitInterceptor ningAsyncHttpExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitStartInterceptor ningAsyncHttpExitStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitEndInterceptor ningAsyncHttpExitEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientSpringRuleApplier webClientSpringRuleApplier();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitInterceptor webClientExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitStartInterceptor webClientExitStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitEndInterceptor webClientExitEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientConsumerInterceptor webClientConsumerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientConfiguration webClientConfiguration();
/**
 * jettyV8AsyncHttpExitInterceptor returns JettyV8HttpExitInterceptor, so "Async" appears only in
 * the accessor. The V9 counterpart jettyV9HttpExitInterceptor matches its type name.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8HttpExitInterceptor jettyV8AsyncHttpExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8AsyncHttpExitStartInterceptor jettyV8AsyncHttpExitStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8AsyncHttpExitEndInterceptor jettyV8AsyncHttpExitEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9HttpExitInterceptor jettyV9HttpExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9AsyncHttpExitStartInterceptor jettyV9AsyncHttpExitStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9AsyncHttpExitEndInterceptor jettyV9AsyncHttpExitEndInterceptor();
/**
 * The Jetty V12 accessors use a get prefix, unlike the V8 and V9 ones. They include an entry
 * interceptor and an async exit producer that have no V8 or V9 counterpart in this list.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV12HttpEntryInterceptor getJettyV12HttpEntryInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV12AsyncHttpExitEndInterceptor getJettyV12AsyncHttpExitEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV12AsyncHttpExitStartInterceptor getJettyV12AsyncHttpExitStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV12HttpExitInterceptor getJettyV12HttpExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV12AsyncExitProducerInterceptor getJettyV12AsyncExitProducerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsProducerInterceptor reactiveStreamsProducerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsConsumerInterceptor reactiveStreamsConsumerInterceptor();
/**
 * The Mule correlation rule applier and GUID configuration come from esb.mule.correlation, as does
 * the type returned by getMuleCorrelationInterceptor further down,
 * MuleMessageADGUIDCorrelationInterceptor.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelationRuleApplier muleCorrelationRuleApplier();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleMessageGUIDConfiguration muleMessageGUIDConfiguration();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsConfiguration getJaxRsConfiguration();
/**
 * asyncInstrStrategyManager returns AsyncInstrumentationStrategy, a type from common whose name
 * does not end in Manager.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy asyncInstrStrategyManager();
/**
 * The Spring naming scheme comes from spring.beans.config.naming, the MVC naming configuration
 * from spring.mvc, and the bean transaction acceptor from spring.beans.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming.BeanAndMethodNameNamingScheme beanAndMethodNameNamingScheme();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc.SpringMVCNamingConfiguration springMVCNamingConfiguration();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringBeanTransactionAcceptor springBeanTransactionAcceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQEntryMarkerInterceptor wmqEntryMarkerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQGetEntryExitInterceptor wmqGetEntryExitInterceptor();
/**
 * TurboExitPropertyListener, AgentResourceTracker from jmxservice.jvm, and the webMethods
 * transaction decorator are reached through get-prefixed accessors although they come from
 * unrelated packages.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.TurboExitPropertyListener getTurboExitPropertyListener();
public com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.AgentResourceTracker getAgentResourceTracker();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsTransactionDecorator getWebMethodsTransactionDecorator();
/**
 * Despite its verb-like name, initServiceConfigListeners has the same no-argument accessor shape
 * as its neighbours and returns a ServiceConfigListenersInitializer. The interface says nothing
 * about side effects or about how many times it may be called, so the implementing class decides
 * both.
 */
public com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigListenersInitializer initServiceConfigListeners();
/**
 * The IBM BPM types come from three packages: ibmbpm for the rule applier and data collector
 * configuration, ibmbpm.rest for the user task naming and in-process correlation configurations,
 * and ibmbpm.pojo for the system task naming configuration.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmRuleApplier ibmBpmRuleApplier();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTNamingConfiguration ibmBpmUserTaskBtNamingConfiguration();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskBTNamingConfiguration ibmBpmSystemTaskBtNamingConfiguration();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTInProcessCorrelationConfiguration ibmBpmUserTaskBTInProcessCorrelationConfiguration();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmDataCollectorConfiguration ibmBpmDataCollectorConfiguration();
/**
 * The three getJaxRsRx accessors return AsyncJerseyClient exit point, start and end types from the
 * jerseyclient package, so the accessor names and type names share no prefix.
 * SyncJerseyClientExitInterceptor from that package is declared later under a bare name.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitPointInterceptor getJaxRsRxExitPointInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitStartInterceptor getJaxRsRxExitStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitEndInterceptor getJaxRsRxExitEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchRuleApplier springBatchRuleApplier();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchEntryInterceptor springBatchEntryInterceptor();
/**
 * This get-prefixed run returns services and helpers from several packages: monitor, util.reflect,
 * resources and async2. None of them is a transaction interceptor type.
 */
public com.fenvetra.ee.agent.appagent.services.monitor.AgentResourceMonitoringService getAgentResourceMonitoringService();
public com.fenvetra.ee.util.reflect.AgentReflectionUtility getAgentReflectionUtility();
public com.fenvetra.ee.agent.appagent.services.resources.ResourceMonitorService getResourceMonitorService();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap getAsyncPayloadContextMap();
/**
 * The socket event stream write type comes from network.socketevents.instrumentation.streams and
 * the socket channel type from netviz. NetvizNettyStreamChannelWriteMethodInterceptor, also from
 * netviz, is declared later.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams.SocketEventStreamWriteInterceptor socketEventStreamWriteInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizSocketChannelMethodInterceptor netvizSocketChannelMethodInterceptor();

/**
 * getAkkaHttpStartInterceptor returns AkkaHttpEntryStartInterceptor. The two completion accessors
 * below return AkkaHttpMultiNodeCompletionInterceptor and AkkaHttpSingleNodeCompletionInterceptor,
 * and the accessor names differ from those type names.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpEntryStartInterceptor getAkkaHttpStartInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpMultiNodeCompletionInterceptor getAkkaAsyncMultiNodeHttpCompletionInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpSingleNodeCompletionInterceptor getAkkaHttpCompletionInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleMessageADGUIDCorrelationInterceptor getMuleCorrelationInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonHttpExitInterceptor getRibbonHttpExitInterceptor();

/**
 * AsyncExitADDRegistrar comes from http.correlation.async, and Servlet3RuleApplier comes from
 * async2.servlet3.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar getAsyncExitADDRegistrar();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3RuleApplier getServlet3RuleApplier();

/**
 * The Spray types from scala.sprayio cover entry start, exit, error code, entry completion and
 * async exit start and end. ServletHttpErrorCodeInterceptor from http.servlet sits among them.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayEntryStartInterceptor sprayEntryStartInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayExitInterceptor sprayExitInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayErrorCodeInterceptor sprayErrorCodeInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayEntryCompletionInterceptor sprayEntryCompletionInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletHttpErrorCodeInterceptor servletHttpErrorCodeInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.AsyncSprayExitStartInterceptor asyncSprayExitStartInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.AsyncSprayExitEndInterceptor asyncSprayExitEndInterceptor();


public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCReflector getJdbcReflector();

/**
 * The Kafka socket event interceptor and the two MDC interceptors (one for plain Kafka, one for
 * Kafka Streams) are distinct types in the kafka package.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerSocketEventInterceptor kafkaConsumerSocketEventInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaMDCInterceptor kafkaMDCInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaStreamsMDCInterceptor kafkaStreamsMDCInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver getMQHostResolver();

/**
 * The JAX-RS entry completion, async entry marker and callable producer and consumer types come
 * from webservices.jaxrs. The like-named JaxRsCompletionInterceptor and
 * JaxRsAsyncMarkerInterceptor declared near the end come from webservices.jaxrs.entry and are
 * different types.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsEntryCompletionInterceptor jaxRsEntryCompletionInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsAsyncEntryMarkerInterceptor jaxRsAsyncEntryMarkerInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsCallableProducerInterceptor jaxRsCallableProducerInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsCallableConsumerInterceptor jaxRsCallableConsumerInterceptor();

/**
 * The OSB SOAP exit point, start and end types come from esb.osb. So do the later servlet entry,
 * rule applier, marker, completion, web service entry and generic exit configuration types.
 * WeblogicServletEntryInterceptor also belongs to esb.osb, while WeblogicIntrospector and
 * WLSHTTPCorrelationInterceptor belong to webservices.weblogic.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitPointInterceptor osbSoapExitPointInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitStartInterceptor osbSoapExitStartInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitEndInterceptor osbSoapExitEndInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WeblogicIntrospector weblogicIntrospector();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WLSHTTPCorrelationInterceptor wlsHTTPCorrelationInterceptor();

/**
 * ThreadArrayCleanupDaemon comes from agent.util, outside the transactionmonitor tree, and is
 * reached through a get-prefixed accessor.
 */
public com.fenvetra.ee.agent.util.ThreadArrayCleanupDaemon getThreadArrayCleanupDaemon();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.WeblogicServletEntryInterceptor weblogicServletEntryInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHTTPClientInterceptor webMethodsHTTPClientInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBRuleApplier osbRuleApplier();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBServletEntryMarkerInterceptor osbServletEntryMarkerInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBServletEntryCompletionInterceptor osbServletEntryCompletionInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBWebServiceEntryInterceptor osbWebServiceEntryInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBWebServiceEntryMarkerInterceptor osbWebServiceEntryMarkerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBGenericExitConfiguration osbGenericExitConfiguration();
/**
 * java11ExitInterceptor returns Java11AsyncClientExitInterceptor, while the start and end
 * accessors put "async" first. Java11StoreMetadataInterceptor and Java11SyncClientInterceptor from
 * the same java11 package are declared near the end.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitInterceptor java11ExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitStartInterceptor asyncJava11ExitStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitEndInterceptor asyncJava11ExitEndInterceptor();
/**
 * DeserializationWhitelistListener comes from agent.util.serialize, outside the transactionmonitor
 * tree.
 */
public com.fenvetra.ee.agent.util.serialize.DeserializationWhitelistListener deserializationWhitelistListener();

/**
 * The MongoDB listener, start, succeeded, failed and cleanup types come from mongodb, and the
 * async connection error, exit, payload, producer and consumer types come from mongodb.async. The
 * configuration and CommandEventUtil accessors use a get prefix.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBAddCommandListenerInterceptor mongoDBAddCommandListenerInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandStartListenerInterceptor mongoDBCommandStartListenerInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandSucceededListenerInterceptor mongoDBCommandSucceededListenerInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandFailedListenerInterceptor mongoDBCommandFailedListenerInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBLastDitchCleanupInterceptor mongoDBLastDitchCleanupInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncConnectionErrorInterceptor mongoDBAsyncConnectionErrorInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitEndInterceptor mongoDBAsyncExitEndInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitStartInterceptor mongoDBAsyncExitStartInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitInterceptor mongoDBAsyncExitInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBStorePayloadInterceptor mongoDBStorePayloadInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBProducerInterceptor mongoDBProducerInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBConsumerInterceptor mongoDBConsumerInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBConfiguration getMongoDBConfiguration();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.CommandEventUtil getMongoCommandEventUtil();

/**
 * This declaration has no public modifier, but interface methods are implicitly public and
 * abstract, so it means the same as its neighbours. The implementing method must still be declared
 * public, or the class fails to compile for weakening access.
 */
com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizNettyStreamChannelWriteMethodInterceptor netvizNettyStreamChannelWriteMethodInterceptor();

/**
 * The top-level micronaut package supplies the HTTP entry interceptor, separate send and stream
 * exit start types, a shared end type, send and stream sync exit types, three entry completion
 * variants, an error code interceptor and a rule applier. All are distinct from the
 * netty.v4.micronaut types above.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpEntryInterceptor micronautHttpEntryInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautSendAsyncHttpExitStartInterceptor micronautSendAsyncHttpExitStartInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautStreamAsyncHttpExitStartInterceptor micronautStreamAsyncHttpExitStartInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncHttpExitEndInterceptor micronautAsyncHttpExitEndInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautSendHttpExitInterceptor micronautSendHttpExitInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautStreamHttpExitInterceptor micronautStreamHttpExitInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionInterceptor micronautAsyncEntryCompletionInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionChunkInterceptor micronautAsyncEntryCompletionChunkInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionErrorInterceptor micronautAsyncEntryCompletionErrorInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpErrorCodeInterceptor micronautHttpErrorCodeInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpRuleApplier micronautHttpRuleApplier();

/**
 * ServiceEndpointRegistry comes from serviceendpoints and is reached through a get-prefixed
 * accessor.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry getServiceEndpointRegistry();

/**
 * The OkHttp types come from the okhttp package, which also holds OpenAIExitInterceptor and,
 * further down, OpenAIMetricsConfiguration. The async start and end types spell "V3AndV4" while
 * the exit point types spell "V3And4", and implementations must copy each spelling exactly.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpResponseTimeInterceptor okHttpResponseTimeInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpTransactionDecorator okHttpTransactionDecorator();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3And4ExitPointInterceptor okHttpV3And4ExitPointInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OpenAIExitInterceptor openAIExitInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3And4AsyncExitPointInterceptor okHttpV3And4AsyncExitPointInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3AndV4AsyncExitStartInterceptor okHttpV3AndV4AsyncExitStartInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3AndV4AsyncExitEndInterceptor okHttpV3AndV4AsyncExitEndInterceptor();

/**
 * OkHttpClientRules and OkHttpRuleApplier are two distinct types from the okhttp package, each
 * with its own accessor.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpClientRules okHttpClientRules();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpRuleApplier okHttpRuleApplier();

/**
 * ClassInstanceCreationInterceptor comes from objectmonitor.memory.instancecount, outside the
 * transactionmonitor tree.
 */
public com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.ClassInstanceCreationInterceptor classInstanceCreationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.RxJavaRuleApplier rxJavaRuleApplier();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2ProducerInterceptor rxJava2ProducerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2ConsumerInterceptor rxJava2ConsumerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.dyanmodb.DynamoDBInterceptor dynamoDBInterceptor();

/**
 * The Datastax exit types are split into an unversioned, a 1 and a 4 variant, and only the 4
 * variant has separate async start and end types.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.DatastaxExitPointInterceptor datastaxExitPointInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax1ExitPointInterceptor datastax1ExitPointInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4ExitPointInterceptor datastax4ExitPointInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4AsyncExitStartInterceptor datastax4AsyncExitStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4AsyncExitEndInterceptor datastax4AsyncExitEndInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.CommonEUMContextInterceptor commonEUMContextInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JettyEUMContextInterceptor jettyEUMContextInterceptor();
public  com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.NoArgsEUMContextInterceptor noArgsEUMContextInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMResponseMarkerInterceptor eumResponseMarkerInterceptor();
/**
 * The filter interceptor and the JRuby filter interceptor are distinct types from http.servlet.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.FilterInterceptor filterInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.JRubyFilterInterceptor jRubyFilterInterceptor();
/**
 * DataPipelineConfiguration comes from kernel.dynamicservice.services, a subpackage of kernel
 * rather than of services.
 */
public com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.DataPipelineConfiguration dataPipelineConfiguration();

/**
 * The gRPC entry types come from webservices.grpc.entry and the exit types from
 * webservices.grpc.exit, with GrpcRuleApplier in the parent grpc package. The exit side has
 * separate async start, async end and sync end types.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcEntryInterceptor grpcEntryInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryMarkerInterceptor grpcAsyncEntryMarkerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryCompletionInterceptor grpcAsyncEntryCompletionInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcClientExitInterceptor grpcClientExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitStartInterceptor grpcAsyncExitStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitEndInterceptor grpcAsyncExitEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcSyncExitEndInterceptor grpcSyncExitEndInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcRuleApplier grpcRuleApplier();
/**
 * The http4s accessors write "http4S" with a capital S, while the types are spelled Http4s. The
 * four types are a rule applier, exit, exit start and exit end.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitRuleApplier http4SExitRuleApplier();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitInterceptor http4SExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitStartInterceptor http4SExitStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitEndInterceptor http4SExitEndInterceptor();
/**
 * From here to the RabbitMQ entries every accessor uses a get prefix. The returned types come from
 * esb.synapse, http.correlation.entry, http.servlet, webservices.tibco, webservices.wm,
 * webservices.soap, broker.webmethods, spring.integration and jms.rabbitmq.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseServerWorkerCorrelationInterceptor getSynapseServerWorkerCorrelationInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.MuleHTTPServerCorrelationInterceptor getMuleHttpServerCorrelationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.Mule34HttpServerCorrelationInterceptor getMule34HttpServerCorrelationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ApacheHttpNioInterceptor getApacheHttpNioInterceptor();
/**
 * getDispatchServletInterceptor returns DispatcherServletInterceptor, so the accessor drops "er"
 * from its type name.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.DispatcherServletInterceptor getDispatchServletInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoHttpEntryPointInterceptor getTibcoHttpEntryPointInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpDecorator getSynapseHttpDecorator();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpInterceptor getSynapseHttpInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpNioDecorator getSynapseHttpNioDecorator();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseContextCloneInterceptor getSynapseContextCloneInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsServerCorrelationInterceptor getWebMethodsServerCorrelationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHTTPServerInterceptor getWebMethodsHTTPServerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpServerErrorCodeInterceptor getWebMethodsHttpServerErrorCodeInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpDispatchErrorCodeInterceptor getWebMethodsHttpDispatchErrorCodeInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHTTPDispatchInterceptor getWebMethodsHTTPDispatchInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsMessageTriggerInterceptor getWebMethodsMessageTriggerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsMessageTriggerTxAcceptor getWebMethodsMessageTriggerTxAcceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsConfiguration getWebMethodsConfiguration();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap.SOAPIncomingInterceptor getSOAPIncomingInterceptor();
/**
 * The webMethods broker types (entry, universal message producer exit, exit utils and default
 * dispatcher) come from broker.webmethods. The other webMethods types come from webservices.wm.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.BrokerEntry getBrokerEntry();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.UniversalMessageProducerExit getUniversalMessageProducerExit();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.BrokerExitUtils getBrokerExitUtils();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.DefaultDispatcherInterceptor getDefaultDispatcherInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationMessageHandlerEntryInterceptor getSpringIntegrationMessageHandlerEntryInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationReceiveEntryInterceptor getSpringIntegrationReceiveEntryInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqClientCorrelationInterceptor getRabbitMqClientCorrelationInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqExitPointInterceptor getRabbitMqExitPointInterceptor();


/**
 * The three SQS types, send batch exit, message attribute and send exit, come from amazon.sqs and
 * use get-prefixed accessors, unlike dynamoDBInterceptor from the other amazon package.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageBatchExitInterceptor getSQSSendMessageBatchExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSRequestMessageAttributeInterceptor getSQSRequestMessageAttributeInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageExitInterceptor getSQSSendMessageExitInterceptor();


/**
 * The Couchbase exit, exit start and exit end types come from the couchbase package.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitInterceptor couchbaseExitInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitStartInterceptor couchbaseExitStartInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitEndInterceptor couchbaseExitEndInterceptor();

/**
 * The WSO2 types come from the wso2 package. wso2HttpEntryCompletionInterceptor returns
 * WSO2AsyncEntryCompletionInterceptor, whose name says Async instead of Http.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpEntryInterceptor wso2HttpEntryInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2AsyncEntryCompletionInterceptor wso2HttpEntryCompletionInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpErrorCodeInterceptor wso2HttpErrorCodeInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2ConsumerInterceptor wso2ConsumerInterceptor();
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpRuleApplier wso2HttpRuleApplier();

/**
 * The accessor for the Vert.x 4 Netty entry is spelled vertx4NettyHttpEntryInterceptor, while the
 * content consumer accessor is spelled vertxV4; both types come from netty.v4.vertx4.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4.VertxV4NettyHttpEntryInterceptor vertx4NettyHttpEntryInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4.VertxV4NettyHttpContentConsumerInterceptor vertxV4NettyHttpContentConsumerInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitInterceptor wso2HttpExitInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitStartInterceptor wso2HttpExitStartInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitEndInterceptor wso2HttpExitEndInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonConsumerInterceptor ribbonConsumerInterceptor();

/**
 * Four configuration and marker types come from unrelated packages: agent.appagent.java9, okhttp,
 * kernel.controller and transactionmonitor itself.
 */
public com.fenvetra.ee.agent.appagent.java9.Java9ModuleAccessConfiguration java9ModuleAccessConfiguration();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OpenAIMetricsConfiguration openAIMetricsConfiguration();

public com.fenvetra.ee.agent.appagent.kernel.controller.ReverseProxyConfiguration reverseProxyConfiguration();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.ReadOnlyEnvironmentMarker readOnlyEnvironmentMarker();

/**
 * The logger rule applier comes from error.logger, while the Log4j2 and Log4j record interceptors
 * are distinct types from the log package.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerRuleApplier getLoggerRuleApplier();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.log.Log4j2LogRecordInterceptor log4j2LogRecordInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.log.Log4jLogRecordInterceptor log4jLogRecordInterceptor();

/**
 * SpringActuatorMetricService comes from spring.actuator. The configuration and configuration
 * listener from that package are the last two declarations.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator.SpringActuatorMetricService springActuatorMetricService();

/**
 * agentResourceOverheadReportService returns AgentFreeResourceReporter from
 * agentdiagnostics.overhead, so the accessor name and type name share no words beyond "Agent" and
 * "Resource".
 */
public com.fenvetra.ee.agent.appagent.services.agentdiagnostics.overhead.AgentFreeResourceReporter agentResourceOverheadReportService();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.GenericConsumerInterceptor genericConsumerInterceptor();

/**
 * The analytics auto data collection reporter comes from services.analytics and the error snapshot
 * policy helper from snapshot.policy; only the first uses a get prefix.
 */
public com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsAutoDataCollectionMetricReporter getAnalyticsAutoDataCollectionMetricReporter();

public com.fenvetra.ee.agent.appagent.services.snapshot.policy.ErrorSnapshotPolicyHelper errorSnapshotPolicyHelper();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11StoreMetadataInterceptor java11StoreMetadataInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11SyncClientInterceptor java11SyncClientInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.QuarkusScheduledInterceptor quarkusScheduledInterceptor();

/**
 * The JAX-RS annotation entry, async marker and completion types come from
 * webservices.jaxrs.entry. SyncJerseyClientExitInterceptor from jerseyclient sits between them.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsAnnotationEntryInterceptor jaxRsAnnotationEntryInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.SyncJerseyClientExitInterceptor syncJerseyClientExitInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsAsyncMarkerInterceptor jaxRsAsyncMarkerInterceptor();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsCompletionInterceptor jaxRsCompletionInterceptor();

/**
 * JakartaBeanValidationMarkerInterceptor comes from a jbv package and sits among the JAX-RS and
 * Quarkus entries.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.jbv.JakartaBeanValidationMarkerInterceptor jakartaBeanValidationMarkerInterceptor();

/**
 * Two distinct Quarkus rule applier types exist, one in quarkus.resteasy and one in quarkus, and
 * each has its own accessor.
 */
public com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy.QuarkusResteasyRuleApplier quarkusResteasyRuleApplier();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.QuarkusRuleApplier quarkusRuleApplier();

/**
 * PrometheusMetricsService comes from services.prometheus, outside the transactionmonitor tree.
 */
public com.fenvetra.ee.agent.appagent.services.prometheus.PrometheusMetricsService prometheusMetricsService();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator.SpringActuatorConfiguration springActuatorConfiguration();

public com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator.SpringActuatorConfigurationListener springActuatorConfigurationListener();
}
