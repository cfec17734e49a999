/*
 * Builds the set of bytecode transformation rules that attach gRPC interceptors to named gRPC
 * library classes and methods, once per instance, and hands it out through getRuleSet. Server
 * entry rules hook the call handlers' startCall and the server call's close. Client exit rules
 * hook ClientCallImpl's start, closeObserver and cancel. Correlation rules hook the server call
 * listeners' constructors and their processing and completion methods. All three groups write into
 * one HashSet, which is wrapped in a RuleSet under a single context name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.GenericConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcSyncExitEndInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class GrpcRules implements IRules{
	private static final String GRPC_RULE_CONTEXT = "Grpc Rules";
	private final RuleSet ruleSet;
	public GrpcRules(){
		
		// The rule set is built eagerly and stored in a final field, so every getRuleSet call
		// returns the same instance and the rules are never rebuilt.
		this.ruleSet = createRuleSet();
	}
	@Override
	public RuleSet getRuleSet(){
	    return ruleSet;	
	}
			
	/**
	 * Each of the three add methods appends to the same set. A HashSet keeps no insertion order,
	 * so the order of these calls does not decide the order the rules come out in.
	 */
	private RuleSet createRuleSet(){
		Set<TransformationRule> rules = new HashSet<TransformationRule>();

		addEntryRules(rules);
		addExitRules(rules);
		addEntryCorrelationRules(rules);
	    
	    return new RuleSet(GRPC_RULE_CONTEXT, rules);
	}
	
	/**
	 * The unary and the streaming server call handlers are both matched on startCall(ServerCall,
	 * Metadata). Each gets an entry interceptor and an async entry marker interceptor, which share
	 * one filter instance. ServerCallImpl.close(Status, Metadata) gets the async completion
	 * interceptor.
	 */
	private void addEntryRules(Set<TransformationRule> rules) {

		MethodInfo methodInfo = new MethodInfo("startCall", 
				new String[] {"io.grpc.ServerCall", "io.grpc.Metadata"});
		MatchClassNameFilter filter = new MatchClassNameFilter("io.grpc.stub.ServerCalls$UnaryServerCallHandler", 
				methodInfo);
		rules.add(new TransformationRule(filter, GrpcEntryInterceptor.class));
		rules.add(new TransformationRule(filter, GrpcAsyncEntryMarkerInterceptor.class));

		// The signature is identical to the unary handler's; only the matched class name differs.
		methodInfo = new MethodInfo("startCall", new String[] {"io.grpc.ServerCall", "io.grpc.Metadata"});
		filter = new MatchClassNameFilter("io.grpc.stub.ServerCalls$StreamingServerCallHandler", methodInfo);
		rules.add(new TransformationRule(filter, GrpcEntryInterceptor.class));
		rules.add(new TransformationRule(filter, GrpcAsyncEntryMarkerInterceptor.class));

		methodInfo = new MethodInfo("close", new String[] {"io.grpc.Status", "io.grpc.Metadata"});
		// Completion is hooked on the internal ServerCallImpl class by exact class name and full
		// parameter list, not on either handler.
		filter = new MatchClassNameFilter("io.grpc.internal.ServerCallImpl", methodInfo);
		rules.add(new TransformationRule(filter, GrpcAsyncEntryCompletionInterceptor.class));
	}

	/**
	 * Rules are added in groups of three per ClientCallImpl method. start gets the client exit,
	 * async exit start and activity producer interceptors. closeObserver and cancel each get the
	 * async end, sync end and activity consumer interceptors.
	 */
	private void addExitRules(Set<TransformationRule> rules) {
		// This gatherer reads the invoked object itself ("this") and is shared by all three
		// activity contexts below.
		MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
		// This position-0 gatherer is attached only to the class match condition. Index 0 lines up
		// with the ClientCall$Listener argument of start and closeObserver.
		MethodInvocationDataGathererConfig paramDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
		// The condition names, with MATCHES_CLASS, the same adapter class that
		// GrpcUtils.isAsyncListener compares against the first call argument.
		ClassMatchCondition classMatchCondition = new ClassMatchCondition(POJOMatchType.MATCHES_CLASS,
				"io.grpc.stub.ClientCalls$StreamObserverToCallListenerAdapter");
		classMatchCondition.setDataGathererConfig(paramDataGathererConfig);
		ValidatorConfig validatorConfig = new ValidatorConfig();
		validatorConfig.setClassMatchConditions(new ClassMatchCondition[]{classMatchCondition});

		// Create exit rules
		MethodInfo methodInfo = new MethodInfo("start", 
				new String[] {"io.grpc.ClientCall$Listener", "io.grpc.Metadata"});
		MatchClassNameFilter matchClassNameFilter = new MatchClassNameFilter("io.grpc.internal.ClientCallImpl", methodInfo);
		rules.add(new TransformationRule(matchClassNameFilter, GrpcClientExitInterceptor.class));
		rules.add(new TransformationRule(matchClassNameFilter, GrpcAsyncExitStartInterceptor.class));
		// The producer context on start carries the validator and false as its first flag, where
		// the consumer contexts below pass true.
		rules.add(new TransformationRule(matchClassNameFilter, ActivityInProcessProducerInterceptor.class, 
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, false, validatorConfig)));

		methodInfo = new MethodInfo("closeObserver", 
				new String[] {"io.grpc.ClientCall$Listener", "io.grpc.Status", "io.grpc.Metadata"});
		matchClassNameFilter = new MatchClassNameFilter("io.grpc.internal.ClientCallImpl", methodInfo);
		rules.add(new TransformationRule(matchClassNameFilter, GrpcAsyncExitEndInterceptor.class));
		rules.add(new TransformationRule(matchClassNameFilter, GrpcSyncExitEndInterceptor.class));
		// The consumer for closeObserver reuses the same "this" gatherer and the same validator as
		// the producer on start.
		rules.add(new TransformationRule(matchClassNameFilter, GenericConsumerInterceptor.class, 
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, validatorConfig)));

		methodInfo = new MethodInfo("cancel", 
				new String[] {"java.lang.String", "java.lang.Throwable"});
		matchClassNameFilter = new MatchClassNameFilter("io.grpc.internal.ClientCallImpl", methodInfo);
		rules.add(new TransformationRule(matchClassNameFilter, GrpcAsyncExitEndInterceptor.class));
		rules.add(new TransformationRule(matchClassNameFilter, GrpcSyncExitEndInterceptor.class));
		// cancel(String, Throwable) has no listener argument, so this consumer context gets a null
		// validator instead of the position-0 class condition.
		rules.add(new TransformationRule(matchClassNameFilter, GenericConsumerInterceptor.class, 
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null)));
	}

	/**
	 * For each of the two server call listener classes this adds three rules: a producer on the
	 * constructors, a consumer with first flag false on the processing method set, and a consumer
	 * with first flag true on the completion method set. Both method name sets come from
	 * GrpcConstants.
	 */
	private void addEntryCorrelationRules(Set<TransformationRule> rules) {
		MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"}); 

		//correlation rules for the producer
		CustomActivityContext customActivityContext 
		= CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null);
		// "<init>" is the JVM name for constructors. Matching it by name alone with EQUALS, and no
		// parameter list, covers every constructor of the listener class.
		StringMatchBoot stringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "<init>");
		MatchClassNameFilter matchClassNameFilter = new MatchClassNameFilter("io.grpc.stub.ServerCalls$UnaryServerCallHandler$UnaryServerCallListener", stringMatch); //$NON-NLS-1$
		rules.add(new TransformationRule(matchClassNameFilter, ActivityInProcessProducerInterceptor.class, customActivityContext));

		customActivityContext = CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, false, null);
		// Here the filter takes a collection of method names instead of a single MethodInfo.
		matchClassNameFilter = new MatchClassNameFilter("io.grpc.stub.ServerCalls$UnaryServerCallHandler$UnaryServerCallListener", GrpcConstants.STREAM_PROCESSING_METHODS); //$NON-NLS-1$
		rules.add(new TransformationRule(matchClassNameFilter, GenericConsumerInterceptor.class, customActivityContext));

		customActivityContext = CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null);
		matchClassNameFilter = new MatchClassNameFilter("io.grpc.stub.ServerCalls$UnaryServerCallHandler$UnaryServerCallListener", GrpcConstants.STREAM_COMPLETION_METHODS); //$NON-NLS-1$
		rules.add(new TransformationRule(matchClassNameFilter, GenericConsumerInterceptor.class, customActivityContext));

		//correlation rules for the producer
		customActivityContext 
		= CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null);
		stringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "<init>");
		// The same three-rule pattern is repeated for the streaming listener class.
		matchClassNameFilter = new MatchClassNameFilter("io.grpc.stub.ServerCalls$StreamingServerCallHandler$StreamingServerCallListener", stringMatch); //$NON-NLS-1$
		rules.add(new TransformationRule(matchClassNameFilter, ActivityInProcessProducerInterceptor.class, customActivityContext));

		customActivityContext = CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, false, null);
		matchClassNameFilter = new MatchClassNameFilter("io.grpc.stub.ServerCalls$StreamingServerCallHandler$StreamingServerCallListener", GrpcConstants.STREAM_PROCESSING_METHODS); //$NON-NLS-1$
		rules.add(new TransformationRule(matchClassNameFilter, GenericConsumerInterceptor.class, customActivityContext));

		customActivityContext = CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null);
		matchClassNameFilter = new MatchClassNameFilter("io.grpc.stub.ServerCalls$StreamingServerCallHandler$StreamingServerCallListener", GrpcConstants.STREAM_COMPLETION_METHODS); //$NON-NLS-1$
		rules.add(new TransformationRule(matchClassNameFilter, GenericConsumerInterceptor.class, customActivityContext));
	}
}
