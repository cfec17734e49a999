package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.scrub.SensitiveMessageConfig;

import java.util.Set;

/**
 * Wraps an exception error whose texts matched sensitive-message filters: summaries and the
 * stack-trace detail are redacted, while the key (the exception classes) stays as it is.
 */
public class RedactedThrowableErrorObjectWrapper extends ProxyErrorObject implements IThrowableErrorObject
{
    public RedactedThrowableErrorObjectWrapper(IErrorObject errorObject, Set<SensitiveMessageConfig> configs)
    {
        super(errorObject, configs);
    }

    @Override
    public Throwable getThrowable()
    {
        // Both return null when the wrapped object is no throwable error. The throwable and the
        // context come unredacted; only the texts in ProxyErrorObject are filtered.
        return errorObject instanceof IThrowableErrorObject ? ((IThrowableErrorObject) errorObject).getThrowable() : null;
    }

    @Override
    public String getContext()
    {
        return errorObject instanceof IThrowableErrorObject ? ((IThrowableErrorObject) errorObject).getContext() : null;
    }
}
