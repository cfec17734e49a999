/*
 * Carries one database agent's listing details as a plain data holder. Lombok generates getters,
 * setters, equals, hashCode, toString, a builder, a no-argument constructor and an all-fields
 * constructor.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@TSCodeGen(
        exclude = true
)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@UiCodeGen
public class DBAgentListItemV2 {
    /**
     * The all-fields constructor takes its parameters in field declaration order, so reordering or
     * inserting fields changes its signature.
     */
    private String hostName;
    private String version;
    private String agentName;
    private String agentState;
    private Date startTime;
    private long id;
    private long uptimeInSeconds;
    private String uniqueHostId;
    private String agentStatus;
    private String os;
    private String bit;
    private String agentType;
    private String installDir;
    private String agentVersion;
    private long aiId;
    /**
     * This is a boxed Long, unlike the primitive id and aiId, so it can be null.
     */
    private Long agentInstallationV2;
    private String jvmOptions;
    private String flags;
    private String serviceName;
    private Boolean runAsService;
    private String agentPid;
    private String serviceStatus;


}
