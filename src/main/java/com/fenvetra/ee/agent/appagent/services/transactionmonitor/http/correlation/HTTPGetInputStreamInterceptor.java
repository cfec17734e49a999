package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Times HttpURLConnection.getInputStream, where the JDK client waits for and reads the response
 * of a request whose headers writeRequests sent (and correlated). Like its parent it reports
 * time and errors against the connection's URL and adds no header.
 */
@Singleton
public class HTTPGetInputStreamInterceptor extends HTTPResponseTimeInterceptor {

    /**
     * Only the id, name and description are this class's own. Timing and error reporting all come
     * from HTTPResponseTimeInterceptor.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.HTTPGetInputStreamInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.HTTPGetInputStreamInterceptor";
    private static final String DESC = "exit.http.HTTPGetInputStream";

    /**
     * Created once by injection. The constructor only hands its arguments to the parent.
     */
    @Inject
    public HTTPGetInputStreamInterceptor(AFTEPConstructorArgs args, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, sensitiveDataScrubber);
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
    public int getInterceptorId() {
        return ID;
    }
}
