/*
 * Handles exit calls whose first argument is a transport driver. It calls getTransportContext on
 * that driver by reflection and reads server name, port, URI, query string and protocol from the
 * context's request message to build an HTTPHost. It uses the context's field map as the header
 * carrier, and the correlation header is put into that map. Every access is reflective: a
 * ReflectionException flagged as cached is not logged again, and a failure yields a null host, a
 * null carrier or no header. getHostAndPortInfo and getHeaderCarrier each look up the context
 * separately from paramValues[0].
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Using getTransportContext method can access the ServletContext object that holds request object
 * Using the request object we get host info, and the field map of the servlet context carries the correlation header
 */
@Singleton
public class TibcoBWServletTransportDriverTransactionDecorator extends AHTTPCorrelationInterceptor {
   private static final int ID = FastInterceptorClassRegistry.Id.TibcoBWServletTransportDriverTransactionDecorator.ordinal();
   private static final String NAME = "com.fenvetra.TibcoBWServletTransportDriverTransactionDecorator";
   private static final String DESC = "exit.http.TibcoBWTransportDriverHTTP";
   private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.TibcoBWServletTransportDriverTransactionDecorator");
   /**
    * put is resolved with two Object parameters, which matches the erased Map.put signature; the
    * header name and value are passed as key and value.
    */
   private static final Class[] PUT_SIGNATURE = new Class[]{Object.class, Object.class};
   private static final String GET_FIELD_MAP = "getFieldMap";
   private static final String PUT = "put";
   private static final String GET_REQUEST_MESSAGE = "getRequestMessage";
   private static final String GET_REQUEST_URI = "getRequestURI";
   private static final String GET_QUERY_STRING = "getQueryString";
   private static final String GET_SERVER_HOST = "getServerName";
   private static final String GET_SERVER_PORT = "getServerPort";
   private static final String GET_PROTOCOL = "getProtocol";

   @Inject
   public TibcoBWServletTransportDriverTransactionDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
      super(sensitiveDataScrubber);
   }

   @Override
   protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
      
      HTTPHost result = null;
      
      // Precondition: paramValues has at least one element, because this index is read before any
      // try block.
      Object servletContext = this.getServletContext(paramValues[0]);
      if (servletContext != null) {
         try {
            Object requestObject = ReflectionUtility
                  .invokeMethod(servletContext, GET_REQUEST_MESSAGE);
            String host = (String) ReflectionUtility.invokeMethod(requestObject,
                  GET_SERVER_HOST);
            // Unboxing cast: a null or non-Integer result throws here, and the generic Exception
            // handler below catches it and leaves result null.
            int port = (Integer) ReflectionUtility.invokeMethod(requestObject,
                  GET_SERVER_PORT);
            String uri = (String) ReflectionUtility.invokeMethod(requestObject,
                  GET_REQUEST_URI);
            String query = (String) ReflectionUtility.invokeMethod(requestObject,
                  GET_QUERY_STRING);
            String protocol = (String) ReflectionUtility.invokeMethod(requestObject,
                  GET_PROTOCOL);
            // Argument order is protocol, host, port, uri, query; any exception before this point
            // leaves result null.
            result = new HTTPHost(protocol, host, port, uri, query);
         }
         catch (ReflectionException re) {
            // Failures whose isCached() is true are skipped silently; other failures are logged
            // with their stack trace.
            if (!re.isCached()) {
               logger.error("Error getting host and port info.", re);
            }
         }
         catch (Exception e) {
            logger.error("Error getting host and port info.", e);
         }
      }

      return result;
   }

   @Override
   protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
      try {
         // Repeats the context lookup done in getHostAndPortInfo; a null context means no carrier,
         // so no header is set.
         Object servletContext = this.getServletContext(paramValues[0]);
         if (servletContext == null) {
            logger.debug("Can't correlate, unable to get servlet context object");
            return null;
         }
         // The returned field map becomes the carrier argument of setHeaderOnCarrier.
         Object fieldMap = ReflectionUtility.invokeMethod(servletContext,
               GET_FIELD_MAP);
         return fieldMap;
      }
      catch (ReflectionException re) {
         if (!re.isCached()) {
            logger.error("Error adding correlation header.", re);
         }
      }
      return null;
   }

   @Override
   protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
      // Uses the static TransactionCorrelator and passes the context's current exit call along
      // with the context.
      String transactionHeader = context != null ?
              TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall()) :
              TransactionCorrelator.getDisablingCorrelationHeader();
      return transactionHeader;
   }

   @Override
   protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
      try {
         // A carrier that is not a Map throws ClassCastException here, which the generic handler
         // logs.
         Map fieldMap = (Map)carrier;
         ReflectionUtility.invokeMethod(fieldMap, PUT, PUT_SIGNATURE, new Object[]{headerName, headerValue});
         logger.debugParams("Added transaction header {}", new Object[]{headerValue});
      }
      catch (ReflectionException re) {
         if (!re.isCached()) {
            logger.error("Error adding correlation header.", re);
         }
      }
      catch (Exception e) {
         logger.error("Error adding correlation header.", e);
      }
   }

   /**
    * Returns null on any ReflectionException, which both callers check before going on.
    */
   private Object getServletContext(Object transportDriver) {
      String getTransportContext = "getTransportContext";
      Object result = null;
      try {
         result = ReflectionUtility.invokeMethod(transportDriver, getTransportContext);
      }
      catch (ReflectionException re) {
         if (!re.isCached()) {
            logger.error("Error invoking method " + getTransportContext, re);
         }
      }
      return result;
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
}
