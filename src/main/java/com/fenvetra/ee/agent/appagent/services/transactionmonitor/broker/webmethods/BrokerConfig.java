/*
 * Holds three runtime-tunable settings for broker message correlation: whether correlation is on,
 * the field name that receives the correlation header, and the header delimiter. Each setting
 * first comes from SystemUtils.getProperty, which is given an environment-variable name, a
 * system-property name and a key, and falls back to a built-in value. The annotated change
 * callbacks then overwrite these settings when the node properties change. The fields are
 * volatile, so threads reading through the getters see the latest write without locking. One
 * instance is built when the class loads and is shared through getInstance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

@NodePropertyListener(id="WebMethodBrokerConfiguration")
public class BrokerConfig {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.webmethods.BrokerConfig");
    private static final String WM_BROKER_ENABLED_DEFAULT_ENV_VAR = "APPDYNAMICS_WM_BROKER_ENABLED_DEFAULT";
    private static final String WM_BROKER_ENABLED_DEFAULT_SYS_VAR = "appdynamics.wm.broker.enabled.default";
    private static final String WM_BROKER_ENABLED = "wm-broker-enabled";
    /**
     * The value read at startup is parsed with true as the fallback. This constant is also the
     * fallback used by servicePropertyChanged, so a bad runtime value reverts to the startup
     * default, not to the literal "true" in the annotation.
     */
    private static final boolean WM_BROKER_ENABLED_DEFAULT = StringOperations.safeParseBoolean(SystemUtils.getProperty(WM_BROKER_ENABLED_DEFAULT_ENV_VAR, WM_BROKER_ENABLED_DEFAULT_SYS_VAR, WM_BROKER_ENABLED, logger),
                                                                              true);

    private volatile boolean brokerCorrelationEnabled = WM_BROKER_ENABLED_DEFAULT;

    private static final String WM_BROKER_HEADER_LOCATION_DEFAULT_ENV_VAR = "APPDYNAMICS_WM_BROKER_HEADER_LOCATION_DEFAULT";
    private static final String WM_BROKER_HEADER_LOCATION_DEFAULT_SYS_VAR = "appdynamics.wm.broker.header.location.default";
    private static final String WM_BROKER_HEADER_LOCATION = "wm-header-location";
    private static final String WM_BROKER_HEADER_LOCATION_DEFAULT = "transactionId";

    /**
     * This field initializer runs before the constructor body. The constructor then replaces an
     * empty result with "transactionId".
     */
    private volatile String headerLocation = SystemUtils.getProperty(WM_BROKER_HEADER_LOCATION_DEFAULT_ENV_VAR,
                                                                     WM_BROKER_HEADER_LOCATION_DEFAULT_SYS_VAR,
                                                                     WM_BROKER_HEADER_LOCATION,
                                                                     logger);

    private static final String WM_BROKER_HEADER_DELIMITER_DEFAULT_ENV_VAR = "APPDYNAMICS_WM_BROKER_HEADER_DELIMITER_DEFAULT";
    private static final String WM_BROKER_HEADER_DELIMITER_DEFAULT_SYS_VAR = "appdynamics.wm.broker.header.delimiter.default";
    private static final String WM_BROKER_HEADER_DELIMITER = "wm-header-delimiter";
    private static final String WM_BROKER_HEADER_DELIMITER_DEFAULT = "##";

    /**
     * This field is left unset here and filled in by the constructor, which falls back to "##".
     */
    private volatile String headerDelimiter;

    protected BrokerConfig() {
        // StringOperations.isEmpty decides whether the lookup produced a usable value. If it did
        // not, the location falls back to the default.
        if(StringOperations.isEmpty(headerLocation)) {
            headerLocation = WM_BROKER_HEADER_LOCATION_DEFAULT;
        }
        headerDelimiter = SystemUtils.getProperty(WM_BROKER_HEADER_DELIMITER_DEFAULT_ENV_VAR,
                                                  WM_BROKER_HEADER_DELIMITER_DEFAULT_SYS_VAR,
                                                  WM_BROKER_HEADER_DELIMITER,
                                                  logger);
        if(StringOperations.isEmpty(headerDelimiter)) {
            headerDelimiter = WM_BROKER_HEADER_DELIMITER_DEFAULT;
        }

        // These log lines record the values in effect at startup, after the fallbacks have been
        // applied.
        logger.info(String.format("[%s] initialized to [%s]", WM_BROKER_ENABLED, brokerCorrelationEnabled));
        logger.info(String.format("[%s] initialized to [%s]", WM_BROKER_HEADER_LOCATION, headerLocation));
        logger.info(String.format("[%s] initialized to [%s]", WM_BROKER_HEADER_DELIMITER, headerDelimiter));
    }


    /**
     * Static fields initialize in the order they are written. INSTANCE must stay below logger and
     * WM_BROKER_ENABLED_DEFAULT, because the constructor reads both. If it were placed above them,
     * the constructor would see a null logger and a false default.
     */
    private static final BrokerConfig INSTANCE = new BrokerConfig();


    @NodeProperty(
            key = WM_BROKER_ENABLED,
            defaultValue = "true",
            description = "enable the agent to instrument WebMethod broker and inject singularity value to the message."
    )
    public void servicePropertyChanged(String newPropertyValue) {
        // The new value is parsed with the startup default as the fallback. For example, if the
        // startup default was false, an unparsable value leaves correlation disabled.
        brokerCorrelationEnabled = StringOperations.safeParseBoolean(newPropertyValue, WM_BROKER_ENABLED_DEFAULT);
        String message = String.format("Setting [%s] to [%s]", WM_BROKER_ENABLED, brokerCorrelationEnabled);
        logger.info(message);
    }

    @NodeProperty(
            key = WM_BROKER_HEADER_LOCATION,
            defaultValue = WM_BROKER_HEADER_LOCATION_DEFAULT,
            description = "For webmethods messaging, the field name under _env to inject correlation header."
    )
    public void headerLocationChanged(String newPropertyValue) {
        // Unlike the constructor, this stores the value exactly as given, with no empty check. An
        // empty property value therefore replaces the current location.
        headerLocation = newPropertyValue;
        String message = String.format("Setting [%s] to [%s]", WM_BROKER_HEADER_LOCATION, headerLocation);
        logger.info(message);
    }

    @NodeProperty(
            key = WM_BROKER_HEADER_DELIMITER,
            defaultValue = WM_BROKER_HEADER_DELIMITER_DEFAULT,
            description = "For webmethods messaging, the delimiter for correlation header."
    )
    public void headerDelimiterChanged(String newPropertyValue) {
        // The value is stored exactly as given, with no fallback to "##", just as in
        // headerLocationChanged.
        headerDelimiter = newPropertyValue;
        String message = String.format("Setting [%s] to [%s]", WM_BROKER_HEADER_DELIMITER, headerDelimiter);
        logger.info(message);
    }

    public static BrokerConfig getInstance() {
        return INSTANCE;
    }

    public boolean isBrokerCorrelationEnabled() {
        return brokerCorrelationEnabled;
    }

    public String getHeaderLocation() {
        return headerLocation;
    }

    public String getHeaderDelimiter() {
        return headerDelimiter;
    }

}
