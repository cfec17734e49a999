package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

/**
 * An SQS send exit call that adds the correlation and trace headers to the request (the first argument) as string
 * message attributes. Subclasses say which messages of the request get them.
 */
public abstract class ASQSMessageAttributeExitInterceptor extends ASQSSendMessageExitInterceptor {

    private final IADLogger logger;
    private final String simpleName;

    /**
     * Each interceptor instance gets its own MessageUtil.
     */
    protected final MessageUtil messageUtil = new MessageUtil();

    protected ASQSMessageAttributeExitInterceptor(String simpleName) {
        this.simpleName = simpleName;
        // The logger name ends with the subclass's simple name, so each send interceptor logs
        // separately.
        this.logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.sqs." + simpleName);
    }

    /**
     * Adds the header as a string message attribute to the request's messages.
     */
    protected abstract void addAttribute(Object request, String headerName, String headerValue) throws Exception;

    @Override
    protected Object getObjectToDecorate(Object[] paramValues) {
        // The request is the first argument of sendMessage and sendMessageBatch.
        return paramValues[0];
    }

    @Override
    protected void decoratePayload(Object request, String headerName, String headerValue)
            throws ClassNotFoundException, ReflectionException {
        // A null request gets no attribute and raises no error.
        if (request == null) {
            return;
        }
        try {
            addAttribute(request, headerName, headerValue);
        } catch (ClassNotFoundException e) {
            throw e;
        } catch (ReflectionException e) {
            throw e;
        } catch (Exception e) {
            logger.debug("Unable to add SQS message attribute " + headerName, e);
        }
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    @Override
    public int getInterceptorId() {
        return -1;
    }

    @Override
    public String getName() {
        // For example, "SQSSendMessageExitInterceptor" gives the name
        // "com.fenvetra.SQSSendMessageExitInterceptor" and the description
        // "exit.amazon-sqs.SQSSendMessageExitInterceptor".
        return "com.fenvetra." + simpleName;
    }

    @Override
    public String getDescription() {
        return "exit.amazon-sqs." + simpleName;
    }
}
