/*
 * Instruments synchronous OkHttp calls as HTTP exit points with cross-tier correlation. The host
 * and port come from the intercepted object through the "request().url()" path. A correlation
 * header is produced from the current transaction context and written back onto that same object.
 * The async begin interceptor subclasses this class and overrides the correlation, async and
 * reporting hooks.
 */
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

@Singleton
public class OkHttpV3And4ExitPointInterceptor extends AHTTPCorrelationInterceptor {

    private static final int ID;
    private static final String INTERCEPTOR = "OkHttpV3And4ExitPointInterceptor";
    private static final String NAME = "com.fenvetra" + INTERCEPTOR;
    private static final String DESC = "exit.http." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.okhttp.client.OkHttpV3And4ExitPointInterceptor");
    static {
        // Ordinal of the registry enum constant, so it changes if that enum is reordered.
        ID = FastInterceptorClassRegistry.Id.OkHttpV3And4ExitPointInterceptor.ordinal();
    }
    private final TxCorrelator txCorrelator;
    private final OkHttpUtils okHttpUtils;

    @Inject
    public OkHttpV3And4ExitPointInterceptor(TxCorrelator txCorrelator, OkHttpUtils okHttpUtils, SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.txCorrelator = txCorrelator;
        this.okHttpUtils = okHttpUtils;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // True here; the async subclass overrides it to return false.
        return true;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        // Reaches the URL from the invoked object through the "request().url()" path. The async
        // end interceptor uses the same path on its first argument and checks that result for
        // null.
        return this.okHttpUtils.getHostAndPortInfo(logger, invokedObject, "request().url()");
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // The intercepted object itself is the header carrier, and it is what setHeaderOnCarrier
        // later receives.
        return invokedObject;
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        logger.debugParams("OkHttp correlator - Propagating transaction context : {}", new Object[] { context });
        // A null context falls back to the correlator's disabling header, so the null case still
        // goes to the correlator rather than leaving the header unset here.
        String transactionHeader = context != null ? this.txCorrelator.getCorrelationHeader(context, false) : this.txCorrelator.getDisablingCorrelationHeader();
        return transactionHeader;
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue)
    {
        // Passes "originalRequest" as the target name to okHttpUtils, the same value the async
        // subclass uses.
        this.okHttpUtils.decorateRequestWrapper(logger, carrier, headerName, headerValue, "originalRequest");
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return "com.singularityOkHttpV3And4ExitPointInterceptor";
    }

    public String getDescription() {
        return "exit.http.OkHttpV3And4ExitPointInterceptor";
    }
}
