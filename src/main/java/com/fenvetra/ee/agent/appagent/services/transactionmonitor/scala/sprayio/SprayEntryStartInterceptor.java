package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AScalaHttpEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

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
public class SprayEntryStartInterceptor extends AScalaHttpEntryStartInterceptor {
    private static final String INTERCEPTOR = "SprayEntryStartInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.spray." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.SprayEntryStartInterceptor.ordinal();

    /**
     * It keeps no per-request fields, so one instance serves all requests.
     */
    private final SprayRequestReflector requestReflector = new SprayRequestReflector();

    @Inject
    public SprayEntryStartInterceptor(ATEPConstructorArgs args, IConfigManager configManager, AsyncConfiguration asyncConfiguration,
                                      AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
                                      ThreadLocalManager threadLocalManager, NettyHttpResponseReflector responseReflector) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, responseReflector);
    }

    @Override
    protected boolean acceptsRequest(Object argument) {
        // The argument must not be null. Matching is by exact class name, so subclasses are not
        // accepted.
        return HttpRequests.HTTP_REQUEST_CLASS.equals(argument.getClass().getName());
    }

    @Override
    protected ServletRequest getCachedPayload(IBTContext btContext) {
        // The payload is cached in the context under ServletRequest.class, so every lookup must
        // use that key.
        return (ServletRequest) btContext.getCachedPayloadInstance(ServletRequest.class);
    }

    @Override
    protected IHttpRequestReflector getRequestReflector(ServletRequest payload) {
        // Every payload is read with the same spray reflector; the payload itself is not used.
        return requestReflector;
    }

    @Override
    protected CorrelationHeaders getHttpCorrelation(Object request) {
        return requestReflector.getHttpCorrelation(request);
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

        /**
         * This is null when any step of the chain is missing or returns null, else the value's
         * toString().
         */
        private static String chain(Object request, String getterChain) {
            Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, getterChain);
            return value == null ? null : value.toString();
        }

        @Override
        public String getURI(Object request) {
            // Path only: for "/a/b?x=1" this gives "/a/b", and the query is read separately.
            return chain(request, "uri().path()");
        }

        @Override
        public String getURL(Object request) {
            return chain(request, "uri()");
        }

        @Override
        public String getQueryString(Object request) {
            String query = chain(request, "uri().query()");
            // A missing query and an empty one are both reported as null.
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
            // A null request or name gives null, without any reflection.
            if (request == null || headerName == null) {
                return null;
            }
            Object headers = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "headers()");
            // Names are compared lower-cased on both sides, so the lookup ignores case.
            String wanted = headerName.toLowerCase();
            while (headers != null) {
                Object empty = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(headers, "isEmpty()");
                // An answer that is not a Boolean is taken as the end of the list. An unreadable
                // list therefore yields null rather than a loop.
                if (!(empty instanceof Boolean) || (Boolean) empty) {
                    return null;
                }
                Object header = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(headers, "head()");
                // The first header with the name wins; later duplicates are never seen.
                if (header != null && wanted.equals(String.valueOf(
                        ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(header, "lowercaseName()")))) {
                    Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(header, "value()");
                    return value == null ? null : value.toString();
                }
                // The walk moves to the rest of the list and ends when tail() is null or the list
                // is empty.
                headers = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(headers, "tail()");
            }
            return null;
        }
    }
}
