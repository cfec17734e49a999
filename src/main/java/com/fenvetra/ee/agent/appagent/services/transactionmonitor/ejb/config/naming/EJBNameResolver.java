package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Names an EJB 3 bean from its class: the "name" of its @Stateless, @Stateful, @Singleton or
 * @MessageDriven annotation (javax or jakarta) when set, else the bean class's simple name.
 * Container proxies and generated subclasses are named after the application's class.
 */
public final class EJBNameResolver {

    private static final String[] BEAN_ANNOTATIONS = {"Stateless", "Stateful", "Singleton", "MessageDriven"};

    private EJBNameResolver() {
    }

    public static String getEJB30Name(Object bean) {
        if (bean == null) {
            return null;
        }
        Class<?> beanClass = bean.getClass();
        // Climbs past generated classes to the first one that is not generated. It stops below
        // Object, so a generated class directly under Object keeps its own name.
        while (isGenerated(beanClass) && beanClass.getSuperclass() != null && beanClass.getSuperclass() != Object.class) {
            beanClass = beanClass.getSuperclass();
        }
        for (Annotation annotation : beanClass.getAnnotations()) {
            Class<? extends Annotation> type = annotation.annotationType();
            if (!isBeanAnnotation(type)) {
                continue;
            }
            try {
                // The name is read reflectively, so javax and jakarta annotations are handled the
                // same way without either type being referenced.
                Method nameMethod = type.getMethod("name");
                Object name = nameMethod.invoke(annotation);
                // An empty name counts as unset: the next bean annotation is tried, and then the
                // simple name is used.
                if (name instanceof String && !((String) name).isEmpty()) {
                    return (String) name;
                }
            } catch (Exception e) {
                // an annotation without a readable name falls back to the class name
            }
        }
        return beanClass.getSimpleName();
    }

    private static boolean isBeanAnnotation(Class<? extends Annotation> type) {
        String pkg = type.getPackage() == null ? "" : type.getPackage().getName();
        // Only the two EJB packages count. An annotation with the same simple name from any other
        // package is ignored.
        if (!pkg.equals("javax.ejb") && !pkg.equals("jakarta.ejb")) {
            return false;
        }
        for (String name : BEAN_ANNOTATIONS) {
            if (name.equals(type.getSimpleName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isGenerated(Class<?> c) {
        String name = c.getName();
        return name.contains("$$") || name.contains("$Proxy") || name.contains("_$$_") || name.contains("$ByteBuddy");
    }
}
