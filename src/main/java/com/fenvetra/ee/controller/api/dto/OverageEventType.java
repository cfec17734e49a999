/*
 * Names an overage event type within an application, adding a summary and an application type
 * string to the name and application id inherited from the superclass. Instances come either from
 * the empty constructor plus setters, or from the three-argument constructor. toString prints
 * name, application type, application id and summary.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

/**
 * Holds an overage event type.
 */
@GenProto(needsList = true)
@UiCodeGen
@TSCodeGen(exclude = true)
public class OverageEventType extends AAppConfigObject {

    @IgnoreProtoGen
    public static final String HTTP_ERROR_CODE = "HTTP_ERROR_CODE";

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @FieldPosition(3)
    private String summary;

    @FieldPosition(4)
    private String applicationType;

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    public OverageEventType()
    {

    }

    /**
     * Sets the name and application id through the inherited setters and assigns applicationType
     * directly. The summary is left null.
     */
    public OverageEventType(String name, String applicationType, long appId){

        this.setName(name);
        this.setApplicationId(appId);
        this.applicationType = applicationType;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("OverageEventType");
        sb.append(", name=").append(getName());
        sb.append(", applicationType=").append(applicationType);
        sb.append(", overageApplicationId=").append(getApplicationId());
        sb.append(", summary='").append(summary).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
