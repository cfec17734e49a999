package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.agent.util.io.Console;

import java.io.PrintStream;

/**
 * The logger {@link ADLoggerFactory} hands out before Log4j 2 is in use: info and above go to the
 * agent console; debug and trace only when the system property
 * {@value com.fenvetra.ee.util.logging.SysOutLogger#DEBUG_PROPERTY} is "true".
 */
class ConsoleADLogger extends AADLogger {

    private final String name;
    private volatile ADLevel level;

    ConsoleADLogger(String name) {
        this.name = name;
        this.level = Boolean.getBoolean(com.fenvetra.ee.util.logging.SysOutLogger.DEBUG_PROPERTY) ? ADLevel.TRACE : ADLevel.INFO;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ADLevel getLevel() {
        return level;
    }

    @Override
    public void setLevel(ADLevel level) {
        this.level = level;
    }

    @Override
    public boolean isEnabled(ADLevel level) {
        // OFF is never written. Example: at level INFO, WARN passes (WARN >= INFO) and DEBUG does
        // not.
        return level != ADLevel.OFF && level.compareTo(this.level) >= 0;
    }

    @Override
    protected void write(ADLevel level, String msg, Throwable t) {
        PrintStream out = Console.out();
        // The stream is locked so that a message and its stack trace stay together when threads
        // log at the same time.
        synchronized (out) {
            out.println(level + " " + name + " - " + msg);
            if (t != null) {
                t.printStackTrace(out);
            }
        }
    }
}
