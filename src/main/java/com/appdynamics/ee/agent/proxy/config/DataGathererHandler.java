/*
 * Converts the controller's data gatherer settings into protobuf method data gatherer configs for
 * PHP instrumentation probes. Only POJO gatherers are used. Each one becomes a probe with a class,
 * method, closure or file match, picked by its gatherer type, plus a list of named values to
 * collect. Each value, and each match condition, is an expression tree: an entity leaf (parameter,
 * return value or invoked object), optionally wrapped in a chain of getter nodes. Match conditions
 * put these trees under one AND of string-match nodes. Every method is static, and the logger is
 * the only shared state.
 */
package com.appdynamics.ee.agent.proxy.config;

import appdynamics.pb.Common.StringMatchCondition;
import appdynamics.pb.Instrumentation.ClassMatch;
import appdynamics.pb.Instrumentation.ClosureMatch;
import appdynamics.pb.Instrumentation.EntityCollector;
import appdynamics.pb.Instrumentation.ExpressionNode;
import appdynamics.pb.Instrumentation.ExpressionNode.Builder;
import appdynamics.pb.Instrumentation.FileMatch;
import appdynamics.pb.Instrumentation.InstrumentationProbe;
import appdynamics.pb.Instrumentation.MethodDataGathererConfig;
import appdynamics.pb.Instrumentation.MethodDataToCollect;
import appdynamics.pb.Instrumentation.MethodMatch;
import appdynamics.pb.Instrumentation.Operator;
import appdynamics.pb.Instrumentation.Operator.Getter;
import appdynamics.pb.Instrumentation.Operator.StringMatch;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DataGathererHandler
{
	static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.DataGathererHandler");

	/**
	 * Returns an empty list when no POJO gatherers are found. Otherwise it returns one config per
	 * POJO gatherer, in input order, each carrying that gatherer's id and analytics/APM flags.
	 */
	public static List<MethodDataGathererConfig> getMethodDataGathererConfigs(DataGathererConfigs dataGathererConfigurations){
		List<POJODataGathererConfig> pojoDataGathererConfigs = findPOJODataGathererConfigs(dataGathererConfigurations);
		
		int nConfigs = pojoDataGathererConfigs.size();
		
		if(nConfigs==0){
			logger.debug("No method data gatherer config was received from controller");
			return Collections.emptyList();
		}
		
		List<MethodDataGathererConfig> configs = new ArrayList<MethodDataGathererConfig>(pojoDataGathererConfigs.size());
		for (POJODataGathererConfig pojoDataGathererConfig : pojoDataGathererConfigs) {
			InstrumentationProbe.PHP.Builder phpBuilder = InstrumentationProbe.PHP.newBuilder();

			POJOMethodDefinition pojoMethodDefinition = pojoDataGathererConfig.getDefinition();
			// A gatherer type not listed below goes to default and leaves the PHP definition with
			// no match set. The config is still built and added.
			switch( pojoDataGathererConfig.getDefinition().getGathererType() ) {
				// CLASS_METHOD needs both an exact class match and a method match, while METHOD
				// matches on method name alone.
				case CLASS_METHOD:
					phpBuilder.setClassMatch( constructClassMatch(pojoMethodDefinition) );
					phpBuilder.setMethodMatch( constructMethodMatch(pojoMethodDefinition) );
					break;
				case METHOD:
					phpBuilder.setMethodMatch( constructMethodMatch(pojoMethodDefinition) );
					break;
				case CLOSURE:
					phpBuilder.setClosureMatch( constructClosureMatch(pojoMethodDefinition) );
					break;
				case FILE:
					phpBuilder.setFileMatch( constructFileMatch(pojoMethodDefinition) );
					break;
				default:
					break;
			}

			// Protobuf setters that take a builder build it at the time of the call, so phpBuilder
			// must be complete before this point.
			InstrumentationProbe.Builder probeBuilder = InstrumentationProbe.newBuilder().setPhpDefinition( phpBuilder );
			MethodDataGathererConfig.Builder configBuilder = MethodDataGathererConfig.newBuilder().setProbe( probeBuilder );

			// Each invocation config becomes a named value to collect. If its transformer type is
			// unknown, constructDataGathererCfg throws, which aborts the whole conversion rather
			// than skipping this entry.
			for(MethodInvocationDataGathererConfig methodInvDataGathererCfg : pojoDataGathererConfig.getMethodDataGathererConfigs()) {
				MethodDataToCollect.Builder methodDataToCollect = MethodDataToCollect.newBuilder();
				methodDataToCollect.setData( constructDataGathererCfg(methodInvDataGathererCfg) );
				methodDataToCollect.setName( methodInvDataGathererCfg.getName() );
				
				configBuilder.addMethodDataToCollect( methodDataToCollect );
			}

			configBuilder.setId( pojoDataGathererConfig.getId() );
			configBuilder.setEnabledForAnalytics( pojoDataGathererConfig.isEnabledForAnalytics() );
			configBuilder.setEnabledForApm( pojoDataGathererConfig.isEnabledForApm() );

			configs.add( configBuilder.build() );
		}

		return configs;
	}


	/**
	 * Keeps only entries that are POJODataGathererConfig instances, in their original order. When
	 * none match, it returns the immutable shared empty list, so callers must not add to the
	 * result.
	 */
	private static List<POJODataGathererConfig> findPOJODataGathererConfigs(
            DataGathererConfigs dataGathererConfigurations)
    {
	    Collection<ADataGathererConfig> allGatherers = dataGathererConfigurations.getDataGathererConfigs();
		ArrayList<POJODataGathererConfig> pojoGatherers = new ArrayList<POJODataGathererConfig>(allGatherers.size());
		for(ADataGathererConfig dataGathererConfig : dataGathererConfigurations.getDataGathererConfigs()){
			if(dataGathererConfig instanceof POJODataGathererConfig){
				pojoGatherers.add((POJODataGathererConfig)dataGathererConfig);
			}
		}
		
		return pojoGatherers.size()==0 ? Collections.<POJODataGathererConfig>emptyList() : pojoGatherers;
    }

	/**
	 * A file probe is identified by file name alone, with no match conditions.
	 */
	private static FileMatch.Builder constructFileMatch(POJOMethodDefinition pojoMethodDefinition) {
		FileMatch.Builder fileMatch = FileMatch.newBuilder();
		fileMatch.setFileName(pojoMethodDefinition.getFileName());

		return fileMatch;
	}

	/**
	 * A closure is located by its file name and start/end line numbers. The match conditions array
	 * is read with length, so it must be non-null; conditions are attached only when it is
	 * non-empty, which meets constructMatchConditions' precondition.
	 */
	private static ClosureMatch.Builder constructClosureMatch(POJOMethodDefinition pojoMethodDefinition) {
		ClosureMatch.Builder closureMatch = ClosureMatch.newBuilder();
		closureMatch.setFileName(pojoMethodDefinition.getFileName());
		closureMatch.setStartLineNo(pojoMethodDefinition.getStartLineNo());
		closureMatch.setEndLineNo(pojoMethodDefinition.getEndLineNo());
		
		MethodInvocationDataMatchCondition[] matchConditions = pojoMethodDefinition.getMatchConditions();
		if( matchConditions.length != 0 ) {
			closureMatch.setMatchCondition( constructMatchConditions(matchConditions) );
		}

		return closureMatch;
	}

	/**
	 * The method name must equal the configured name exactly; no pattern matching is done here.
	 */
	private static MethodMatch.Builder constructMethodMatch(POJOMethodDefinition pojoMethodDefinition) {
		MethodMatch.Builder methodMatch = MethodMatch.newBuilder();
		StringMatchCondition.Builder stringMatchCondition = StringMatchCondition.newBuilder();
		stringMatchCondition.setType(StringMatchCondition.Type.EQUALS);
		stringMatchCondition.addMatchStrings( pojoMethodDefinition.getMethodName() );
		methodMatch.setMethodNameCondition(stringMatchCondition);
		
		MethodInvocationDataMatchCondition[] conditions = pojoMethodDefinition.getMatchConditions();
		if( conditions.length != 0 ) {
			methodMatch.setMatchCondition( constructMatchConditions(conditions) );
		}
		
		return methodMatch;
	}

	/**
	 * Every condition must hold. For each one, the invocation value is extracted with
	 * constructDataGathererCfg, and a STRINGMATCH node tests it against the condition's string
	 * rule. For example, two conditions give AND(STRINGMATCH(c1), STRINGMATCH(c2)).
	 */
	private static Builder constructMatchConditions( MethodInvocationDataMatchCondition[] matchConditions ) {
		assert( matchConditions.length != 0 );
				
		ExpressionNode.Builder rootNode = ExpressionNode.newBuilder();
		rootNode.setType(ExpressionNode.Type.AND).setAndOp(Operator.And.newBuilder());
		
		for( MethodInvocationDataMatchCondition matchCondition: matchConditions ) {
			ExpressionNode.Builder methodDataGathererCfgNode = constructDataGathererCfg( matchCondition.getMethodDataGathererConfig() );
			
			StringMatchCondition stringMatchCondition = ConfigUtil.getStringMatchCondition( matchCondition.getMatch() );
			
			StringMatch.Builder stringMatchOperator = StringMatch.newBuilder().setCondition( stringMatchCondition ).setInput( methodDataGathererCfgNode );
			
			ExpressionNode.Builder stringMatchNode = ExpressionNode.newBuilder().setType( ExpressionNode.Type.STRINGMATCH ).setStringMatchOp( stringMatchOperator );
			
			// getAndOpBuilder returns the nested builder held by rootNode, so operands added here
			// appear in the returned tree.
			rootNode.getAndOpBuilder().addOperands(stringMatchNode);
		}
		
		return rootNode;		
	}

	private static ExpressionNode.Builder constructDataGathererCfg(
			MethodInvocationDataGathererConfig methodInvDataGathCfg) {
		EntityCollector.Builder entityCollector = EntityCollector.newBuilder();

		// The gatherer type is matched by exact string. Any other value leaves the collector type
		// unset; only the parameter case sets an index, taken from the configured position.
		if (methodInvDataGathCfg.getGathererType().equals("POSITION_GATHERER_TYPE")) {
			entityCollector.setType(EntityCollector.Type.PARAMETER).setParameterIndex(
					methodInvDataGathCfg.getPosition());
		} else if (methodInvDataGathCfg.getGathererType().equals("RETURN_VALUE_GATHERER_TYPE")) {
			entityCollector.setType(EntityCollector.Type.RETURN_VALUE);
		} else if (methodInvDataGathCfg.getGathererType().equals("INVOKED_OBJECT_GATHERER_TYPE")) {
			entityCollector.setType(EntityCollector.Type.INVOKED_OBJECT);
		}
		
		ExpressionNode.Builder entityNode = ExpressionNode.newBuilder()
				.setType(ExpressionNode.Type.ENTITY).setEntityValue(entityCollector);

		Builder methodDataGathererCfgNode = entityNode;

		// If configured, add a chain of getter nodes
		ObjectDataTransformer transformer = methodInvDataGathCfg.getObjectDataTransformer();

		// Each getter takes the node built so far as its base, so the chain is applied in list
		// order. For getters [getA, getB] the result is GETTER(getB, base=GETTER(getA,
		// base=ENTITY)), with the last getter outermost. Because setBase builds the passed
		// builder, each wrap captures the tree as it stood at that step.
		if (transformer.getTransformerType().equals("GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE")) {
			for (String getterMethod : transformer.getObjectStateGetterMethods()) {
				Getter.Builder getter = Getter.newBuilder().setBase(methodDataGathererCfgNode).setField(getterMethod);
				Builder getterNode = ExpressionNode.newBuilder().setType(ExpressionNode.Type.GETTER).setGetterOp(getter);

				methodDataGathererCfgNode = getterNode;
			}
		} else if (transformer.getTransformerType().equals("TO_STRING_OBJECT_DATA_TRANSFORMER_TYPE")) {
			// No getter chain needed
		} else {
			// Any transformer type other than getter-chain or to-string is rejected here, and the
			// exception propagates out of getMethodDataGathererConfigs.
			throw new UnsupportedOperationException("Can't handle object transformer type:" + transformer.getTransformerType());
		}

		return methodDataGathererCfgNode;
	}	
	
	
	/**
	 * The class name must match exactly, and the relation to it (same class, subclass, interface,
	 * annotation) comes from the mapped match type.
	 */
	private static ClassMatch.Builder constructClassMatch(POJOMethodDefinition pojoMethodDefinition) {
		ClassMatch.Builder classMatch = ClassMatch.newBuilder();
		StringMatchCondition.Builder stringMatchCondition = StringMatchCondition.newBuilder();
		stringMatchCondition.setType(StringMatchCondition.Type.EQUALS);
		stringMatchCondition.addMatchStrings( pojoMethodDefinition.getClassName() );
		classMatch.setClassNameCondition(stringMatchCondition);
		
		classMatch.setType( getClassMatchType(pojoMethodDefinition.getMatchType()) );
		
		return classMatch;
	}
	/**
	 * Maps the controller's POJO match type onto the protobuf class match type;
	 * INHERITS_FROM_CLASS maps to INHERITS_CLASS and HAS_CLASS_ANNOTATION to HAS_ANNOTATION.
	 * Returns null for any other value.
	 */
	private static ClassMatch.Type getClassMatchType(POJOMatchType matchType) {
		switch(matchType){
			case MATCHES_CLASS:
				return ClassMatch.Type.MATCHES_CLASS;
			case INHERITS_FROM_CLASS:
				return ClassMatch.Type.INHERITS_CLASS;
			case IMPLEMENTS_INTERFACE:
				return ClassMatch.Type.IMPLEMENTS_INTERFACE;
			case HAS_CLASS_ANNOTATION:
				return ClassMatch.Type.HAS_ANNOTATION;
			default: return null;
		}

	}

}
