/*
 * Abstract base for custom backend exit-point interceptors whose subclasses only choose the
 * exit-point type. It reports metrics but does not correlate transactions, does not resolve the
 * host at method begin, supplies no header carrier and adds nothing to snapshot exit calls. It has
 * no backend resolver, so any subclass that reaches backend resolution has to override
 * getBackendResolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class ACustomBackendInterceptor extends ATransactionExitPointInterceptor
{
	

	@Override
	protected boolean isTransactionCorrelator() {
		return false;
	}

	@Override
	protected boolean isHostResolverOnMethodBegin() {
		return false;
	}


	@Override
	protected boolean isMetricsReporter()
	{
		return true;
	}

	@Override
	protected Object getHeaderCarrier(MethodExecutionEnvironment methodExecutionData) {
		return null;
	}

	@Override
	protected abstract TransactionExitPointType getExitPointType();

	@Override
	protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCallDetail) {
	
		
	}

	@Override
	protected IBackendResolver getBackendResolver(MethodExecutionEnvironment methodExecutionEnvironment, IRequestDataStore requestDataStore) {
		// Reached whenever a subclass does not override this method, because there is no default
		// resolver.
		throw new UnsupportedOperationException();
		
	}

}
