package com.fenvetra.ee.agent.util.log4j;

/**
 * A logger for chatty code such as the controller REST requests, which report every exchange at
 * info level: it hands their info messages to the wrapped agent logger at debug level and passes
 * every other level unchanged.
 */
public class ChattyLogger extends AADLogger {

    private final IADLogger logger;

    public ChattyLogger(IADLogger logger) {
        this.logger = logger;
    }

    /** The level a message of {@code level} is written at. */
    static ADLevel demote(ADLevel level) {
        return level == ADLevel.INFO ? ADLevel.DEBUG : level;
    }

    @Override
    public String getName() {
        return logger.getName();
    }

    @Override
    public ADLevel getLevel() {
        return logger.getLevel();
    }

    @Override
    public void setLevel(ADLevel level) {
        logger.setLevel(level);
    }

    @Override
    public boolean isEnabled(ADLevel level) {
        // Checked at the demoted level, so info messages are built only when the wrapped logger
        // has debug enabled.
        return logger.isEnabled(demote(level));
    }

    @Override
    protected void write(ADLevel level, String msg, Throwable t) {
        // The wrapped logger checks the demoted level again before writing.
        logger.log(demote(level), msg, t);
    }
}
