/*
 * Closes asynchronous HTTP exit calls made through Netty 4. After the enabled and validator-config
 * checks in onMethodBeginTracked, the AAsyncExitPointEndInterceptor base drives the work and calls
 * back into the overrides here. The first intercepted argument is a handler context, and its
 * channel is the payload. That channel is the key for the AsyncExitCorrelationInfo from which
 * createCurrentExitCall builds the HTTP exit call. It is also the key for the cross-thread entry
 * that getFrameworkSpecificErrorObject removes to recover an error object. Registration info,
 * backend resolver and exit type do not depend on the intercepted call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4ExitEndInterceptor extends AAsyncExitPointEndInterceptor {
    private static final String INTERCEPTOR = "NettyV4ExitEndInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.netty.v4.http."+INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ExitEndInterceptor.ordinal();
    /**
     * Built from NAME, which already carries the "com.fenvetra." prefix, so the logger name is
     * "com.fenvetra.tm.netty.v4.com.fenvetra.NettyV4ExitEndInterceptor".
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + NAME);

    /**
     * Fetched once in the constructor from the registry's Netty entry and returned for every
     * transformationId.
     */
    private final ADDRegistrationInfo nettyV4ADDRegistrationInfo;
    private final NettyConfiguration nettyConfiguration;
    private final NettyV4Utils nettyV4Utils;

    @Inject
    public NettyV4ExitEndInterceptor (AFTEPConstructorArgs params,
                                      AsyncExitADDRegistrar exitADDRegistrar,
                                      AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                      NettyV4Utils nettyV4Utils,
                                      NettyConfiguration nettyConfiguration,
                                      SensitiveDataScrubber sensitiveDataScrubber){
        super(params, exitADDRegistrar, sensitiveDataScrubber);
        // Reads the Netty entry from the registry at construction time, so anything the registry
        // changes later is not seen by this interceptor.
        this.nettyV4ADDRegistrationInfo = asyncExitADDRegInfoRegistry.getNettyADDRegInfo();
        this.nettyConfiguration = nettyConfiguration;
        this.nettyV4Utils = nettyV4Utils;
    }

    /**
     * A null result skips tracking for this call. The disabled check and the validator mismatch
     * both take this path.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId){
        if(!nettyConfiguration.isEnabled()){
            logger.trace("Returning as Netty configuration is disabled");
            return null;
        }
        // txMonitor comes from the base class, and the rule context, with its validator config, is
        // chosen per transformationId.
        NettyRuleContext runtimeRuleContext = CustomActivityUtil.getRuleContext(txMonitor.getBciEngine(), transformationId, NettyRuleContext.class);
        ValidatorConfig validatorConfig = runtimeRuleContext.getValidatorConfig();

        if(!nettyV4Utils.isValidPayload(validatorConfig, invokedObject, className, methodName, paramValues, null, null)){
            logger.trace("Returning as exit does not match validator config");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId){
        return nettyV4ADDRegistrationInfo;
    }

    /**
     * Unlike the error-code interceptor, this takes the context from paramValues[0], not from
     * invokedObject. returnValue and transformationId are ignored, so callers may pass null or 0.
     * An empty paramValues array throws here before the null check can run.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId){
        if(paramValues[0] == null) {
            logger.debug("Payload is null.");
            return null;
        }
        return nettyV4Utils.getChannelFromCtx(logger, paramValues[0]);
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // The cast requires an HTTPCurrentExitCall. The display URL is scrubbed of sensitive data
        // before it becomes the snapshot detail.
        HTTPCurrentExitCall httpCurrentExitCall = (HTTPCurrentExitCall) currentExitCall;
        return sensitiveDataScrubber.scrubURL(httpCurrentExitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext iTransactionContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId){
        // Each of the three null returns below leaves this invocation without an exit call.
        Object channel = getPayload(invokedObject, paramValues, null, transformationId);
        if(channel == null){
            logger.debug("Failed to create CurrentExitCall as channel object is null.");
            return null;
        }
        // This is a lookup, not a removal, so the correlation entry stays stored against the
        // channel after the exit call is built.
        AsyncExitCorrelationInfo asyncCorrelationInfo = txMonitor.lookupAsyncExitCorrelationInfo(channel);
        if(asyncCorrelationInfo == null){
            logger.debug("Failed to create exit call because async correlation info for channel " + channel + " is null");
            return null;
        }
        // The context stored with the correlation info must be an HTTPHost. For example, a null
        // context fails the instanceof test and the method returns null.
        Object httpHost = asyncCorrelationInfo.getContext();
        if(!(httpHost instanceof HTTPHost)){
            logger.debug("Failed to create currentExitCall as context from correlationInfo is not an instance of HTTPHost");
            return null;
        }
        // The HTTPHost and the same correlation info are both passed on, so the generated exit
        // call is tied to the async exit that was recorded for this channel.
        return AsyncExitPointUtil.generateHttpCurrentExitCall(this, (HTTPHost)httpHost, asyncCorrelationInfo);
    }

    /**
     * Every argument is ignored, so all Netty 4 exits resolve through the HTTP backend resolver.
     */
    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall){
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected IErrorObject getFrameworkSpecificErrorObject(Object invokedObject, Object[] paramValues, Object returnValue, String correlationId, ICurrentTransactionContext iCurrentTransactionContext){
        // Passing 0 as transformationId has no effect, because getPayload ignores it.
        Object nettyContext = getPayload(invokedObject, paramValues, returnValue, 0);
        // The return value of the removal is used, so the entry for this channel is consumed here.
        // Anything other than an IErrorObject, null included, makes the method return null.
        Object correlationInfo = txMonitor.removeObjectAcrossThreadsCorrelationInfo(nettyContext);
        if(correlationInfo instanceof IErrorObject){
            return (IErrorObject) correlationInfo;
        }
        return null;
    }

    /**
     * Always HTTP, matching the HTTPHost that createCurrentExitCall requires.
     */
    @Override
    protected TransactionExitPointType getExitPointType(){
        return TransactionExitPointType.HTTP;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }
}
