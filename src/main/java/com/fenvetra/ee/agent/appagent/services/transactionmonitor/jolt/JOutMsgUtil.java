/*
 * Tags an outgoing Jolt message with a correlation header, using reflection. addHeader accepts
 * only the header name "singularityheader". It wraps that header's value in begin and end markers
 * and passes it to addMessageHeader. addMessageHeader builds an instance of the message's
 * superclass, adds the text to it under ID, and then adds that buffer to the message under
 * PARM_DATA. Any other header name is logged at debug level and dropped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Constructor;

public class JOutMsgUtil
{
    /**
     * Puts 10 in the top byte, giving 167772160; this is the field id under which the header text
     * is added to the buffer.
     */
    private static final int ID = 10 << 24;
    /**
     * Puts 14 in the top byte and ORs in 9, giving 234881033; this is the id under which the
     * filled buffer is added to the message.
     */
    public static final int PARM_DATA = 14 << 24 | 9;

    static void addHeader(IADLogger logger, Object jOutMsg, String headerName, String headerValue) {
        if (!"singularityheader".equals(headerName)) {
            logger.debugParams("Correlation header {} is not supported", new Object[] {headerName});
        }
        else
            addMessageHeader(logger, jOutMsg, ID, format(headerValue));
    }

    private static String format(String headerValue) {
        return "SINGULARITY_BEGIN : " + headerValue + " : SINGULARITY_END";
    }

    private static void addMessageHeader(IADLogger logger, Object jOutMsg, int id, String msgStr)
    {
        boolean debugMode = logger.isDebugEnabled();
        // Every failure is caught below and logged, so decorating a message never throws to its
        // caller; this includes a missing constructor or add method.
        try {
            if (jOutMsg == null) {
                logger.debug("Message is null");
                return;
            }

            Class jMsgCls = jOutMsg.getClass();
            if (!ReflectionUtility.isAssignableFrom("bea.jolt.JoOutMsg", jOutMsg)) {
                if (debugMode) {
                    logger.debug("Message is not of expected type! type = " + jMsgCls);
                }

                return;
            }

            logger.debug("Creating new message header buffer");
            // The buffer type depends on the message's runtime class, since it is that class's
            // direct superclass. getConstructor finds only a public no-argument constructor.
            Class bMsgCls = jMsgCls.getSuperclass();
            Constructor bMsgCon = bMsgCls.getConstructor(new Class[0]);
            bMsgCon.setAccessible(true);
            Object bMsg = bMsgCon.newInstance(new Object[0]);
            bMsgCon.setAccessible(false);
            if (debugMode) {
                logger.debug("Adding correlation header to buffer entity, header=[" + msgStr + "]");
            }

            Class[] paramType = { Integer.TYPE, String.class };
            Object[] params = { Integer.valueOf(id), msgStr };
            ReflectionUtility.invokeMethod(bMsg, "add", paramType, params);
            logger.debug("Add buffer object to message payload");
            int paramId = PARM_DATA;
            paramType = new Class[] { Integer.TYPE, bMsg.getClass() };
            params = new Object[] { Integer.valueOf(paramId), bMsg };
            ReflectionUtility.invokeMethod(jOutMsg, "add", paramType, params);
        } catch (Throwable t) {
            logger.error("Error occurred while attempting to decorate message", t);
        }
    }
}
