package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodSignature;

import java.util.Collections;
import java.util.List;

/**
 * Builds exact method signatures from named methods.
 */
public class MethodFilterGenerator {

    private MethodFilterGenerator() {
    }

    /**
     * The name and descriptor of a named method; without a return type "void" is taken, without
     * parameter types none are.
     */
    public static MethodSignature convertToMethodSignature(MethodInfo methodInfo) {
        // A named method with no parameter types matches any parameters in MethodInfo.matches. The
        // signature built here, though, has none: MethodInfo("run") gives "run" with "()V".
        List<String> params = methodInfo.getParams();
        // With ("put", null, ["java.lang.String", "int"]) this gives "(Ljava/lang/String;I)V".
        String desc = DefaultMappings.convertToMethodDescriptor(methodInfo.getReturnType(),
                params == null ? Collections.<String>emptyList() : params);
        return new MethodSignature(methodInfo.getName(), desc);
    }
}
