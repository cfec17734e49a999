package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * How a value is taken from an object: by calling a chain of getter methods or by its string form.
 */
public class ObjectDataTransformer implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * A plain string, so any value is accepted without checking.
     */
    private String transformerType;

    /**
     * Getter names in the order they are called along the chain. Null until set, which
     * Arrays.toString prints as null.
     */
    private String[] objectStateGetterMethods;

    public ObjectDataTransformer() {
    }

    public String getTransformerType() {
        return transformerType;
    }

    public void setTransformerType(String transformerType) {
        this.transformerType = transformerType;
    }

    public String[] getObjectStateGetterMethods() {
        return objectStateGetterMethods;
    }

    public void setObjectStateGetterMethods(String[] objectStateGetterMethods) {
        this.objectStateGetterMethods = objectStateGetterMethods;
    }

    @Override
    public String toString() {
        return "ObjectDataTransformer[" + "transformerType=" + transformerType + ", " + "objectStateGetterMethods=" + java.util.Arrays.toString(objectStateGetterMethods) + "]";
    }
}
