/*
 * Instruments an outgoing message send as an exit call of the generic "Vertx-Msg" type and writes
 * a correlation header into the outgoing message. The constructor fetches the backend resolver
 * once from the generic exit-point delegate stored under that name, and every call reuses it.
 * Begin and end each require at least two arguments and otherwise defer to the superclass. The
 * remaining overrides supply the superclass's hooks: a VertxMessageCurrentExitCall per call,
 * argument 0 as the header carrier, the header value from TxCorrelator, reflective header writing,
 * and address details for snapshots. Correlation happens on begin only.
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

@Singleton
public class VertxMessageExitInterceptor extends AFastTransactionExitPointInterceptor {

    private static final String INTERCEPTOR = "VertxMessageExitInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.vertx.message." + INTERCEPTOR);
    private static final int ID = FastInterceptorClassRegistry.Id.VertxMessageExitInterceptor.ordinal();
    private static final String DESC = "exit.vertx.message." + INTERCEPTOR;

    /**
     * Produces the correlation header value written onto each outgoing message.
     */
    private final TxCorrelator transactionCorrelator;
    /**
     * Shared across all calls; getBackendResolver returns it whatever the arguments are.
     */
    private final AGenericExitTypeBackendResolver vertxMessageBackendResolver;

    @Inject
    public VertxMessageExitInterceptor(TxCorrelator txCorrelator) {
        this.transactionCorrelator = txCorrelator;
        // The key must match getExitPointName and the delegate's getGenericExitPointType. The cast
        // assumes the registered delegate is an AGenericExitPointDelegate.
        IExitPointDelegate iExitPointDelegate = TransactionMonitoringService.getGenericExitPointDelegates()
                .get("Vertx-Msg");
        this.vertxMessageBackendResolver = ((AGenericExitPointDelegate) iExitPointDelegate).getBackendResolver();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {

        // With fewer than two arguments, begin returns null and creates no exit call. The matching
        // check in onMethodEndTracked also skips the end, so begin and end stay paired.
        if (paramValues.length < 2) {
            logger.trace("Incorrect params. Not creating exit");
            return null;
        }

        // The guard avoids building the argument array and the description when debug logging is
        // off. descriptionOf keeps the carrier's own toString from being called.
        if (logger.isDebugEnabled()) {
            logger.debugParams("creating exit call with carrier {}", new Object[]{descriptionOf(paramValues[0])});
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue, int transformationId) {
        // Mirrors the begin check, so an end is never reported for a call whose begin was skipped.
        if (paramValues.length < 2) {
            logger.debug("Incorrect params. Not creating exit");
            return;
        }

        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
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
        // Only the method name, the invoked object and the arguments reach the exit call. The BT
        // context, className and transformationId are not passed on.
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

    /**
     * Returning true asks the superclass to resolve the host at begin rather than at end.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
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
        return vertxMessageBackendResolver;
    }

    /**
     * With correlation on begin only, the header is written while the send method is starting, and
     * no correlation is done at end.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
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

        // Other exit-call types leave the snapshot properties untouched. For this type the
        // properties are replaced by exactly two pairs, address type and address.
        if (currentExitCall instanceof VertxMessageCurrentExitCall) {
            VertxMessageCurrentExitCall cec = (VertxMessageCurrentExitCall)currentExitCall;
            NameValuePair[] pairs = new NameValuePair[2];
            pairs[0] = new NameValuePair("Address Type", cec.getAddressType());
            pairs[1] = new NameValuePair("Address", cec.getAddress());
            exitCallDetail.setProperties(pairs);
        }

    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Reported as a custom exit type, named by getExitPointName.
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected final String getExitPointName() {
        // The same string is the constructor's delegate lookup key and the delegate's
        // getGenericExitPointType.
        return "Vertx-Msg";
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        // The first argument is the outgoing message; it is the same object that the begin debug
        // log describes.
        return arguments[0];
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        return transactionCorrelator.getCorrelationHeader(context, true);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // Reflection failures are logged inside addHeader and not thrown, so the send goes on
        // without the header.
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
        // For example, a java.lang.Object whose identity hash is 255 is described as
        // java.lang.Object@ff.
        if (o == null) {
            return "null";
        }
        return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }
}
