/*
 * Adds correlation headers to outgoing HTTP requests made from JRuby code, reaching Ruby objects
 * only through reflection. The intercepted method is expected to get four arguments: a thread
 * context first, an HTTP object second, and third an array whose first element is the request.
 * getHostAndPortInfo calls the Ruby methods address, port and path to build an http URL. Each
 * value falls back to localhost, 80 or an empty path when its call fails or returns null.
 * getHeaderCarrier packs thread context, Ruby runtime and request into a three-element array.
 * setHeaderOnCarrier unpacks it, turns the name and value into Ruby strings and stores them with
 * the request's []= method. Every Ruby call goes through callJRubyMethod.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JRubyHttpCorrelationInterceptor extends AHTTPCorrelationInterceptor {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.ws.http.JRubyHttpCorrelationInterceptor");

    private static final int ID =  FastInterceptorClassRegistry.Id.JRubyHttpCorrelationInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.JRubyHttpCorrelationInterceptor";

    public static final String DESCRIPTION = "exit.http.JRubyHttpCorrelationInterceptor";
    private static final String RUBY_NEW_STRING_METHOD = "newString";
    /**
     * Parameter types for the runtime's newString(String), used to turn Java strings into Ruby
     * strings before they are stored on the request.
     */
    private static final Class[] RUBY_NEW_STRING_PARAM_LIST = new Class[] {String.class};
    
    
    @Inject
    public JRubyHttpCorrelationInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Expects exactly four arguments, with the thread context, the HTTP object and the request
        // array non-null and the third one an actual array; anything else yields null.
        if (paramValues != null && paramValues.length == 4 && paramValues[0] != null && paramValues[1] != null && paramValues[2]!=null && paramValues[2].getClass().isArray()) {
            Object httpObj = paramValues[1]; 
            Object requestObj = ((Object[])paramValues[2])[0];
            // address is called on the HTTP object and falls back to "localhost".
            String host = getHost(paramValues, httpObj, "localhost", "address", "Error extracting host information from outgoing JRuby HTTP request; using [");
            // paramValues[0] is passed as the thread context for the Ruby call.
            int port = getPort(httpObj, paramValues[0]);
            // path is called on the request object, not on the HTTP object, and falls back to an
            // empty string.
            String path = getPath(paramValues, requestObj, "", "path", "Error extracting path information from outgoing JRuby HTTP request; using [");
            try {
                URL url = new URL("http", host, port, path);
                return new HTTPHost(url.getProtocol(), url.getHost(), url.getPort(), url, "");
            } catch (MalformedURLException ex) {
                logger.warn("Error creating URL object", ex);
            }
        }
        return null;
    }

    private int getPort(Object httpObj, Object threadCtx) {
        // Stays 80 when port returns null, throws, or returns text that isn't an integer
        // (NumberFormatException is caught as an Exception); for example "8080" gives 8080.
        int port = 80;
        try {
            Object portObj = callJRubyMethod(httpObj, "port", new Object[]{}, threadCtx);
            if (portObj != null) {
                String portStr = portObj.toString();
                port = Integer.parseInt(portStr);
            }
        } catch (Exception  ex) {
            logger.warn("Error extracting port information from outgoing JRuby HTTP request; using [" + port + "] instead", ex);
        }
        return port;
    }

    private String getHost(Object[] paramValues, Object target, String initReturnValue, String method, String errorMsg) {
        // getHost and getPath both delegate unchanged to callJRudyMethod; the Ruby method name and
        // fallback come from the caller.
        return callJRudyMethod(paramValues, target, initReturnValue, method, errorMsg);
    }

    private String getPath(Object[] paramValues, Object target, String initReturnValue, String method, String errorMsg) {
        return callJRudyMethod(paramValues, target, initReturnValue, method, errorMsg);
    }

    private String callJRudyMethod(Object[] paramValues, Object target, String initReturnValue, String method,
                                   String errorMsg) {
        // Starting from the fallback means the warning below reports the value actually returned,
        // for example "...; using [localhost] instead".
        String returnValue=initReturnValue;
        try {
            // The Ruby method is called with no arguments, and the first intercepted argument is
            // used as the thread context.
            Object returnObj = callJRubyMethod(target, method, new Object[]{}, paramValues[0]);
            if (returnObj != null ) {
                returnValue = returnObj.toString();
            }
        } catch (Exception ex) {
            logger.warn(errorMsg + returnValue + "] instead", ex);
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
        return DESCRIPTION;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] paramValues, Object returnValue) {
        try {
            // Same shape check as getHostAndPortInfo, except that the HTTP object in
            // paramValues[1] is not needed here.
            if (paramValues != null && paramValues.length == 4 && paramValues[0] != null && paramValues[2]!=null && paramValues[2].getClass().isArray()) {
                Object requestObj = ((Object[])paramValues[2])[0];
                // The Ruby runtime is taken from the request, so the header strings are created in
                // the same runtime.
                Object rubyRuntime = ReflectionUtility.invokeSimpleGetter(requestObj, "getRuntime");
                Object threadCtx = paramValues[0];
                // The order matters: setHeaderOnCarrier reads index 0 as thread context, 1 as
                // runtime and 2 as request.
                return new Object[]{threadCtx, rubyRuntime, requestObj};
            }
        } catch (Exception ex) {
            logger.warn("Error getting correlation headers to update for outgoing JRuby HTTP call", ex);
        }
        return null;
    }

    @Override
    protected String produceCorrelationHeader(@Nullable ICurrentTransactionContext context) {
        String transactionHeader;
        if (context != null) {
            transactionHeader = TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
        } else {
            transactionHeader = TransactionCorrelator.getDisablingCorrelationHeader();
        }
        return transactionHeader;
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        try {            
            // The cast and indexes rely on the layout built by getHeaderCarrier; a carrier of any
            // other shape ends up in the catch below.
            Object[] context = (Object[]) carrier;            
            Object threadCtx = context[0];
            Object rubyRuntime = context[1];
            Object requestObj = context[2];
            // newString is looked up as a declared method on the runtime's concrete class.
            Class<?> rubyRuntimeClass = rubyRuntime.getClass();
            Object[] args = new Object[1];
            args[0] = headerName;
            Object key = ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(rubyRuntimeClass, rubyRuntime, RUBY_NEW_STRING_METHOD, RUBY_NEW_STRING_PARAM_LIST, args);
            // The one-element args array is reused: the key has already been created from
            // headerName before the value is put in its place.
            args[0] = headerValue;
            Object value = ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(rubyRuntimeClass, rubyRuntime, RUBY_NEW_STRING_METHOD, RUBY_NEW_STRING_PARAM_LIST, args);
            // Ruby's []= on the request acts as request[key] = value, with both arguments already
            // Ruby strings.
            callJRubyMethod(requestObj, "[]=", new Object[]{key, value}, threadCtx);
            // Logged at info level on every injection, with the header value.
            logger.info("Injected headers [" + headerValue + "] to outgoing JRuby HTTP request");
                
        } catch (Exception ex) {
            logger.warn("Error adding correlation header to outgoing JRuby HTTP call", ex);
        }
    }

    // Reflectively calls a JRuby method.
    // This involves invoking the method and passing it arguments of JRuby type IRubyObject.
    // Since, we don't have IRubyObject on the agent classpath, we do reflection here.
    private Object callJRubyMethod(Object target, String method, Object[] args, Object threadCtx) throws Exception {
        // Loading through the target's class loader finds the JRuby classes the application itself
        // uses; passing true also runs the interface's static initialisation.
        Class iRubyObjectClass = Class.forName("org.jruby.runtime.builtin.IRubyObject", true, target.getClass().getClassLoader());
        // The array's component type must be IRubyObject to match callMethod's array parameter;
        // storing an object that isn't an IRubyObject throws ArrayStoreException.
        Object[] iRubyObjArgsArray = (Object[])Array.newInstance(iRubyObjectClass, args.length);
        for(int i = 0; i< args.length; i++) {
            iRubyObjArgsArray[i] = args[i];
        }
        // getDeclaredMethod matches parameter types exactly, so the lookup only succeeds when
        // threadCtx's runtime class is the declared first parameter type.
        Method callMethod = iRubyObjectClass.getDeclaredMethod("callMethod", threadCtx.getClass(), String.class, iRubyObjArgsArray.getClass());
        // The Ruby method name and argument array are dispatched on target; callers read the
        // returned Ruby object through toString.
        return callMethod.invoke(target, threadCtx, method, iRubyObjArgsArray);
    }
}
