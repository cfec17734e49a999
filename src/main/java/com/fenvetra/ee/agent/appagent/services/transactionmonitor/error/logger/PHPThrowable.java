package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * An exception reported by a native agent: it carries the native class name, message and the
 * number of times the agent saw it, and the stack trace the agent sent.
 */
public class PHPThrowable extends Throwable
{
    private static final long serialVersionUID = 1L;

    private final String className;
    private final int count;

    public PHPThrowable(String className, PHPThrowable cause, String message, int count)
    {
        // The cause is a PHPThrowable too, so the whole chain keeps the native class names.
        super(message, cause);
        this.className = className;
        this.count = count;
    }

    public String getClassName()
    {
        return className;
    }

    public int getCount()
    {
        return count;
    }

    @Override
    public String toString()
    {
        String message = getMessage();
        // Uses the native class name in place of the Java one, e.g. "Exception: boom"; a null
        // message gives just the class name.
        return message != null ? className + ": " + message : className;
    }
}
