package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of an HTTP request written through a Netty 4 client pipeline
 * (AbstractChannelHandlerContext.invokeWrite0(msg, promise) with an HttpRequest message): the
 * host comes from the channel and the request, the correlation header (carrying the async exit's
 * ADD id) is set on the request's headers, and the response is reported by the exit end
 * interceptor. Calls made inside clients that report themselves (see NettyMarkerInterceptor)
 * are left alone.
 */
@Singleton
public class NettyV4ExitInterceptor extends AHTTPCorrelationInterceptor {
    /**
     * INTERCEPTOR is used to build NAME, DESC and the logger name, so renaming it changes all
     * three.
     */
    private static final String INTERCEPTOR = "NettyV4ExitInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.netty.v4.http." + INTERCEPTOR;
    /**
     * The ID is the enum ordinal, so it follows the order of the registry's Id constants.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ExitInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + INTERCEPTOR);

    private final NettyConfiguration nettyConfiguration;
    private final NettyV4Utils nettyV4Utils;
    private final NettyV4HttpRequestReflector requestReflector;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    private final ADDRegistrationInfo nettyADDRegInfo;
    /**
     * There is one correlator per singleton, shared by every call on every thread.
     */
    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();

    @Inject
    public NettyV4ExitInterceptor(AFTEPConstructorArgs args, SensitiveDataScrubber sensitiveDataScrubber,
                                  NettyConfiguration nettyConfiguration, NettyV4Utils nettyV4Utils,
                                  NettyV4HttpRequestReflector requestReflector, AsyncExitADDRegistrar asyncExitADDRegistrar,
                                  AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry) {
        super(args, sensitiveDataScrubber);
        this.nettyConfiguration = nettyConfiguration;
        this.nettyV4Utils = nettyV4Utils;
        this.requestReflector = requestReflector;
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.nettyADDRegInfo = asyncExitADDRegInfoRegistry.getNettyADDRegInfo();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Returning null before the base runs means this write starts no exit call and gets no
        // correlation header.
        if (!nettyConfiguration.isEnabled() || NettyMarkerInterceptor.isMarked()) {
            return null;
        }
        // The rule context may be missing. The payload check then runs with a null validator.
        NettyRuleContext context = CustomActivityUtil.getRuleContext(txMonitor.getBciEngine(), transformationId, NettyRuleContext.class);
        ValidatorConfig validatorConfig = context == null ? null : context.getValidatorConfig();
        if (!nettyV4Utils.isValidPayload(validatorConfig, invokedObject, className, methodName, paramValues, null, null)) {
            return null;
        }
        // The ADD id is fetched again in produceCorrelationHeader. While registration is still
        // queued it can be null here.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(nettyADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected boolean isAsync() {
        // The response arrives later, on an event loop thread, not on return from the write.
        return true;
    }

    /**
     * The end interceptor reports time and errors when the response arrives.
     */
    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // The request is the first argument. Without it, or without a context, no host is
        // reported.
        if (invokedObject == null || paramValues == null || paramValues.length == 0) {
            return null;
        }
        // invokedObject is the channel handler context of the write, and the channel is taken from
        // it.
        Object channel = nettyV4Utils.getChannelFromCtx(logger, invokedObject);
        if (channel == null) {
            return null;
        }
        // Whether the channel is secure is passed into the host, together with the request URI.
        boolean isSsl = nettyV4Utils.isSecure(channel, logger);
        String uri = requestReflector.getURI(paramValues[0]);
        return requestReflector.createHttpHostForNetty(isSsl, channel, uri, paramValues[0]);
    }

    /**
     * The HttpRequest being written.
     */
    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // This is the first argument of invokeWrite0, or null when there are no arguments.
        return paramValues == null || paramValues.length == 0 ? null : paramValues[0];
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        // context may be null. It is passed on unchanged to build the caller chain and the header.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(nettyADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        return AsyncExitPointUtil.getAsyncCorrelationHeader(logger, txMonitor, context, txCorrelator, chain,
                getExitPointType(), getExitPointName(), false);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // The header is added to the request through the request reflector, not through the
        // propagator.
        requestReflector.addHeader(carrier, headerName, headerValue);
    }

    @Override
    protected String getHttpMethod(Object invokedObject, Object[] paramValues) {
        Object request = getHeaderCarrier(invokedObject, paramValues, null);
        String method = request == null ? null : requestReflector.getHTTPMethod(request);
        // This falls back to "GET" when the request is missing or its method cannot be read. For
        // example, a write with no arguments reports GET.
        return method == null ? "GET" : method;
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
                                                ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker,
                                                CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken,
                                                IErrorObject errorObject, ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException,
                returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        // The async exit property is added only after the base has filled the snapshot.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        // OpenTelemetry context is propagated for this exit.
        return true;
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
