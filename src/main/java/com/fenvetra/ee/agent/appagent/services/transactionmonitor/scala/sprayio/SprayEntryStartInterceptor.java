package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point of spray-can server requests: the method handed the <code>spray.http.HttpRequest</code> as first
 * argument starts the transaction. The request is read through spray's own accessors
 * (<code>method().value()</code>, <code>uri().path()</code>, <code>uri().query()</code>, <code>uri().authority().host()</code>,
 * headers by lower-case name). The transaction stays open under the request until
 * {@link SprayEntryCompletionInterceptor} sees its response rendered.
 */
@Singleton
public class SprayEntryStartInterceptor extends AAsyncHttpEntryInterceptor {
    private static final String INTERCEPTOR = "SprayEntryStartInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.spray." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.SprayEntryStartInterceptor.ordinal();

    private final SprayRequestReflector requestReflector = new SprayRequestReflector();
    private final NettyHttpResponseReflector responseReflector;
    private final ThreadLocalManager threadLocalManager;

    @Inject
    public SprayEntryStartInterceptor(ATEPConstructorArgs args, IConfigManager configManager, AsyncConfiguration asyncConfiguration,
                                      AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
                                      ThreadLocalManager threadLocalManager, NettyHttpResponseReflector responseReflector) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, responseReflector);
        this.responseReflector = responseReflector;
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (getHttpRequest(paramValues, invokedObject) == null) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        HTTPInfo.cleanup();
        if (state == null) {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        return HttpRequests.HTTP_REQUEST_CLASS.equals(paramValues[0].getClass().getName()) ? paramValues[0] : null;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName,
                                             Object[] paramValues, int transformationId) {
        Object request = getHttpRequest(paramValues, invokedObject);
        if (request == null) {
            return null;
        }
        ServletRequest payload = (ServletRequest) btContext.getCachedPayloadInstance(ServletRequest.class);
        payload.init(request, invokedObject, className, requestReflector, responseReflector);
        HTTPInfo.setRequestURI(payload.getUri());
        return payload;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object request = getHttpRequest(paramValues, invokedObject);
        if (request == null) {
            return false;
        }
        CorrelationHeaders headers = requestReflector.getHttpCorrelation(request);
        return headers != null && !StringOperations.isEmpty(headers.getSingularityHeader());
    }

    /**
     * The request, which the completion interceptor is handed again with its response.
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        return getHttpRequest(paramValues, invokedObject);
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        Snapshot snapshot = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction().getSnapshot();
        ServletRequest request = (ServletRequest) payload;
        snapshot.scrubAndAddUriProperty(request.getUrl(), request.getUri());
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
        return "com.fenvetra.tm.scala.sprayio." + INTERCEPTOR;
    }

    /**
     * Reads a spray HttpRequest through spray's accessor names.
     */
    static class SprayRequestReflector extends RequestReflector implements com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector {

        private static String chain(Object request, String getterChain) {
            Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, getterChain);
            return value == null ? null : value.toString();
        }

        @Override
        public String getURI(Object request) {
            return chain(request, "uri().path()");
        }

        @Override
        public String getURL(Object request) {
            return chain(request, "uri()");
        }

        @Override
        public String getQueryString(Object request) {
            String query = chain(request, "uri().query()");
            return query == null || query.isEmpty() ? null : query;
        }

        @Override
        public String getHTTPMethod(Object request) {
            return chain(request, "method().value()");
        }

        @Override
        public String getHost(Object request) {
            return chain(request, "uri().authority().host().address()");
        }

        @Override
        public String getScheme(Object request) {
            return chain(request, "uri().scheme()");
        }

        /**
         * spray.http.HttpMessage.headers() is a Scala list of headers, each with lowercaseName() and value().
         */
        @Override
        public String getHeader(Object request, String headerName) {
            if (request == null || headerName == null) {
                return null;
            }
            Object headers = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "headers()");
            String wanted = headerName.toLowerCase();
            while (headers != null) {
                Object empty = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(headers, "isEmpty()");
                if (!(empty instanceof Boolean) || (Boolean) empty) {
                    return null;
                }
                Object header = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(headers, "head()");
                if (header != null && wanted.equals(String.valueOf(
                        ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(header, "lowercaseName()")))) {
                    Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(header, "value()");
                    return value == null ? null : value.toString();
                }
                headers = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(headers, "tail()");
            }
            return null;
        }
    }
}
