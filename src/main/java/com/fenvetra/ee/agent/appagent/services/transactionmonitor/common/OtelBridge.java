/*
 * Reaches the current OpenTelemetry span through reflection so the agent can read its trace id and
 * set attributes on it without a compile-time dependency. The constructor resolves all method
 * handles once. If the agent is not in dual mode or any lookup fails, the bridge stays inactive
 * and every later call does nothing or returns null. Failures during calls are logged at trace
 * level and swallowed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.AgentMode;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OtelBridge
{
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.OtelBridge");
    private static final String INVALID_TRACE_ID = "00000000000000000000000000000000";

    /**
     * The Method handles below are used only when this is true.
     */
    private final boolean isActive;
    private Method currentSpan;
    private Method getSpanContext;
    private Method setSpanAttributeLong;
    private Method setSpanAttributeString;
    private Method getTraceId;

    @Inject
    public OtelBridge()
    {
        boolean active;
        if (!AgentMode.isDual())
        {
            active = false;
        }
        else
        {
            try
            {
                // just check
                Class.forName("io.opentelemetry.javaagent.bootstrap.Java8BytecodeBridge");

                // A null loader makes Class.forName search the bootstrap class loader, and false
                // skips class initialization.
                Class<?> spanClass = Class.forName("io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span", false, null);
                currentSpan = spanClass.getMethod("current");
                getSpanContext = spanClass.getMethod("getSpanContext");

                Class.forName("io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributeKey", false, null);
                setSpanAttributeLong = spanClass.getDeclaredMethod("setAttribute", String.class, long.class);
                setSpanAttributeString = spanClass.getDeclaredMethod("setAttribute", String.class, String.class);

                Class<?> spanContextClass = Class.forName("io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanContext", false, null);
                getTraceId = spanContextClass.getDeclaredMethod("getTraceId");

                logger.info("Activated");
                active = true;
            }
            catch (Exception e)
            {
                logger.warn("Remains inactive: " + e);
                active = false;
            }
        }
        // Assigned once from the local so the final field is set on every path.
        isActive = active;
    }

    public boolean isActive()
    {
        return isActive;
    }

    public String getTraceId()
    {
        if (isActive)
        {
            try
            {
                // Span.current is static, hence the null receiver; the trace id comes from the
                // span context.
                Object span = currentSpan.invoke(null);
                Object spanContext = getSpanContext.invoke(span);
                Object traceId = getTraceId.invoke(spanContext);
                // A trace id equal to INVALID_TRACE_ID is reported as null, the same as having no
                // trace.
                return INVALID_TRACE_ID.equals(traceId) ? null : (String) traceId;
            }
            catch (Exception e)
            {
                logger.trace("Exception in getTraceId " + e);
                return null;
            }
        }
        return null;
    }

    void setSpanAttribute(String attributeKey, long attributeValue)
    {
        if (isActive)
        {
            try
            {
                Object span = currentSpan.invoke(null);
                // The long overload resolved in the constructor is used, so the value is boxed for
                // invoke.
                setSpanAttributeLong.invoke(span, attributeKey, attributeValue);
            }
            catch (Exception e)
            {
                logger.trace("Exception in setSpanAttribute " + e);
            }
        }
    }

    void setSpanAttribute(String attributeKey, String attributeValue)
    {
        // A null string value is skipped without touching the span.
        if (isActive && attributeValue != null)
        {
            try
            {
                Object span = currentSpan.invoke(null);
                setSpanAttributeString.invoke(span, attributeKey, attributeValue);
            }
            catch (Exception e)
            {
                logger.trace("Exception in setSpanAttribute " + e);
            }
        }
    }
}
