/*
 * Reports response time, errors and metrics for outbound calls made through
 * java.net.HttpURLConnection, with its correlation hooks switched off. The exit call is built when
 * the method begins: createCurrentExitCall asks getHostAndPortInfo for an HTTPHost taken from the
 * connection's URL and wraps it in an HTTPCurrentExitCall. If no host can be built, it returns
 * null instead. The backend is then resolved through the shared HTTPBackendResolver instance. When
 * a snapshot is taken, the host stored on the exit call is read back and its display URL is
 * recorded only after scrubbing. Both correlation flags are false and the header carrier is null,
 * so there is no object to write correlation headers onto.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HTTPResponseTimeInterceptor extends AFastTransactionExitPointInterceptor {

    /**
     * Ordinal of this class's entry in the fast interceptor registry enum, returned by
     * getInterceptorId; reordering that enum changes this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.HTTPResponseTimeInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.HTTPResponseTimeInterceptor";
    private static final String DESC = "exit.http.HTTPResponseTime";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.HTTPResponseTimeInterceptor");
    /**
     * Within this class it is used only to scrub the display URL before it becomes a snapshot's
     * detail string.
     */
    protected final SensitiveDataScrubber sensitiveDataScrubber;

    @Inject
    public HTTPResponseTimeInterceptor(AFTEPConstructorArgs args,
                                       SensitiveDataScrubber sensitiveDataScrubber) {
        super(args);
        this.sensitiveDataScrubber = sensitiveDataScrubber;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // The cast assumes the intercepted object is an HttpURLConnection; any other type throws
        // ClassCastException here.
        HttpURLConnection urlConnection = (HttpURLConnection) invokedObject;
        URL url = urlConnection.getURL();
        // Host, port and URL all come from the connection's target URL, not from the call
        // arguments, which are ignored.
        return HttpHostUtil.httpHostConstructor(url);
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
            Object invokedObject, String className,
            String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue,
            SnapshotExitCall exitCallDetail) {
        // This cast holds because createCurrentExitCall only ever builds HTTPCurrentExitCall for
        // this interceptor; the host captured at method begin is reused rather than read again
        // from the connection.
        HTTPHost hostAndPort = ((HTTPCurrentExitCall) currentExitCall).getHttpHost();
        if (logger.isDebugEnabled()) {
            logger.debug("In " + this.getClass().getSimpleName() + " backend resolved to "
                    + hostAndPort);
        }
        // Only the scrubbed form of the display URL is stored, so whatever the scrubber removes
        // never reaches the snapshot detail.
        exitCallDetail.setDetailString(sensitiveDataScrubber.scrubURL(hostAndPort.getDisplayURL()));
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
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
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId ) {
        // A null host means no exit call is created for this invocation; otherwise the exit call
        // carries the host for later resolver and snapshot steps.
        HTTPHost hostPortInfo = getHostAndPortInfo(invokedObject, className, methodName, paramValues);
        if (hostPortInfo == null) {
            return null;
        } else {
            return new HTTPCurrentExitCall(this, hostPortInfo);
        }
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context,
            CurrentExitCall exitCall) {
        // The same resolver instance is returned whatever the arguments, exception or return
        // value; none of the parameters are consulted.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Correlation is off at method begin and, below, at method end, for every transformation
        // id.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        // No carrier object is supplied, which matches correlation being disabled at both ends.
        return null;
    }
}
