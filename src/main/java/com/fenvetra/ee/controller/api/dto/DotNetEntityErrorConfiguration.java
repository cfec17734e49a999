/*
 * Subclasses EntityErrorConfiguration without adding state, changing only the class name that
 * toString reports.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;

@GenProto(protoFile = "ErrorMonitor.proto")
@UiCodeGen
@TSCodeGen(exclude = true)
public class DotNetEntityErrorConfiguration extends EntityErrorConfiguration {

    public DotNetEntityErrorConfiguration() {
        super();
    }

    @Override
    public String toString() {
        String parentString = super.toString();
        // replaceFirst takes a regex, but this pattern has no special characters, so it swaps just
        // the first literal occurrence; a parent string without that text comes back unchanged.
        return parentString.replaceFirst("EntityErrorConfiguration", "DotNetEntityErrorConfiguration");
    }
}
