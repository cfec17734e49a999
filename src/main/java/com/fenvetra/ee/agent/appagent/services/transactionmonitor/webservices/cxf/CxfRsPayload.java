/*
 * Reads REST request details for a CXF JAX-RS call from the CXF message map passed as the first
 * intercepted argument. init stores the arguments and takes element 0 as the map, so it must
 * succeed before any getter is used. Most getters fill a cached field inherited from RestPayload
 * on first call from one map key. Host and port come from parsing the request URL string, the
 * resource class and its class-level javax.ws.rs.Path value come from the reflective Method under
 * the resource method key, and path template values come from the top of the operation resource
 * info stack.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.RestPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class CxfRsPayload extends RestPayload
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.cxf.CXFRsPayload");

	/**
	 * Keys into the CXF message map, widened for tests so they can build a map holding these
	 * entries.
	 */
	@VisibleForTesting
	protected static final String resourceMethodKey = "org.apache.cxf.resource.method";
	@VisibleForTesting
	protected static final String requestUriKey = "org.apache.cxf.request.uri";
	@VisibleForTesting
	protected static final String requestMethodKey = "org.apache.cxf.request.method";
	@VisibleForTesting
	protected static final String httpUrlKey = "org.apache.cxf.request.url";
	@VisibleForTesting
	protected static final String resourceInfoStackKey = "org.apache.cxf.jaxrs.model.OperationResourceInfoStack";

	/**
	 * Set by init from the first argument; every getter reads its data from this map.
	 */
	private Map<?,?> message;

	@Override public IMatchPointPayload init(Object invokedObject, Object[] paramValues) {
		this.paramValues = paramValues;
		this.invokedObject = invokedObject;

		// With no arguments there is no message to read, so null is returned; the argument fields
		// are still stored.
		if (paramValues == null || paramValues.length == 0) {
			logger.debug("failed to get CXF Rs payload");
			return null;
		}

		// The first argument must be a Map; any other type fails here with a ClassCastException.
		message = (Map<?,?>)paramValues[0];

		return this;
	}

	@Override public String getRestHost() {
		// A URL that fails to parse leaves restHost null, so the parse is tried again on the next
		// call.
		if (restHost == null) {
			URL url = getUrl();

			if (url != null) {
				restHost = url.getHost();
			}
		}

		return restHost;
	}

	@Override public String getRestPort() {
		if (restPort == null) {
			URL url = getUrl();

			if (url != null) {
				restPort = Integer.toString(url.getPort());
			}
		}

		return restPort;
	}

	public String getHttpMethod() {
		if (httpMethod == null) {
			httpMethod = (String)message.get(requestMethodKey);
		}

		return httpMethod;
	}

	public String getRestURI() {
		if (restURI == null) {
			restURI = (String)message.get(requestUriKey);
		}

		return restURI;
	}

	public String getResourceClassName() {
		if (resourceClassName == null) {
			// Uses the class that declares the resource Method, which for an inherited method is
			// the superclass, not the runtime resource class.
			resourceClassName = ((Method)getMethodObj()).getDeclaringClass().getName();
		}

		return resourceClassName;
	}

	public String getClassAnnotation() {
		if (classAnnotationPath == null) {
			try {
				classAnnotationPath = (String) ReflectionUtility.getAnnotationElementForClassWithDeepSearch(
					((Method)getMethodObj()).getDeclaringClass(), "javax.ws.rs.Path", "value");
			} catch (ReflectionException e) {
				// Logs only when the exception is not flagged as cached; the field stays null so
				// the lookup repeats on the next call.
				if (!e.isCached()) {
					logger.error("Could not retrieve annotation from class object " + getResourceClassName(), e);
				}
			}
		}

		return classAnnotationPath;
	}

	public Object[] getMethodParamValues() {

		if (methodParamValues == null) {

			// Returns null without caching on any missing or unexpected data, so later calls retry
			// the lookup.
			Object stackObj = message.get(resourceInfoStackKey);

			if (stackObj == null) {
				logger.debug("cannot find resource info stack");
				return null;
			}

			if (!(stackObj instanceof Stack<?>)) {
				if (logger.isDebugEnabled()) {
					logger.debugParams("resource info is not a stack, {}", new Object[]{stackObj.getClass()});
				}
				return null;
			}

			Stack stack = (Stack)stackObj;

			if (stack.isEmpty()) {
				logger.debug("resource info stack empty");
				return null;
			}

			// peek reads the most recently pushed entry without removing it, leaving the message's
			// stack unchanged.
			Object methodInvoke = stack.peek();

			try {
				Object paramValues = ReflectionUtility.invokeMethod(methodInvoke, "getTemplateValues");

				if (!(paramValues instanceof List<?>)) {
					if (logger.isDebugEnabled()) {
						logger.debugParams("resource method param values is not a List, {}", new Object[]{paramValues.getClass()});
					}
					return null;
				}

				// A template value list such as ["42", "abc"] becomes a two-element array that is
				// cached for later calls.
				methodParamValues = ((List<?>)paramValues).toArray();
			} catch (ReflectionException e) {
				if (!e.isCached()) {
					logger.error("failed to get resource method param values", e);
				}

				return null;
			}
		}

		return methodParamValues;
	}

	@Override
	protected Object getMethodObj()
	{
		// Not cached: each call reads the map, so both resource-class getters depend on this key
		// being present.
		return message.get(resourceMethodKey);
	}

	private URL getUrl() {
		try {
			// A string that is not a valid URL yields null, which the host and port getters treat
			// as "leave unset".
			return new URL((String)message.get(httpUrlKey));
		} catch (MalformedURLException e) {
			logger.debug("failed to parse url", e);
			return null;
		}
	}
}
