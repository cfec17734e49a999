/*
 * Collects hyphenated node property keys as string constants. The key text does not always follow
 * the field name; e.g. AGENT_DISABLED is "disable-agent" and ANALYTICS_ENABLED is
 * "analytics-dynamic-service-enabled".
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public class NodeProperties {

    public static final String ENABLE_OBJECT_SIZE_MONITORING = "enable-object-size-monitoring";
    public static final String ENABLE_INSTANCE_MONITORING = "enable-instance-monitoring";
    public static final String ENABLE_COLLECTION_MONITORING = "enable-collection-monitoring";
    public static final String AGENT_DISABLED = "disable-agent";
    public static final String ANALYTICS_ENABLED = "analytics-dynamic-service-enabled";
    public static final String DYNAMIC_SERVICES_DISABLED = "disable-dynamic-services";
    public static final String START_FIND_ENTRY_POINT_SESSION = "start-find-entry-point-session";
}
