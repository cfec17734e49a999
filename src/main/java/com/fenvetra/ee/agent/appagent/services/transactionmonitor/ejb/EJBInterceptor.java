/*
 * Intercepts EJB business method calls by filling in the hooks of its base class. The payload
 * comes from the BT context's cache and is refilled for each call, and a call counts as correlated
 * whenever the thread's RMI correlation holder has headers. Snapshots get a class mapping labelled
 * with the resolved EJB name. OpenTelemetry spans are named after the class and method and carry
 * RPC attributes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming.EJBNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.controller.api.constants.CallType;

import java.util.ArrayList;
import java.util.List;

/**
 * Intercepting a EJB business invoke call.
 *
 */
public final class EJBInterceptor extends AEJBInterceptor {
    /**
     * The id is the ordinal of this interceptor's entry in the registry enum, so reordering that
     * enum changes the value returned here.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.EJBInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.EJBInterceptor";
    private static final String DESCRIPTION = "entry.ejb.Identifier";

    public int getInterceptorId() {
        return ID;
    }

    @Override
	protected BasicMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId) {
        // The payload object is reused rather than built for each call; init refills it with this
        // call's invoked object, class, method and arguments.
        BasicMatchPointPayload payload = (BasicMatchPointPayload) btContext.getCachedPayloadInstance(BasicMatchPointPayload.class);
        return payload.init(invokedObject, className, methodName, paramValues);
	}
	
	@Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Correlation is judged only from headers held in the RMI correlation holder; none of the
        // call's own parameters are examined.
        return (RMICorelationHolder.getRMICorelationHolder().getHeaders() != null);
    }
	
	@Override
	protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
		// The cast relies on initPayLoad having produced a BasicMatchPointPayload.
		Object invokedObject = ((BasicMatchPointPayload) payload).getMethodEnv().getInvokedObject();
		if(invokedObject != null) {
            // With an instance, the label becomes "EJB - " plus the resolved name; with no
            // instance, the bare class name is used as the label.
            String ejbName = EJBNameResolver.getEJB30Name(invokedObject);
            TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(className, CallType.EJB,
                                                                                     "EJB - " + ejbName);    
        } else {
            TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(className, CallType.EJB,
                                                                                     className);
        } 
	}

	@Override
	public boolean isOpenTelemetrySupportedForFramework() {
		return true;
	}

	@Override
	protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
		// A new propagator is created on every call.
		return new EJBRequestPropagator();
	}

	@Override
	protected String provideSpanName(Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId, IBTContext btContext) {
		// For example, class com.x.OrderBean with method place gives the span name
		// "com.x.OrderBean/place".
		return (className + "/" + methodName);
	}

	@Override
	protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, String methodName,
			Object[] paramValues, IBTContext btContext) {
		final List<OtelSpanAttribute> attributes = new ArrayList<>();
		attributes.add(otelSdk.createOtelSpanAttribute("rpc.system", "java_rmi"));
		// The service attribute uses the runtime class of the invoked object, not the className
		// argument, so invokedObject must be non-null here.
		attributes.add(otelSdk.createOtelSpanAttribute("rpc.service", invokedObject.getClass().getName()));
		attributes.add(otelSdk.createOtelSpanAttribute("rpc.method", methodName));
		return attributes;
	}

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

}
