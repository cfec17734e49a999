/*
 * Forwards errors reported to the proxy into the inherited logger-message interception path, and
 * resolves each error key through whichever ProxyDelegate is currently registered with the
 * delegate factory.
 */
package com.appdynamics.ee.agent.proxy.error;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.kernel.ProxyDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ALoggerMessageInterceptorAdapter;

public class LoggerErrorMessageHandler extends ALoggerMessageInterceptorAdapter {

    /**
     * Fixed method ID of 0, passed for every error that logError forwards.
     */
    private final static int dummyID = 0;

    @Override
    protected String getErrorKey(Object invokedObject, String msg, String className, Object[] params, int methodID) {
        return ProxyDelegate.getProxyDelegate().getErrorKey(invokedObject, msg, className, params, methodID);
    }

    public void logError(PHPAgentProtobufs.Error error) {
        // Display name and message are decoded from their UTF-8 byte strings, and the protobuf
        // Error travels as the only element of the params array; the other invocation arguments
        // are null.
        super.onLoggerMethodBeginTracked(null, error.getErrorMessage().toStringUtf8(), error.getDisplayName().toStringUtf8(), null, null, null, new Object[]{error}, dummyID);
    }
}
