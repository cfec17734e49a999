package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * Base of the EJB entry-point interceptors: the entry point type is EJB (so the EJB delegate's
 * acceptor, with its EJB match rules and the RMI correlation header, decides), and an inbound call
 * can clear an exit call its thread still holds.
 */
public abstract class AEJBInterceptor extends ATransactionEntryPointInterceptor {

    public static final String EJB_ENTRY_POINT_TYPE = "EJB";

    @Override
    public String getEntryPointType() {
        return EJB_ENTRY_POINT_TYPE;
    }

    /**
     * Drops the exit call that the transaction's thread still holds, so that the remote call now
     * being served is not counted inside it (a local EJB call made through the remoting stack).
     */
    protected void popExitCallIfExists(ICurrentTransactionContext context) {
        // A null context, or one holding no exit call, leaves nothing to clear.
        if (context != null && context.getCurrentExitCall() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Clearing exit call " + context.getCurrentExitCall() + " before EJB entry");
            }
            context.setCurrentExitCall(null);
        }
    }

    @Override
    public String getLoggerName() {
        // Each concrete interceptor gets its own logger, named after its simple class name under
        // the EJB prefix.
        return "com.fenvetra.tm.ejb." + getClass().getSimpleName();
    }
}
