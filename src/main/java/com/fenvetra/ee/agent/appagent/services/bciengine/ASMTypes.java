package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.objectweb.asm.Type;

/**
 * Types and descriptors for code that builds bytecode (the JSP parsers) without touching the
 * bytecode library itself.
 */
public class ASMTypes {

    private static final ASMTypes INSTANCE = new ASMTypes();

    public final IASMType voidType = wrap(Type.VOID_TYPE);
    public final IASMType intType = wrap(Type.INT_TYPE);

    private ASMTypes() {
    }

    public static ASMTypes getInstance() {
        return INSTANCE;
    }

    public IASMType getType(Class<?> cls) {
        return wrap(Type.getType(cls));
    }

    public String getInternalName(Class<?> cls) {
        return Type.getInternalName(cls);
    }

    /**
     * Arguments are rebuilt from their descriptors, so any IASMType works, not only wrapped ones.
     * Example: a void return and one int argument give "(I)V".
     */
    public String getMethodDescriptor(IASMType returnType, IASMType[] argumentTypes) {
        Type[] args = new Type[argumentTypes.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = Type.getType(argumentTypes[i].getDescriptor());
        }
        return Type.getMethodDescriptor(Type.getType(returnType.getDescriptor()), args);
    }

    /**
     * toString gives the descriptor, e.g. "I" for int.
     */
    private static IASMType wrap(final Type type) {
        return new IASMType() {
            public String getDescriptor() {
                return type.getDescriptor();
            }

            public String getInternalName() {
                return type.getInternalName();
            }

            @Override
            public String toString() {
                return type.getDescriptor();
            }
        };
    }
}
