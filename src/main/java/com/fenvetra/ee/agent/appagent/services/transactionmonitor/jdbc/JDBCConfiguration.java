package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.transactiondefinition.config.xml.AppAgentConfigTagNames;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * How database calls are reported: whether the raw SQL with its bind values is captured (otherwise
 * only the normalized SQL is kept) and whether prepared statements are normalized when top
 * queries are summed up. Values come from the transaction monitoring service's properties (init)
 * and from node properties, whichever changes last.
 */
@Singleton
@NodePropertyListener(id = "JDBCConfiguration")
public class JDBCConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.JDBCConfiguration");

    public static final String CAPTURE_RAW_SQL = AppAgentConfigTagNames.SHOW_RAW_SQL;
    public static final String NORMALIZE_PREPARED_STATEMENTS = "normalize-prepared-statements";

    /**
     * Both start false, matching the node property defaults. Volatile so values set by init or the
     * setters are seen by threads reading them.
     */
    private volatile boolean bindVariablesCaptured;
    private volatile boolean normalizePreparedStatements;
    private final IAgentProperties agentProperties;

    /**
     * @param configManager   registers this for node property changes when not null
     * @param agentProperties the agent's properties, may be null
     */
    @Inject
    public JDBCConfiguration(IConfigManager configManager, IAgentProperties agentProperties) {
        this.agentProperties = agentProperties;
        // Without a config manager, only init changes the values.
        if (configManager != null) {
            configManager.registerConfigPropertyChangeListener(this);
        }
    }

    /**
     * Takes the values of the service's properties; a property the service does not set leaves the
     * current value.
     */
    public void init(IServiceConfig serviceConfig) {
        // A missing config or property map leaves both values unchanged.
        if (serviceConfig == null) {
            return;
        }
        Map<String, String> properties = serviceConfig.getConfigProperties();
        if (properties == null) {
            return;
        }
        String capture = properties.get(CAPTURE_RAW_SQL);
        // A property absent from the service map keeps the current value, whether that value came
        // from a setter or from an earlier init.
        if (capture != null) {
            bindVariablesCaptured = StringOperations.safeParseBoolean(capture, bindVariablesCaptured);
        }
        String normalize = properties.get(NORMALIZE_PREPARED_STATEMENTS);
        if (normalize != null) {
            normalizePreparedStatements = StringOperations.safeParseBoolean(normalize, normalizePreparedStatements);
        }
    }

    @NodeProperty(key = CAPTURE_RAW_SQL, defaultValue = "false",
            description = "Capture raw SQL with its bind variable values")
    public void setBindVariablesCaptured(boolean captured) {
        logger.info("Propagating the value of node property " + CAPTURE_RAW_SQL + " as " + captured);
        this.bindVariablesCaptured = captured;
    }

    @NodeProperty(key = NORMALIZE_PREPARED_STATEMENTS, defaultValue = "false",
            description = "Normalize prepared statements when summing up top queries")
    public void setNormalizePreparedStatements(boolean normalize) {
        this.normalizePreparedStatements = normalize;
    }

    public boolean areBindVariablesCaptured() {
        return bindVariablesCaptured;
    }

    public boolean isNormalizePreparedStatements() {
        return normalizePreparedStatements;
    }

    IAgentProperties getAgentProperties() {
        return agentProperties;
    }
}
