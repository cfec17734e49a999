package com.fenvetra.ee.controller.api.dto.memory;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * A class whose live instances are counted.
 */
public class InstanceTrackerConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private PojoClass pojoClass;

    /**
     * A tracker built with the no-argument constructor starts enabled. Deserialization restores
     * the stored value instead of running this initializer.
     */
    private boolean enabled = true;

    public InstanceTrackerConfiguration() {
    }

    public PojoClass getPojoClass() {
        return pojoClass;
    }

    public void setPojoClass(PojoClass pojoClass) {
        this.pojoClass = pojoClass;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The tracked class, named by the class of a method definition.
     */
    public static class PojoClass implements SingularitySerializable {

        /**
         * A static nested class, so it serializes without a reference to an enclosing instance.
         */
        private static final long serialVersionUID = 1L;

        private POJOMethodDefinition pojoMethod;

        public PojoClass() {
        }

        public PojoClass(POJOMethodDefinition pojoMethod) {
            this.pojoMethod = pojoMethod;
        }

        public POJOMethodDefinition getPojoMethod() {
            return pojoMethod;
        }

        public void setPojoMethod(POJOMethodDefinition pojoMethod) {
            this.pojoMethod = pojoMethod;
        }
    }

    @Override
    public String toString() {
        // PojoClass does not override toString, so it prints as its class name and a hash code.
        return "InstanceTrackerConfiguration[" + "pojoClass=" + pojoClass + ", " + "enabled=" + enabled + "]";
    }
}
