package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit call of AmazonSQS.sendMessageBatch(SendMessageBatchRequest): the correlation and trace headers are
 * added as message attributes to every entry of the batch.
 */
@Singleton
public class SQSSendMessageBatchExitInterceptor extends ASQSSendMessageExitInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.sqs.SQSSendMessageBatchExitInterceptor");
    private static final String NAME = "com.fenvetra.SQSSendMessageBatchExitInterceptor";

    private final MessageUtil messageUtil = new MessageUtil();

    @Inject
    public SQSSendMessageBatchExitInterceptor() {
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
        Object entries = ReflectionUtility.invokeMethod(request, "getEntries");
        if (entries instanceof Iterable) {
            for (Object entry : (Iterable<?>) entries) {
                messageUtil.addStringAttribute(entry, headerName, headerValue);
            }
        }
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
        return "exit.amazon-sqs.SQSSendMessageBatchExitInterceptor";
    }
}
