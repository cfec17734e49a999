package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What rewritten JSP pages call in place of a write of a static html chunk that holds the page
 * header or footer. The JSP parsers register one {@link Injector} per such chunk at transformation
 * time and put its id into the page's code; at run time the injector writes the chunk with the
 * end-user-monitoring script in it. When injecting fails, the original chunk is written as it was.
 */
public class EUMMethodInterceptorDelegatorBoot extends BaseMethodInterceptorDelegatorBoot {

    /**
     * Writes a split html chunk with the script between its parts.
     */
    public interface Injector {

        /**
         * @param parentObj         the writer the page writes to
         * @param modifiedHtmlBytes the chunk's bytes when the page writes bytes, else null
         * @param modifiedHtml      the chunk as the page writes it
         * @param parent            the page object
         */
        void injectHeader(Object parentObj, byte[] modifiedHtmlBytes, String modifiedHtml, Object parent);

        void injectFooter(Object parentObj, byte[] modifiedHtmlBytes, String modifiedHtml, Object parent);
    }

    /**
     * Ids are indexes into this list. Nothing ever removes an injector, so an id stays valid for
     * the life of the agent.
     */
    private static final CopyOnWriteArrayList<Injector> INJECTORS = new CopyOnWriteArrayList<Injector>();

    private EUMMethodInterceptorDelegatorBoot() {
    }

    /**
     * Registers an injector for the life of the agent and returns its id.
     */
    public static synchronized int register(Injector injector) {
        // Synchronized, so add and size() pair up; otherwise two registrations could read the same
        // size and get the same id.
        INJECTORS.add(injector);
        return INJECTORS.size() - 1;
    }

    private static Injector getInjector(int id) {
        // A negative or unknown id gives null, and the original chunk is written.
        return id >= 0 && id < INJECTORS.size() ? INJECTORS.get(id) : null;
    }

    public static void safeParseAndInjectHeaderJS(Object writer, String html, Object page, int injectorId) {
        inject(true, writer, null, html, page, injectorId);
    }

    public static void safeParseAndInjectFooterJS(Object writer, String html, Object page, int injectorId) {
        inject(false, writer, null, html, page, injectorId);
    }

    public static void safeParseAndInjectHeaderJS(Object writer, byte[] htmlBytes, String html, Object page,
                                                  int injectorId) {
        inject(true, writer, htmlBytes, html, page, injectorId);
    }

    public static void safeParseAndInjectFooterJS(Object writer, byte[] htmlBytes, String html, Object page,
                                                  int injectorId) {
        inject(false, writer, htmlBytes, html, page, injectorId);
    }

    private static void inject(boolean header, Object writer, byte[] htmlBytes, String html, Object page,
                               int injectorId) {
        // While the delegator is disabled, the injector is skipped and the page gets its original
        // chunk.
        Injector injector = isDisabled() ? null : getInjector(injectorId);
        if (injector != null) {
            try {
                if (header) {
                    injector.injectHeader(writer, htmlBytes, html, page);
                } else {
                    injector.injectFooter(writer, htmlBytes, html, page);
                }
                // Returns only after a successful injection. A failure falls through to the
                // original write.
                return;
            } catch (Throwable t) {
                logWarn("EUM injection failed, writing the original page content", t);
            }
        }
        writeOriginal(writer, htmlBytes, html);
    }

    /**
     * Performs the write that the page held in place of the injection.
     */
    private static void writeOriginal(Object writer, byte[] htmlBytes, String html) {
        try {
            if (htmlBytes != null) {
                // Byte chunks go through write(byte[], String) and string chunks through
                // write(String), matching the write the page held.
                Method write = findMethod(writer.getClass(), "write", byte[].class, String.class);
                write.invoke(writer, htmlBytes, html);
            } else {
                Method write = findMethod(writer.getClass(), "write", String.class);
                write.invoke(writer, html);
            }
        } catch (Throwable t) {
            // The failure is thrown on, with the reflection exception as its cause, so the page's
            // content is not lost silently.
            throw new RuntimeException("Could not write page content to " + writer.getClass().getName(), t);
        }
    }

    private static Method findMethod(Class<?> cls, String name, Class<?>... params) throws NoSuchMethodException {
        // The walk starts at the runtime class and goes up, so declared non-public methods are
        // found; setAccessible lets them be called. getMethod is the fallback for public interface
        // methods, and it throws NoSuchMethodException when none exists.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        return cls.getMethod(name, params);
    }
}
