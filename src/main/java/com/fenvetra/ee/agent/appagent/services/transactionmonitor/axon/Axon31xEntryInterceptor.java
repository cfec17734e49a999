/*
 * Supplies the Axon 3.1 way of reading incoming correlation, traceparent and tracestate headers to
 * the shared entry logic of AAxonEntryInterceptor, taking each one from the command message's
 * delegate.metaData through AxonReflectorUtils.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Axon31xEntryInterceptor extends AAxonEntryInterceptor
{

    private static final String DESC = "entry.axon.Axon31xEntryInterceptor";
    /**
     * Ordinal of the registry enum constant, so reordering that enum changes the id this
     * interceptor reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AxonEntryInterceptor31x.ordinal();

    @Inject
    public Axon31xEntryInterceptor(ATEPConstructorArgs initArgs, AxonConfiguration axonConfiguration)
    {
        super(initArgs, axonConfiguration);
    }

    @Override
    CorrelationHeaders getCorrelationHeaders(Object commandMessage, IADLogger logger)
    {
        // The lambda implements the reflector's single lookup method with the 3.1 metadata read
        // and captures this call's logger; getHttpCorrelation then runs against the command
        // message, and missing metadata or reflection failures give null lookups rather than
        // exceptions.
        IBasicRequestReflector refl = (paramValues, headerName) -> AxonReflectorUtils.getHeader31x(paramValues, headerName, logger);
        return refl.getHttpCorrelation(commandMessage);
    }

    @Override
    String getTraceparentHeader(Object commandMessage, IADLogger logger)
    {
        // Like the tracestate read below, this returns null when the message, its metadata or the
        // header is absent.
        return AxonReflectorUtils.getTraceparentHeader31x(commandMessage, logger);
    }

    @Override
    String getTracestateHeader(Object commandMessage, IADLogger logger)
    {
        return AxonReflectorUtils.getTracestateHeader31x(commandMessage, logger);
    }

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.Axon31xEntryInterceptor";
    }

    public String getDescription()
    {
        return DESC;
    }

    @Override
    public String getAxonLoggerName() {
        return "com.fenvetra.tm.axon.Axon31xEntryInterceptor";
    }
}
