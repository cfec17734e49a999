/*
 * Holds two node properties that control nested exception messages: an on/off switch and the
 * maximum depth to search a cause chain. Both values live in static volatile fields, so callers on
 * any thread read the latest setting through the static getters without holding an instance. The
 * injected constructor registers the instance with the config manager. The annotated static
 * setters receive property changes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id="IgnoreNestedExceptionMessageConfig")
public class IgnoreNestedExceptionMessageConfig {

	private static final IADLogger logger = ADLoggerFactory.getLogger(IgnoreNestedExceptionMessageConfig.class);

	private static final boolean IGNORE_NESTED_EXCEPTION_MESSAGE_DEFAULT = false;
	private static final String IGNORE_NESTED_EXCEPTION_MESSAGE = "enable-ignore-nested-exception-message";
	private static volatile boolean propertyEnabled = IGNORE_NESTED_EXCEPTION_MESSAGE_DEFAULT;
	
	private static final int NESTED_EXCEPTION_MESSAGE_DEPTH_DEFAULT = 10;
	private static final String NESTED_EXCEPTION_MESSAGE_DEPTH = "nested-exception-message-depth";
	/**
	 * Starts at 10 and changes only through setDepth, so it is always at least 1.
	 */
	private static volatile int depth = NESTED_EXCEPTION_MESSAGE_DEPTH_DEFAULT;
	
	@Inject
	public IgnoreNestedExceptionMessageConfig(IConfigManager configManager){
		configManager.registerConfigPropertyChangeListener(this);
	}

	public static boolean isPropertyEnabled(){
		return propertyEnabled;
	}
	
	@NodeProperty(key=IGNORE_NESTED_EXCEPTION_MESSAGE,
			description="enable/disable Ignore Nested Exception Message",
			defaultValue = "false")
	public static void setPropertyEnabled(boolean val) {
		// Setting the current value again does nothing and logs nothing.
		if(propertyEnabled!=val){
			logger.info("Setting enable-ignore-nested-exception-message to " + val);
			propertyEnabled = val;
		}
	}
	
	public static int getDepth(){
		return depth;
	}
	
	@NodeProperty(key=NESTED_EXCEPTION_MESSAGE_DEPTH,
			description="set maximum depth to look into Nested Exception cause list",
			defaultValue = "10")
	public static void setDepth(int val) {
		// Values below 1 are dropped and the previous depth stays; with the default, a setting of
		// 0 leaves depth at 10.
		if(val<1){
			logger.info("Maximum depth to look into Nested Exception must be greater than 1.");
			return;
		}
		if(depth!=val){
			logger.info("Setting nested-exception-message-depth to " + val);
			depth = val;
		}
	}
}
