package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs where Play creates the Netty response of a request (the <code>DefaultHttpResponse</code> and
 * <code>DefaultFullHttpResponse</code> constructors, <code>NettyResultStreamer.createNettyResponse</code> and the
 * streamed/chunked response builders of <code>NettyModelConversion</code>). When a transaction is running on
 * the thread, the response is handed to its end user context with the Netty 3 or Netty 4 response reflector,
 * and the metadata still pending (end user correlation) is written as response headers.
 */
@Singleton
public class PlayNettyResponseInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.PlayNettyResponseInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.PlayNettyResponseInterceptor";
    private static final String DESC = "entry.play.netty.response";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.PlayNettyResponseInterceptor");
    private static final String NETTY4_PACKAGE = "io.netty.";

    private final NettyHttpResponseReflector nettyResponseReflector;
    private final NettyV4HttpResponseReflector nettyV4ResponseReflector;

    @Inject
    public PlayNettyResponseInterceptor(NettyHttpResponseReflector nettyResponseReflector,
                                        NettyV4HttpResponseReflector nettyV4ResponseReflector) {
        this.nettyResponseReflector = nettyResponseReflector;
        this.nettyV4ResponseReflector = nettyV4ResponseReflector;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Nothing is done on entry, since the response exists only at the end.
        return null;
    }

    /**
     * The response is the constructed object for constructors, the returned value otherwise.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // A constructor or builder that threw produced no response to hand over.
        if (thrownException != null) {
            return;
        }
        // Constructors return nothing, so for them the constructed object is the response. For the
        // builder methods the returned value is used.
        Object response = returnValue != null ? returnValue : invokedObject;
        if (response == null) {
            return;
        }
        // From here on, runtime failures are only logged at debug, so they do not reach the Play
        // code that built the response.
        try {
            ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
            // Without a monitor or a current transaction on this thread, the response belongs to
            // no tracked request and is left alone.
            if (txMonitor == null || txMonitor.getCurrentTransaction() == null) {
                return;
            }
            IEndUserDataContext eumContext = txMonitor.getEUMContext();
            if (eumContext == null) {
                return;
            }
            // The response is handed over before the pending metadata is written, so the context
            // has a response to write the headers to.
            eumContext.notifyGotRequestResponse(null, response, null, reflectorFor(response));
            eumContext.safeToWritePendingMetadataToResponseStream();
        } catch (RuntimeException e) {
            logger.debug("Unable to hand the Play Netty response to the transaction", e);
        }
    }

    IHttpResponseReflector reflectorFor(Object response) {
        // A class whose name starts with "io.netty." gets the Netty 4 reflector. Any other, for
        // example org.jboss.netty.handler.codec.http.DefaultHttpResponse, gets the Netty 3 one.
        return response.getClass().getName().startsWith(NETTY4_PACKAGE) ? nettyV4ResponseReflector : nettyResponseReflector;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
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
