/*
 * Holds .NET-specific error-capture settings on top of the inherited ErrorConfiguration: four
 * flags that each switch off one log source, plus an array of per-entity .NET error
 * configurations. The fields here take FieldPosition 2 through 6 for GenProto generation, and
 * serialVersionUID is kept out of it. getDefaultDotNetValue builds a starting instance, and
 * toString splices these fields into the text produced by the parent.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.util.collections.CollectionHelper;

@UiCodeGen
@TSCodeGen(exclude = true)
@GenProto
public class DotNetErrorConfiguration extends ErrorConfiguration
{

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    /**
     * All four disable flags start false on a new instance, and getDefaultDotNetValue leaves them
     * that way.
     */
    @FieldPosition(2)
    private boolean disableSystemTrace;
    @FieldPosition(3)
    private boolean disableEventLog;
    @FieldPosition(4)
    private boolean disableNLog;
    @FieldPosition(5)
    private boolean disableLog4NetLogging;

    /**
     * The setter stores the caller's array itself and the getter returns it, so changes made
     * through either reference show up here; it is null until set.
     */
    @FieldPosition(6)
    private DotNetEntityErrorConfiguration[] dotNetEntityErrorConfigurations;

    public boolean isDisableSystemTrace()
    {
        return disableSystemTrace;
    }

    public void setDisableSystemTrace(boolean disableSystemTrace)
    {
        this.disableSystemTrace = disableSystemTrace;
    }

    public boolean isDisableEventLog()
    {
        return disableEventLog;
    }

    public void setDisableEventLog(boolean disableEventLog)
    {
        this.disableEventLog = disableEventLog;
    }

    public boolean isDisableNLog()
    {
        return disableNLog;
    }

    public void setDisableNLog(boolean disableNLog)
    {
        this.disableNLog = disableNLog;
    }

    public boolean isDisableLog4NetLogging() {
        return disableLog4NetLogging;
    }

    public void setDisableLog4NetLogging(boolean disableLog4NetLogging) {
        this.disableLog4NetLogging = disableLog4NetLogging;
    }

    public DotNetEntityErrorConfiguration[] getDotNetEntityErrorConfigurations()
    {
        return dotNetEntityErrorConfigurations;
    }

    public void setDotNetEntityErrorConfigurations(DotNetEntityErrorConfiguration[] dotNetEntityErrorConfigurations)
    {
        this.dotNetEntityErrorConfigurations = dotNetEntityErrorConfigurations;
    }

    /**
     * Turns on the two inherited options, capturing logger error and fatal messages and marking
     * the transaction as an error when an error message is logged. The disable flags stay false
     * and the entity array stays null.
     */
    public static DotNetErrorConfiguration getDefaultDotNetValue()
    {
        DotNetErrorConfiguration dotNetErrorConfiguration = new DotNetErrorConfiguration();
        dotNetErrorConfiguration.setCaptureLoggerErrorAndFatalMessages(true);
        dotNetErrorConfiguration.setMarkTransactionAsErrorOnErrorMessageLog(true);
        return dotNetErrorConfiguration;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        // Removes the last character of the parent's text, its closing bracket when that text ends
        // in ']', so these fields land inside the same brackets; the final append puts the bracket
        // back. On an empty parent string, deleteCharAt(-1) would throw
        // StringIndexOutOfBoundsException.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(", disableSystemTrace=").append(isDisableSystemTrace());
        sb.append(", disableEventLog=").append(isDisableEventLog());
        sb.append(", disableNLog=").append(isDisableNLog());
        sb.append(", disableLog4NetLogging=").append(isDisableLog4NetLogging());
        sb.append(", dotnetEntityErrorConfigurations=").append(
                CollectionHelper.arrayToString(dotNetEntityErrorConfigurations));
        sb.append(']');
        return sb.toString();
    }
}
