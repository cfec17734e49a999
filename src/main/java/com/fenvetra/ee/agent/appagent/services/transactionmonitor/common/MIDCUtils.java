package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds method invocation data gatherer configurations for the built-in rules. A getter path is
 * given as names; "this" stands for the gathered object itself, any other name is a getter
 * applied in order (so {"this"} gathers the object, {"message"} its message).
 */
public final class MIDCUtils
{
    public static final String THIS = "this";

    private MIDCUtils()
    {
    }

    public static MethodInvocationDataGathererConfig createInvokedDataGathererConfig(String[] getterPath)
    {
        // entity() reads no position for this type, so the 0 passed here is ignored.
        return createDataGathererConfig(getterPath, InstrumentationPointUtil.INVOKED_OBJECT_GATHERER_TYPE, 0, null);
    }

    public static MethodInvocationDataGathererConfig createPositionDataGathererConfig(String[] getterPath, int position)
    {
        return createDataGathererConfig(getterPath, InstrumentationPointUtil.POSITION_GATHERER_TYPE, position, null);
    }

    public static MethodInvocationDataGathererConfig createReturnDataGathererConfig(String[] getterPath)
    {
        return createDataGathererConfig(getterPath, InstrumentationPointUtil.RETURN_VALUE_GATHERER_TYPE, 0, null);
    }

    /**
     * @param getterPath      the getters to apply, "this" entries skipped; may be null
     * @param gathererType    POSITION_GATHERER_TYPE, RETURN_VALUE_GATHERER_TYPE or INVOKED_OBJECT_GATHERER_TYPE
     * @param position        the parameter index for the position type
     * @param transformerType the transformer; null chooses getters when the path has any, else
     *                        the object's string value
     */
    public static MethodInvocationDataGathererConfig createDataGathererConfig(String[] getterPath, String gathererType, int position,
                                                                              String transformerType)
    {
        List<String> getters = new ArrayList<String>();
        if (getterPath != null)
        {
            for (String getter : getterPath)
            {
                // Null, empty and "this" entries are dropped. So {"this"} leaves no getters, and
                // {"this", "message"} leaves only "message".
                if (getter != null && !getter.isEmpty() && !THIS.equals(getter))
                {
                    getters.add(getter);
                }
            }
        }
        ObjectDataTransformer transformer = new ObjectDataTransformer();
        if (transformerType != null)
        {
            transformer.setTransformerType(transformerType);
        }
        else
        {
            // With no getters left, the to-string type is chosen. getDataForMethod then turns the
            // object into text with String.valueOf.
            transformer.setTransformerType(getters.isEmpty() ? "TO_STRING_OBJECT_DATA_TRANSFORMER_TYPE"
                    : InstrumentationPointUtil.GETTER_METHODS_TRANSFORMER_TYPE);
        }
        // The getters are stored even when an explicit non-getter type is passed.
        // InstrumentationPointUtil applies them only for the getter type.
        transformer.setObjectStateGetterMethods(getters.toArray(new String[0]));

        MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
        config.setGathererType(gathererType);
        config.setPosition(position);
        config.setObjectDataTransformer(transformer);
        return config;
    }
}
