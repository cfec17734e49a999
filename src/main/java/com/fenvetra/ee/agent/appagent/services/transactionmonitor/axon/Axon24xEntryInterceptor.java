/*
 * Axon 24x variant of the entry interceptor. It reads correlation, traceparent and tracestate
 * headers from the command message through the 24x helpers in AxonReflectorUtils, while the base
 * class decides when these reads happen.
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
public class Axon24xEntryInterceptor extends AAxonEntryInterceptor {

    private static final String DESC = "entry.axon.Axon24xEntryInterceptor";
    /**
     * The ID is the ordinal of the registry enum constant, so reordering that enum changes the
     * value getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AxonEntryInterceptor24x.ordinal();


    @Inject
    public Axon24xEntryInterceptor(ATEPConstructorArgs args, AxonConfiguration axonConfiguration) {
        super(args, axonConfiguration);
    }

    /**
     * Wraps the 24x header getter in an IBasicRequestReflector lambda so that the shared
     * getHttpCorrelation logic can look up each correlation header by name on the message.
     */
    @Override
    CorrelationHeaders getCorrelationHeaders(Object commandMessage, IADLogger logger){
        IBasicRequestReflector refl = (request,name)->{
            return AxonReflectorUtils.getHeader24x(request, name, logger);
        };
        return refl.getHttpCorrelation(commandMessage);
    }

    @Override
    String getTraceparentHeader(Object commandMessage, IADLogger logger){
        return AxonReflectorUtils.getTraceparentHeader24x(commandMessage,logger);
    }

    @Override
    String getTracestateHeader(Object commandMessage, IADLogger logger){
        return AxonReflectorUtils.getTracestateHeader24x(commandMessage,logger);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return "com.fenvetra.Axon24xEntryInterceptor";
    }

    public String getDescription() {
        return DESC;
    }

    @Override
    public String getAxonLoggerName(){ return "com.fenvetra.tm.axon.Axon24xEntryInterceptor";}
}
