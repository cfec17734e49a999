/*
 * Shared constants for entity tagging: default ids, key and value length caps, the entity types
 * that accept tags, table names, tag sources, and the mapping from agent property paths to tag
 * names. The static block builds the source sets from TagSource and fills the property map and
 * property set when the class first loads. Every reader therefore sees finished, unmodifiable
 * collections.
 */
package com.fenvetra.ee.controller.api.constants;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagConstants {
    public static final Long DEFAULT_APPLICATION_ID = Long.valueOf(0L);

    public static final Long DEFAULT_ENTITY_ID = Long.valueOf(0L);

    public static final String NULL_TAG_VALUE = "NO_TAGS";

    public static final int KEY_MAX_LENGTH = 255;

    public static final int VALUE_MAX_LENGTH = 255;

    public static final String KEY = "key";

    public static final String VALUE = "value";

    public static final int TAG_ACCESS_LIMIT = 15;

    public static final String ENVIRONMENT_TAGS_KEY = "APPDYNAMICS_ENTITY_TAG_";

    /**
     * Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException. The two entity-type lists below contain only entries that
     * also appear in this one.
     */
    public static final List<EntityType> TAG_SUPPORTED_ENTITY_TYPES = Arrays.asList(new EntityType[] { EntityType.APPLICATION, EntityType.APPLICATION_COMPONENT, EntityType.APPLICATION_COMPONENT_NODE, EntityType.SIM_MACHINE, EntityType.SYNTH_JOB_REF, EntityType.BASE_PAGE, EntityType.VIRTUAL_PAGE, EntityType.BUSINESS_TRANSACTION, EntityType.DASHBOARD, EntityType.AGENT_INSTALLATION });

    public static final String SIM_CLUSTER_ENTITY_TABLE_NAME = "sim_machine";

    public static final String APPLICATION_ENTITY_TABLE_NAME = "application";

    public static final String APPLICATION_COMPONENT_ENTITY_TABLE_NAME = "application_component";

    public static final String APPLICATION_COMPONENT_NODE_ENTITY_TABLE_NAME = "application_component_node";

    public static final String BUSINESS_TRANSACTION_ENTITY_TABLE_NAME = "business_transaction";

    public static final String DASHBOARD_ENTITY_TABLE_NAME = "dashboard";

    public static final List<EntityType> TAG_SUPPORTED_ENTITY_TYPES_SKIP_CONTEXT = Arrays.asList(new EntityType[] { EntityType.SIM_MACHINE, EntityType.DASHBOARD });

    /**
     * Holds the supported types except APPLICATION, DASHBOARD and AGENT_INSTALLATION; SIM_MACHINE
     * is in both this list and the skip-context list.
     */
    public static final List<EntityType> TAG_SUPPORTED_ENTITY_TYPES_FOR_APP_CONTEXT = Arrays.asList(new EntityType[] { EntityType.APPLICATION_COMPONENT, EntityType.APPLICATION_COMPONENT_NODE, EntityType.SIM_MACHINE, EntityType.SYNTH_JOB_REF, EntityType.BASE_PAGE, EntityType.VIRTUAL_PAGE, EntityType.BUSINESS_TRANSACTION });

    /**
     * Static fields initialize in textual order, so this list is already set when the static block
     * below reads it. Placed after the block, it would still be null there.
     */
    public static final List<String> TAG_SOURCES_INTERNAL = Arrays.asList(new String[] { "AGENT", "UI" });

    public static final Set<String> TAG_SOURCES;

    public static final Set<String> TAG_SOURCES_EXTERNAL;

    public static final String OS_ARCHITECTURE_KEY = "OS Architecture";

    public static final String OS_KERNEL_NAME_KEY = "OS Kernel";

    public static final String AGENT_VERSION_KEY = "AppDynamics Agent version";

    public static final String OS_ARCHITECTURE_PROPERTY_KEY = "OS|Architecture";

    public static final String OS_KERNEL_NAME_PROPERTY_KEY = "OS|Kernel|Name";

    public static final String AGENT_VERSION_PROPERTY_KEY = "AppDynamics|Agent|Agent version";

    public static final ImmutableMap<String, String> propertyToTagNameMap;

    public static final Set<String> DEFAULT_PROPERTY_SET_FOR_TAGS;

    static {
        Set<String> sourceSet = new HashSet<>();
        Set<String> sourceSetExternal = new HashSet<>();
        for (TagSource tagSource : TagSource.values()) {
            sourceSet.add(tagSource.name());
            // Every TagSource name goes into TAG_SOURCES, and only names outside the internal list
            // go into the external set. With UI, AGENT, CMDB and API, the external set ends up as
            // CMDB and API.
            if (!TAG_SOURCES_INTERNAL.contains(tagSource.name()))
                sourceSetExternal.add(tagSource.name());
        }
        TAG_SOURCES = Collections.unmodifiableSet(sourceSet);
        TAG_SOURCES_EXTERNAL = Collections.unmodifiableSet(sourceSetExternal);
        // Keys and values repeat the PROPERTY_KEY and tag-name constants as literals, so changing
        // one of those constants needs the same change here. For example, "OS|Kernel|Name" maps to
        // "OS Kernel".
        propertyToTagNameMap = ImmutableMap.of("OS|Architecture", "OS Architecture", "OS|Kernel|Name", "OS Kernel", "AppDynamics|Agent|Agent version", "AppDynamics Agent version");
        // Holds the same three property paths as the map's keys.
        DEFAULT_PROPERTY_SET_FOR_TAGS = ImmutableSet.<String>builder().add("OS|Architecture").add("OS|Kernel|Name").add("AppDynamics|Agent|Agent version").build();
    }
}
