package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.KeyComparison;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.AgentThread;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.lang.annotation.Annotation;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared logic of the custom activity interceptors (in-process producers, consumers and
 * processing loops): finding an instrumentation point's rule context, validating invocations,
 * attaching the running transaction's correlation to a payload object and finding it again on
 * the consuming side, naming activities, and marking the caller chain with the activity's
 * thread task id.
 *
 * A correlation attached to a payload is either a continuation info (same JVM, the producer's
 * transaction identification) kept in the transaction monitor's correlation maps, or a
 * correlation header kept in its across-threads map.
 */
public final class CustomActivityUtil
{
    private CustomActivityUtil()
    {
    }

    //region rule contexts
    /**
     * The rule context of the given type among the rules that matched the instrumented method,
     * or null.
     */
    public static <T extends ATransformationRuleContext> T getRuleContext(IBCIEngineService bciEngine, int transformationId, Class<T> type)
    {
        // Without a BCI engine or rule engine there is no context; null is returned rather than
        // failing.
        if (bciEngine == null || bciEngine.geTransformationRuleEngine() == null)
        {
            return null;
        }
        TransformationInfo info = bciEngine.geTransformationRuleEngine().getTransformationInfo(transformationId);
        if (info == null || info.getMatchingTransformationRules() == null)
        {
            return null;
        }
        // The first matching rule whose context has the type wins. Null rules and null contexts
        // are skipped, because isInstance is false for null.
        for (TransformationRule rule : info.getMatchingTransformationRules())
        {
            ATransformationRuleContext context = rule == null ? null : rule.getTransformationRuleContext();
            if (type.isInstance(context))
            {
                return type.cast(context);
            }
        }
        return null;
    }

    public static <T extends ATransformationRuleContext> T getRuleContext(ITransactionMonitor transactionMonitor, int transformationId, Class<T> type)
    {
        // A null monitor gives null.
        return transactionMonitor == null ? null : getRuleContext(transactionMonitor.getBciEngine(), transformationId, type);
    }

    public static CustomActivityContext getActivityContext(TransactionMonitor transactionMonitor, int transformationId)
    {
        return getRuleContext(transactionMonitor, transformationId, CustomActivityContext.class);
    }
    //endregion

    //region validation and naming
    /**
     * Whether the invocation meets every class condition of the validator; no validator, or one
     * without conditions, accepts everything. A condition with a data gatherer tests the object
     * the gatherer points at, otherwise the given object.
     */
    public static boolean isValid(ValidatorConfig validatorConfig, Object invokedObject, String className, String methodName,
                                  Object[] paramValues, Throwable thrownException, Object returnValue)
    {
        if (validatorConfig == null || validatorConfig.getClassMatchConditions() == null)
        {
            return true;
        }
        for (ClassMatchCondition condition : validatorConfig.getClassMatchConditions())
        {
            // Null conditions are ignored rather than rejecting the invocation.
            if (condition == null)
            {
                continue;
            }
            Object target = condition.getDataGathererConfig() == null ? invokedObject
                    : InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue,
                    condition.getDataGathererConfig());
            // A condition cannot be met by a missing object, so a null target rejects the
            // invocation.
            if (target == null || !matchesClass(condition, target.getClass()))
            {
                return false;
            }
        }
        return true;
    }

    static boolean matchesClass(ClassMatchCondition condition, Class<?> type)
    {
        // A condition without a class pattern accepts any class.
        if (condition.getClassMatch() == null)
        {
            return true;
        }
        // A missing match type means an exact match on the class name.
        POJOMatchType matchType = condition.getMatchType() == null ? POJOMatchType.MATCHES_CLASS : condition.getMatchType();
        switch (matchType)
        {
            case MATCHES_CLASS:
                return condition.getClassMatch().matchString(type.getName());
            case EXTENDS_CLASS:
            case INHERITS_FROM_CLASS:
                // Walks the class itself and all its superclasses up to Object. Interfaces are not
                // examined here.
                for (Class<?> c = type; c != null; c = c.getSuperclass())
                {
                    if (condition.getClassMatch().matchString(c.getName()))
                    {
                        return true;
                    }
                }
                return false;
            case IMPLEMENTS_INTERFACE:
                return implementsMatching(condition, type);
            case HAS_CLASS_ANNOTATION:
            case HAS_METHOD_ANNOTATION:
                // Both annotation kinds test the class's annotations. getAnnotations also returns
                // those inherited from superclasses when the annotation type is @Inherited.
                for (Annotation a : type.getAnnotations())
                {
                    if (condition.getClassMatch().matchString(a.annotationType().getName()))
                    {
                        return true;
                    }
                }
                return false;
            default:
                // Unknown match types never match.
                return false;
        }
    }

    /**
     * Tests the interfaces declared by the class and by each superclass, and recurses into
     * super-interfaces, so an interface reached by any path matches. The type itself is not
     * tested.
     */
    private static boolean implementsMatching(ClassMatchCondition condition, Class<?> type)
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            for (Class<?> i : c.getInterfaces())
            {
                if (condition.getClassMatch().matchString(i.getName()) || implementsMatching(condition, i))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The activity's name: the values the naming rules gather, joined with "."; the class and
     * method name when no rule gives a value.
     */
    public static String getName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                 MethodInvocationDataGathererConfig[] namingRules)
    {
        StringBuilder sb = new StringBuilder();
        if (namingRules != null)
        {
            for (MethodInvocationDataGathererConfig rule : namingRules)
            {
                // The return value is passed as null, so names come from the invocation's object
                // and parameters only.
                String value = InstrumentationPointUtil.getDataForMethod(invokedObject, className, methodName, paramValues, null, rule);
                // Null and empty values are skipped, so separators never double up. For example,
                // the values "orders", "" and "eu" give "orders.eu".
                if (value != null && !value.isEmpty())
                {
                    if (sb.length() > 0)
                    {
                        sb.append('.');
                    }
                    sb.append(value);
                }
            }
        }
        // When no rule gives a value, className "Queue" and methodName "put" give "Queue.put".
        return sb.length() > 0 ? sb.toString() : className + "." + methodName;
    }
    //endregion

    //region threads and caller chains
    /**
     * Agent threads never take part in custom activities.
     */
    public static boolean isExcludedThread()
    {
        return AgentThread.isAgentThread(Thread.currentThread());
    }

    /**
     * A copy of the caller chain with copies of its links, so changes on one thread do not show
     * on another; null stays null.
     */
    public static List<ComponentLink> clonedCallerChain(List<ComponentLink> callerChain)
    {
        if (callerChain == null)
        {
            return null;
        }
        // Same size and order as the original; null links stay null.
        List<ComponentLink> copy = new ArrayList<ComponentLink>(callerChain.size());
        for (ComponentLink link : callerChain)
        {
            copy.add(link == null ? null : link.copy());
        }
        return copy;
    }

    /**
     * The correlation info behind a reference holder; null for a cleared reference or for the
     * marker that only disables downstream detection.
     */
    public static Object unwrapTransactionIdentificationContext(Object correlationInfo)
    {
        // A cleared reference returns null from get. The marker is recognised by identity, not
        // equality.
        Object info = correlationInfo instanceof Reference ? ((Reference<?>) correlationInfo).get() : correlationInfo;
        if (info == TransactionIdentificationContext.disableDownStreamTxDetectionMarker)
        {
            return null;
        }
        return info;
    }

    /**
     * Marks a correlation header with the thread task (in-process activity) id, replacing a mark
     * already there.
     */
    public static String updateCorrelationInfoWithAddId(Long addId, String correlationHeader)
    {
        if (addId == null || correlationHeader == null)
        {
            return correlationHeader;
        }
        // The mark is the attribute name plus its value separator. Any earlier mark is dropped and
        // the new one is appended last. For example, parts A, mark(3), B with id 7 become A, B,
        // mark(7).
        String key = CorrelationHeader.THREAD_CALL_CHAIN_FOR_IN_PROCESS + CorrelationHeader.ATTRIBUTE_VALUE_SEPARATOR;
        StringBuilder sb = new StringBuilder();
        // split takes a regular expression; the backslash makes the separator character literal.
        for (String part : correlationHeader.split("\\" + CorrelationHeader.HEADER_SEPARATOR))
        {
            // Empty parts, such as those from doubled separators, are dropped. The old mark is
            // removed, so a header carries at most one.
            if (part.isEmpty() || part.startsWith(key))
            {
                continue;
            }
            if (sb.length() > 0)
            {
                sb.append(CorrelationHeader.HEADER_SEPARATOR);
            }
            sb.append(part);
        }
        // A separator goes only between parts. An empty header, or one holding only a mark,
        // becomes just the new mark.
        if (sb.length() > 0)
        {
            sb.append(CorrelationHeader.HEADER_SEPARATOR);
        }
        return sb.append(key).append(addId).toString();
    }

    /**
     * Marks a continuation's caller chain with the thread task id: the last link takes it when it
     * captured a thread fork, otherwise a link from this component carrying it is added.
     */
    public static void updateCorrelationInfoWithAddId(Long addId, ITransactionContinuationInfo continuationInfo, String componentId)
    {
        if (addId == null || continuationInfo == null)
        {
            return;
        }
        String threadAddId = String.valueOf(addId);
        // The list is copied and stored back through setCallerChain. A reused last link, however,
        // is the same object and is changed in place.
        List<ComponentLink> chain = continuationInfo.getCallerChain() == null ? new ArrayList<ComponentLink>()
                : new ArrayList<ComponentLink>(continuationInfo.getCallerChain());
        ComponentLink last = chain.isEmpty() ? null : chain.get(chain.size() - 1);
        // A null last link counts as not capturing a fork, so a new link is appended.
        if (last != null && last.isCapturingThreadFork())
        {
            last.setLatestThreadAddId(threadAddId);
        }
        else
        {
            chain.add(new ComponentLink(componentId, threadAddId, (String) null, (TransactionExitPointType) null));
        }
        continuationInfo.setCallerChain(chain);
    }
    //endregion

    //region downstream detection
    public static boolean checkAndDisableDownStreamTxDetection(String correlationHeader, TransactionMonitor transactionMonitor, IADLogger logger)
    {
        // Any occurrence of the disabling marker counts, not only an exact header. Returns true
        // only when detection was disabled.
        if (correlationHeader != null && correlationHeader.contains(CorrelationHeader.DISABLING_HEADER))
        {
            disableDownStreamTransactionDetection("Correlation header disables downstream transaction detection", transactionMonitor, logger);
            return true;
        }
        return false;
    }

    public static boolean checkAndDisableDownStreamTxDetection(ITransactionContinuationInfo continuationInfo, IADLogger logger,
                                                               TransactionMonitor transactionMonitor)
    {
        // Returns true only when detection was disabled.
        if (continuationInfo != null && continuationInfo.isDisableDownStreamTxDetection())
        {
            disableDownStreamTransactionDetection("Continuation info disables downstream transaction detection", transactionMonitor, logger);
            return true;
        }
        return false;
    }

    public static void disableDownStreamTransactionDetection(String reason, TransactionMonitor transactionMonitor, IADLogger logger)
    {
        // The reason is only logged at debug level; with a null logger nothing is logged, but
        // detection is still disabled.
        if (logger != null && logger.isDebugEnabled())
        {
            logger.debug(reason);
        }
        if (transactionMonitor != null)
        {
            transactionMonitor.disableDownstreamTransactionDetection();
        }
    }
    //endregion

    //region payload correlation
    /**
     * The continuation info attached to the payload, without removing it.
     */
    public static ITransactionContinuationInfo locateCorrelationInfo(TransactionMonitor transactionMonitor, Object payload,
                                                                     KeyComparison keyComparison)
    {
        if (transactionMonitor == null || payload == null)
        {
            return null;
        }
        // The remove flag false makes the by-value lookup leave the correlation in place.
        return keyComparison == KeyComparison.VALUE ? transactionMonitor.lookupInstanceForCorrelationInfoByValue(payload, false)
                : transactionMonitor.locateInstanceForCorrelationInfo(payload);
    }

    /**
     * Removes the correlation attached to the payload.
     */
    public static void removeInstanceForCorrelation(TransactionMonitor transactionMonitor, Object payload, KeyComparison keyComparison)
    {
        if (transactionMonitor == null || payload == null)
        {
            return;
        }
        if (keyComparison == KeyComparison.VALUE)
        {
            // The by-value lookup with remove true performs the removal; its result is not needed.
            transactionMonitor.lookupInstanceForCorrelationInfoByValue(payload, true);
        }
        else
        {
            transactionMonitor.removeInstanceForCorrelationInfo(payload);
        }
        // The across-threads header is removed too, whatever the comparison, since a payload may
        // carry either kind of correlation.
        transactionMonitor.removeObjectAcrossThreadsCorrelationInfo(payload);
    }

    /**
     * Attaches the running transaction to the payload, when the invocation is valid.
     */
    public static void decoratePayloadWithInProcessCorrelationInfo(ValidatorConfig validatorConfig, ICurrentTransactionContext currentContext,
                                                                   Object invokedObject, Object payload, String className, String methodName,
                                                                   Object[] paramValues, Throwable throwable, Object returnValue,
                                                                   CustomActivityContext activityContext, IADLogger logger,
                                                                   TransactionMonitor transactionMonitor)
    {
        // Same as tracking, with the returned identification dropped.
        trackInProcessCorrelationInfoUsingPayload(validatorConfig, currentContext, activityContext, invokedObject, payload, className, methodName,
                paramValues, 0, throwable, returnValue, false, transactionMonitor, logger);
    }

    /**
     * Attaches the running transaction's identification to the payload and returns it; null when
     * the invocation is not valid, there is no payload or no running transaction.
     */
    public static TransactionIdentificationContext trackInProcessCorrelationInfoUsingPayload(ValidatorConfig validatorConfig,
                                                                                             ICurrentTransactionContext currentContext,
                                                                                             CustomActivityContext activityContext,
                                                                                             Object invokedObject, Object payload,
                                                                                             String className, String methodName,
                                                                                             Object[] paramValues, int transformationId,
                                                                                             Throwable throwable, Object returnValue,
                                                                                             boolean insideTransientBT,
                                                                                             TransactionMonitor transactionMonitor,
                                                                                             IADLogger logger)
    {
        if (payload == null || currentContext == null || transactionMonitor == null
                || !isValid(validatorConfig, invokedObject, className, methodName, paramValues, throwable, returnValue))
        {
            return null;
        }
        // The current BT's disabled downstream detection travels in the attached identification. A
        // null BT context counts as not disabled.
        boolean disableDownstream = transactionMonitor.getBTContext() != null
                && transactionMonitor.getBTContext().isDownstreamTransactionDetectionDisabled();
        // A segment origin serves both async strategies: the monitor files it as a future task, or
        // by reference when constructor instrumentation is used.
        TransactionIdentificationContext tic = new SegmentOriginInfo(currentContext, disableDownstream, true,
                currentContext.getOrCreateRequestGuid());
        // The comparison comes from the activity context, and a null context means by reference.
        // The consuming side must use the same comparison, or its lookup misses the correlation.
        if (activityContext != null && activityContext.getKeyComparisonType() == KeyComparison.VALUE)
        {
            transactionMonitor.trackCorrelationInfoByValue(payload, tic);
        }
        else
        {
            transactionMonitor.trackCorrelationInfo(payload, tic);
        }
        if (logger != null && logger.isDebugEnabled())
        {
            logger.debug("Tracked in-process correlation on payload of " + className + "." + methodName);
        }
        return tic;
    }

    /**
     * On an outgoing (producer) exit: attaches the correlation header of the exit call to the
     * payload, so the consumer can continue the transaction.
     */
    public static void setUpOutgoingCorrelationInfo(ValidatorConfig validatorConfig, ICurrentTransactionContext context,
                                                    CurrentExitCall exitCall, Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, Throwable thrownException, Object returnValue,
                                                    CustomActivityContext activityContext, IADLogger logger)
    {
        if (context == null || activityContext == null
                || !isValid(validatorConfig, invokedObject, className, methodName, paramValues, thrownException, returnValue))
        {
            return;
        }
        // Without a payload pointer the invoked object itself is the payload.
        Object payload = activityContext.getPayloadPointerConfig() == null ? invokedObject
                : InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue,
                activityContext.getPayloadPointerConfig());
        if (payload == null)
        {
            return;
        }
        String header = TransactionCorrelator.getCorrelationHeader(context, exitCall);
        // The monitor comes from the service rather than a parameter. Without a monitor or a
        // header nothing is attached and nothing is logged.
        TransactionMonitor monitor = TransactionMonitoringService.getTransactionMonitor();
        if (header != null && monitor != null)
        {
            // Stored in the across-threads map, which the consuming lookup reads only after
            // finding no continuation info.
            monitor.trackObjectAcrossThreadsCorrelationInfo(payload, header);
            if (logger != null && logger.isDebugEnabled())
            {
                logger.debug("Attached correlation header to payload of " + className + "." + methodName);
            }
        }
    }

    /**
     * The correlation attached to the payload the activity context points at (the given object
     * itself when it points nowhere).
     */
    public static Object findCorrelationInfo(CustomActivityContext activityContext, Object invokedObject, String className, String methodName,
                                             Object[] paramValues, Throwable thrownException, Object returnValue,
                                             TransactionMonitor transactionMonitor, IADLogger logger)
    {
        if (activityContext == null)
        {
            return null;
        }
        // Without a payload pointer the invoked object itself is the payload.
        Object payload = activityContext.getPayloadPointerConfig() == null ? invokedObject
                : InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue,
                activityContext.getPayloadPointerConfig());
        // The result is either a continuation info or a correlation header, so callers must test
        // its type.
        return findCorrelationInfoUsingPayload(activityContext, invokedObject, payload, className, methodName, paramValues, thrownException,
                returnValue, transactionMonitor, logger);
    }

    /**
     * The correlation attached to the payload: a continuation info first, then a correlation
     * header; with consume-on-lookup the attachment is removed.
     */
    public static Object findCorrelationInfoUsingPayload(CustomActivityContext activityContext, Object invokedObject, Object payload,
                                                         String className, String methodName, Object[] paramValues,
                                                         Throwable thrownException, Object returnValue,
                                                         TransactionMonitor transactionMonitor, IADLogger logger)
    {
        if (payload == null || transactionMonitor == null || activityContext == null)
        {
            return null;
        }
        // With consume on, a second lookup of the same payload finds nothing.
        boolean consume = activityContext.shouldConsumePayloadOnLookup();
        ITransactionContinuationInfo info;
        if (activityContext.getKeyComparisonType() == KeyComparison.VALUE)
        {
            info = transactionMonitor.lookupInstanceForCorrelationInfoByValue(payload, consume);
        }
        else
        {
            info = consume ? transactionMonitor.withdrawInstanceForCorrelationInfo(payload, true)
                    : transactionMonitor.locateInstanceForCorrelationInfo(payload);
        }
        // When a continuation info is found, the header map is left untouched, even when
        // consuming.
        if (info != null)
        {
            return info;
        }
        // The header map is consulted whatever the key comparison, and always by the payload
        // object itself.
        Object header = consume ? transactionMonitor.removeObjectAcrossThreadsCorrelationInfo(payload)
                : transactionMonitor.lookupObjectAcrossThreadsCorrelationInfo(payload);
        if (header != null && logger != null && logger.isDebugEnabled())
        {
            logger.debug("Found correlation header on payload of " + className + "." + methodName);
        }
        return header;
    }
    //endregion
}
