package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit call of AmazonSQS.sendMessage(SendMessageRequest): the correlation and trace headers are added to the
 * request as message attributes, so the consumer (SQSEntryPointInterceptor) continues the
 * transaction.
 */
@Singleton
public class SQSSendMessageExitInterceptor extends ASQSSendMessageExitInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.sqs.SQSSendMessageExitInterceptor");
    private static final String NAME = "com.fenvetra.SQSSendMessageExitInterceptor";

    private final MessageUtil messageUtil = new MessageUtil();

    @Inject
    public SQSSendMessageExitInterceptor() {
    }

    @Override
    protected Object getObjectToDecorate(Object[] paramValues) {
        return paramValues[0];
    }

    @Override
    protected void decoratePayload(Object request, String headerName, String headerValue)
            throws ClassNotFoundException, ReflectionException {
        if (request == null) {
            return;
        }
        try {
        messageUtil.addStringAttribute(request, headerName, headerValue);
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
        return NAME;
    }

    @Override
    public String getDescription() {
        return "exit.amazon-sqs.SQSSendMessageExitInterceptor";
    }
}
