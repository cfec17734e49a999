/*
 * Adds correlation headers to an HTTP request object passed as the first argument of an
 * intercepted client call. Host and port come from that request through the inherited
 * getHostAndPortFrom, and the same object is the carrier that the inherited setSystemHeader writes
 * headers onto. Header values come from the inherited txCorrelator, with the disabling header when
 * there is no current transaction. Reflection and URL failures are logged, which leaves a null
 * host or an undecorated request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.MalformedURLException;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Java9HttpClientDecorator extends AJava9HttpClientDecorator {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.Java9HttpClientDecorator");

    /**
     * Ordinal of this class's registry enum entry; it changes if that enum is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Java9HttpClientDecarator.ordinal();
    private static final String NAME = "com.fenvetra.Java9HttpClientDecorator";
    private static final String DESC = "exit.http.Java9HttpClient";

    /**
     * Set after the first missing-request warning so that later calls stay quiet; volatile makes
     * the write visible to other threads.
     */
    private volatile boolean noHttpRequestWarningIssued;

    @Inject
    public Java9HttpClientDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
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
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        HTTPHost returnValue = null;
        // Needs at least one argument, and paramValues[0] is taken as the request; with null or
        // empty arguments the result stays null.
        if ((paramValues != null) && (paramValues.length >= 1)) {
            Object httpRequest = paramValues[0];
            try {
                // A ReflectionException or MalformedURLException is logged at error level and
                // leaves returnValue null.
                returnValue = getHostAndPortFrom(httpRequest);
                logger.debug(String.format("getHostAndPortInfo() returning HTTPHost object: %s", returnValue.toString()));
            } catch(ReflectionException e) {
                logger.error(String.format("Unable to get URI from HttpRequest object \"%s\" because of %s", invokedObject, e.toString()));
            } catch (MalformedURLException e) {
                logger.error(String.format("Unable to get host and port info from HttpRequest object \"%s\" because of %s", invokedObject, e.toString()));
            }
        } else {
            // For example, the first call without a request logs a warning and later ones log
            // nothing.
            if (!noHttpRequestWarningIssued) {
                logger.warn(String.format("Unable to get host and port info from HttpClient \"%s\" because can't find HttpRequest", invokedObject));
                noHttpRequestWarningIssued = true;
            }
        }
        return returnValue;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        // Assumes a first argument exists, as getHostAndPortInfo checks; the request itself
        // carries the headers.
        return paramValues[0];
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        String transactionHeader;
        if (context != null) {
            // Uses the inherited txCorrelator instance rather than the static
            // TransactionCorrelator calls in the other decorators.
            transactionHeader = txCorrelator.getCorrelationHeader(context);
        } else {
            transactionHeader = txCorrelator.getDisablingCorrelationHeader();
        }
        return transactionHeader;
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        try {
            // A null result only changes what is logged; either way the method returns normally.
            String header = setSystemHeader(carrier, headerName, headerValue);
            if (header != null) {
                logger.debug(String.format("Decorated HttpRequest object \"%s\" with header \"%s\"", carrier, header));
            } else {
                logger.debug(String.format("Unable to create transaction header for HttpRequest object \"%s\"", carrier));
            }
        } catch (ReflectionException e) {
            logger.error(String.format("Unable to decorate HttpRequest for HttpClient object because of %s", e.toString()));
        }
    }
}
