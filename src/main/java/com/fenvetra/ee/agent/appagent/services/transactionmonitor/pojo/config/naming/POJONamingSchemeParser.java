package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Gives the naming scheme for discovered POJO transactions. The "class-method" scheme (also used
 * for an empty type) names a call "SimpleClassName.method"; "class" names it by the simple class
 * name and "method" by the method name alone.
 */
@Singleton
public class POJONamingSchemeParser implements INamingSchemeParser {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.POJONamingSchemeParser");

    public static final String CLASS_METHOD_SCHEME = "class-method";
    public static final String CLASS_SCHEME = "class";
    public static final String METHOD_SCHEME = "method";

    @Inject
    public POJONamingSchemeParser() {
    }

    public INamingScheme parseNamingScheme(String namingSchemeType) {
        // Null, an empty string and "class-method" in any letter case all give the
        // class-and-method scheme.
        if (namingSchemeType == null || namingSchemeType.isEmpty() || CLASS_METHOD_SCHEME.equalsIgnoreCase(namingSchemeType)) {
            return new POJONamingScheme(true, true);
        }
        if (CLASS_SCHEME.equalsIgnoreCase(namingSchemeType)) {
            return new POJONamingScheme(true, false);
        }
        if (METHOD_SCHEME.equalsIgnoreCase(namingSchemeType)) {
            return new POJONamingScheme(false, true);
        }
        logger.debug("Unknown POJO naming scheme type: " + namingSchemeType);
        // An unknown type gives null rather than a default scheme, so the caller must handle null.
        return null;
    }

    static class POJONamingScheme implements INamingScheme {
        private final boolean useClass;
        private final boolean useMethod;

        POJONamingScheme(boolean useClass, boolean useMethod) {
            this.useClass = useClass;
            this.useMethod = useMethod;
        }

        public String getName(IMatchPointPayload payload, Map<String, String> properties) {
            if (!(payload instanceof BasicMatchPointPayload)) {
                // Payloads other than BasicMatchPointPayload get no name.
                return null;
            }
            MethodExecutionEnvironment env = ((BasicMatchPointPayload) payload).getMethodEnv();
            if (env == null || env.getClassName() == null) {
                return null;
            }
            String className = env.getClassName();
            // lastIndexOf returns -1 when there is no package, so the whole name is kept. For
            // example, "com.example.OrderService" gives "OrderService", and "Main" stays "Main".
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            if (useClass && useMethod) {
                return simpleName + "." + env.getMethodName();
            }
            // useMethod is not checked here: whenever useClass is false, the result is the method
            // name.
            return useClass ? simpleName : env.getMethodName();
        }
    }
}
