/*
 * Starts async HTTP transaction tracking for Quarkus requests. It reads both the request and the
 * response by reflection from the first intercepted parameter, through its request() and
 * response() methods. On method begin it first checks the request for a correlation header and,
 * when one is present, opens correlation on the transaction monitor. It then runs the superclass
 * begin logic and merges both results into one status. initPayLoad wraps the request in the
 * ServletRequest cached on the business transaction context, and addDisplayNameForSnapshot later
 * reads that same object back to put its URL and URI on the current snapshot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Starts an async HTTP transaction from the routing context passed as the
 * first parameter, picking up correlation headers from its request and
 * adding the URI property to transaction snapshots.
 */
@Singleton
public class QuarkusAsyncEntryStartInterceptor extends AAsyncHttpEntryInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.QuarkusAsyncEntryStartInterceptor.ordinal();

    /**
     * Taken from the constructor args and used both for correlation set-up and for reaching the
     * current transaction's snapshot.
     */
    private final ITransactionMonitor txMonitor;
    //request and response extractors
    private final QuarkusResponseReflector quarkusResponseReflector;
    /**
     * Passed to ServletRequest.init together with the response reflector; the response reflector
     * also goes to the superclass.
     */
    private final QuarkusRequestReflector quarkusRequestReflector;

    @Inject
    public QuarkusAsyncEntryStartInterceptor(
            ATEPConstructorArgs args,
            IConfigManager configManager,
            AsyncConfiguration asyncConfiguration,
            AsyncPayloadContextMap asyncPayloadContextMap,
            AsyncTransactionUtil asyncTransactionUtil,
            ThreadLocalManager threadLocalManager,
            QuarkusRequestReflector quarkusRequestReflector,
            QuarkusResponseReflector quarkusResponseReflector) {
        super(args,
                configManager,
                asyncConfiguration,
                asyncPayloadContextMap,
                asyncTransactionUtil,
                threadLocalManager,
                quarkusResponseReflector);
        this.txMonitor = args.getTransactionMonitor();
        this.quarkusResponseReflector = quarkusResponseReflector;
        this.quarkusRequestReflector = quarkusRequestReflector;
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        // The async payload is the response object from paramValues[0].response(), or null when
        // that call fails.
        return getHttpResponse(invokedObject, paramValues);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject,
                                         String className,
                                         String methodName,
                                         Object[] paramValues,
                                         int transformationId) {
        //create the correlation.
        boolean openedCorrelation = false;
        // Reads paramValues[0].request(); a null result skips correlation entirely and leaves
        // openedCorrelation false.
        Object httpRequest = getHttpRequest(paramValues, invokedObject);

        if(httpRequest != null){
            //initialize correlation headers
            CorrelationHeaders headers = QuarkusUtils.INSTANCE.getHttpCorrelation(httpRequest);
            // Only null is rejected here, so an empty header string still reaches
            // setUpCorrelation, whereas isCorrelationHeaderFound treats an empty value as absent.
            if(headers.getSingularityHeader() != null){
                openedCorrelation = txMonitor.setUpCorrelation(headers);
                logger.debugParams("Picked up correlation header {}", new Object[]{headers});
            }else{
                logger.debug("Correlation header is null");
            }
        }
        // Correlation is set up before the superclass begin logic runs, and its outcome is carried
        // separately so that the returned status reflects both.
        Object superObj = super.onMethodBeginTracked(invokedObject,
                className,
                methodName,
                paramValues,
                transformationId);
        return InterceptorStateUtils.mergeStatus(superObj, openedCorrelation);
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext,
                                             Object invokedObject,
                                             String className,
                                             String methodName,
                                             Object[] paramValues,
                                             int transformationId) {
        // Without an invoked object no payload is built and null is returned.
        if(invokedObject == null){
            return null;
        }
        // The ServletRequest comes from the context's payload cache and is re-initialised on every
        // call, so its earlier contents are overwritten. The request passed in may be null if the
        // reflective request() call failed.
        ServletRequest servletRequest = (ServletRequest) btContext.getCachedPayloadInstance(ServletRequest.class);
        servletRequest.init(getHttpRequest(paramValues, invokedObject),
                invokedObject,
                className,
                quarkusRequestReflector,
                quarkusResponseReflector);
        return servletRequest;
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // Requires paramValues to hold at least one element: an empty array throws
        // ArrayIndexOutOfBoundsException, which this catch does not handle.
        try{
            //get the request using reflection
            return ReflectionUtility.invokeMethod(paramValues[0], "request");
        }catch (ReflectionException e){
            // Failures return null instead of propagating, and are logged at debug level only when
            // the exception is not marked cached.
            if(!e.isCached()){
                logger.debug("Could not fetch http request from routingContext. Returning Null", e);
            }
            return null;
        }
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        try{
            // Same precondition and null fallback as getHttpRequest, using the response() method
            // of the first parameter.
            return ReflectionUtility.invokeMethod(paramValues[0], "response");
        }catch (ReflectionException e){
            if(!e.isCached()){
                logger.debug("Could not fetch http response from routing context. Returning Null", e);
            }
            return null;
        }
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // Assumes the payload is the ServletRequest built in initPayLoad; any other type throws
        // ClassCastException, and a missing current transaction would fail on getSnapshot.
        ServletRequest servletRequest = (ServletRequest) payload;
        Snapshot snapshot = txMonitor.getCurrentTransaction().getSnapshot();
        //set URI property etc.
        snapshot.scrubAndAddUriProperty(servletRequest.getUrl(), servletRequest.getUri());
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object httpRequest = getHttpRequest(paramValues, invokedObject);
        if(httpRequest != null){
            //initialize correlation headers
            CorrelationHeaders headers = QuarkusUtils.INSTANCE.getHttpCorrelation(httpRequest);
            // Empty and null header values both count as not found.
            return StringOperations.isNotEmpty(headers.getSingularityHeader());
        }
        return false;
    }

    @Override
    public int getInterceptorId() {
        // Ordinal of this interceptor's constant in FastInterceptorClassRegistry.Id.
        return ID;
    }

    @Override
    public String getName() {
        return "com.fenvetra.QuarkusAsyncEntryStartInterceptor";
    }

    @Override
    public String getDescription() {
        return "entry.QuarkusAsyncEntry";
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.QuarkusAsyncEntry";
    }
}
