package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is responsible for Transaction Correlation in OkHttp Library i.e. Attaching the correlation header to the request so that target node get the Transaction Correlation Details
 */
@Singleton
public class OkHttpTransactionDecorator extends AHTTPCorrelationInterceptor
{

    /**
     * The id comes from the enum ordinal, so it moves if that registry enum is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.OkHttpTransactionDecorator.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.okhttp.client.OkHttpTransactionDecorator");
    private static final String NAME = "com.fenvetra.OkHttpTransactionDecorator";
    private static final String DESCRIPTION = "exit.http.OkHttpCorrelation";

    private final TxCorrelator txCorrelator;
    private final OkHttpUtils okHttpUtils;

    @Inject
    public OkHttpTransactionDecorator(TxCorrelator txCorrelator, OkHttpUtils okHttpUtils, SensitiveDataScrubber sensitiveDataScrubber)
    {
        super(sensitiveDataScrubber);
        this.txCorrelator = txCorrelator;
        this.okHttpUtils = okHttpUtils;
    }

    /**
     * Returning null is intended: this interceptor only injects headers and reports no backend.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object callObject, String fqnClassName, String calledMethodName,
                                          Object[] invokedMethodParameters) {
        // Host are not used in Transaction Correlation
        return null;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // The intercepted HttpEngine itself is the carrier; its userRequest field is replaced.
        return invokedObject;
    }

    /**
     * Creates the correlation header string for the current context, or a disabling header when there is no context.
     */
    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext currentContext) {
        // With no transaction context a disabling header is still sent, so the downstream node
        // does not start correlation on its own.
        return currentContext != null ? txCorrelator .getCorrelationHeader(currentContext, false) :
                txCorrelator.getDisablingCorrelationHeader();
    }

    @Override
    /* Adds the header to the request object wrapper */
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // Requests are immutable, so the decorated copy is written back into the wrapper's
        // userRequest field.
        okHttpUtils.decorateRequestWrapper(logger, carrier, headerName, headerValue, "userRequest");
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
        return DESCRIPTION;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // No transactionCorrelation is done on METHOD_BEGIN. Transaction correlation starts on METHOD_END
        return false;
    }

    /**
     * Correlation runs on method end because the HttpEngine constructor has set userRequest by
     * then.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        // Transaction Correlation in OkHttp Library starts on METHOD_END
        return true;
    }
}
