/*
 * Keeps the agent's current OtelSdk, starting with the no-op one. loadOtelSdk tries to instantiate
 * the named SDK class by reflection through this class's own loader and falls back to the no-op
 * SDK when that fails. loadNoopOtelSdk switches back to the no-op SDK explicitly, and getOtelSdk
 * returns whatever is current.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry;

import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the agent's OpenTelemetry sdk, falling back to the NoopOtelSDK.
 */
@Singleton
public class OpenTelemetryModule {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.OpenTelemetryModule");

    private static final String APPD_OTEL_SDK_CLASS_NAME = "com.appdynamics.opentelemetry.AppdynamicsOtelSDK";

    private OtelSdk appdynamicsOtelSdk;

    @Inject
    public OpenTelemetryModule() {
        this.appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;
    }

    /**
     * Loads the agent sdk for opentelemetry
     */
    public OtelSdk loadOtelSdk() {
        ClassLoader thisClassLoader = OpenTelemetryModule.class.getClassLoader();
        // A null loader means this class came from the bootstrap loader; loading is then skipped,
        // and the current SDK, no-op unless set earlier, is returned.
        if (thisClassLoader != null) {
            Class <?> otelSdkClass = null;
            try {
                otelSdkClass =
                        thisClassLoader.loadClass(APPD_OTEL_SDK_CLASS_NAME);
                // The cast only succeeds when the loaded class implements OtelSdk.
                appdynamicsOtelSdk = (OtelSdk) ReflectionUtility.newInstance(otelSdkClass);
                logger.info("Successfully started OpenTelemetry module");
            } catch (ClassNotFoundException e) {
                // Each of the three caught failures resets the field to the no-op SDK, so a failed
                // reload also discards any SDK loaded before.
                appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;
                logger.error("Error loading Agent's OpenTelemetry Sdk. Defaulting to NoOp Sdk.", e);
            } catch (IllegalAccessException e) {
                appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;
                logger.error("Error loading Agent's OpenTelemetry Sdk. Defaulting to NoOp Sdk.", e);
            } catch (InstantiationException e) {
                appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;
                logger.error("Error loading Agent's OpenTelemetry Sdk. Defaulting to NoOp Sdk.", e);
            }
        }
        return appdynamicsOtelSdk;
    }

    /**
     * Switches to the NoopOtelSDK implementation for opentelemetry
     */
    public OtelSdk loadNoopOtelSdk() {
        this.appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;
        return appdynamicsOtelSdk;
    }

    public OtelSdk getOtelSdk() {
        // A null field is replaced by the no-op SDK with a warning, so callers get the no-op SDK
        // rather than null.
        if (appdynamicsOtelSdk == null) {
            appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;
            logger.warn(APPD_OTEL_SDK_CLASS_NAME + " is not initialized. Defaulting to NoopOtelSDK.");
        }
        return appdynamicsOtelSdk;
    }
}
