/*
 * Stateless helpers, shared by both log-record interceptors, that turn logging-library objects
 * into strings through toString and reflection. Both methods log at debug level and return null
 * when given null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.log;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Log4jReflectorUtils {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.log." + Log4jReflectorUtils.class.getSimpleName());

  @Inject
  public Log4jReflectorUtils() {
  }

  public String getLogLevelString(Object levelObj) {
    if (levelObj != null) {
      return levelObj.toString(); // org.apache.log4j.Level.toString &  org.apache.logging.log4j.Level.toString
    }
    logger.debug("Level or Priority object is null.");
    return null;
  }

  public String extractMessageString(Object messageObj) {
    if (messageObj == null) {
      logger.debug("Message Object is null.");
      return null;
    }

    try {
      // Calls getFormattedMessage by name at run time. If the call fails, the ReflectionException
      // is caught below and null is returned. A non-String result makes the cast throw
      // ClassCastException, which is not caught.
      return (String) ReflectionUtility.invokeSimpleGetter(messageObj, "getFormattedMessage"); // org.apache.logging.log4j.message.Message.getFormattedMessage
    } catch (ReflectionException e) {
      // An error is logged only when isCached() is false; in both cases execution falls through to
      // return null.
      if (!e.isCached()) {
        logger.error("Unable to extract the message from object.", e);
      }
    }
    return null;
  }

}
