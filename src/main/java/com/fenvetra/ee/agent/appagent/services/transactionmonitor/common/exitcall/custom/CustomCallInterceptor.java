/*
 * Records calls to configured custom methods as CUSTOM exit calls that report metrics and resolve
 * their host at method begin through a CustomCallResolver built from the execution environment.
 * For snapshots it looks up the marker data matched for the call, takes the argument at the
 * configured detail index, and can read a configured getter on that argument to build the detail
 * string. It propagates no correlation header, because isTransactionCorrelator is false and the
 * carrier is null; AsyncCustomCallInterceptor overrides both of these to correlate async calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * The interceptor for custom method exit calls
 */
public class CustomCallInterceptor extends ATransactionExitPointInterceptor {

    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra." + CustomCallInterceptor.class.getSimpleName());

	private static final String NAME = "com.fenvetra." + CustomCallInterceptor.class.getSimpleName();
	private static final String DESCRIPTION = "exit.custom.Call";

	/**
	 * Custom Call is not correlatible
	 */
	@Override
	protected boolean isTransactionCorrelator()
	{
		return false;
	}

	@Override
	protected boolean isHostResolverOnMethodBegin()
	{
		return true;
	}

	@Override
	protected Object getHeaderCarrier(MethodExecutionEnvironment methodExecutionEnvironment)
	{
		return null;
	}

	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.CUSTOM;
	}

	/*
	 * The detail for snapshot is set based on param index and the details from that param based on getter method name
	 */
	@Override
	protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCallDetail)
	{
		try {
			// A null match means no marker applies to this method, which gives the generic "Custom
			// CALL" detail below.
			CustomCallMarkerData customCallData = CustomCallMatcher.matchCustomCall(env);
			if (customCallData != null) {
				String callDetail = customCallData.getCallDetailParamIndex();
				// Without a configured detail index the detail string is left unset.
				if (callDetail != null) {
					// The index is stored as a string, and a non-numeric value throws
					// NumberFormatException, which the catch below handles. For example, "1" on a
					// call with two arguments selects the second argument.
					int index = Integer.parseInt(callDetail);
					// An index at or beyond the argument count leaves the detail string unset.
					if (env.getParamValues().length > index) {
						Object detailParam = env.getParamValues()[index];
						if (detailParam != null) {
							// When a getter is configured, its non-null result becomes the detail;
							// otherwise the argument's own toString is used.
							if (!StringOperations.isEmpty(customCallData.getCallDetailGetter())) {
								Object detail = ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(detailParam,
										new String[]{customCallData.getCallDetailGetter()});
								if (detail != null) {
									exitCallDetail.setDetailString(detail.toString());
								}
							} else {
								exitCallDetail.setDetailString(detailParam.toString());
							}

						} else {
							exitCallDetail.setDetailString("Custom CALL");
						}
					}
				}
			} else {
				exitCallDetail.setDetailString("Custom CALL");
			}
		}catch(Throwable e ){
			logger.warn("Error in setting snapshot detail for custom exit call, env ["+env+"], exitCall ["+exitCallDetail+"]",e);
			// The method name is appended without a separator, so a method named send gives
			// "Custom CALLsend".
			exitCallDetail.setDetailString("Custom CALL"+env.getMethodName());
		}
	}

	@Override
	protected IBackendResolver getBackendResolver(MethodExecutionEnvironment env, IRequestDataStore requestDataStore)
	{
		try {
			// A new resolver is built for each call; if its constructor fails, the error is logged
			// and null is returned.
			return new CustomCallResolver(env);
		}catch (Throwable e){
			logger.error(e.getMessage()+env, e);
		}
		return null;
	}

	@Override
	protected boolean isMetricsReporter()
	{
		return true;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	public String getDescription()
	{
		return DESCRIPTION;
	}

	/**
	 * Takes the text after the first dot, so "methodParam.0" gives "0" and prints "Index -0".
	 */
	public static void main(String[] args)
	{
		String paramName = "methodParam.0";
		String indexStr = paramName.substring(paramName.indexOf(".") + 1, paramName.length());
		int index = Integer.parseInt(indexStr);
		System.out.println("Index -" + index);
	}
}
