/*
 * Web server flavor of the error configuration, adding only a factory for a default instance.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

@IgnoreProtoGen
@UiCodeGen
@TSCodeGen(exclude=true)
public class WebserverErrorConfiguration extends com.fenvetra.ee.controller.api.dto.ErrorConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each call builds a new instance, so a caller may change the result without altering another
     * caller's default.
     */
    public static WebserverErrorConfiguration getDefaultValue(){
        WebserverErrorConfiguration webserverErrorConfiguration = new WebserverErrorConfiguration();
        return  webserverErrorConfiguration;
    }
}
