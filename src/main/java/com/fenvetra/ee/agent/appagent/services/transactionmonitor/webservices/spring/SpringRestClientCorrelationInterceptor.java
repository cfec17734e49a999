/*
 * Adds a correlation header to an outgoing Spring REST request at the start of the intercepted
 * method, so the call carries the current transaction's correlation data. When the configuration
 * switch is on and a current transaction exists, onMethodBeginTracked asks the correlator for a
 * header value. It then reads the "headers" field of the invoked object by reflection and calls
 * set(String, String) on it. Nothing is carried from begin to end: begin returns null and the end
 * callback does nothing. Reflection failures are caught, so the intercepted call proceeds either
 * way.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor for Spring REST template
 * <p>
 * Track Correlation headers in spring web services using Spring Rest Client
 */
@Singleton
public class SpringRestClientCorrelationInterceptor extends AFastTrackedMethodInterceptor {

    /**
     * Name, description and id are reported through the getters below; the id is this
     * interceptor's position in the registry enum.
     */
    private static final String NAME = "com.fenvetra.SpringRestClientCorrelationInterceptor";
    private static final String DESCRIPTION = "exit.spring.WebServices.Client.Correlation";
    private static final int ID = FastInterceptorClassRegistry.Id.SpringRestClientCorrelationInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.SpringRestClientCorrelationInterceptor");
    /**
     * Field read on the invoked object, and the method called on its value; that method must
     * accept two String arguments.
     */
    private static final String HEADERS_FIELD = "headers";
    private static final String SET_METHOD = "set";

    /**
     * Lazy, so the monitoring service is only resolved the first time a begin call needs it.
     */
    private final Lazy<TransactionMonitoringService> transactionMonitoringService ;
    private final TxCorrelator txCorrelator;
    private final SpringRestClientConfiguration springRESTClientConfiguration;

    @Inject
    public SpringRestClientCorrelationInterceptor(
            Lazy<TransactionMonitoringService> transactionMonitoringService,
            TxCorrelator txCorrelator,
            SpringRestClientConfiguration springRESTClientConfiguration) {
        this.transactionMonitoringService = transactionMonitoringService;
        this.txCorrelator = txCorrelator;
        this.springRESTClientConfiguration = springRESTClientConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        // Checked on every call, so toggling the property takes effect at once; when off, no
        // header is added and null is still returned.
        if (!springRESTClientConfiguration.isEnabled()){
            return null;
        }
        ITransactionMonitor transactionMonitor = transactionMonitoringService.get()
                .getTransactionMonitorInstance();
        ICurrentTransactionContext ctc = transactionMonitor.getCurrentTransaction();
        // Without a current transaction there is nothing to correlate, so the request is left
        // unmodified; this logs an error on every such call.
        if (ctc == null) {
            logger.error("No CTC present. Correlation Header will not be added");
            return null;
        }
        String correlationHeader = txCorrelator.getCorrelationHeader(ctc,false);
        try {
            // If the field or the set method is missing, the ReflectionException is caught below
            // and the call proceeds without the header.
            Object headers = ReflectionUtility.getField(invokedObject, HEADERS_FIELD, true);
            // The header name is fixed; the value is whatever the correlator produced for the
            // current transaction.
            ReflectionUtility.invokeMethod(headers, SET_METHOD, Types.STRING_STRING_CLASS_ARRAY,new String[]{"singularityheader", correlationHeader});
        } catch (ReflectionException e) {
            // Report errors only if they are uncached.
            if (!e.isCached()) {
                logger.error("Unable to set Correlation header", e);
            }
        }
        // Null state is handed to onMethodEndTracked, which ignores it.
        return null;
    }

    /**
     * No end-of-call work, since the header is written in the begin callback.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject,
                                   String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue,
                                   int transformationId) {
    }

    /* (non-Javadoc)
      * @see com.fenvetra.ee.agent.appagent.services.bciengine.FastMethodInterceptor#getName()
      */
    @Override
    public String getName() {
        return NAME;
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.FastMethodInterceptor#getDescription()
     */
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }


    /* (non-Javadoc)
    * @see com.fenvetra.ee.agent.appagent.services.bciengine.FastMethodInterceptor#getInterceptorId()
    */
    @Override
    public int getInterceptorId() {
        return ID;
    }
}
