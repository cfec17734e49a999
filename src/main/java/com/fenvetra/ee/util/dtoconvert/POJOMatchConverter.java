package com.fenvetra.ee.util.dtoconvert;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;

public final class POJOMatchConverter {

    private POJOMatchConverter() {
    }

    public static POJOMatchTypeBoot getPOJOMatchTypeBoot(POJOMatchType type) {
        // Maps by name from the controller type to the boot type. An unknown name throws
        // IllegalArgumentException.
        return type == null ? null : POJOMatchTypeBoot.valueOf(type.name());
    }
}
