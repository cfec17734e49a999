/*
 * Keeps one static IAgentRestRequestFactory. It is chosen on class load from a system property
 * naming an implementation class, with JavaAgentRestRequestFactory as the fallback, and callers
 * may replace it or reset it to rerun that choice.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.controller.JavaAgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRestRequestFactory;
import com.fenvetra.ee.agent.util.io.Console;

/**
 * Holds the IAgentRestRequestFactory instance used by the agent. The
 * implementation class can be chosen with the system property
 * "rest.request.factory.class"; otherwise JavaAgentRestRequestFactory is used.
 */

public final class AgentRestRequestFactory {
	
	private static IAgentRestRequestFactory restRequestFactory = null;

	static {
		initialize();
	}

	private AgentRestRequestFactory() {
	}
	
	private static void initialize() {
		String requestFactoryClass = System.getProperty("rest.request.factory.class");
		if (requestFactoryClass != null) {
			// Any failure, such as an unknown class, no usable no-arg constructor or a class not
			// implementing the interface, is printed. The field stays null, so the default below
			// is used.
			try {
				Class<?> c = Class.forName(requestFactoryClass);
				restRequestFactory = (IAgentRestRequestFactory)c.newInstance();
			} catch (Throwable t) {
				t.printStackTrace(Console.out());
			}
		}
		
		if (restRequestFactory == null) {
			restRequestFactory = new JavaAgentRestRequestFactory();
		}


	}

	
	public static IAgentRestRequestFactory getAgentRESTRequestFactory() {
		return restRequestFactory;
	}
	
	public static void setAgentRESTRequestFactory(IAgentRestRequestFactory requestFactory) {
		restRequestFactory = requestFactory;
	}

	public static void resetAgentRESTRequestFactory() {
		// Nulling first is needed: without it the null check in initialize would keep the old
		// factory when the property is absent or fails.
		restRequestFactory = null;
		initialize();
	}
}
