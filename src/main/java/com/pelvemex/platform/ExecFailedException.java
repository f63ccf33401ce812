/*
 * A command that could not be started comes through the first constructor with its cause; one that
 * ran and failed comes through the second.
 */
package com.pelvemex.platform;

import com.pelvemex.util.PelvemexException;

/**
 * Checked. Thrown when a system command cannot be run or exits with a non-zero value; the message
 * then carries the command's stderr.
 */
public class ExecFailedException extends PelvemexException {

    /**
     * When the first constructor is used, exitValue stays 0 and output stays null. Neither field
     * has a getter here.
     */
    private int exitValue;
    private String output;

    public ExecFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The exit value and stdout of the failed command travel with its stderr message.
     */
    public ExecFailedException(String stderrMsg, int exitValue, String output) {
        super(stderrMsg);
        this.exitValue = exitValue;
        this.output = output;
    }
}
