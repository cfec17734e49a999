package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point on the HTTPClient library's HTTPConnection.Get(String file, String query, ...):
 * as for the other methods, plus the query string when it is passed as text.
 */
@Singleton
public class HTTPClientGetInterceptor extends HTTPClientDefaultInterceptor {

    /**
     * The id is the ordinal of this interceptor's constant in the registry enum, so it shifts if
     * constants are added or reordered ahead of it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.HTTPClientGetInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.HTTPClientGetInterceptor";
    private static final String DESC = "exit.http.HTTPClientGet";

    @Inject
    public HTTPClientGetInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    @Override
    protected String getQuery(Object[] paramValues) {
        // Only a String second argument counts as the query. Fewer than two arguments, or any
        // other type in that slot, gives no query.
        if (paramValues != null && paramValues.length > 1 && paramValues[1] instanceof String) {
            return (String) paramValues[1];
        }
        return null;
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
