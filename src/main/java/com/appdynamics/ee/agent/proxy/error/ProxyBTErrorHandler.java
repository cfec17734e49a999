/*
 * Routes each error reported to the proxy either to HTTP error-code reporting or to the
 * logger-message path. An error whose Python or PHP threshold is set to the HTTP error value
 * becomes an HTTP error-code object, which goes to the transaction monitor's error monitor. Every
 * other error goes to a single static LoggerErrorMessageHandler. An HTTP error that cannot be
 * converted is logged and then also sent to that handler.
 */
package com.appdynamics.ee.agent.proxy.error;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class ProxyBTErrorHandler {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ProxyBTErrorHandler");
    private static final LoggerErrorMessageHandler loggerErrorMsgHandler = new LoggerErrorMessageHandler();

    public void reportBTError(PHPAgentProtobufs.Error error) {
        // Each getter is guarded by its has-check, so an unset threshold field never counts as a
        // match; either language's HTTP threshold is enough to take the HTTP branch.
        if ((error.hasPythonErrorThreshold() && PHPAgentProtobufs.PythonErrorThreshold.PY_HTTP_ERROR == error.getPythonErrorThreshold()) ||
                (error.hasPhpErrorThreshold() && PHPAgentProtobufs.PHPErrorThreshold.HTTP_ERROR == error.getPhpErrorThreshold())) {
            reportHttpError(error);
        } else {
            loggerErrorMsgHandler.logError(error);
        }
    }

    private void reportHttpError(PHPAgentProtobufs.Error error) {
        try {
            String displayName = error.getDisplayName().toStringUtf8();
            String errorMessage = error.getErrorMessage().toStringUtf8();
            // Assuming that the error code is always the last three characters of the display name
            int errorCode = Integer.valueOf(displayName.substring(displayName.length() - 3));
            HttpErrorCodeConfig errorCodeConfig = HttpErrorCodeConfig.getStaticErrorCode(errorCode);
            // With no static config for the code, a non-static config is built on the spot, using
            // the code as both of its bounds.
            if (errorCodeConfig == null) {
                errorCodeConfig = new HttpErrorCodeConfig("HTTP Error Code", errorCode, errorCode, false);
            }
            HttpErrorCodeObject httpErrorCodeObject = new HttpErrorCodeObject(errorCodeConfig, errorCode + " - " + errorMessage);
            TransactionMonitoringService.getTransactionMonitor().getErrorMonitor().reportError(httpErrorCodeObject);
        } catch (Exception ex) {
            logger.error("Error creating HttpErrorCodeObject for HTTP_ERROR" + ex.getMessage());
            // After the failure is logged, the error is still reported through the logger path, so
            // it is not lost.
            loggerErrorMsgHandler.logError(error);
        }

    }
}
