/*
 * Reads the "userRequest" field from the intercepted object by reflection. It uses that request
 * object both to work out host and port details and as the carrier that the correlation header is
 * written onto. getHostAndPortInfo and getHeaderCarrier each read the field on their own, and
 * setHeaderOnCarrier receives whatever getHeaderCarrier returned and passes it to the inherited
 * setSystemHeader. Reflection and URL failures are logged and turned into null results rather than
 * thrown. The header value comes from txCorrelator, and a disabling header is used when there is
 * no transaction context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.MalformedURLException;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Java9HttpRequestDecorator extends AJava9HttpClientDecorator {
   private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.Java9HttpRequestDecorator");
   /**
    * Ordinal of this interceptor's constant in the fast interceptor registry; getInterceptorId
    * returns it.
    */
   private static final int ID = FastInterceptorClassRegistry.Id.Java9HttpRequestDecarator.ordinal();
   private static final String NAME = "com.fenvetra.Java9HttpRequestClientDecorator";
   private static final String DESC = "exit.http.Java9HttpRequest";

   @Inject
   public Java9HttpRequestDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
      super(sensitiveDataScrubber);
   }

   @Override
   protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName,
                                         Object[] paramValues) {
      // Stays null when the field is null or when either exception below is caught, so callers
      // must handle a missing host.
      HTTPHost returnValue = null;
      try {
         Object httpRequest = this.getHttpRequest(invokedObject);
         if (httpRequest != null) {
            returnValue = getHostAndPortFrom(httpRequest);
            logger.debugParams("getHostAndPortInfo() returning HTTPHost object: {}", new Object[]{returnValue});
         } else {
            // The field read succeeded, but the object holds no request yet, so there is nothing
            // to derive a host from.
            logger.warn(String
                  .format("Unable to determine HttpRequest for \"%s\" because \"userRequest\" field is null",
                        invokedObject.toString()));
         }
      } catch (ReflectionException e) {
         logger.error(
                 String.format("Unable to get URI from MultiExchange object \"%s\" because of %s", invokedObject, e.toString()));
      } catch (MalformedURLException mfue) {
         logger.error(
                 String.format("Unable to get host and port info from MultiExchange object \"%s\" because of %s", invokedObject, mfue.toString()));
      }
      return returnValue;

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
      return DESC;
   }

   @Override
   protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
      try {
         // The same field read as in getHostAndPortInfo; a null field value is returned as a null
         // carrier without logging.
         return this.getHttpRequest(invokedObject);
      } catch (ReflectionException e) {
         logger.error(String.format("Unable to get HttpRequest object \"%s\" because of %s", invokedObject, e.toString()));
         return null;
      }
   }

   @Override
   protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
      // With no context, the disabling header is still produced, so a header value is returned in
      // both cases.
      String transactionHeader = context != null ? txCorrelator.getCorrelationHeader(context) :
              txCorrelator.getDisablingCorrelationHeader();
      return transactionHeader;
   }

   @Override
   protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
      try {
         Object httpRequest = carrier;
         // setSystemHeader reports failure by returning null rather than throwing, and that case
         // is only logged at debug level.
         String transactionHeader = this.setSystemHeader(httpRequest, headerName, headerValue);
         if (transactionHeader != null) {
            logger.debugParams("Decorated HttpRequest object {} with header {}", new Object[]{carrier, transactionHeader});
         } else {
            logger.debugParams("Unable to create transaction header for HttpRequest object {}", new Object[]{carrier});
         }
      } catch (ReflectionException e) {
         logger.error(String.format("Unable to decorate HttpRequest object \"%s\" because of %s", carrier, e.toString()));
      }
   }

   private Object getHttpRequest(Object invokedObject) throws ReflectionException {
      // The field is looked up by name, so a class without "userRequest" surfaces as a
      // ReflectionException to the callers above.
      return ReflectionUtility.getField(invokedObject, "userRequest", true);
   }

}
