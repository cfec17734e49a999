/*
 * Extends Application with two agent permission flags, canEditAgent and canViewAgent, and builds
 * instances by copying an existing Application through the from method.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public class ApplicationWithAgentManagementPerms extends Application {
    private boolean canEditAgent;
    private boolean canViewAgent;

    /**
     * Copies only the properties listed here into a new object; any other Application property
     * keeps its default. Both permission flags start false, so the caller must set them
     * afterwards. A null app throws NullPointerException at the first getter call.
     */
    public static ApplicationWithAgentManagementPerms from(Application app) {
        ApplicationWithAgentManagementPerms obj = new ApplicationWithAgentManagementPerms();
        obj.setId(app.getId());
        obj.setVersion(app.getVersion());
        obj.setName(app.getName());
        obj.setNameUnique(app.isNameUnique());
        obj.setBuiltIn(app.isBuiltIn());
        obj.setCreatedBy(app.getCreatedBy());
        obj.setCreatedOn(app.getCreatedOn());
        obj.setModifiedBy(app.getModifiedBy());
        obj.setModifiedOn(app.getModifiedOn());
        obj.setDescription(app.getDescription());
        obj.setTemplate(app.isTemplate());
        obj.setActive(app.isActive());
        obj.setRunning(app.isRunning());
        obj.setRunningSince(app.getRunningSince());
        obj.setVisualization(app.getVisualization());
        obj.setEnvironmentProperties(app.getEnvironmentProperties());
        obj.setEumAppName(app.getEumAppName());
        obj.setAccountGuid(app.getAccountGuid());
        obj.setApplicationTypeInfo(app.getApplicationTypeInfo());
        return obj;
    }

    public boolean isCanEditAgent() {
        return canEditAgent;
    }

    public void setCanEditAgent(boolean canEditAgent) {
        this.canEditAgent = canEditAgent;
    }

    public boolean isCanViewAgent() {
        return canViewAgent;
    }

    public void setCanViewAgent(boolean canViewAgent) {
        this.canViewAgent = canViewAgent;
    }
}
