package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A method of a class being transformed, as the method filters see it: name, descriptor, access
 * flags and annotations.
 */
public class MethodInfo {

    private final String name;
    private final String desc;
    private final int access;
    private final List<AnnotationInfo> annotations;

    public MethodInfo(int access, String name, String desc, List<AnnotationInfo> annotations) {
        this.access = access;
        this.name = name;
        this.desc = desc;
        // A null list becomes empty. A given list is copied and wrapped, so later changes by the
        // caller are not seen here.
        this.annotations = annotations == null ? Collections.<AnnotationInfo>emptyList()
                : Collections.unmodifiableList(new ArrayList<AnnotationInfo>(annotations));
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getAccess() {
        return access;
    }

    public boolean isStatic() {
        // Tests only the static bit of the access flags; other flags do not affect it.
        return (access & Opcodes.ACC_STATIC) != 0;
    }

    public boolean isConstructor() {
        // Only instance constructors; the static initialiser "<clinit>" is not counted.
        return "<init>".equals(name);
    }

    public List<AnnotationInfo> getAnnotations() {
        return annotations;
    }

    /**
     * The return type in Java form ("void", "int", "java.lang.String[]").
     */
    public String getReturnTypeName() {
        // For example "(I[Ljava/lang/String;)V" gives "void" here and "int", "java.lang.String[]"
        // from getParamTypeNames.
        return Type.getReturnType(desc).getClassName();
    }

    /**
     * The parameter types in Java form.
     */
    public String[] getParamTypeNames() {
        Type[] types = Type.getArgumentTypes(desc);
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].getClassName();
        }
        return names;
    }

    @Override
    public String toString() {
        return name + desc;
    }
}
