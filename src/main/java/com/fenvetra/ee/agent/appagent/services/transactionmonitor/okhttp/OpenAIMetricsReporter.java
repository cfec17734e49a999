/*
 * Turns reported OpenAI call outcomes into metric counts. Each public reporting method first makes
 * sure the aggregators it needs exist, then reports a token total, a cost or a count of 1 to each
 * one. Aggregators are created lazily through getOpenAIMetricAggregator: per-model ones are cached
 * in seven bounded identity maps, and the all-model ones are held in four fields. Every aggregator
 * is registered under two identifiers, one under an Agent/OpenAI node path and one under the
 * application summary, so a single report feeds both. A failed creation yields null and each
 * report step skips a null aggregator, so metrics are dropped rather than failing the caller. A
 * hot-disable notification, or updateMetricsConfiguration(false), unregisters and clears
 * everything, and the next report rebuilds what it needs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.HotEnableDisableNotifier;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OpenAIMetricsReporter implements Observer {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.openai.OpenAIMetricsReporter");

    /**
     * Per-model caches keyed by model name (categories map keyed by model and category). Each is bounded by
     * the "openai-metrics-aggregators-limit" property and unregisters evicted aggregators through
     * the stale listener.
     */
    private final AdaptableConcurrentHashMap<String, IMetricAggregator> numberOfTokensMetricAggregatorMap;
    private final AdaptableConcurrentHashMap<String, IMetricAggregator> costMetricAggregatorMap;
    private final AdaptableConcurrentHashMap<String, IMetricAggregator> callsMetricAggregatorMap;
    private final AdaptableConcurrentHashMap<String, IMetricAggregator> errorMetricAggregatorMap;
    private final AdaptableConcurrentHashMap<String, IMetricAggregator> moderationFlaggedCallsMetricAggregatorMap;
    private final AdaptableConcurrentHashMap<String, IMetricAggregator> moderationCategoriesMetricAggregatorMap;
    private final AdaptableConcurrentHashMap<String, IMetricAggregator> moderationRequestCallsMetricAggregatorMap;

    /**
     * The all-model aggregators shared by every model. Each is null until first needed and is
     * reset to null by clearMetricAggregatorCache, so the next report creates it again.
     */
    private IMetricAggregator netCallsMetricAggregator;
    private IMetricAggregator netCostsMetricAggregator;
    private IMetricAggregator netTokensMetricAggregator;
    private IMetricAggregator netErrorsMetricAggregator;
    /**
     * Supplies the aggregator factory used to create aggregators, unregister them on clear and
     * unregister them on eviction.
     */
    private final IMetricHandler metricHandler;
    private final HotEnableDisableNotifier hotEnableDisableNotifier;

    @Inject
    public OpenAIMetricsReporter(MetricHandler metricHandler, HotEnableDisableNotifier hotEnableDisableNotifier) {
        this.metricHandler = metricHandler;
        this.hotEnableDisableNotifier = hotEnableDisableNotifier;

        this.numberOfTokensMetricAggregatorMap = createACHP();
        this.costMetricAggregatorMap = createACHP();
        this.callsMetricAggregatorMap = createACHP();
        this.errorMetricAggregatorMap = createACHP();
        this.moderationFlaggedCallsMetricAggregatorMap = createACHP();
        this.moderationCategoriesMetricAggregatorMap = createACHP();
        this.moderationRequestCallsMetricAggregatorMap = createACHP();
    }

    /**
     * One call counts as one call. Tokens and cost are passed on unchanged. For example, model
     * "m", 120 tokens, cost 3 and the flag true add 120 to m Tokens, 1 to m Calls per minute and 3
     * to m Cost, and the same three amounts to the All Models metrics.
     */
    public void reportOpenAIMetrics(String model, Long tokens, Long cost, boolean isReportingPerModelMetrics) {
        logger.debugParams("Reporting OpenAI metric for modelName = {}, tokens = {}, cost = {}, calls = {}, " +
                        "isReportingPerModelMetrics = {}",
                new Object[]{model, tokens, cost, 1, isReportingPerModelMetrics});
        // Per-model metrics are created and reported only when the caller asks for them. The net
        // metrics below are always reported, so the All Models totals include calls that were not
        // broken down by model.
        if (isReportingPerModelMetrics) {
            initializePerModelMetricAggregators(model);
            reportTokensPerModel(model, tokens);
            reportCallPerModel(model);
            reportCostPerModel(model, cost);
        }

        // Initialization must come before reporting, because the report methods skip aggregators
        // that are still null.
        initializeNetMetricAggregators();
        reportNetTokens(tokens);
        reportNetCalls();
        reportNetCost(cost);
    }

    /**
     * Follows the same pattern as reportOpenAIMetrics, but only the error aggregators are created
     * here, inline rather than through an initialize method.
     */
    public void reportOpenAIErrorMetrics(String model, boolean isReportingPerModelErrors) {
        logger.debugParams("Reporting OpenAI error metrics for modelName = {}, isReportingPerModelErrors = {}",
                new Object[]{model, isReportingPerModelErrors});
        if (isReportingPerModelErrors) {
            IMetricAggregator errorMetricAggregator = errorMetricAggregatorMap.get(model);
            if (errorMetricAggregator == null) {
                errorMetricAggregator = getNumberOfErrorMetricAggregator(model);
                if (errorMetricAggregator != null) {
                    // Only a non-null aggregator is cached, so a failed creation is tried again on
                    // the next error for this model.
                    errorMetricAggregatorMap.put(model, errorMetricAggregator);
                }
            }
            reportErrorPerModel(model);
        }

        // The net errors aggregator is created only on this path, so it does not exist until the
        // first error is reported.
        if (netErrorsMetricAggregator == null) {
            netErrorsMetricAggregator = getNetErrorsMetricAggregator();
        }
        reportNetErrors();
    }

    /**
     * The model's call count comes from callsMetricAggregatorMap, the same map reportOpenAIMetrics
     * uses, so moderation requests also add to that model's Calls per minute. Every request adds 1
     * to Total queries. Flagged queries rises only when isFlagged is true, and each category in
     * the set adds 1 to its own metric. An empty set reports no categories.
     */
    public void reportModerationsMetrics(String model, boolean isFlagged, Set<String> moderationCategories) {
        logger.debug("Reporting OpenAI moderation metrics for modelName = " + model + ", isFlagged = " + isFlagged);

        initializeModerationMetricAggregators(model, moderationCategories);
        reportCallPerModel(model);
        reportNetModerationRequestsPerModel(model);
        reportFlaggedCallPerModel(model, isFlagged);
        reportFlaggedCategoryCallPerModel(model, moderationCategories);

        // Only the net calls aggregator is needed here. Moderation requests add nothing to the net
        // cost or token totals.
        if (netCallsMetricAggregator == null) {
            netCallsMetricAggregator = getNetCallsMetricAggregator();
        }
        reportNetCalls();
    }

    private void reportNetErrors() {
        if (netErrorsMetricAggregator != null) {
            netErrorsMetricAggregator.report(1L);
            logger.debug("Reported the total Errors per minute successfully");
        }
    }

    private void reportNetCost(Long cost) {
        // A negative cost is skipped, so a cost of -1 adds nothing to Cost while the tokens and
        // the call are still counted.
        if (netCostsMetricAggregator != null && cost >= 0) {
            netCostsMetricAggregator.report(cost);
            logger.debug("Reported the total Cost successfully");
        }
    }

    /**
     * Reports 1 per event. The rate hole handling chosen in getNetCallsMetricAggregator turns
     * these counts into a per-minute value.
     */
    private void reportNetCalls() {
        if (netCallsMetricAggregator != null) {
            netCallsMetricAggregator.report(1L);
            logger.debug("Reported the total Calls per minute successfully");
        }
    }

    /**
     * Unlike cost, tokens have no sign check, so any value passed in is reported as it is.
     */
    private void reportNetTokens(Long tokens) {
        if (netTokensMetricAggregator != null) {
            netTokensMetricAggregator.report(tokens);
            logger.debug("Reported the total Tokens successfully");
        }
    }

    /**
     * Shared by the regular and moderation paths, and both initialize the same map entry before
     * calling this.
     */
    private void reportCallPerModel(String model) {
        IMetricAggregator callsMetricAggregator = callsMetricAggregatorMap.get(model);
        if (callsMetricAggregator != null) {
            callsMetricAggregator.report(1L);
            logger.debug("Reported the Calls per minute successfully for " + model);
        }
    }

    private void reportTokensPerModel(String model, Long tokens) {
        IMetricAggregator numberOfTokensMetricAggregator = numberOfTokensMetricAggregatorMap.get(model);
        if (numberOfTokensMetricAggregator != null) {
            numberOfTokensMetricAggregator.report(tokens);
            logger.debug("Reported the Tokens successfully for " + model);
        }
    }

    private void reportCostPerModel(String model, Long cost) {
        IMetricAggregator costMetricAggregator = costMetricAggregatorMap.get(model);
        // The same negative-cost rule as reportNetCost, applied per model.
        if (costMetricAggregator != null && cost >= 0) {
            costMetricAggregator.report(cost);
            logger.debug("Reported the Cost successfully for " + model);
        }
    }

    private void reportErrorPerModel(String model) {
        IMetricAggregator errorMetricAggregator = errorMetricAggregatorMap.get(model);
        if (errorMetricAggregator != null) {
            errorMetricAggregator.report(1L);
            logger.debug("Reported the Errors per minute successfully for " + model);
        }
    }

    private void reportFlaggedCallPerModel(String model, boolean isFlagged) {
        IMetricAggregator flaggedCallsAggregator = moderationFlaggedCallsMetricAggregatorMap.get(model);
        // The aggregator is created on every moderation request, but it receives a count only when
        // the request was flagged. An unflagged request therefore leaves the metric registered but
        // unreported for that call.
        if (flaggedCallsAggregator != null && isFlagged) {
            flaggedCallsAggregator.report(1L);
            logger.debug("Reported the Flagged Calls per minute successfully for " + model);
        }
    }

    /**
     * Counts every moderation request for the model, flagged or not. Together with Flagged queries
     * this gives the share of flagged requests.
     */
    private void reportNetModerationRequestsPerModel(String model) {
        IMetricAggregator netRequestsAggregator = moderationRequestCallsMetricAggregatorMap.get(model);
        if (netRequestsAggregator != null) {
            netRequestsAggregator.report(1L);
            logger.debug("Reported the Moderation Calls per minute successfully for " + model);
        }
    }

    private void reportFlaggedCategoryCallPerModel(String model, Set<String> moderationValues) {
        // Aggregators here are looked up by model and category, so each model's flagged counts
        // land on that model's own metric.
        for (String moderationCategory : moderationValues) {
            // Because the categories arrive in a Set, each category is counted at most once per
            // request.
            IMetricAggregator flaggedCategoryCallsAggregator
                    = moderationCategoriesMetricAggregatorMap.get(categoryKey(model, moderationCategory));
            if (flaggedCategoryCallsAggregator != null) {
                flaggedCategoryCallsAggregator.report(1L);
                logger.debug("Reported the Flagged Category calls successfully for " + model + " and moderationCategory = " + moderationCategory);
            }
        }
    }

    /**
     * The three aggregators are checked separately, so a failure for one leaves the others
     * working. A null result is retried on the next call.
     */
    private void initializeNetMetricAggregators() {
        if (netCostsMetricAggregator == null) {
            netCostsMetricAggregator = getNetCostsMetricAggregator();
        }
        if (netCallsMetricAggregator == null) {
            netCallsMetricAggregator = getNetCallsMetricAggregator();
        }
        if (netTokensMetricAggregator == null) {
            netTokensMetricAggregator = getNetTokensMetricAggregator();
        }
    }

    /**
     * The check, create and cache steps are repeated for each metric. Because put happens only on
     * a non-null result, a creation that overflows or mismatches does not block later attempts.
     */
    private void initializePerModelMetricAggregators(String model) {
        IMetricAggregator costMetricAggregator = costMetricAggregatorMap.get(model);
        if (costMetricAggregator == null) {
            costMetricAggregator = getCostMetricAggregator(model);
            if (costMetricAggregator != null) {
                costMetricAggregatorMap.put(model, costMetricAggregator);
            }
        }

        IMetricAggregator numberOfTokensMetricAggregator = numberOfTokensMetricAggregatorMap.get(model);
        if (numberOfTokensMetricAggregator == null) {
            numberOfTokensMetricAggregator = getNumberOfTokensMetricAggregator(model);
            if (numberOfTokensMetricAggregator != null) {
                numberOfTokensMetricAggregatorMap.put(model, numberOfTokensMetricAggregator);
            }
        }

        IMetricAggregator callsMetricAggregator = callsMetricAggregatorMap.get(model);
        if (callsMetricAggregator == null) {
            callsMetricAggregator = getNumberOfCallsMetricAggregator(model);

            if (callsMetricAggregator != null) {
                callsMetricAggregatorMap.put(model, callsMetricAggregator);
            }
        }
    }

    /**
     * Creates the four moderation aggregator kinds for the model. The calls entry is shared with
     * initializePerModelMetricAggregators, so whichever path runs first creates it.
     */
    protected void initializeModerationMetricAggregators(String model, Set<String> moderationValues) {
        IMetricAggregator moderationCallsMetricAggregator = callsMetricAggregatorMap.get(model);
        if (moderationCallsMetricAggregator == null) {
            moderationCallsMetricAggregator = getNumberOfCallsMetricAggregator(model);
            if (moderationCallsMetricAggregator != null) {
                callsMetricAggregatorMap.put(model, moderationCallsMetricAggregator);
            }
        }

        IMetricAggregator moderationFlaggedCallsMetricAggregator
                = moderationFlaggedCallsMetricAggregatorMap.get(model);
        if (moderationFlaggedCallsMetricAggregator == null) {
            moderationFlaggedCallsMetricAggregator = getNumberOfFlaggedCallsMetricAggregator(model);
            if (moderationFlaggedCallsMetricAggregator != null) {
                moderationFlaggedCallsMetricAggregatorMap.put(model, moderationFlaggedCallsMetricAggregator);
            }
        }

        IMetricAggregator moderationTotalRequestsMetricAggregator
                = moderationRequestCallsMetricAggregatorMap.get(model);
        if (moderationTotalRequestsMetricAggregator == null) {
            moderationTotalRequestsMetricAggregator = getModerationRequestCallsMetricAggregator(model);
            if (moderationTotalRequestsMetricAggregator != null) {
                moderationRequestCallsMetricAggregatorMap.put(model, moderationTotalRequestsMetricAggregator);
            }
        }

        // The category cache is keyed by model and category name, so each model gets its own
        // aggregator for a category.
        for (String moderationCategory : moderationValues) {
            IMetricAggregator moderationCategoriesMetricAggregator
                    = moderationCategoriesMetricAggregatorMap.get(categoryKey(model, moderationCategory));
            // A category aggregator that fails to create is not cached, so it is requested again
            // on the next moderation call that contains that category.
            if (moderationCategoriesMetricAggregator == null) {
                moderationCategoriesMetricAggregator
                        = getFlaggedCallsByCategoryMetricAggregator(model, moderationCategory);
                if (moderationCategoriesMetricAggregator != null) {
                    moderationCategoriesMetricAggregatorMap.put(categoryKey(model, moderationCategory),
                            moderationCategoriesMetricAggregator);
                }
            }
        }
    }

    // Interned so the identity-compared map finds the same key object on every call.
    private static String categoryKey(String model, String moderationCategory) {
        // For example, model "m" and category "hate" give the key "m|hate".
        return (model + "|" + moderationCategory).intern();
    }

    /**
     * Two kinds of metric are used. Event counts such as calls, errors and queries report 1 per
     * event with AVERAGE time rollup and RATE_COUNTER hole handling. Amounts such as cost and
     * tokens use SUM with REGULAR_COUNTER. The net variants pass "All Models" in the model
     * position.
     */
    private IMetricAggregator getNetErrorsMetricAggregator() {
        return getOpenAIMetricAggregator("All Models", "Errors per minute",
                MetricTimeRollupType.AVERAGE, MetricHoleHandlingType.RATE_COUNTER, false);
    }

    private IMetricAggregator getNetCostsMetricAggregator() {
        return getOpenAIMetricAggregator("All Models", "Cost",
                MetricTimeRollupType.SUM, MetricHoleHandlingType.REGULAR_COUNTER, false);
    }

    private IMetricAggregator getNetCallsMetricAggregator() {
        return getOpenAIMetricAggregator("All Models", "Calls per minute",
                MetricTimeRollupType.AVERAGE, MetricHoleHandlingType.RATE_COUNTER, false);
    }

    private IMetricAggregator getNetTokensMetricAggregator() {
        return getOpenAIMetricAggregator("All Models", "Tokens",
                MetricTimeRollupType.SUM, MetricHoleHandlingType.REGULAR_COUNTER, false);
    }

    private IMetricAggregator getCostMetricAggregator(String model) {
        return getOpenAIMetricAggregator(model, "Cost",
                MetricTimeRollupType.SUM, MetricHoleHandlingType.REGULAR_COUNTER, false);
    }

    private IMetricAggregator getNumberOfTokensMetricAggregator(String model) {
        return getOpenAIMetricAggregator(model, "Tokens",
                MetricTimeRollupType.SUM, MetricHoleHandlingType.REGULAR_COUNTER, false);
    }

    private IMetricAggregator getNumberOfCallsMetricAggregator(String model) {
        return getOpenAIMetricAggregator(model, "Calls per minute",
                MetricTimeRollupType.AVERAGE, MetricHoleHandlingType.RATE_COUNTER, false);
    }

    private IMetricAggregator getNumberOfErrorMetricAggregator(String model) {
        return getOpenAIMetricAggregator(model, "Errors per minute",
                MetricTimeRollupType.AVERAGE, MetricHoleHandlingType.RATE_COUNTER, false);
    }

    private IMetricAggregator getNumberOfFlaggedCallsMetricAggregator(String model) {
        return getOpenAIMetricAggregator(model, "Flagged queries",
                MetricTimeRollupType.AVERAGE, MetricHoleHandlingType.RATE_COUNTER, false);
    }

    private IMetricAggregator getModerationRequestCallsMetricAggregator(String model) {
        return getOpenAIMetricAggregator(model, "Total queries",
                MetricTimeRollupType.AVERAGE, MetricHoleHandlingType.RATE_COUNTER, false);
    }

    /**
     * The category name itself becomes the counter name. The true flag adds a category node to the
     * component path and a category prefix to the application-summary name.
     */
    private IMetricAggregator getFlaggedCallsByCategoryMetricAggregator(String model, String moderationCategory) {
        return getOpenAIMetricAggregator(model, moderationCategory,
                MetricTimeRollupType.AVERAGE, MetricHoleHandlingType.RATE_COUNTER, true);
    }

    /**
     * The argument is cast to Boolean, so a notifier must pass one. Only false clears the cache.
     * True does nothing here, because aggregators are recreated lazily on the next report.
     */
    @Override
    public void update(Observable o, Object enable) {
        if (!(Boolean) enable) {
            logger.debug("Clearing the OpenAI metric aggregator cache due to hot disable");
            clearMetricAggregatorCache();
        }
    }

    /**
     * Registration and deregistration decide whether hot-disable notifications reach update.
     * Disabling also clears at once, instead of waiting for a notification that will no longer
     * arrive.
     */
    public void updateMetricsConfiguration(boolean isEnabled) {
        if (!isEnabled) {
            hotEnableDisableNotifier.deregisterEnableDisableListeners(this);
            clearMetricAggregatorCache();
        } else {
            hotEnableDisableNotifier.registerHotEnableDisableObserver(this);
        }
    }

    /**
     * The aggregators are unregistered from the factory first, while the maps and fields still
     * hold them. The maps are then cleared and the fields nulled, so the next report creates and
     * registers fresh aggregators instead of reusing unregistered ones.
     */
    private void clearMetricAggregatorCache() {
        IMetricReporterFactory metricAggregatorFactory = metricHandler.getAggregatorFactory();
        for (IMetricAggregator aggregator : callsMetricAggregatorMap.values()) {
            metricAggregatorFactory.unregisterAggregator(aggregator);
        }
        for (IMetricAggregator aggregator : costMetricAggregatorMap.values()) {
            metricAggregatorFactory.unregisterAggregator(aggregator);
        }
        for (IMetricAggregator aggregator : numberOfTokensMetricAggregatorMap.values()) {
            metricAggregatorFactory.unregisterAggregator(aggregator);
        }
        for (IMetricAggregator aggregator : errorMetricAggregatorMap.values()) {
            metricAggregatorFactory.unregisterAggregator(aggregator);
        }
        for (IMetricAggregator aggregator : moderationCategoriesMetricAggregatorMap.values()) {
            metricAggregatorFactory.unregisterAggregator(aggregator);
        }
        for (IMetricAggregator aggregator : moderationFlaggedCallsMetricAggregatorMap.values()) {
            metricAggregatorFactory.unregisterAggregator(aggregator);
        }
        for (IMetricAggregator aggregator : moderationRequestCallsMetricAggregatorMap.values()) {
            metricAggregatorFactory.unregisterAggregator(aggregator);
        }

        // The net aggregators live outside the maps, so they must be unregistered separately.
        metricAggregatorFactory.unregisterAggregator(netCallsMetricAggregator);
        metricAggregatorFactory.unregisterAggregator(netCostsMetricAggregator);
        metricAggregatorFactory.unregisterAggregator(netTokensMetricAggregator);
        metricAggregatorFactory.unregisterAggregator(netErrorsMetricAggregator);

        callsMetricAggregatorMap.clear();
        costMetricAggregatorMap.clear();
        numberOfTokensMetricAggregatorMap.clear();
        errorMetricAggregatorMap.clear();
        moderationCategoriesMetricAggregatorMap.clear();
        moderationFlaggedCallsMetricAggregatorMap.clear();
        moderationRequestCallsMetricAggregatorMap.clear();

        netCostsMetricAggregator = null;
        netCallsMetricAggregator = null;
        netTokensMetricAggregator = null;
        netErrorsMetricAggregator = null;

        logger.info("Cleared the OpenAi metric aggregator cache");
    }

    /**
     * Builds the component identifier and the application-summary identifier, and asks the factory
     * for one aggregator reporting to both, the summary being passed as the extra identifier. A
     * type mismatch or overflow is logged and gives null, which callers treat as "skip this
     * metric".
     */
    private IMetricAggregator getOpenAIMetricAggregator(String model, String counterMetric,
                                                        MetricTimeRollupType timeRollupType,
                                                        MetricHoleHandlingType holeHandlingType,
                                                        boolean isModerationCategory) {
        IMetricReporterFactory metricAggregatorFactory = metricHandler.getAggregatorFactory();

        AgentRawMetricIdentifier overallAppPerfMetricId
                = getOverallAppPerfMetricId(model, counterMetric, timeRollupType, holeHandlingType, isModerationCategory);
        AgentRawMetricIdentifier componentMetricId
                = getComponentMetricId(model, counterMetric, timeRollupType, holeHandlingType, isModerationCategory);
        try {
            return metricAggregatorFactory.safeGetAggregator(componentMetricId,
                    new AgentRawMetricIdentifier[]{overallAppPerfMetricId});
        } catch (MetricReporterTypeMismatchException mrtme) {
            logger.warn("Failed to create aggregator for OpenAI Metrics", mrtme);
        } catch (MetricOverflowException mofe) {
            logger.warn("Failed to create aggregator for OpenAI Metrics", mofe);
        }
        return null;
    }

    /**
     * With model "m" and counter "Tokens", the node path is Agent, OpenAI, m and the counter is
     * "Tokens". A moderation category such as "hate" adds a "Flagged Calls by category" link and
     * uses "hate" as the counter. For "All Models", no model link is added and the counter becomes
     * "Tokens - All Models".
     */
    private AgentRawMetricIdentifier getComponentMetricId(
            String model, String counterMetric, MetricTimeRollupType timeRollupType,
            MetricHoleHandlingType holeHandlingType, boolean isModerationCategory) {
        CategoryNav nodeMetricPrefix = new CategoryNav("Agent");
        nodeMetricPrefix.addMetricLink("OpenAI");
        // This is a contains test, so any model name that includes the text "All Models" is
        // handled as the net metric.
        if (!model.contains("All Models")) {
            nodeMetricPrefix.addMetricLink(model);
            if (isModerationCategory) {
                nodeMetricPrefix.addMetricLink("Flagged Calls by category");
            }
        } else {
            counterMetric = counterMetric + " - " + model;
        }

        PerformanceCounter nodeCounterString = new PerformanceCounter(nodeMetricPrefix, counterMetric);
        return new AgentRawMetricIdentifier(nodeCounterString.getStringRepresentation(),
                MetricAggregatorType.SUM, timeRollupType, MetricClusterRollupType.COLLECTIVE, holeHandlingType);
    }

    /**
     * The model and category sit in the counter name rather than in the path. For example, "OpenAI
     * - Tokens - m", "OpenAI - Flagged Calls by category - hate - m" and "OpenAI - Tokens - All
     * Models", all under Application Summary.
     */
    private AgentRawMetricIdentifier getOverallAppPerfMetricId(
            String model, String counterMetric, MetricTimeRollupType timeRollupType,
            MetricHoleHandlingType holeHandlingType, boolean isModerationCategory) {
        CategoryNav appMetricPrefix = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
        appMetricPrefix.addMetricLink("Application Summary");

        if (isModerationCategory) {
            counterMetric = "OpenAI - Flagged Calls by category - " + counterMetric + " - " + model;
        } else {
            counterMetric = "OpenAI - " + counterMetric + " - " + model;
        }

        PerformanceCounter appCounterString = new PerformanceCounter(appMetricPrefix, counterMetric);
        return new AgentRawMetricIdentifier(appCounterString.getStringRepresentation(),
                MetricAggregatorType.SUM, timeRollupType, MetricClusterRollupType.COLLECTIVE, holeHandlingType);
    }

    /**
     * Each map compares keys by identity, and its size limit comes from the
     * openai-metrics-aggregators-limit property of the named service. Entries the map drops are
     * passed to the stale listener.
     */
    private AdaptableConcurrentHashMap<String, IMetricAggregator> createACHP() {
        return new BoundedConcurrentReferenceHashMapBuilder()
                .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
                .withServiceName("TransactionMonitoringService")
                .withPropertyName("openai-metrics-aggregators-limit")
                .withStaleEntryListener(new OpenAIMetricAggregatorMapStaleListener())
                .build();
    }

    /**
     * An inner class, so it can reach metricHandler to get the factory at eviction time.
     */
    private class OpenAIMetricAggregatorMapStaleListener implements AdaptableConcurrentHashMap.StaleEntryListener<IMetricAggregator> {
        public OpenAIMetricAggregatorMapStaleListener() {
        }

        @Override
        public void removedValue(IMetricAggregator metricAggregator) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unregistering OpenAI metric aggregator because its unused" + metricAggregator);
            }

            // The null check keeps a removed entry without a value from reaching
            // unregisterAggregator.
            if (metricAggregator != null) {
                IMetricReporterFactory metricAggregatorFactory = metricHandler.getAggregatorFactory();
                metricAggregatorFactory.unregisterAggregator(metricAggregator);
            }
        }
    }
}
