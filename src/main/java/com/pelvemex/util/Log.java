/*
 * log4j writer for a fixed set of messages. Each Message constant pairs a severity with a format
 * pattern. log picks the log4j level from the severity and writes the constant's name, followed by
 * the filled-in text, to the "util" logger. backtrace turns a throwable into text that can be
 * passed as one of those arguments.
 */
package com.pelvemex.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Writes the messages of this enum through log4j, each with its own severity and text.
 */
public class Log {
    private static final Logger logger = Logger.getLogger("util");

    /**
     * Each text is a String.format pattern that the arguments of log fill in, in their order.
     */
    public enum Message {
        EXEC_RETURNED_AN_ERROR(SeverityType.WARNING, "Command '%s' exited with value %s: %s"),
        SUCCESSFUL_EXEC_HAD_WARNINGS(SeverityType.WARNING, "Command '%s' succeeded with warnings: %s"),
        UNEXPECTED_EXCEPTION_DURING_EXEC(SeverityType.ERROR, "Unexpected exception running command '%s': %s"),
        INSERT_SOURCE_FIELD_TRUNCATED(SeverityType.WARNING, "Source field for table %s truncated: '%s' is longer than %s characters"),
        ALERT_SVC_LOAD_POLICY_FILES_FAILED(SeverityType.ERROR, "Alert service failed to load the alert policy files: %s");

        private SeverityType severity;
        private String text;

        Message(SeverityType severity, String text) {
            this.severity = severity;
            this.text = text;
        }
    }

    public static void log(Message message, Object... args) {
        // ERROR maps to the log4j ERROR level; every other severity, which means WARNING, maps to
        // WARN.
        Level level = (message.severity == SeverityType.ERROR) ? Level.ERROR : Level.WARN;
        // For example, EXEC_RETURNED_AN_ERROR with ("ls", 2, "not found") logs
        // "EXEC_RETURNED_AN_ERROR: Command 'ls' exited with value 2: not found". Too few arguments
        // make String.format throw.
        logger.log(level, message.name() + ": " + String.format(message.text, args));
    }

    /**
     * Returns the stack trace of the throwable as text.
     */
    public static String backtrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
