package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helpers shared by the Netty 3 and Netty 4 support: building the rules whose match conditions
 * are checked against the intercepted call at run time, checking a call against them, and
 * reading HTTP headers through getter chains.
 */
@Singleton
public class NettyUtils {

    @Inject
    public NettyUtils() {
    }

    /**
     * One condition for the pattern, reading its data with the given gatherer.
     */
    protected List<ClassMatchCondition> getClassMatchConditions(POJOMatchType matchType, String matchPattern,
                                                                MethodInvocationDataGathererConfig dataGathererConfig) {
        // The gatherer is attached to the condition, so the condition checks the data it reads
        // from the call.
        ClassMatchCondition condition = new ClassMatchCondition(matchType, matchPattern);
        condition.setDataGathererConfig(dataGathererConfig);
        // A new mutable list is returned on each call, so a caller can add more conditions without
        // affecting other rules.
        List<ClassMatchCondition> conditions = new ArrayList<ClassMatchCondition>();
        conditions.add(condition);
        return conditions;
    }

    /**
     * A rule for the interceptor; the Netty 4 helper also attaches the conditions as the rule's
     * context.
     */
    protected TransformationRule getTransformationRule(ClassMethodFilter classMethodFilter,
                                                       Class<? extends AMethodInterceptor> interceptor, boolean trackMatches,
                                                       List<ClassMatchCondition> classMatchConditions) {
        return new TransformationRule(classMethodFilter, interceptor);
    }

    /**
     * A validator config holding the conditions; none gives an empty config, which accepts every
     * call.
     */
    public ValidatorConfig buildValidatorConfig(List<ClassMatchCondition> classMatchConditions) {
        ValidatorConfig validatorConfig = new ValidatorConfig();
        // A null list leaves the config without conditions, and an empty list gives an empty
        // array; both accept every call.
        if (classMatchConditions != null) {
            // The array is a copy, so changing the list afterwards does not change this config.
            validatorConfig.setClassMatchConditions(classMatchConditions.toArray(new ClassMatchCondition[classMatchConditions.size()]));
        }
        return validatorConfig;
    }

    /**
     * Whether the intercepted call meets the validator config; no config accepts every call.
     */
    public boolean isValidPayload(ValidatorConfig validatorConfig, Object invokedObject, String className, String methodName,
                                  Object[] paramValues, Throwable thrownException, Object returnValue) {
        // A rule built without a context has no config, and its calls are never filtered out.
        if (validatorConfig == null) {
            return true;
        }
        return CustomActivityUtil.isValid(validatorConfig, invokedObject, className, methodName, paramValues, thrownException, returnValue);
    }

    /**
     * Puts every header of the message into the map: namesChain gives the header names, and
     * valuesChain + "(name)" the values of one name, joined with commas when there are several.
     * A chain the message does not have leaves the map as it is.
     */
    public void populateHeaders(Map<String, String> headers, Object messageEvent, String namesChain, String valuesChain) {
        // Anything other than a Collection, including null when the chain cannot be followed, ends
        // here with the map unchanged.
        Object names = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(messageEvent, namesChain);
        if (!(names instanceof Collection)) {
            return;
        }
        for (Object name : (Collection<?>) names) {
            // A null name cannot key a header, so it is skipped rather than stored as the text
            // "null".
            if (name == null) {
                continue;
            }
            // The name is placed into the chain as text. For example, valuesChain "getAll" and
            // name "Accept" give "getAll(Accept)".
            Object values = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(messageEvent,
                    valuesChain + "(" + name + ")");
            String value;
            if (values instanceof Collection) {
                // Several values are joined without spaces: ["a", "b"] gives "a,b", a null element
                // gives "null", and an empty collection gives "".
                StringBuilder sb = new StringBuilder();
                for (Object v : (Collection<?>) values) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(v);
                }
                value = sb.toString();
            } else {
                // A single value that is not a collection is stored as its toString.
                value = values == null ? null : values.toString();
            }
            // A missing value leaves any existing entry for the name. A repeated name overwrites
            // the value stored earlier.
            if (value != null) {
                headers.put(name.toString(), value);
            }
        }
    }
}
