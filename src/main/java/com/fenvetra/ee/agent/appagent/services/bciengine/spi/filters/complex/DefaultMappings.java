package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import org.objectweb.asm.Type;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns type names in Java form into JVM descriptors.
 */
public class DefaultMappings {

    private static final Map<String, String> PRIMITIVES = new HashMap<String, String>();

    static {
        PRIMITIVES.put("void", "V");
        PRIMITIVES.put("boolean", "Z");
        PRIMITIVES.put("byte", "B");
        PRIMITIVES.put("char", "C");
        PRIMITIVES.put("short", "S");
        PRIMITIVES.put("int", "I");
        PRIMITIVES.put("long", "J");
        PRIMITIVES.put("float", "F");
        PRIMITIVES.put("double", "D");
    }

    private DefaultMappings() {
    }

    /**
     * "int" gives "I", "java.lang.String" gives "Ljava/lang/String;", "byte[]" gives "[B"; a name
     * already in internal form (slashes) is accepted too.
     */
    public static String convertToTypeDescriptor(String typeName) {
        // Trailing "[]" pairs are peeled off and become one '[' each, with spaces allowed: "int []
        // []" gives "[[I".
        String name = typeName.trim();
        StringBuilder sb = new StringBuilder();
        while (name.endsWith("[]")) {
            sb.append('[');
            name = name.substring(0, name.length() - 2).trim();
        }
        String primitive = PRIMITIVES.get(name);
        if (primitive != null) {
            sb.append(primitive);
        } else {
            // Anything not a primitive is taken as a class name. Dots become slashes and slashes
            // stay, so "java.lang.String" and "java/lang/String" both give "Ljava/lang/String;".
            sb.append('L').append(name.replace('.', '/')).append(';');
        }
        return sb.toString();
    }

    /**
     * The method descriptor for a return type and parameter types in Java form.
     */
    public static String convertToMethodDescriptor(String returnType, java.util.List<String> paramTypes) {
        StringBuilder sb = new StringBuilder("(");
        for (String param : paramTypes) {
            sb.append(convertToTypeDescriptor(param));
        }
        // A null return type is taken as void: (null, ["int", "byte[]"]) gives "(I[B)V", and
        // ("java.lang.String", []) gives "()Ljava/lang/String;".
        sb.append(')').append(convertToTypeDescriptor(returnType == null ? "void" : returnType));
        return Type.getMethodType(sb.toString()).getDescriptor();
    }
}
