/*
 * One flat agent row for listings; Lombok's @Builder supplies the builder that DBAgent.toListItem
 * fills in.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import lombok.Builder;
import lombok.Data;

import java.util.Date;

@UiCodeGen
@TSCodeGen(exclude = true)
@Builder
@Data
public class DBAgentListItem {

    private String hostName;
    private String version;
    private String agentName;
    /**
     * When built by DBAgent.toListItem this holds ACTIVE, PASSIVE or DOWN as text.
     */
    private String status;
    private Date startTime;
    private long id;
    private String installDir;
}
