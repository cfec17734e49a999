package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of a synchronous Jersey 2+ client call (ClientRuntime.invoke(ClientRequest)): the
 * host comes from the request's URI and the correlation header is added to the request's
 * headers before it is sent; time and errors are reported when invoke returns.
 */
@Singleton
public class SyncJerseyClientExitInterceptor extends AHTTPCorrelationInterceptor {

    private static final String NAME = "com.fenvetra.SyncJerseyClientExitInterceptor";
    private static final String DESC = "exit.jersey.SyncJerseyClientExitInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.SyncJerseyClientExitInterceptor.ordinal();

    private final JerseyClientReflector reflector;
    /**
     * One correlator for this singleton, used by all calls.
     */
    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();

    @Inject
    public SyncJerseyClientExitInterceptor(AFTEPConstructorArgs args, JerseyClientReflector reflector, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, sensitiveDataScrubber);
        this.reflector = reflector;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object request = reflector.getRequestContext(paramValues);
        // No ClientRequest among the arguments gives no host.
        return request == null ? null : reflector.getHttpHostInfoFromRequestInfo(request);
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // The ClientRequest carries the correlation header.
        return reflector.getRequestContext(paramValues);
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        // The context may be null.
        return txCorrelator.getCorrelationHeader(context);
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        reflector.addHeader(carrier, headerName, headerValue);
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Time and errors are reported when invoke returns.
        return true;
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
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
}
