package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes the matched classes implement agent interfaces: each interface comes with a template
 * class whose fields and methods (constructors aside) are copied into the matched class. Interfaces
 * and templates are given as internal names (slashes), pairwise; the templates come from
 * InlineTemplateManager. A pair whose interface or template
 * the agent does not have is left out.
 */
public class NewImplementationTransformationRule extends AClassTransformationRule {

    private final String[] interfaces;
    private final String[] templates;
    private final boolean trackMatches;

    public NewImplementationTransformationRule(ClassMethodFilter classMethodFilter, String[] interfaces,
                                               String[] templates, boolean trackMatches) {
        super(classMethodFilter);
        // Read as pairs by index: interfaces[i] is implemented with templates[i], so two
        // interfaces need exactly two templates.
        if (interfaces.length != templates.length) {
            throw new IllegalArgumentException("Each interface needs one template");
        }
        // Copies, so later changes to the caller's arrays alter neither the rule nor its equality.
        this.interfaces = interfaces.clone();
        this.templates = templates.clone();
        this.trackMatches = trackMatches;
    }

    public boolean isTrackMatches() {
        return trackMatches;
    }

    @Override
    public ClassVisitor wrapClassVisitor(ClassVisitor next, ClassInfo classInfo) {
        final List<String> addedInterfaces = new ArrayList<String>();
        final List<byte[]> templateBytes = new ArrayList<byte[]>();
        // Class files are fetched anew for every class rewritten; a pair is kept only when both
        // its template and its interface are found.
        for (int i = 0; i < interfaces.length; i++) {
            byte[] template = readAgentClass(templates[i]);
            if (template != null && readAgentClass(interfaces[i]) != null) {
                addedInterfaces.add(interfaces[i]);
                templateBytes.add(template);
            }
        }
        // No usable pair: the class is left as it is.
        if (addedInterfaces.isEmpty()) {
            return next;
        }
        return new ClassVisitor(Opcodes.ASM9, next) {
            private String className;

            @Override
            public void visit(int version, int access, String name, String signature, String superName,
                              String[] classInterfaces) {
                className = name;
                // The class's own interfaces stay first and an added one it already declares is
                // not listed again, since a class file naming the same interface twice is
                // rejected.
                Set<String> all = new LinkedHashSet<String>();
                // Null when the class declares no interfaces.
                if (classInterfaces != null) {
                    all.addAll(Arrays.asList(classInterfaces));
                }
                all.addAll(addedInterfaces);
                super.visit(version, access, name, signature, superName, all.toArray(new String[0]));
            }

            @Override
            public void visitEnd() {
                // Members go in before super.visitEnd, as the next visitor accepts none after its
                // visitEnd; they pass through cv and so skip this visitor.
                for (byte[] template : templateBytes) {
                    copyMembers(template, className, cv);
                }
                super.visitEnd();
            }
        };
    }

    /**
     * Copies the template's fields and methods into the class being written, with the template's
     * own name replaced by the class's.
     */
    private static void copyMembers(byte[] template, String targetName, final ClassVisitor target) {
        ClassReader reader = new ClassReader(template);
        ClassVisitor members = new ClassVisitor(Opcodes.ASM9) {
            @Override
            public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
                return target.visitField(access, name, desc, signature, value);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                             String[] exceptions) {
                // Only constructors and the static initialiser start with "<"; they are not
                // copied, so template field initialisers written in them do not come along.
                if (name.startsWith("<")) {
                    return null;
                }
                return target.visitMethod(access, name, desc, signature, exceptions);
            }
        };
        // Every reference to the template's own name becomes the matched class's, so copied code
        // that uses its own fields and methods reaches the copies; the template's stack map frames
        // are not read.
        reader.accept(new ClassRemapper(members, new SimpleRemapper(reader.getClassName(), targetName)),
                ClassReader.SKIP_FRAMES);
    }

    /**
     * A null result is taken as the class being absent.
     */
    private static byte[] readAgentClass(String internalName) {
        return InlineTemplateManager.getTemplateClassFile(internalName);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NewImplementationTransformationRule)) {
            return false;
        }
        NewImplementationTransformationRule other = (NewImplementationTransformationRule) o;
        // trackMatches plays no part; hashCode uses a subset of the compared fields, so equal
        // rules hash alike.
        return getClassMethodFilter().equals(other.getClassMethodFilter()) && Arrays.equals(interfaces, other.interfaces)
                && Arrays.equals(templates, other.templates);
    }

    @Override
    public int hashCode() {
        return getClassMethodFilter().hashCode() * 31 + Arrays.hashCode(interfaces);
    }
}
