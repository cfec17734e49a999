/*
 * Tracks Vert.x event-bus sends and replies as asynchronous custom exit calls named
 * "Vertx-Msg-Async". At begin, calls with fewer than two arguments are dropped; otherwise the base
 * class builds a VertxMessageCurrentExitCall, which captures the address, and correlates at once
 * by writing a header onto the first argument. The backend is resolved at begin with the resolver
 * taken from the generic exit point delegate registered under the same name, and snapshots get the
 * address type and address as properties. The constructor needs that delegate to be registered
 * before this class is built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton, so the backend resolver fetched in the constructor serves every event-bus exit call.
 */
@Singleton
public class VertxMessageAsyncExitInterceptor extends AFastTransactionExitPointInterceptor {
    private static final String INTERCEPTOR = "VertxMessageAsyncExitInterceptor";

    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.vertx.message." + INTERCEPTOR);
    private static final int ID = FastInterceptorClassRegistry.Id.VertxMessageAsyncExitInterceptor.ordinal();
    private static final String DESC = "exit.vertx.message.VertxMessageAsyncExitInterceptor";

    private final TxCorrelator transactionCorrelator;
    private final AGenericExitTypeBackendResolver vertxMessageBackendResolver;

    @Inject
    public VertxMessageAsyncExitInterceptor(TxCorrelator txCorrelator) {
        transactionCorrelator = txCorrelator;
        // The lookup key must match getExitPointName and the delegate's generic exit point type,
        // and the entry is cast to AGenericExitPointDelegate to reach its resolver.
        IExitPointDelegate iExitPointDelegate = TransactionMonitoringService.getGenericExitPointDelegates().get("Vertx-Msg-Async");
        vertxMessageBackendResolver = ((AGenericExitPointDelegate) iExitPointDelegate).getBackendResolver();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject,
                                       String className,
                                       String methodName,
                                       Object[] paramValues,
                                       int transformationId) {
        // At least two arguments are required because the carrier and the send address are both
        // read from paramValues[0]. Shorter arrays end tracking here with no exit created.
        if (paramValues.length < 2) {
            logger.trace("Incorrect params. Not creating exit");
            return null;
        }
        // The debug check avoids building the carrier description when debug logging is off; the
        // description never calls the carrier's toString.
        if(logger.isDebugEnabled()){
            logger.debugParams("creating exit call with carrier {}", descriptionOf(paramValues[0]));
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state,
                                   Object invokedObject,
                                   String className,
                                   String methodName,
                                   Object[] paramValues,
                                   Throwable thrownException,
                                   Object returnValue,
                                   int transformationId) {

        // The same argument-count check is repeated at end so that an invocation skipped at begin
        // is not handed to the base end logic.
        if (paramValues.length < 2) {
            logger.debug("Incorrect params. Not creating exit");
            return;
        }
        super.onMethodEndTracked(state,
                invokedObject,
                className,
                methodName,
                paramValues,
                thrownException,
                returnValue,
                transformationId
        );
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
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject,
                                                    String className,
                                                    String methodName,
                                                    Object[] paramValues,
                                                    int transformationId) {
            // Only the method name, invoked object and arguments are used; the exit call decides
            // from the method name where to read the address.
            return new VertxMessageCurrentExitCall(this, logger, methodName, invokedObject, paramValues);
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
        // The host is resolved at begin, when the exit call has already captured its address in
        // its constructor.
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject,
                                                      String className,
                                                      String methodName,
                                                      Object[] paramValues,
                                                      Throwable thrownException,
                                                      Object returnValue,
                                                      IRequestDataStore context,
                                                      CurrentExitCall exitCall) {
            // Every call resolves through the same resolver taken from the generic delegate,
            // whatever the arguments or outcome.
            return vertxMessageBackendResolver;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Correlation runs at begin because the carrier is an argument that is already present,
        // unlike carriers that only exist as a return value.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                    Object invokedObject,
                                                    String className,
                                                    String methodName,
                                                    Object[] paramValues,
                                                    Throwable thrownException,
                                                    Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {
        // Only Vert.x message exit calls get properties; any other exit call type leaves the
        // snapshot detail unchanged.
        if (currentExitCall instanceof VertxMessageCurrentExitCall) {
            VertxMessageCurrentExitCall cec = (VertxMessageCurrentExitCall) currentExitCall;
            // Either value can be null when the method name matched neither the send nor the reply
            // branch of the exit call.
            exitCallDetail.setProperties(new NameValuePair[]{
                    new NameValuePair("Address Type", cec.getAddressType()),
                    new NameValuePair("Address", cec.getAddress())
            });
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected final String getExitPointName() {
        // Final so subclasses cannot drift from the key used in the constructor lookup and by the
        // delegate.
        return "Vertx-Msg-Async";
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        // The first argument is the carrier; the argument-count check at begin ensures it exists.
        return arguments[0];
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        return this.transactionCorrelator.getCorrelationHeader(context, true);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // The header is written onto the carrier by reflection through VertxMessageReflectorUtils.
        VertxMessageReflectorUtils.addHeader(logger, carrier, headerName, headerValue);
    }

    @Override
    protected boolean canWriteExtraHeaders() {
        return true;
    }

    /**
     * A short description of the carrier for logs: class and identity hash, without calling its
     * toString.
     */
    private static String descriptionOf(Object o) {
        if (o == null) {
            return "null";
        }
        // Class name plus identity hash in hex, for example an object of class a.B with identity
        // hash 255 gives "a.B@ff".
        return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }
}
