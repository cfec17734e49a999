/*
 * Completes asynchronous Ning HTTP client exit calls, using the invoked object as the payload key
 * for cross-thread lookups. The HTTPHost stored under that key is removed to build the exit call,
 * and if async correlation info is also found for the payload, AsyncExitPointUtil builds the exit
 * call from both; otherwise a plain HTTPCurrentExitCall is used. Backend resolution uses the
 * shared HTTPBackendResolver, snapshots show the scrubbed display URL, and an Integer status code
 * read from the response object is handed to HTTPErrorCodeReporter to build an error object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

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
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Single injected instance whose fields are set during construction and only read afterwards.
 */
@Singleton
public class NingAsyncHttpExitEndInterceptor extends AAsyncExitPointEndInterceptor
{

    private static final String NAME = "com.fenvetra.NingAsyncHttpExitEndInterceptor";

    private static final String DESCRIPTION = "exit.NingAsyncHttpExitEndInterceptor";

    /**
     * Ordinal of this interceptor's entry in the registry's Id enum; reordering that enum changes
     * the id.
     */
    private static final int ID =  FastInterceptorClassRegistry.Id.NingAsyncHttpExitEndInterceptor.ordinal();

    private final ADDRegistrationInfo ningADDRegInfo;
    /**
     * Local registry instance, consulted only in the constructor to obtain the Ning registration
     * info.
     */
    private final AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry = new AsyncExitADDRegInfoRegistry();
    private final HTTPErrorCodeReporter httpErrorCodeReporter;
    private final NingUriExtractor ningUriExtractor;

    @Inject
    public NingAsyncHttpExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegistrar exitADDRegistrar,
                                           SensitiveDataScrubber sensitiveDataScrubber, HTTPErrorCodeReporter httpErrorCodeReporter,
                                           NingUriExtractor uriExtractor) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        // Field initializers run after super returns and before this line, so the registry is
        // already built here.
        this.ningADDRegInfo = asyncExitADDRegInfoRegistry.getNingHTTPADDRegInfo();
        this.httpErrorCodeReporter = httpErrorCodeReporter;
        this.ningUriExtractor = uriExtractor;
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                          AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                          Object invokedObject, String className, String methodName,
                                                          Object[] paramValues, final int transformationId)
    {
        // The payload is the invoked object itself (see getPayload) and keys both lookups below.
        Object payload = getPayload(invokedObject, paramValues, null, transformationId);

        // The host entry is removed, not just read, so a second end call for the same payload
        // finds no host and this method returns null.
        HTTPHost httpHost = (HTTPHost)txMonitor.removeObjectAcrossThreadsCorrelationInfo(payload);
        if (httpHost == null) {return null;}

        // Correlation info is only looked up, not removed, and may be absent.
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);

        if (correlationInfo != null) {
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost,correlationInfo);
        }
        else
            return new HTTPCurrentExitCall(this, httpHost);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                            Object[] paramValues, Throwable thrownException,
                                                            Object returnValue, IRequestDataStore context,
                                                            CurrentExitCall exitCall)
    {
        // The same resolver instance is returned for every call, whatever the arguments.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId)
    {
        // transformationId is ignored: every transformation shares the Ning registration info.
        return ningADDRegInfo;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, final int transformationId) {
        return invokedObject;
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall)
    {
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall)currentExitCall;

        // The display URL passes through the scrubber before it reaches the snapshot.
        return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.HTTP;
    }


    @Override
    protected IErrorObject getFrameworkSpecificErrorObject(Object invokedObject, Object[] paramValues, Object returnValue, String context, ICurrentTransactionContext ctc) {
        // The status code is read reflectively from the invoked object; only an Integer counts, so
        // for example an Integer 503 is passed to the reporter with the URI extractor and
        // transaction context, while null or any other type is logged and gives null.
        Object codeObject = NingReflector.getHttpResponseErrorCode(logger, invokedObject);
        if (codeObject instanceof Integer) {
            int statusCode = (int)codeObject;
            return httpErrorCodeReporter.createExitCallHTTPErrorCodeErrorObject(statusCode, invokedObject, ningUriExtractor, ctc);
        } else {
            logger.debugParams("Unable to parse status code from response object for Ning async HTTP client {}", codeObject);
        }
        return null;
    }
}
