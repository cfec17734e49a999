/*
 * Starts transactions for a Play server method that receives a request as exactly two arguments.
 * The arguments are either an Akka or Pekko HttpRequest with a Boolean, or any other pair whose
 * second value is taken as the Netty message. When Play is enabled, begin hands off to the async
 * HTTP entry base. The base calls back into initPayLoad, which wraps the raw request in a Netty or
 * Akka payload taken from the BT context and records its URI in HTTPInfo. End always clears
 * HTTPInfo, but runs the base end and the response-reflector cleanup only for a non-null begin
 * state. For OpenTelemetry, a propagator is chosen from the request's simple class name, and a
 * single uri.context attribute is read reflectively.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpServletRequestPropagator;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpMessagePayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyOrderedUpstreamMessageEventPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyDefaultFullHttpRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequest;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageReceivedEntryPointInterceptor extends AAsyncHttpEntryInterceptor {
    private static final String NAME = "PlayMessageReceivedEntryPoint";
    /**
     * The id is the ordinal of the registry enum constant, so reordering that enum changes this
     * value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.PlayEntryPointInterceptor.ordinal();
    private static final String DESC = "entry.scala.play." + NAME;

    private final PlayConfiguration playConfiguration;
    private final NettyV3HttpRequestReflector nettyRequestReflector;
    private final NettyHttpResponseReflector nettyResponseReflector;
    private final AkkaHttpReflectorUtils akkaHttpReflectorUtils;
    private final ThreadLocalManager threadLocalManager;

    @Inject
    public MessageReceivedEntryPointInterceptor(
            ATEPConstructorArgs args,
            IConfigManager configManager,
            AsyncConfiguration asyncConfiguration,
            AsyncPayloadContextMap asyncPayloadContextMap,
            PlayConfiguration playConfiguration,
            NettyV3HttpRequestReflector nettyRequestReflector,
            NettyHttpResponseReflector nettyResponseReflector,
            AkkaHttpReflectorUtils akkaHttpReflectorUtils,
            AsyncTransactionUtil transactionUtil,
            ThreadLocalManager threadLocalManager) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, nettyResponseReflector);
        this.playConfiguration = playConfiguration;
        this.nettyRequestReflector = nettyRequestReflector;
        // Also passed to the superclass; a copy is kept here so onMethodEndTracked can call its
        // cleanup after the base end handling.
        this.nettyResponseReflector = nettyResponseReflector;
        this.akkaHttpReflectorUtils = akkaHttpReflectorUtils;
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        logger.debug("Begin - Play entry interceptor");
        // Returning null as the state makes onMethodEndTracked stop right after clearing HTTPInfo,
        // so nothing else is tracked for this call.
        if(!playConfiguration.isPlayEnabled()){
            logger.debug("Play is disabled!");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        logger.debug("End - Play entry interceptor");
        // Runs before the null-state check, so the URI that initPayLoad stored is cleared on every
        // exit, even when begin returned early.
        HTTPInfo.cleanup();
        if (state == null) {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        // Runs only after the base end handling, and only when begin produced a state.
        nettyResponseReflector.cleanup();
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // A null result means the arguments did not have the two-value shape, so no payload is
        // built and null is returned.
        PlayHttpRequest playHttpRequest = getMessageEventFromParams(paramValues);
        if(playHttpRequest == null) {
            return null;
        }
        ServletRequest payload = null;
        if(playHttpRequest.isNettyRequest) {
            // The payload instance is looked up by class from the BT context and then init'd with
            // this call's request object.
            payload = btContext.getCachedPayloadInstance(NettyHttpMessagePayload.class);
            payload.init(playHttpRequest.request, invokedObject, className, nettyRequestReflector, nettyResponseReflector);
        } else {
            payload = btContext.getCachedPayloadInstance(AkkaHttpRequest.class);
            // Akka and Pekko payloads supply their own request reflector, while the Netty response
            // reflector is still passed in.
            payload.init(playHttpRequest.request, invokedObject, className, payload.getRequestReflector(), nettyResponseReflector);
            // Sets the Akka-server flag in PlayConfiguration on each non-Netty request that
            // reaches this point.
            playConfiguration.markPlayWithAkkaServerEnabled();
        }
        HTTPInfo.setRequestURI(payload.getUri());
        return payload;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        PlayHttpRequest playHttpRequest = getMessageEventFromParams(paramValues);
        if(playHttpRequest == null) {
            return false;
        }
        CorrelationHeaders headers;
        if(playHttpRequest.isNettyRequest) {
            headers = nettyRequestReflector.getHttpCorrelation(logger, playHttpRequest.request);
        } else {
            headers = akkaHttpReflectorUtils.getHttpCorrelation(playHttpRequest.request);
        }
        // A correlation header counts as found only when the singularity header is non-empty; an
        // empty or null value gives false.
        return !StringOperations.isEmpty(headers.getSingularityHeader());
    }

    /**
     * An (akka or pekko HttpRequest, Boolean) pair is an Akka/Pekko server request; otherwise the second
     * parameter is taken as the Netty message.
     */
    protected PlayHttpRequest getMessageEventFromParams(Object[] paramValues) {
        // Any count other than two, including null, gives null, and every caller treats that as no
        // request.
        if ((paramValues == null) || (paramValues.length != 2)) {
            logger.debugParams("paramValues does not match expected signature, paramValues=[{}]", new Object[]{Arrays.toString(paramValues)});
            return null;
        }
        // Both the Akka and Pekko class names are accepted, and the second value must be exactly
        // java.lang.Boolean. For example, (akka HttpRequest, Boolean.TRUE) yields a non-Netty
        // request built from paramValues[0].
        if(("akka.http.scaladsl.model.HttpRequest".equals(ReflectionUtility.getClassName(paramValues[0])) || "org.apache.pekko.http.scaladsl.model.HttpRequest".equals(ReflectionUtility.getClassName(paramValues[0])))
                && "java.lang.Boolean".equals(ReflectionUtility.getClassName(paramValues[1]))){
            return new PlayHttpRequest(false, paramValues[0]);
        }
        // Any other two-value pair is taken as Netty without a type check. For example,
        // (channelContext, messageEvent) yields messageEvent.
        return new PlayHttpRequest(true, paramValues[1]);
    }

    @Override
    protected boolean shouldStashAsyncPayloadOnMethodStart() {
        // The payload is not stashed at method start.
        return false;
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // The snapshot comes from the current transaction of this thread's BT context, not from
        // the btContext argument.
        Snapshot snapshot = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction().getSnapshot();
        // The cast holds because initPayLoad only ever returns NettyHttpMessagePayload or
        // AkkaHttpRequest, both assigned as ServletRequest.
        ServletRequest playRequestPayload = (ServletRequest)payload;
        snapshot.scrubAndAddUriProperty(playRequestPayload.getUrl(), playRequestPayload.getUri());
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // Yields the raw request chosen by getMessageEventFromParams (index 0 for Akka or Pekko,
        // index 1 otherwise), or null when the arguments do not match.
        PlayHttpRequest playRequest = getMessageEventFromParams(paramValues);
        Object httpRequest = null;
        if(playRequest != null) {
            httpRequest = playRequest.request;
        }
        return httpRequest;
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        // No async payload is supplied by this interceptor.
        return null;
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

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.scala.MessageReceivedEntryPointInterceptor";
    }

    /**
     * Pairs the raw request object with the flag that picks between the Netty and the Akka/Pekko
     * payload and reflector paths.
     */
    protected class PlayHttpRequest {
        private final boolean isNettyRequest;
        private final Object request;

        public PlayHttpRequest(boolean isNettyRequest, Object request) {
            this.isNettyRequest = isNettyRequest;
            this.request = request;
        }
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues,
                                                   IBTContext btContext) {
        Object servletRequest = getHttpRequest(paramValues, invokedObject);
        if (servletRequest == null) {
            logger.debug("Servlet Request is coming null");
            return null;
        }
        // The match is on the simple name only, so Akka and Pekko HttpRequest both take the
        // servlet-style propagator. Any other simple name logs a message and yields null.
        String servletClassName = servletRequest.getClass().getSimpleName();
        if("HttpRequest".equals(servletClassName)) {
            return new HttpServletRequestPropagator(servletRequest);
        } else if ("OrderedUpstreamMessageEvent".equals(servletClassName)) {
            return new NettyOrderedUpstreamMessageEventPropagator(servletRequest);
        } else if ("EmptyHttpRequest".equals(servletClassName)) {
            return new NettyDefaultFullHttpRequestPropagator(servletRequest);
        }
        logger.debug("No matching request object found");

        return null;
    }

    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject,
            String methodName, Object[] paramValues, IBTContext btContext) {
        // The list stays empty when getUri cannot be invoked reflectively.
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        Object servletRequest = getHttpRequest(paramValues, invokedObject);
        try {
            // String.valueOf turns a null URI into the text "null" rather than skipping the
            // attribute.
            Object uriPath = ReflectionUtility.invokeMethod(servletRequest, "getUri");

            attributes.add(otelSdk
                    .createOtelSpanAttribute("uri.context",
                            String.valueOf(uriPath)));
        } catch (ReflectionException e) {
            // Only exceptions not flagged as cached are logged, which keeps repeated failures from
            // adding log lines.
            if(!e.isCached()){
                logger.debug("Not able to get relevant attributes : "+e);
            }
        }

        return attributes;
    }
}
