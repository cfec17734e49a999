/*
 * Reports outgoing Spring RMI proxy calls as RMI exit calls. getInvokedBeanAndMethod reads the
 * java.lang.reflect.Method from the remote invocation passed as the first argument and forms
 * "Class.method". resolveServer parses the proxy's service URL into host, port and protocol,
 * falling back to a fixed "unknown-host" entry. Correlation headers are not written. OpenTelemetry
 * span names and attributes come from the exit call's exit-point context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.spring;

import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.ARMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

/**
 * Spring RMI call interceptor. Outgoing remote calls are
 * detected using Spring RMI framework.
 */
public class SpringRMIExitPointInterceptor extends ARMIExitPointInterceptor
{

    private static final String NAME = "com.fenvetra.SpringRMIExitPointInterceptor";
    private static final String DESCRIPTION = "exit.spring.RMI";
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringRMIExitPointInterceptor");
	/**
	 * Read once at class load, so a later change of the log level does not affect these debug
	 * messages.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();

	public SpringRMIExitPointInterceptor()
	{
		super();
	}

	public SpringRMIExitPointInterceptor(AFTEPConstructorArgs constructorArgs)
	{
		super(constructorArgs);
	}

	protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env)
	{
		Object obj[] = env.getParamValues();
		if(obj != null && obj.length > 0)
		{
			Object methodInvocation = obj[0]; //The first param is the method invocation being sent
			if(methodInvocation != null)
			{
				try
				{
					Method m = (Method)ReflectionUtility.invokeSimpleGetter(methodInvocation, "getMethod");
					// A Method bar declared in com.x.Foo yields "Foo.bar".
					StringBuffer buffer = new StringBuffer(m.getDeclaringClass().getSimpleName());
					buffer.append('.').append(m.getName());
					if(isDebug) logger.debug("Spring RMI call to "+buffer+" detected");
					return buffer.toString();
				}
				catch (ReflectionException e)
				{
					if(!e.isCached()) logger.warn("Error figuring out invoked bean and method name of outgoing Spring RMI call", e);
				}
			}
		}
		// Returned when there are no arguments, the first is null, or reflection fails.
		return "Bean and method name unavailable";
	}

	protected RMIServerInfo resolveServer(MethodExecutionEnvironment env)
	{
		Object rmiClientInterceptor = env.getInvokedObject();
		if(rmiClientInterceptor != null)
		{
			try
			{
				String urlString = (String)ReflectionUtility.invokeSimpleGetter(rmiClientInterceptor, "getServiceUrl");
				URL url = new URL(null, urlString, new DummyURLStreamHandler());
				if(isDebug) logger.debug("Outgoing Spring RMI call to "+url+" detected");
				return new RMIServerInfo(url.getHost(), Integer.toString(url.getPort()), url.getProtocol());
			}
			catch (ReflectionException e)
			{
				if(!e.isCached()) logger.warn("Error resolving Spring RMI server info", e);
			}
			catch (MalformedURLException e)
			{
				logger.warn("Error resolving Spring RMI server info", e);
			}
		}
		// Placeholder used when the invoked object is null or the URL cannot be read or parsed.
		return new RMIServerInfo("unknown-host", "", "rmi");
	}

	@Override
	protected boolean isTransactionCorrelator()
	{
		return false;
	}

	@Override
	protected Object getHeaderCarrier(MethodExecutionEnvironment env)
	{
		return null;
	}

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        // The exit-point context doubles as the span name; when it is empty an empty name is
        // returned.
        String spanName = currentExitCall.getExitPointContext();
        if (StringOperations.isNotEmpty(spanName))
            return spanName;
        else
            logger.debug("Spring RMI url not present. Failed to generate span name.");
        return "";

    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(CurrentExitCall currentExitCall) {
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        attributes.add(otelSdk.createOtelSpanAttribute("rmi.url", currentExitCall.getExitPointContext()));
        attributes.add(otelSdk.createOtelSpanAttribute("exit-point-type", currentExitCall.getExitPointContext()));
        return attributes;
    }

    public String getName()
	{
		return NAME;
	}

	public String getDescription()
	{
		return DESCRIPTION;
	}

	// Lets URL parse rmi:// service URLs without a registered protocol handler
	private static class DummyURLStreamHandler extends URLStreamHandler
	{
		/**
		 * URL instances here are only parsed for host, port and protocol, so opening a connection
		 * is refused.
		 */
		protected URLConnection openConnection(URL u) throws IOException
		{
			throw new UnsupportedOperationException();
		}
	}
}
