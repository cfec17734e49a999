/*
 * Starts a transaction at a custom entry point only when one of its arguments carries an upstream
 * correlation header. acceptTransaction matches receiver marker data for the call, takes the
 * argument at the configured correlation index, and looks up that argument's headers in
 * CustomCorrelationMap. Because the lookup is by identity, it matches only when the receiver gets
 * the same instance that AsyncCustomCallInterceptor tagged. When a "singularityheader" value is
 * found, the header is registered for self-cleaning correlation and the POJO entry-point logic
 * decides; every other path returns false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

import java.util.Map;

/**
 *  Interceptor for matching entry points based on whether they have a method param that is tagged with the upstream correlation header value
 */
public class CustomReceiverInterceptor extends APOJOEntryPointInterceptor {

        /**
         * The numeric id is the ordinal of this interceptor's entry in the registry enum.
         */
        private static final int ID = FastInterceptorClassRegistry.Id.CustomReceiverInterceptor.ordinal();
        private static final String NAME = "com.fenvetra." + CustomReceiverInterceptor.class.getSimpleName();
        private static final String DESCRIPTION = "entry.custom.CorrelationReceiver";

    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected boolean acceptTransaction(IMatchPointPayload payload, int patternId, boolean tlsEntryPoint) {
        boolean isDebug = logger.isDebugEnabled();
        boolean isTrace = logger.isTraceEnabled();
        // Assumes the payload is a BasicMatchPointPayload; any other type throws
        // ClassCastException here, outside the try block.
        MethodExecutionEnvironment env = ((BasicMatchPointPayload) payload).getMethodEnv();
         if(isTrace)logger.trace("In acceptTransaction with env :"+env);
        // A null result means no receiver marker matches, and the method returns false without
        // consulting the map.
        CustomReceiverMarkerData data = CustomReceiverMatcher.matchReceiverCall( env);
        if(data !=null){
            if(isDebug) logger.debug("Matched marker data : "+data);
            try {
                String correlationParamIndex = data.getCorrelationParamIndex();
                // For example, index "0" reads the first argument, while a call with no arguments
                // fails the length check and returns false.
                int index = Integer.parseInt(correlationParamIndex);
                if(env.getParamValues().length <= index)
                    return false;
                Object correlationParam = env.getParamValues()[index] ;
                if(isTrace) logger.trace("Matching with correlation object :"+correlationParam);
                if(correlationParam == null){
                    return false;
                }
                Map<String,String> headers = CustomCorrelationMap.getCorrelationHeaderForObject(correlationParam);
                String header = headers == null?null:headers.get("singularityheader");
                if(isTrace)logger.trace("Got correlation header from map "+header);

                if(header == null){
                    return false;
                }
                // The correlation is registered before the base class runs its acceptance check,
                // so it is already in place during that check.
                TransactionMonitoringService.getTransactionMonitor().setUpCorrelationSelfCleanup(CorrelationHeaders.create(header));
                 return  super.acceptTransaction(payload, patternId,tlsEntryPoint);
            }catch(Throwable e){
                // A non-numeric index or a failure in the base call ends here, and the method
                // falls through to return false.
                logger.warn("Error correlating cutom match point data",e);
            }

        }
        return false;

    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    public String getLoggerName() {
        // Uses the same com.fenvetra.tm.custom logger prefix as AsyncCustomCallInterceptor and
        // CustomCorrelationMap.
        return "com.fenvetra.tm.custom." + CustomReceiverInterceptor.class.getSimpleName();
    }


}
