/*
 * Intercepts Couchbase client calls and reports each one as an asynchronous custom exit call with
 * metrics, with request correlation and response-time and error reporting switched off. At
 * construction it takes the Couchbase delegate and its backend resolver from
 * TransactionMonitoringService, and an ADD registration info from the async registry. When a
 * tracked call begins, it checks the request argument, gets or queues the ADD registration, and
 * then hands off to the base class. The base class calls back into createCurrentExitCall and, for
 * snapshots, into populateSnapshot and addBackendCallDetailsForSnapshot. The request object in the
 * first argument ties the exit call to its later completion.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.sql.SQLTokenizer;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CouchbaseExitInterceptor extends AFastTransactionExitPointInterceptor {
    private static final String INTERCEPTOR = "CouchbaseExitInterceptor";
    private static final String DESC = "exit.couchbase.CouchbaseExitInterceptor";
    private static final String NAME = "com.fenvetra.CouchbaseExitInterceptor";
    /**
     * ID is the enum constant's ordinal, so it follows that constant's position in
     * FastInterceptorClassRegistry.Id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.CouchbaseExitInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.couchbase.CouchbaseExitInterceptor");

    private final CouchbaseExitPointDelegate couchbaseExitPointDelegate;
    private final AGenericExitTypeBackendResolver backendResolver;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    private final ADDRegistrationInfo couchbaseADDRegInfo;
    private final CouchbaseRequestReflector couchbaseRequestReflector;
    private final JDBCConfiguration jdbcConfiguration;
    private final CouchbaseConfiguration couchbaseConfiguration;
    
    @Inject
    public CouchbaseExitInterceptor(AsyncExitADDRegistrar asyncExitADDRegistrar, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, CouchbaseRequestReflector couchbaseRequestReflector, JDBCConfiguration jdbcConfiguration, CouchbaseConfiguration couchbaseConfiguration) {
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        couchbaseADDRegInfo = asyncExitADDRegInfoRegistry.getCouchbaseADDRegInfo();
        // The "Couchbase" delegate must already be registered when this singleton is built,
        // because its backend resolver is read right away and then reused for every call.
        couchbaseExitPointDelegate = (CouchbaseExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get("Couchbase");
        backendResolver = couchbaseExitPointDelegate.getBackendResolver();
        this.couchbaseRequestReflector = couchbaseRequestReflector;
        this.jdbcConfiguration = jdbcConfiguration;
        this.couchbaseConfiguration = couchbaseConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] passedArguments, int tracerId) {
        // A null first argument means there is no request to track, so the call is skipped and the
        // base class never sees it.
        if (passedArguments[0] == null) {
            logger.debug("Request object is missing");
            return null;
        }

        // Returns the registered ADD id, or null while registration is still queued; when it is
        // null, the async exit info is removed from the transaction monitor before tracking
        // continues.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(couchbaseADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);

        return super.onMethodBeginTracked(invokedObject, className, methodName, passedArguments, tracerId);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrown, Object returnValue, IRequestDataStore context, CurrentExitCall currentExitCall) {
        // The resolver cached in the constructor serves every call, and none of the arguments
        // affect the choice.
        return backendResolver;
    }

    /**
     * Correlation is off at both method begin and method end, which matches getHeaderCarrier
     * returning no carrier.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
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
     * Metrics are reported for this exit, while isResponseTimeAndErrorReporter below returns
     * false.
     */
    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    /**
     * Asks the base class to resolve the backend at method begin rather than at method end.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        return null;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall cec, Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall out) {
        // Only exit calls built by createCurrentExitCall carry Couchbase data; any other kind
        // leaves the snapshot unchanged.
        if (!(cec instanceof CouchbaseExitCall)) {
            logger.debug("CEC is not a CouchbaseExitCall");
            return;
        }

        String queryStatement = couchbaseRequestReflector.getStatement(paramValues[0]);

        // Example: a request of class QueryRequest with statement "SELECT * FROM b" gives
        // {RequestType=QueryRequest, Query=SELECT * FROM b}, and with an empty statement it gives
        // {RequestType=QueryRequest}.
        String detailString = paramValues[0].getClass().getSimpleName();
        if (!StringOperations.isEmpty(queryStatement)) {
            detailString = "{RequestType=" + detailString + ", Query=" + queryStatement + "}";
        } else {
            detailString = "{RequestType=" + detailString + "}";
        }
        out.setDetailString(detailString);

        // Each context entry with a non-null value becomes one property through getNameValuePair;
        // entries with null values are left out and logged at debug level.
        Map<String, Object> serviceContext = couchbaseRequestReflector.getRequestContext(paramValues[0]);
        List<NameValuePair> properties = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> entry : serviceContext.entrySet()) {
            if (entry.getValue() != null) {
                properties.add(getNameValuePair(paramValues[0], entry.getKey(), entry.getValue()));
            } else {
                logger.debugParams("Null value found for property {}", new Object[]{entry.getKey()});
            }
        }
        out.addProperties(properties);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    @Override
    protected String getExitPointName() {
        return "Couchbase";
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The exit call is built from the server pool of the invoked client, the vendor, and the
        // bucket of the request in the first argument.
        CouchbaseExitCall exitCall = new CouchbaseExitCall(this, couchbaseRequestReflector.getServerPool(invokedObject), couchbaseRequestReflector.getVendor(), couchbaseRequestReflector.getBucket(paramValues[0]));
        // Linking the request object to the exit call lets the call's completion find this exit
        // call, even when it runs on another thread.
        txMonitor.trackObjectAcrossThreadsCorrelationInfo(paramValues[0], exitCall);
        if (logger.isTraceEnabled()) {
            logger.traceParams("Tracking param couchbase request: {}", new Object[]{paramValues[0]});
        }
        return exitCall;
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, ICurrentTransactionContext transactionContext, ICurrentRequestContext requestContext, IRequestDataStore exitcallDataStore, CurrentExitCall currentExitCall, boolean isDBCallType, int executionTime, IErrorObject errorObject, ADLevel logLevel) {
        // The base snapshot is built first, and then the async exit property is added from the
        // transaction context.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrown, returnValue, transactionContext, requestContext, exitcallDataStore, currentExitCall, isDBCallType, executionTime, errorObject, logLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, transactionContext);
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    /**
     * Builds one snapshot property; for any key other than "statement", the value is the object's
     * toString.
     */
    protected NameValuePair getNameValuePair(Object request, String key, Object object) {
        String value = object.toString();

        if ("statement".equals(key)) {
            // The statement is read again from the request rather than taken from the map value,
            // and SQLTokenizer reduces it when bind variables are not captured.
            value = couchbaseRequestReflector.getStatement(request);

            if (!jdbcConfiguration.areBindVariablesCaptured()) {
                value = new SQLTokenizer(value).getReducedString();
            }

            int maxStatementLength = couchbaseConfiguration.getMaxStatementLengthCouchbase();
            // Example: with a limit of 10 and a 14-character statement, the first 10 characters
            // are kept and "..." is appended, giving 13 characters; a statement of exactly 10
            // characters is left as it is.
            if (value.length() > maxStatementLength) {
                value = value.substring(0, maxStatementLength);
                value = value + "...";
            }
        }

        return new NameValuePair(key, value);
    }
}
