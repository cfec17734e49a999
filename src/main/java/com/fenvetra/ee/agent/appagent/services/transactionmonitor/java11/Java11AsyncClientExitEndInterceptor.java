/*
 * Ends tracking of an asynchronous HTTP exit call made through the JDK HTTP client. Every hook
 * first reads the request object from the intercepted object's "currentreq" field through
 * Java11ClientReflectorUtils. That one request object is the payload, the key for correlation
 * lookup and removal, and the source of the HTTPHost. onMethodBeginTracked hands over to the base
 * class only for the first exit call in a chain. onMethodEndTracked only drops the cross-thread
 * correlation entry keyed by the request. Error objects are built from the status code of the
 * first parameter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientConstants.CURRENT_REQUEST;
import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientConstants.JAVA11_NAME_PREFIX;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance serves all intercepted calls. The fields are set once in the constructor and keep
 * no per-call data.
 */
@Singleton
public class Java11AsyncClientExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    private static final String INTERCEPTOR = "Java11AsyncClientExitEndInterceptor";
    /**
     * This gives NAME "com.fenvetra.java11.Java11AsyncClientExitEndInterceptor" and DESC
     * "exit.http.Java11AsyncClientExitEndInterceptor".
     */
    private static final String NAME = JAVA11_NAME_PREFIX + INTERCEPTOR;
    private static final String DESC = "exit.http." + INTERCEPTOR;
    /**
     * The ID is the ordinal of the matching registry enum constant, so it shifts if constants
     * ahead of it are reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Java11AsyncClientExitEndInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.async.java11.client.Java11AsyncClientExitEndInterceptor");

    /**
     * It is read once from the registry at construction and returned by getADDRegistrationInfo for
     * every transformation id.
     */
    private final ADDRegistrationInfo java11AsyncClientADDRegInfo;
    private final Java11ClientReflectorUtils java11ClientReflectorUtils;
    private final HTTPErrorCodeReporter httpErrorCodeReporter;
    private final Java11AsyncClientURIExtractor java11AsyncClientURIExtractor;

    @Inject
    public Java11AsyncClientExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, AsyncExitADDRegistrar exitADDRegistrar,
            Java11ClientReflectorUtils java11ClientReflectorUtils, SensitiveDataScrubber sensitiveDataScrubber, HTTPErrorCodeReporter httpErrorCodeReporter,
            Java11AsyncClientURIExtractor java11AsyncClientURIExtractor) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.java11AsyncClientADDRegInfo = asyncExitADDRegInfoRegistry.getJava11AsyncClientADDRegInfo();
        this.java11ClientReflectorUtils = java11ClientReflectorUtils;
        this.httpErrorCodeReporter = httpErrorCodeReporter;
        this.java11AsyncClientURIExtractor = java11AsyncClientURIExtractor;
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

    /**
     * Returns null, so no exit call is made, when either the request or its host cannot be read.
     * If correlation info is registered for this request, AsyncExitPointUtil builds the call with
     * it. Otherwise a plain HTTPCurrentExitCall carries only the host.
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String
            className, String methodName, Object[] paramValues, int transformationId) {

        Object httpRequest = getRequest(invokedObject);
        if (httpRequest == null) {
            logger.debug("HttpRequest is null, cannot create exit call");
            return null;
        }

        HTTPHost httpHost = java11ClientReflectorUtils.getHttpHost(httpRequest);
        if (httpHost == null) {
            logger.debug("Could not create HTTPHost");
            return null;
        }


        // The lookup is keyed by the request object itself, so it only matches the instance the
        // info was registered under.
        final AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(httpRequest);
        if (correlationInfo != null) {
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);

        } else {
            logger.debug("Could not find correlation info");
        }

        return new HTTPCurrentExitCall(this, httpHost);
    }

    /**
     * When the request is not the first exit call in its chain, this returns null without calling
     * the base class, so later calls in the chain start no tracking of their own.
     */
    @Override
    public Object onMethodBeginTracked(final Object invokedObject, String className, String methodName, final Object[] paramValues, int transformationId) {

        Object payload = getRequest(invokedObject);
        if (!java11ClientReflectorUtils.isFirstExitCallInChain(payload, txMonitor)) {
            logger.debug("Returning as this transaction is not the first call in chain");
            return null;
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);

    }

    /**
     * The base class is not called here. The only work is removing the cross-thread correlation
     * entry keyed by the request. Nothing happens when no request can be read.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int
            transformationId) {

        Object payload = getRequest(invokedObject);
        if (payload == null) {
            return;
        }

        // A non-null return means an entry existed for this request and was removed. A null return
        // just means there was nothing to remove.
        if (txMonitor.removeObjectAcrossThreadsCorrelationInfo(payload) != null) {
            logger.debug("Removed object across threads correlation info for payload: " + payload);
        }

    }

    /**
     * Uses the same request-to-host path as createCurrentExitCall and returns null when no request
     * is available.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {

        Object httpRequest = getRequest(invokedObject);
        if (httpRequest == null) {
            logger.debug("HttpRequest is null");
            return null;
        }

        return java11ClientReflectorUtils.getHttpHost(httpRequest);
    }

    /**
     * The same shared resolver instance is returned whatever the arguments are.
     */
    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
            IRequestDataStore context, CurrentExitCall exitCall) {
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return java11AsyncClientADDRegInfo;
    }

    /**
     * The payload is the request, the same object used as the correlation key in
     * createCurrentExitCall and onMethodEndTracked.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        return getRequest(invokedObject);
    }

    /**
     * Reads the field named "currentreq" from the intercepted object and logs through this class's
     * logger. Every hook uses this path, so all of them agree on which request object they see.
     */
    private Object getRequest(Object invokedObject) {

        return java11ClientReflectorUtils.getRequest(invokedObject, CURRENT_REQUEST, logger);

    }

    /**
     * The cast expects the HTTPCurrentExitCall kind built in createCurrentExitCall. The host's
     * display URL is scrubbed before it goes into the snapshot detail.
     */
    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
        return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    /**
     * The first parameter is treated as the response. With no status code there, no error object
     * is made. Otherwise the reporter gets the code, the response and the URI extractor to build
     * one.
     */
    @Override
    protected IErrorObject getFrameworkSpecificErrorObject(Object invokedObject, Object[] paramValues, Object returnValue, String context, ICurrentTransactionContext ctc) {
        Integer statusCode = java11ClientReflectorUtils.getResponseCodeFromResponse(paramValues[0]);
        if (statusCode != null) {
            return httpErrorCodeReporter.createExitCallHTTPErrorCodeErrorObject(statusCode, paramValues[0], java11AsyncClientURIExtractor, ctc);
        }
        return null;
    }
}
