package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.AComplexClassMethodFilter;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Replaces a text in the string constants that the matched methods load, for example a package
 * name in a host's list of packages that it exposes to its applications.
 */
public class StringReplacementTransformationRule extends AClassTransformationRule {

    private final String target;
    private final String replacement;

    public StringReplacementTransformationRule(ClassMethodFilter classMethodFilter, String target, String replacement) {
        super(classMethodFilter);
        this.target = target;
        this.replacement = replacement;
    }

    /**
     * A filter that names no methods stands for the whole class here, constructors and static
     * initialiser included, since that is where such constants are usually loaded.
     */
    private boolean isWholeClass() {
        // Only a complex filter can stand for the whole class; any other filter goes by its method
        // match.
        return getClassMethodFilter() instanceof AComplexClassMethodFilter
                && ((AComplexClassMethodFilter) getClassMethodFilter()).isWholeClass();
    }

    /**
     * The constant as the rewritten code loads it.
     */
    public String replace(String constant) {
        // Every occurrence, taken literally and not as a pattern: with target "a" and replacement
        // "x", "a.b.a" becomes "x.b.x".
        return constant.replace(target, replacement);
    }

    @Override
    public ClassVisitor wrapClassVisitor(ClassVisitor next, ClassInfo classInfo) {
        return new RuleMethodsVisitor(next, this, classInfo) {
            @Override
            protected boolean matchMethod(MethodInfo methodInfo) {
                return isWholeClass() || super.matchMethod(methodInfo);
            }

            @Override
            protected MethodVisitor wrapMethod(MethodVisitor mv, int access, String name, String desc) {
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitLdcInsn(Object value) {
                        // Only constants pushed by LDC change; a static final field's
                        // ConstantValue and strings in annotations stay as they are, and
                        // non-string constants pass through.
                        super.visitLdcInsn(value instanceof String ? replace((String) value) : value);
                    }
                };
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StringReplacementTransformationRule)) {
            return false;
        }
        StringReplacementTransformationRule other = (StringReplacementTransformationRule) o;
        return getClassMethodFilter().equals(other.getClassMethodFilter()) && target.equals(other.target)
                && replacement.equals(other.replacement);
    }

    @Override
    public int hashCode() {
        // The replacement is compared in equals but left out of the hash; equal rules still hash
        // alike.
        return getClassMethodFilter().hashCode() * 31 + target.hashCode();
    }
}
