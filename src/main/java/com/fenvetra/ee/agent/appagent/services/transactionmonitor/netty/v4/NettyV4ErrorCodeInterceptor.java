/*
 * Reports HTTP error codes seen at a Netty 4 interception point. onMethodBeginTracked passes a
 * call to the AHttpErrorCodeInterceptor base only when Netty support is enabled and the call
 * matches the rule's validator config. The base then gets the channel through getRequest and the
 * status through getErrorCode. A null result at begin makes onMethodEndTracked return at once.
 * Otherwise the end step drops the cross-thread correlation entry kept for the channel, and then
 * the base end logic runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4ErrorCodeInterceptor extends AHttpErrorCodeInterceptor{
    /**
     * NAME and DESC are both built from this string, so NAME comes out as
     * "com.fenvetra.NettyV4ErrorCodeInterceptor" and DESC as
     * "error.netty.v4.http.NettyV4ErrorCodeInterceptor".
     */
    private static final String INTERCEPTOR = "NettyV4ErrorCodeInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "error.netty.v4.http." + INTERCEPTOR;
    /**
     * This is the ordinal of the registry enum constant, so the value shifts if constants declared
     * before it in that enum are added, removed or reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ErrorCodeInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + INTERCEPTOR);

    /**
     * Taken once from the constructor args and used for two things: reaching the BCI engine for
     * the rule context at begin, and clearing per-channel correlation info at end.
     */
    private final TransactionMonitor transactionMonitor;
    private final NettyConfiguration nettyConfiguration;
    private final NettyV4Utils nettyV4Utils;
    private final NettyV4Version nettyV4Version;

    @Inject
    public NettyV4ErrorCodeInterceptor(ATEPConstructorArgs params, NettyV4URIExtractor nettyURIExtractor, HTTPErrorCodeReporter httpErrorCodeReporter,
                                       NettyConfiguration nettyConfiguration, NettyV4Utils nettyV4Utils, NettyV4Version nettyV4Version){
        super(nettyURIExtractor, httpErrorCodeReporter);
        transactionMonitor = params.getTransactionMonitor();
        this.nettyConfiguration = nettyConfiguration;
        this.nettyV4Utils = nettyV4Utils;
        this.nettyV4Version = nettyV4Version;
    }

    /**
     * A null return means the call is not tracked, and onMethodEndTracked relies on that null
     * state to skip its cleanup.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        if(!nettyConfiguration.isEnabled()){
            logger.debug("Returning as Netty configuration is disabled.");
            return null;
        }
        // The rule context is looked up on every call by transformationId, so each instrumented
        // point is checked against its own validator config.
        NettyRuleContext runtimeRuleContext = CustomActivityUtil.getRuleContext(transactionMonitor.getBciEngine(), transformationId, NettyRuleContext.class);
        ValidatorConfig validatorConfig = runtimeRuleContext.getValidatorConfig();
        // The two trailing arguments are passed as null, so validation here works only from the
        // target object, class, method and parameters.
        if(!nettyV4Utils.isValidPayload(validatorConfig, invokedObject, className, methodName, paramValues, null, null)){
            logger.trace("Returning as interception point does not match validator config");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    /**
     * The log text names invokedObject as the ChannelHandlerContext. The channel returned here is
     * also the key whose correlation info is removed at method end.
     */
    @Override
    protected Object getRequest(Object invokedObject, Object[] paramValues){
        if(invokedObject == null) {
            logger.debug("ChannelHandlerContext object is null.");
            return null;
        }
        return nettyV4Utils.getChannelFromCtx(logger, invokedObject);
    }

    /**
     * Reads the status from the first intercepted argument only, so an empty paramValues array
     * throws ArrayIndexOutOfBoundsException here.
     */
    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        return nettyV4Utils.getHttpStatus(paramValues[0], logger, nettyV4Version);
    }

    /**
     * Cleanup runs before super, so the channel's correlation entry is already gone even if the
     * base end handling throws.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnVal, int transformationId){
        if(state == null){
            logger.trace("Returning as state is null.");
            return;
        }
        // The channel is derived again from invokedObject rather than carried in state. A null
        // channel skips only the removal; the base end logic still runs.
        Object channel = getRequest(invokedObject, paramValues);
        if(channel != null){
            transactionMonitor.removeObjectAcrossThreadsCorrelationInfo(channel);
        } else {
            logger.debug("Unable to clear the stashed URI as channel is null.");
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnVal, transformationId);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }
    
    public String getDescription() {
        return DESC;
    }
}
