package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IMissingMethodGenerator;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the bytecode generators that other parts of the agent use.
 */
public class ASMConsumerFactory {

    private ASMConsumerFactory() {
    }

    /**
     * A generator of a public class with this internal name that implements the interface: every
     * abstract method of the interface (inherited ones too) returns null, zero or false, or does
     * nothing.
     */
    public static IMissingMethodGenerator createMissingMethodGenerator(final String internalClassName,
                                                                      final Class<?> interfaceClass) {
        return new IMissingMethodGenerator() {
            public byte[] generateClass(ClassLoader classLoader) {
                // No generated method has a branch, so no stack map frames are needed.
                // COMPUTE_MAXS turns the visitMaxs(0, 0) calls into placeholders that ASM fills
                // in.
                ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                // The superclass is Object and the only interface is the given one. The class
                // loader passed in is not used.
                cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, internalClassName, null,
                        "java/lang/Object", new String[]{Type.getInternalName(interfaceClass)});
                MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
                init.visitCode();
                // The constructor must call Object's constructor on "this", or the class fails
                // verification.
                init.visitVarInsn(Opcodes.ALOAD, 0);
                init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
                init.visitInsn(Opcodes.RETURN);
                init.visitMaxs(0, 0);
                init.visitEnd();
                for (Method method : abstractMethods(interfaceClass).values()) {
                    writeDefaultMethod(cw, method);
                }
                cw.visitEnd();
                return cw.toByteArray();
            }
        };
    }

    private static Map<String, Method> abstractMethods(Class<?> interfaceClass) {
        Map<String, Method> methods = new LinkedHashMap<String, Method>();
        for (Method method : interfaceClass.getMethods()) {
            if (Modifier.isAbstract(method.getModifiers())) {
                // Keyed by name and descriptor, so a method inherited through several
                // superinterfaces is written once; a duplicate would make the class invalid.
                // Default and static methods are not abstract and are not overridden.
                methods.put(method.getName() + Type.getMethodDescriptor(method), method);
            }
        }
        return methods;
    }

    private static void writeDefaultMethod(ClassWriter cw, Method method) {
        String desc = Type.getMethodDescriptor(method);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, method.getName(), desc, null, null);
        mv.visitCode();
        Type returnType = Type.getReturnType(desc);
        // Object and array return types fall to the default branch and return null.
        switch (returnType.getSort()) {
            case Type.VOID:
                mv.visitInsn(Opcodes.RETURN);
                break;
            // On the JVM stack, boolean, char, byte and short are ints, so all return int 0 (false
            // for boolean).
            case Type.BOOLEAN:
            case Type.CHAR:
            case Type.BYTE:
            case Type.SHORT:
            case Type.INT:
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitInsn(Opcodes.IRETURN);
                break;
            case Type.LONG:
                mv.visitInsn(Opcodes.LCONST_0);
                mv.visitInsn(Opcodes.LRETURN);
                break;
            case Type.FLOAT:
                mv.visitInsn(Opcodes.FCONST_0);
                mv.visitInsn(Opcodes.FRETURN);
                break;
            case Type.DOUBLE:
                mv.visitInsn(Opcodes.DCONST_0);
                mv.visitInsn(Opcodes.DRETURN);
                break;
            default:
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitInsn(Opcodes.ARETURN);
        }
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }
}
