/*
 * Turns PolicyEventDetails into a flat string-keyed map and back. Fixed keys hold the policy name,
 * incident id, evaluation times, summary and description. The scope is written either as entity
 * type plus id or as a JMX pool name, and each triggered condition gets its own keys prefixed by
 * its 1-based position, such as "2:Operator", with the count stored separately. Both decode entry
 * points end in decodeEventDataInternal, which reads the keys the encoder writes.
 */
package com.fenvetra.ee.events.translate;

import com.fenvetra.ee.controller.api.constants.ConditionOperator;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.FunctionType;
import com.fenvetra.ee.controller.api.dto.AggregationScopeTriggeredConditions;
import com.fenvetra.ee.controller.api.dto.ConditionValueFunction;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.EventDetails;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.PolicyEventDetails;
import com.fenvetra.ee.controller.api.dto.TriggeredCondition;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.HashMap;
import java.util.Map;

public class PolicyEventsEncoderDecoder implements IEventDataEncoder, IEventDataDecoder {

    private static final String EVENT_KEY_RULE_NAME = "Policy Name";
    private static final String EVENT_KEY_NUM_CONDITIONS = "Num Conditions";
    private static final String EVENT_KEY_OBSERVED_VALUE = "Observed Value";
    private static final String EVENT_KEY_THRESHOLD_VALUE = "Threshold Value";
    private static final String EVENT_KEY_VALUE_FUNCTION = "Value Function";
    private static final String EVENT_KEY_OPERATOR = "Operator";
    private static final String EVENT_KEY_CONDITION_NAME = "Metric Condition Name";
    private static final String EVENT_KEY_CONDITION_ID = "Condition ID";
    private static final String EVENT_KEY_SCOPE_TYPE = "Scope Type";
    private static final String EVENT_KEY_SCOPE_ID = "Scope ID";
    private static final String EVENT_KEY_INCIDENT_ID = "Incident ID";
    private static final String EVENT_KEY_JMX_SCOPE = "JMX Pool Name";
    private static final String EVALUATION_START_TIME = "Evaluation Start Time";
    private static final String EVALUATION_END_TIME = "Evaluation End Time";
    public static final String EVALUATION_SUMMARY = "Evaluation Summary";
    public static final String EVALUATION_DESCRIPTION = "Evaluation Description";

    @Override
    public EventDetails decodeEventData(NameValuePair[] eventData) {
        PolicyEventDetails alertEventDetails = new PolicyEventDetails(eventData);
        // Keeps the raw pairs on the details object and converts them to a map only for key
        // lookups.
        return decodeEventDataInternal(NameValuePair.convertNameValuePairsToMap(eventData), alertEventDetails);
    }

    @Override
    public EventDetails decodeEventData(Map<String, String> eventDetailsMap) {
        // The reverse of the array entry point: the map drives lookups and a pair array built from
        // it is kept on the details object.
        PolicyEventDetails alertEventDetails = new PolicyEventDetails(NameValuePair.convertMap(eventDetailsMap));
        return decodeEventDataInternal(eventDetailsMap, alertEventDetails);
    }

    private EventDetails decodeEventDataInternal(Map<String, String> eventDetailsMap, PolicyEventDetails alertEventDetails) {
        alertEventDetails.setPolicyName(eventDetailsMap.get(EVENT_KEY_RULE_NAME));
        AggregationScopeTriggeredConditions astc = new AggregationScopeTriggeredConditions();

        String keyScopeType = eventDetailsMap.get(EVENT_KEY_SCOPE_TYPE);
        String keyScopeId = eventDetailsMap.get(EVENT_KEY_SCOPE_ID);
        // Both scope keys must be present for an entity scope; otherwise the JMX pool name is
        // read, and stays null if that key is absent too.
        if (keyScopeType != null && keyScopeId != null) {
            // Long.parseLong throws NumberFormatException on a non-numeric scope id.
            EntityDefinition ed = new EntityDefinition(EnumHelper.getEnum(EntityType.class, keyScopeType), Long.parseLong(keyScopeId));
            astc.setEntityDefinition(ed);
        } else {
            astc.setJmxPoolName(eventDetailsMap.get(EVENT_KEY_JMX_SCOPE));
        }

        String numOfConditions = eventDetailsMap.get(EVENT_KEY_NUM_CONDITIONS);
        // A missing or zero count leaves the conditions unset on the scope object; a negative
        // count fails at array creation with NegativeArraySizeException.
        if (numOfConditions != null && (Integer.parseInt(numOfConditions) != 0)) {
            int numTriggeredConditions = Integer.parseInt(numOfConditions);
            TriggeredCondition[] conditions = new TriggeredCondition[numTriggeredConditions];

            for (int i = 0; i < conditions.length; i++) {
                // Matches the encoder's 1-based numbering: index 0 reads keys such as "1:Condition
                // ID".
                String keyPrefix = (i + 1) + ":";
                TriggeredCondition cond = new TriggeredCondition();

                // Build and add to condition list
                cond.setConditionName(eventDetailsMap.get(keyPrefix + EVENT_KEY_CONDITION_NAME));
                // Condition id, threshold and observed value are required for each condition,
                // since Long.parseLong throws NumberFormatException on a missing (null) value.
                cond.setConditionId(Long.parseLong(eventDetailsMap.get(keyPrefix + EVENT_KEY_CONDITION_ID)));
                cond.setOperator(EnumHelper.getEnum(ConditionOperator.class, eventDetailsMap.get(keyPrefix + EVENT_KEY_OPERATOR)));
                // A value function object is always attached, even when the encoder left out the
                // value-function key because the condition had none.
                ConditionValueFunction valueFunction = new ConditionValueFunction();
                valueFunction.setType(EnumHelper.getEnum(FunctionType.class, eventDetailsMap.get(keyPrefix + EVENT_KEY_VALUE_FUNCTION)));
                cond.setValueFunction(valueFunction);
                cond.setThresholdValue(Long.parseLong(eventDetailsMap.get(keyPrefix + EVENT_KEY_THRESHOLD_VALUE)));
                cond.setObservedValue(Long.parseLong(eventDetailsMap.get(keyPrefix + EVENT_KEY_OBSERVED_VALUE)));

                conditions[i] = cond;
            }
            astc.setConditions(conditions);
        }
        alertEventDetails.setConditions(astc);
        // Incident id and both evaluation times are required; a map lacking any of them makes the
        // decode throw NumberFormatException. The encoder always writes all three.
        alertEventDetails.setIncidentId(Long.parseLong(eventDetailsMap.get(EVENT_KEY_INCIDENT_ID)));
        alertEventDetails.setEvaluationStartTime(Long.parseLong(eventDetailsMap.get(EVALUATION_START_TIME)));
        alertEventDetails.setEvaluationEndTime(Long.parseLong(eventDetailsMap.get(EVALUATION_END_TIME)));
        alertEventDetails.setSummary(eventDetailsMap.get(EVALUATION_SUMMARY));
        alertEventDetails.setDescription(eventDetailsMap.get(EVALUATION_DESCRIPTION));

        return alertEventDetails;
    }

    @Override
    public Map<String, String> encodeEventData(EventDetails eventDetails) {
        // Any EventDetails that is not a PolicyEventDetails causes a ClassCastException here.
        PolicyEventDetails alertEventDetails = ((PolicyEventDetails) eventDetails);

        HashMap<String, String> eventDetailsMap = new HashMap<String, String>();
        eventDetailsMap.put(EVALUATION_START_TIME, String.valueOf(alertEventDetails.getEvaluationStartTime()));
        eventDetailsMap.put(EVALUATION_END_TIME, String.valueOf(alertEventDetails.getEvaluationEndTime()));
        // Policy name, summary and description are stored even when null, which HashMap permits,
        // and the decoder then reads null back for them.
        eventDetailsMap.put(EVENT_KEY_RULE_NAME, alertEventDetails.getPolicyName());
        AggregationScopeTriggeredConditions astc = alertEventDetails.getConditions();

        eventDetailsMap.put(EVENT_KEY_INCIDENT_ID, String.valueOf(alertEventDetails.getIncidentId()));
        eventDetailsMap.put(EVALUATION_SUMMARY, alertEventDetails.getSummary());
        eventDetailsMap.put(EVALUATION_DESCRIPTION, alertEventDetails.getDescription());

        // Without a scope object only the fixed keys are written: no scope, no conditions and no
        // count, which the decoder reads as zero conditions.
        if (astc == null) {
            return eventDetailsMap;
        }

        TriggeredCondition[] triggeredConditions = astc.getConditions();

        EntityDefinition entityDefinition = astc.getEntityDefinition();
        if (entityDefinition != null) {
            eventDetailsMap.put(EVENT_KEY_SCOPE_TYPE, EnumHelper.getName(entityDefinition.getEntityType(), entityDefinition.getEntityType()));
            eventDetailsMap.put(EVENT_KEY_SCOPE_ID, String.valueOf(entityDefinition.getEntityId()));
        } else {
            String jmxPoolName = astc.getJmxPoolName();
            // When neither an entity nor a pool name is set, no scope key is written.
            if (jmxPoolName != null) {
                eventDetailsMap.put(EVENT_KEY_JMX_SCOPE, jmxPoolName);
            }
        }

        // Starts at 1 so the prefixes line up with the decoder's i + 1.
        int counter = 1;
        if (!(triggeredConditions == null || triggeredConditions.length == 0)) {
            for (TriggeredCondition cond : triggeredConditions) {
                String keyPrefix = counter + ":";
                eventDetailsMap.put(keyPrefix + EVENT_KEY_CONDITION_NAME, cond.getConditionName());
                eventDetailsMap.put(keyPrefix + EVENT_KEY_CONDITION_ID, String.valueOf(cond.getConditionId()));
                eventDetailsMap.put(keyPrefix + EVENT_KEY_OPERATOR, EnumHelper.getName(cond.getOperator(), cond.getOperator()));
                // The value-function key is left out when a condition has no function.
                if (cond.getValueFunction() != null) {
                    eventDetailsMap.put(keyPrefix + EVENT_KEY_VALUE_FUNCTION, EnumHelper.getName(cond.getValueFunction().getType(), cond.getValueFunction().getType()));
                }
                eventDetailsMap.put(keyPrefix + EVENT_KEY_THRESHOLD_VALUE, String.valueOf(cond.getThresholdValue()));
                eventDetailsMap.put(keyPrefix + EVENT_KEY_OBSERVED_VALUE, String.valueOf(cond.getObservedValue()));

                counter++;
            }

            // Written only for a non-empty array, so an empty condition list decodes the same as
            // none: the conditions stay unset.
            eventDetailsMap.put(EVENT_KEY_NUM_CONDITIONS, String.valueOf(triggeredConditions.length));
        }

        return eventDetailsMap;
    }
}
