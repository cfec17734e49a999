/*
 * Registers the CXF interceptors with the bytecode engine and keeps the CXF path-segment limit in
 * step with node configuration. The constructor binds the interceptor instances taken from the
 * injector. applyRules then adds transformation rules for the server-side handleMessage method and
 * for the client invoke method, inside one start/finish cycle on a BCIRuleApplier. Property
 * changes for the segment count come through servicePropertyChanged and setMaxSegments. These
 * write the static limit in CXFPayLoadGenerator, which every later reflector reads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class CXFRuleApplier implements IServicePropertyListener {
	
	public static final String CXF_SERVICE_INVOKER_CLASS = "org.apache.cxf.interceptor.ServiceInvokerInterceptor";
    public static final String HANDLE_MESSAGE_METHOD = "handleMessage";
    
    
	public static final String CXF_CLIENT_STUB_CLASS = "org.apache.cxf.endpoint.ClientImpl";
    public static final String CXF_CLIENT_STUB_CLASS_2 = "org.apache.cxf.endpoint.Client";
	public static final String CXF_CLIENT_STUB_INVOKE_METHOD = "invoke";
	public static final String CXF_BINDING_INFO_PARAM = "org.apache.cxf.service.model.BindingOperationInfo";
	public static final String OBJECT_ARRAY = "java.lang.Object[]";
	public static final String MAP_PARAM = "java.util.Map";
	public static final String CXF_MESSAGE_PARAM = "org.apache.cxf.message.Exchange";
	
	private final BCIRuleApplier ruleApplier;
	private static final String SEGMENT_PROP_NAME = "first-n-segments-in-cxf-path-name";
	/**
	 * Used whenever the configured value cannot be parsed as an integer; it matches the
	 * defaultValue on setMaxSegments.
	 */
	static final int MAX_SEGMENTS_DEFAULT = 3;
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.CXFRuleApplier");
	
	
	public CXFRuleApplier(IBCIEngineService bciEngineService, ITransactionSnapshotServiceBase snapshotService) {
		ruleApplier = new BCIRuleApplier(logger, bciEngineService);
		
		// instantiate the interceptors through the dagger component
		ServiceComponent dagger = LifeCycleManager.getInjector();
		// With no injector available, no interceptor instances are bound here, and the rules added
		// later refer only to interceptor classes.
		if (dagger != null) {
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.cxfClientInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.cxfServiceInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.cxfJaxRsServiceInterceptor());
		}
		
	}
	
	
	public void applyRules() {
		try {
			// Every applyInterceptor call must fall between this call and finishApplyingNewSet; if
			// any step throws, the catch is reached and finishApplyingNewSet is skipped.
			ruleApplier.startApplyingNewSet();
			MatchClassNameFilter cxfFilter = new MatchClassNameFilter(
						CXF_SERVICE_INVOKER_CLASS,
						new StringMatchBoot(StringMatchBootType.EQUALS,HANDLE_MESSAGE_METHOD)
					);
			
			TransformationRule cxfRule = new TransformationRule(cxfFilter,
					CXFServiceInterceptor.class);
			ruleApplier.applyInterceptor(cxfRule);
                      
			// Reuses the same filter, so the JAX-RS interceptor and the JAX-WS interceptor are
			// both attached to the one handleMessage method.
			TransformationRule cxfJaxRsRule = new TransformationRule(cxfFilter,
					CXFJaxRsServiceInterceptor.class);
			ruleApplier.applyInterceptor(cxfJaxRsRule);
			
					
			MatchClassNameFilter clientInvokeFilter = new MatchClassNameFilter(
					CXF_CLIENT_STUB_CLASS,
					getClientStubInvokeMethodInfo()
				);
			TransformationRule cxfClientInvokeRule = new TransformationRule(clientInvokeFilter, CXFClientInterceptor.class);
			ruleApplier.applyInterceptor(cxfClientInvokeRule);
			
			// The same invoke signature is matched on a second class name, so a rule is added
			// under each of the two names.
			clientInvokeFilter = new MatchClassNameFilter(
			        CXF_CLIENT_STUB_CLASS_2,
			        getClientStubInvokeMethodInfo()
			    );
			cxfClientInvokeRule = new TransformationRule(clientInvokeFilter, CXFClientInterceptor.class);
			ruleApplier.applyInterceptor(cxfClientInvokeRule);
			
			ruleApplier.finishApplyingNewSet();
		} catch (UnableToRetransformException e) {
			e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
		}
		
	}
	
	/**
	 * Describes invoke(BindingOperationInfo, Object[], Map, Exchange) returning Object[].
	 * Parameters are added in the same order as that signature.
	 */
	private MethodInfo getClientStubInvokeMethodInfo() {
		MethodInfo invokeMethodInfo = new MethodInfo(CXF_CLIENT_STUB_INVOKE_METHOD, OBJECT_ARRAY);
		invokeMethodInfo.addParam(CXF_BINDING_INFO_PARAM);
		invokeMethodInfo.addParam(OBJECT_ARRAY);
		invokeMethodInfo.addParam(MAP_PARAM);
		invokeMethodInfo.addParam(CXF_MESSAGE_PARAM);
		return invokeMethodInfo;
	}
	
	@NodeProperty(description = "Number of path segments to use in BT naming for CXF", key = SEGMENT_PROP_NAME, defaultValue = "3")
	public void setMaxSegments(String newPropertyValue) {
		try {
			// Any integer is passed on as it is, including zero or a negative value; for example
			// "5" sets the limit to 5.
			int newVal = Integer.parseInt(newPropertyValue);
			CXFPayLoadGenerator.setMaxPathSegments(newVal);
			
			if (logger.isDebugEnabled()) {
				logger.debug("Node property " + SEGMENT_PROP_NAME + " changed, new value=" + newPropertyValue);
			}
		} catch (NumberFormatException nfe) {
			if (logger.isDebugEnabled()) {
				logger.debug(
						"Non-integer value " + newPropertyValue
						+ " for property " + SEGMENT_PROP_NAME
						+ ", reverting to default value");
			}
			CXFPayLoadGenerator.setMaxPathSegments(MAX_SEGMENTS_DEFAULT);
		}
	}

	public void servicePropertyChanged(String serviceName,
			String propertyName, String newPropertyValue) {
		logger.debug("Service property " + propertyName + " changed, new value=" + newPropertyValue);
		
		// Every property change is logged, but only the segment-count property changes any state.
		if (propertyName.equals(SEGMENT_PROP_NAME)) {
			setMaxSegments(newPropertyValue);
		}		
	}
	

}
