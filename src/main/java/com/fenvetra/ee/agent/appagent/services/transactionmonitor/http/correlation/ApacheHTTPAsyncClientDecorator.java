package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of the Apache HttpAsyncClient 4.x on DefaultNHttpClientConnection.submitRequest
 * (HttpRequest): the correlation header, built from a caller chain that carries the async exit's
 * ADD id, is set on the request before it is written; the end interceptor reports the call when
 * the response arrives on the I/O thread. One instance serves every call.
 */
@Singleton
public class ApacheHTTPAsyncClientDecorator extends AApacheHTTP4TransactionDecorator
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.ApacheHTTPAsyncClientDecorator");

    private final static int ID = FastInterceptorClassRegistry.Id.ApacheHTTPAsyncClientDecorator.ordinal();

    private static final String NAME = "com.fenvetra.ApacheHTTPAsyncClientDecorator";
    private static final String DESC = "exit.http.ApacheHTTPAsyncClient";

    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    private final ADDRegistrationInfo apacheADDRegInfo;

    @Inject
    public ApacheHTTPAsyncClientDecorator(AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, AsyncExitADDRegistrar asyncExitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber)
    {
        // Each decorator gets its own correlator instance; getCorrelationHeader casts txCorrelator
        // back to TransactionCorrelatorInstance, so this type must not change.
        super(new ApacheHTTP4Reflector(logger), new TransactionCorrelatorInstance(), sensitiveDataScrubber);
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        // The registration info is read once at construction and reused for every call.
        this.apacheADDRegInfo = asyncExitADDRegInfoRegistry.getApacheHTTPADDRegInfo();
    }

    @Override
    protected IADLogger getLogger()
    {
        return logger;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // The id may be null while registration is still queued; in that case the async exit info
        // is removed before the base class starts tracking the call.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(apacheADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        // Runs after the cleanup above so the base class sees the updated async state.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    /**
     * Response time and errors are not reported at request start for async calls; the separate end
     * interceptor handles the completion.
     */
    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    @Override
    protected Object getHttpRequestObjectToDecorate(Object[] paramValues) {
        // Null or empty arguments mean the interceptor was attached to a method of an unexpected
        // shape; null tells callers to skip decoration.
        if (paramValues == null || paramValues.length == 0) {
            logger.warn("Error in extracting parameter values passed to ApacheHTTPAsyncClientDecorator. Was the interceptor applied correctly?");
            return null;
        }
        // the request is the first argument
        return paramValues[0];
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // The same guard as getHttpRequestObjectToDecorate, repeated so the warning is logged
        // before host parsing is attempted.
        if (paramValues == null || paramValues.length == 0) {
            logger.warn("Error in extracting parameter values passed to ApacheHTTPAsyncClientDecorator. Was the interceptor applied correctly?");
            return null;
        }
        try {
            Object request = getHttpRequestObjectToDecorate(paramValues);
            // A request wrapper knows its target; else the connection's peer and the request line
            // give host, port and path.
            HTTPHost host = parseUriRequest(request);
            if (host != null && host.getHost() != null) {
                return host;
            }
            Object remoteAddress = ReflectionUtility.invokeSimpleGetter(invokedObject, "getRemoteAddress");
            Object remotePort = ReflectionUtility.invokeSimpleGetter(invokedObject, "getRemotePort");
            Object requestLine = ReflectionUtility.invokeSimpleGetter(request, "getRequestLine");
            String uri = requestLine == null ? null : (String) ReflectionUtility.invokeSimpleGetter(requestLine, "getUri");
            String hostName = remoteAddress instanceof java.net.InetAddress ? ((java.net.InetAddress) remoteAddress).getHostName() : null;
            int port = remotePort instanceof Number ? ((Number) remotePort).intValue() : -1;
            String path = uri;
            String query = null;
            if (uri != null && uri.indexOf('?') >= 0) {
                path = uri.substring(0, uri.indexOf('?'));
                query = uri.substring(uri.indexOf('?') + 1);
            }
            return new HTTPHost(port == 443 ? "https" : "http", hostName, port, path, query);
        } catch (ReflectionException ex) {
            // As in the reflector, only uncached reflection failures are logged; any failure
            // yields a null host.
            if (!ex.isCached()) {
                logger.warn("Unexpected ReflectionException when parsing Apache HTTP host", ex);
            }
            return null;
        }
    }

    @Override
    protected String getCorrelationHeader(ICurrentTransactionContext context) {
        // The same registrar lookup as in onMethodBeginTracked; a null id reaches
        // getCallerChainWithAddId unchanged.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(apacheADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor,addId,context);

        TransactionExitPointType exitPointType = getExitPointType();
        String exitPointTypeString = getExitPointName();


        // The final false argument is passed through to the async header builder as a fixed flag
        // for this client.
        String transactionHeader = AsyncExitPointUtil.getAsyncCorrelationHeader(logger, txMonitor, context, (TransactionCorrelatorInstance)this.txCorrelator,
            chain, exitPointType, exitPointTypeString, false);

        return transactionHeader;
    }
    @Override
    protected SnapshotExitCall populateSnapshot(
        Object invokedObject,
        String className,
        String methodName,
        Object[] paramValues,
        Throwable thrownException,
        Object returnValue,
        ICurrentTransactionContext context,
        ICurrentRequestContext requestContext,
        IRequestDataStore exitCallTracker,
        CurrentExitCall currentExitCall,
        boolean isDBCall,
        int timeTaken,
        IErrorObject errorObject,
        ADLevel logLevel)
    {
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(
            invokedObject,
            className,
            methodName,
            paramValues,
            thrownException,
            returnValue,
            context,
            requestContext,
            exitCallTracker,
            currentExitCall,
            isDBCall,
            timeTaken,
            errorObject,
            logLevel);

        // Adds the async exit property to the snapshot that the base class built.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

    @Override
    public int getInterceptorId()
    {
        return ApacheHTTPAsyncClientDecorator.ID;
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
