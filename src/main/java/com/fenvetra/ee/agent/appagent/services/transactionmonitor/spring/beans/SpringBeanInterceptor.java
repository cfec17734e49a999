/*
 * Intercepts Spring bean calls that act as business transaction entry points. The payload is the
 * context's cached BasicMatchPointPayload, re-initialised with the call's target, class, method
 * and arguments. Correlation is detected through the RMI correlation holder. Snapshot display
 * naming is left as a no-op, and the entry point type string matches the one used by
 * SpringBeanTransactionAcceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;

/**
 * Interceptor which reports Spring Beans as Business Transaction Match points.
 */
public class SpringBeanInterceptor extends ATransactionEntryPointInterceptor {

	/**
	 * The ID is the enum constant's ordinal, so reordering the registry's Id enum changes this
	 * value.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.SpringBeanInterceptor
			.ordinal();

    private static final String NAME = "com.fenvetra.SpringBeanInterceptor";

    private static final String DESCRIPTION = "entry.spring.Identifier";

	@Override
	protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// The payload is taken from the context instead of being allocated, and init fills it with
		// this call's details.
		BasicMatchPointPayload payload = btContext.getCachedPayloadInstance(BasicMatchPointPayload.class);
		payload.init(invokedObject, className, methodName, paramValues);
		return payload;
	}

	public int getInterceptorId() {
		return ID;
	}

	/**
	 * Empty on purpose in effect: Spring bean entries add no display name to snapshots.
	 */
	@Override
	protected void addDisplayNameForSnapshot(IBTContext btContext,
			String txnName, IMatchPointPayload entryPayload) {

	}

	@Override
	protected boolean isCorrelationHeaderFound(Object invokedObject,
			String className, String methodName, Object[] paramValues) {
		// Any non-null headers object counts as a found correlation header, whatever it contains.
		return RMICorelationHolder.getRMICorelationHolder().getHeaders() != null;
	}

    @Override
    public String getEntryPointType() {
        return "SPRING_BEAN";
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
