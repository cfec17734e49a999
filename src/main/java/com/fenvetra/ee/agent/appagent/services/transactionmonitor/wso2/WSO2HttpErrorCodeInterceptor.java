package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AResponseStatusErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the status code of a WSO2 pass-through response (the HTTP_SC property of the message).
 */
@Singleton
public class WSO2HttpErrorCodeInterceptor extends AResponseStatusErrorCodeInterceptor {
    /**
     * The name and description are returned as they stand by getName and getDescription.
     */
    private static final String NAME = "com.fenvetra.WSO2HttpErrorCodeInterceptor";
    private static final String DESC = "error.WSO2HttpErrorCodeInterceptor";
    /**
     * The id is the position of this class's entry in the registry's Id enum, so it follows any
     * reordering of that enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WSO2HttpErrorCodeInterceptor.ordinal();

    @Inject
    public WSO2HttpErrorCodeInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
        // The reporter is handed to the superclass, which does the status reporting.
        super(httpErrorCodeReporter);
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}
