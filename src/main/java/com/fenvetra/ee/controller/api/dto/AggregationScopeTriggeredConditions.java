package com.fenvetra.ee.controller.api.dto;

import java.util.Arrays;

/**
 * The conditions of a health rule that triggered within one scope: an entity or a JMX pool.
 */
public class AggregationScopeTriggeredConditions implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Nothing here enforces that only one of entity and JMX pool is set; both may be null.
     */
    private EntityDefinition entityDefinition;

    private String jmxPoolName;

    /**
     * May be null; toString prints "null" for it.
     */
    private TriggeredCondition[] conditions;

    public EntityDefinition getEntityDefinition() {
        return entityDefinition;
    }

    public void setEntityDefinition(EntityDefinition entityDefinition) {
        this.entityDefinition = entityDefinition;
    }

    public String getJmxPoolName() {
        return jmxPoolName;
    }

    public void setJmxPoolName(String jmxPoolName) {
        this.jmxPoolName = jmxPoolName;
    }

    /**
     * Returns the stored array itself, so changes to it show here.
     */
    public TriggeredCondition[] getConditions() {
        return conditions;
    }

    /**
     * Stores the array as given; later changes by the caller show here.
     */
    public void setConditions(TriggeredCondition[] conditions) {
        this.conditions = conditions;
    }

    @Override
    public String toString() {
        return "AggregationScopeTriggeredConditions[entity=" + entityDefinition + ", jmxPool=" + jmxPoolName
                + ", conditions=" + Arrays.toString(conditions) + "]";
    }
}
