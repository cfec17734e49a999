/*
 * A mutable settings object for how errors are picked out and recorded: exception and logger names
 * to skip, message patterns to skip, custom logger definitions, HTTP return codes, redirect pages,
 * switches for three logging frameworks, and limits on stack trace size. Callers either build one
 * empty and fill it through the setters, or start from getDefaultValue, which turns on two flags
 * and one frame limit. Every array setter stores the caller's array reference as is, and every
 * getter returns that same array, so edits made through either side show in this object. toString
 * prints every field in one bracketed line.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionHelper;

/**
 * Encapsulates the configuration details for error classification.
 * 
 */
@GenProto(protoFile="ErrorMonitor.proto")
@UiCodeGen
@TSCodeGen(exclude=true)
public class ErrorConfiguration extends APersistentObject
{
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    /**
     * Positions 2 through 17 are each used once by the fields below. Array fields stay null until
     * set, and getDefaultValue sets none of them.
     */
    @FieldPosition(2)
    private String[] ignoreExceptions;
    
    @FieldPosition(3)
    private String[] ignoreLoggerNames;
    
    @FieldPosition(4)
    private CustomLoggerDefinition[] customerLoggerDefinitions;
    
    @FieldPosition(5)
    private HttpErrorReturnCode[] httpErrorReturnCodes;
    
    @FieldPosition(6)
    private ErrorRedirectPage[] errorRedirectPages;
    
    @FieldPosition(7)
    private boolean disableJavaLogging;
    
    @FieldPosition(8)
    private boolean disableLog4JLogging;
    
    @FieldPosition(9)
    private boolean disableDefaultHTTPErrorCode;
     
    /**
     * Matched against exception messages, while ignoreLoggerMsgPatterns below holds the patterns
     * for logger messages.
     */
    @FieldPosition(10)
    private StringMatch[] ignoreExceptionMsgPatterns;
    
    @FieldPosition(11)
    private boolean captureLoggerErrorAndFatalMessages;

    @FieldPosition(12)
    private StringMatch[] ignoreLoggerMsgPatterns;
    
    /**
     * Stays 0 on a new instance and becomes 5 only through getDefaultValue.
     */
    @FieldPosition(13)
    private int maxFramesInRootCause;

    /**
     * Stays 0 even in getDefaultValue, because no default is assigned to it.
     */
    @FieldPosition(14)
    private int stackTraceLineLimit;
    

    @FieldPosition(15)
    private boolean markTransactionAsErrorOnErrorMessageLog;
    
    @FieldPosition(16)
    private boolean disableSLF4JLogging;
        
    @FieldPosition(17)
    private EntityErrorConfiguration[] entityErrorConfigurations;
    
    

    public String[] getIgnoreExceptions()
    {
        return ignoreExceptions;
    }

    /**
     * Because the parameter is varargs, calling this with no arguments stores an empty array,
     * while passing an explicit null array stores null.
     */
    public void setIgnoreExceptions(String ... ignoreExceptions)
    {
        this.ignoreExceptions = ignoreExceptions;
    }

    public CustomLoggerDefinition[] getCustomerLoggerDefinitions()
    {
        return customerLoggerDefinitions;
    }

    public void setCustomerLoggerDefinitions(CustomLoggerDefinition... customerLoggerDefinitions)
    {
        this.customerLoggerDefinitions = customerLoggerDefinitions;
    }

    public HttpErrorReturnCode[] getHttpErrorReturnCodes()
    {
        return httpErrorReturnCodes;
    }

    public void setHttpErrorReturnCodes(HttpErrorReturnCode... httpErrorReturnCodes)
    {
        this.httpErrorReturnCodes = httpErrorReturnCodes;
    }

    public ErrorRedirectPage[] getErrorRedirectPages()
    {
        return errorRedirectPages;
    }

    public void setErrorRedirectPages(ErrorRedirectPage... errorRedirectPages)
    {
        this.errorRedirectPages = errorRedirectPages;
    }

    public String[] getIgnoreLoggerNames()
    {
        return ignoreLoggerNames;
    }

    public void setIgnoreLoggerNames(String ... ignoreLoggerNames)
    {
        this.ignoreLoggerNames = ignoreLoggerNames;
    }

    public boolean isDisableJavaLogging()
    {
        return disableJavaLogging;
    }

    public void setDisableJavaLogging(boolean disableJavaLogging)
    {
        this.disableJavaLogging = disableJavaLogging;
    }

    public boolean isDisableLog4JLogging()
    {
        return disableLog4JLogging;
    }

    public void setDisableLog4JLogging(boolean disableLog4JLogging)
    {
        this.disableLog4JLogging = disableLog4JLogging;
    }
    
    

    public boolean isDisableSLF4JLogging()
    {
        return disableSLF4JLogging;
    }

    public void setDisableSLF4JLogging(boolean disableSLF4JLogging)
    {
        this.disableSLF4JLogging = disableSLF4JLogging;
    }

    public boolean isDisableDefaultHTTPErrorCode()
    {
        return disableDefaultHTTPErrorCode;
    }

    public void setDisableDefaultHTTPErrorCode(boolean disableDefaultHTTPErrorCode)
    {
        this.disableDefaultHTTPErrorCode = disableDefaultHTTPErrorCode;
    }

    public StringMatch[] getIgnoreExceptionMsgPatterns()
    {
        return ignoreExceptionMsgPatterns;
    }

    public void setIgnoreExceptionMsgPatterns(StringMatch... ignoreExceptionMsgPatterns)
    {
        this.ignoreExceptionMsgPatterns = ignoreExceptionMsgPatterns;
    }

    public boolean isCaptureLoggerErrorAndFatalMessages()
    {
        return captureLoggerErrorAndFatalMessages;
    }

    public void setCaptureLoggerErrorAndFatalMessages(boolean captureLoggerErrorAndFatalMessages)
    {
        this.captureLoggerErrorAndFatalMessages = captureLoggerErrorAndFatalMessages;
    }

    public StringMatch[] getIgnoreLoggerMsgPatterns()
    {
        return ignoreLoggerMsgPatterns;
    }

    /**
     * Unlike the other array setters, this one takes a plain array rather than varargs, so callers
     * must build the array themselves.
     */
    public void setIgnoreLoggerMsgPatterns(StringMatch[] ignoreLoggerMsgPatterns)
    {
        this.ignoreLoggerMsgPatterns = ignoreLoggerMsgPatterns;
    }
    
    

    public int getMaxFramesInRootCause()
    {
        return maxFramesInRootCause;
    }

    public void setMaxFramesInRootCause(int maxFramesInRootCause)
    {
        this.maxFramesInRootCause = maxFramesInRootCause;
    }

    public int getStackTraceLineLimit()
    {
        return stackTraceLineLimit;
    }

    public void setStackTraceLineLimit(int stackTraceLineLimit)
    {
        this.stackTraceLineLimit = stackTraceLineLimit;
    }
    
    
    /**
     * Starts from a fresh instance and turns on captureLoggerErrorAndFatalMessages and
     * markTransactionAsErrorOnErrorMessageLog, with maxFramesInRootCause set to 5. Every other
     * field keeps its Java default: null arrays, false flags and a stackTraceLineLimit of 0. Each
     * call returns a new object, so a caller can change the result without affecting later
     * defaults.
     */
    public static ErrorConfiguration getDefaultValue()
    {
        ErrorConfiguration errorConfiguration =  new ErrorConfiguration();
        
        errorConfiguration.setCaptureLoggerErrorAndFatalMessages(true);
        errorConfiguration.setMarkTransactionAsErrorOnErrorMessageLog(true);
        errorConfiguration.setMaxFramesInRootCause(5);
        return errorConfiguration;
    }
    

    public boolean isMarkTransactionAsErrorOnErrorMessageLog()
    {
        return markTransactionAsErrorOnErrorMessageLog;
    }

    public void setMarkTransactionAsErrorOnErrorMessageLog(boolean markTransactionAsErrorOnErrorMessageLog)
    {
        this.markTransactionAsErrorOnErrorMessageLog = markTransactionAsErrorOnErrorMessageLog;
    }
    
    

    public EntityErrorConfiguration[] getEntityErrorConfigurations()
    {
        return this.entityErrorConfigurations;
    }
    
    /**
     * Stores the given array reference directly, so a null argument clears the field.
     */
    public void setEntityErrorConfigurations(EntityErrorConfiguration [] entityErrorConfiguration)
    {
        this.entityErrorConfigurations = entityErrorConfiguration;
    }

    @Override
    public String toString()
    {
        // Array fields go through CollectionHelper.arrayToString and primitives are appended
        // directly. The output puts disableSLF4JLogging before disableDefaultHTTPErrorCode, which
        // is not field-position order.
        StringBuilder sb = new StringBuilder();
        sb.append("ErrorConfiguration");
        sb.append("[ignoreExceptions=").append(CollectionHelper.arrayToString(ignoreExceptions));
        sb.append(", ignoreLoggerNames=").append(CollectionHelper.arrayToString(ignoreLoggerNames));
        sb.append(", customerLoggerDefinitions=").append(CollectionHelper.arrayToString(customerLoggerDefinitions));
        sb.append(", httpErrorReturnCodes=").append(CollectionHelper.arrayToString(httpErrorReturnCodes));
        sb.append(", errorRedirectPages=").append(CollectionHelper.arrayToString(errorRedirectPages));
        sb.append(", disableJavaLogging=").append(disableJavaLogging);
        sb.append(", disableLog4JLogging=").append(disableLog4JLogging);
        sb.append(", disableSLF4JLogging=").append(disableSLF4JLogging);
        sb.append(", disableDefaultHTTPErrorCode=").append(disableDefaultHTTPErrorCode);
        sb.append(", ignoreExceptionMsgPatterns=").append(CollectionHelper.arrayToString(ignoreExceptionMsgPatterns));
        sb.append(", captureLoggerErrorAndFatalMessages=").append(captureLoggerErrorAndFatalMessages);
        sb.append(", ignoreLoggerMsgPatterns=").append(CollectionHelper.arrayToString(ignoreLoggerMsgPatterns));
        sb.append(", maxFramesInRootCause=").append(maxFramesInRootCause);
        sb.append(", stackTraceLineLimit=").append(stackTraceLineLimit);
        sb.append(", markTransactionAsErrorOnErrorMessageLog=").append(markTransactionAsErrorOnErrorMessageLog);
        sb.append(", entityErrorConfigurations=").append(CollectionHelper.arrayToString(entityErrorConfigurations));
        sb.append(']');
        return sb.toString();
    }
}
