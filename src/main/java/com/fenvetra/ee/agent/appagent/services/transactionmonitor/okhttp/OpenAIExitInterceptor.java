package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports OpenAI metrics for the calls an application makes with the OpenAI Java client
 * (OpenAiService.execute(apiCall), which returns the call's result): per call the model, the
 * tokens used and a call count; for moderation calls whether and in which categories the input
 * was flagged; for calls that fail, an error against the requested model. The HTTP call itself is
 * reported by the OkHttp interceptors. The client is read by reflection.
 */
@Singleton
public class OpenAIExitInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.openai.OpenAIExitInterceptor");
    private static final String NAME = "com.fenvetra.OpenAIExitInterceptor";
    private static final String DESCRIPTION = "exit.openai.OpenAIExitInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.OpenAIExitInterceptor.ordinal();

    static final String UNKNOWN_MODEL = "unknown";

    private final OpenAIMetricsReporter metricsReporter;
    private final OpenAIMetricsConfiguration configuration;

    @Inject
    public OpenAIExitInterceptor(OpenAIMetricsReporter metricsReporter, OpenAIMetricsConfiguration configuration) {
        this.metricsReporter = metricsReporter;
        this.configuration = configuration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // No state is kept at method begin. All reporting happens at end, once the result or the
        // exception is known.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // Checked on every call, so turning the property off takes effect on the next call without
        // re-instrumenting.
        if (!configuration.isEnabled()) {
            return;
        }
        try {
            // A failed call has no result, so the error goes against the model read from the
            // request, or under "unknown" when none can be read.
            if (thrownException != null) {
                String model = requestedModel(paramValues);
                metricsReporter.reportOpenAIErrorMetrics(model, configuration.isReportingPerModelErrors());
                return;
            }
            // A null result is reported neither as an error nor as metrics.
            if (returnValue == null) {
                return;
            }
            String resultClass = returnValue.getClass().getName();
            // The model named in the result comes first. The request's model is the fallback, and
            // "unknown" comes last.
            String model = stringField(returnValue, OpenAIConstants.MODEL_FIELD);
            if (model == null) {
                model = requestedModel(paramValues);
            }
            // Results are told apart by exact class name. A subclass or any other result type
            // reports nothing.
            if (OpenAIConstants.MODERATION_RES_CLASS.equals(resultClass)) {
                reportModeration(model, returnValue);
            } else if (OpenAIConstants.COMPLETION_RES_CLASS.equals(resultClass) || OpenAIConstants.CHAT_COMPLETION_RES_CLASS.equals(resultClass)) {
                // If usage is missing or its total is not a number, the call is still reported,
                // with zero tokens.
                Long tokens = totalTokens(returnValue);
                // The client reports no price; cost is reported as zero.
                metricsReporter.reportOpenAIMetrics(model, tokens == null ? Long.valueOf(0L) : tokens, Long.valueOf(0L),
                        configuration.isReportingPerModelMetrics());
            }
        } catch (RuntimeException e) {
            // Only runtime failures are caught. They are logged at debug instead of being thrown
            // into the application's call.
            logger.debug("Could not report OpenAI metrics", e);
        }
    }

    private void reportModeration(String model, Object result) throws RuntimeException {
        // If results is null or not iterable, moderation is still reported, as not flagged and
        // with no categories.
        Object results = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(result, "results");
        boolean flagged = false;
        Set<String> categories = new HashSet<String>();
        if (results instanceof Iterable) {
            for (Object moderation : (Iterable<?>) results) {
                // The call counts as flagged when any one of its results is flagged.
                if (Boolean.TRUE.equals(ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(moderation, "flagged"))) {
                    flagged = true;
                }
                Object flags = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(moderation, "categories");
                // Only the categories listed in MODERATION_CATEGORIES are checked. A category
                // flagged in several results appears once, since the set drops duplicates.
                for (String category : OpenAIConstants.MODERATION_CATEGORIES) {
                    if (flags != null && Boolean.TRUE.equals(ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(flags, category))) {
                        categories.add(category);
                    }
                }
            }
        }
        metricsReporter.reportModerationsMetrics(model, flagged, categories);
    }

    /**
     * The usage's total tokens of a completion result.
     */
    private static Long totalTokens(Object result) {
        Object usage = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(result, OpenAIConstants.USAGE_FIELD);
        if (usage == null) {
            return null;
        }
        try {
            // A missing or failing getter gives null instead of an exception, and the caller then
            // reports zero tokens.
            Object tokens = ReflectionUtility.invokeSimpleGetter(usage, OpenAIConstants.GET_TOTAL_TOKENS);
            return tokens instanceof Number ? Long.valueOf(((Number) tokens).longValue()) : null;
        } catch (ReflectionException e) {
            return null;
        }
    }

    /**
     * The model of the request behind the API call (its first call argument), or "unknown".
     */
    private static String requestedModel(Object[] paramValues) {
        if (paramValues != null && paramValues.length > 0 && paramValues[0] != null) {
            // The API call's arguments are read from the first parameter, and the request is taken
            // to be the first of those arguments.
            Object args = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(paramValues[0], OpenAIConstants.CALL_ARGUMENTS_GETTER);
            if (args instanceof Object[] && ((Object[]) args).length > 0 && ((Object[]) args)[0] != null) {
                String model = stringField(((Object[]) args)[0], OpenAIConstants.MODEL_FIELD);
                if (model != null) {
                    return model;
                }
            }
        }
        return UNKNOWN_MODEL;
    }

    private static String stringField(Object target, String field) {
        Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(target, field);
        return value == null ? null : value.toString();
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        // The return value is needed to read the model, the tokens and the moderation results.
        return true;
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
