package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointStartInterceptor;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of an http4s client call: records the call under its request.
 */
@Singleton
public class Http4sExitStartInterceptor extends AAsyncHttpExitPointStartInterceptor {

    private static final String NAME = "com.fenvetra.Http4sExitStartInterceptor";
    private static final String DESCRIPTION = "exit.Http4sExitStartInterceptor";
    /**
     * The id is the ordinal of this constant in FastInterceptorClassRegistry.Id, so it depends on
     * the enum's order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Http4sExitStartInterceptor.ordinal();

    @Inject
    public Http4sExitStartInterceptor(ATEPConstructorArgs args) {
        // All start handling is inherited. This class supplies only its id, name and description.
        super(args);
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
        return DESCRIPTION;
    }
}
