package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.JDKLoggerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4j2LoggerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4jLoggerExceptionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4jLoggerMessageInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LogbackFormattedMessageInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LogbackFormattedMessageMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.SLF4JLoggerInterceptor;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;

/**
 * Maps error configuration flags into static interceptor switches; the fields are plain statics
 * with no synchronization.
 */
public class ErrorMonitorHelper {

    public static boolean isJDKLoggingDisabled = false;
    public static boolean isLog4JLoggingDisabled = false;
    public static boolean isCaptureLoggerErrorAndFatalMessagesDisabled;
    public static boolean isSLF4JLoggingDisabled = false;
    /**
     * Message interceptors are also disabled when capture of error and fatal messages is off,
     * while exception interceptors follow only their logging flag. Example: Log4J logging on and
     * capture off disables Log4jLoggerMessageInterceptor but keeps Log4jLoggerExceptionInterceptor
     * enabled.
     */
    static void setDisableLoggerInterceptors(ErrorConfiguration errorConf)
    {
        isJDKLoggingDisabled = errorConf.isDisableJavaLogging();
        isLog4JLoggingDisabled = errorConf.isDisableLog4JLogging();
        isSLF4JLoggingDisabled = errorConf.isDisableSLF4JLogging();
        // Inverted so that true means disabled, like the other flags.
        isCaptureLoggerErrorAndFatalMessagesDisabled = !errorConf.isCaptureLoggerErrorAndFatalMessages();

        // Only one JDK interceptor is switched here; the message-logger state logged next is
        // computed, not set.
        JDKLoggerInterceptor.setDisabled(isJDKLoggingDisabled);
        ErrorMonitor.logger.info("JDK Exception Logger disabled set to " + isJDKLoggingDisabled);
        ErrorMonitor.logger.info("JDK Message Logger disabled set to " + (isJDKLoggingDisabled||isCaptureLoggerErrorAndFatalMessagesDisabled));

        SLF4JLoggerInterceptor.setDisabled(isSLF4JLoggingDisabled);
        ErrorMonitor.logger.info("SLF4J Logger instrumentation disabled set to " + isSLF4JLoggingDisabled);
        LogbackFormattedMessageInterceptor.setDisabled(isSLF4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled);
        LogbackFormattedMessageMarkerInterceptor.setDisabled(isSLF4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled);
        ErrorMonitor.logger.info("Logback Formatted Message Logger disabled set to " + (isSLF4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled));
        ErrorMonitor.logger.info("Logback Formatted Message Marker disabled set to " + (isSLF4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled));

        Log4j2LoggerInterceptor.setDisabled(isLog4JLoggingDisabled);
        ErrorMonitor.logger.info("Log4j Logger instrumentation disabled set to " + isLog4JLoggingDisabled);
        Log4jLoggerExceptionInterceptor.setDisabled(isLog4JLoggingDisabled);
        Log4jLoggerMessageInterceptor.setDisabled(isLog4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled);
        ErrorMonitor.logger.info("Log4j Exception Logger disabled set to " + isLog4JLoggingDisabled);
        ErrorMonitor.logger.info("Log4j Message Logger disabled set to " + (isLog4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled));

        ErrorMonitor.logger.info("Capture of error and fatal logger error messages disabled set to " + isCaptureLoggerErrorAndFatalMessagesDisabled);
    }
}
