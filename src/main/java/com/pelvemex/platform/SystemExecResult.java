/*
 * Holds the exit value, output, stderr text and command string of one exec call; the fields have
 * package access, so only code in this package can set them.
 */
package com.pelvemex.platform;

/**
 * Class used to contain the detailed results
 * of an exec call.
 *
 */
public class SystemExecResult {
	int exitValue = 0;
	String output = null;
	String stderrMsg = null;
	String cmdAsString = null;

	public int getExitValue() {
		return exitValue;
	}

	public String getOutput() {
		return output;
	}

	public String getStdErrorMsg() {
		return stderrMsg;
	}

	/**
	 * Unset strings print as "null", and cmdAsString is shown only here because it has no getter.
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("exitValue=");
		buf.append(exitValue);

		buf.append(", cmdAsString=");
		buf.append(cmdAsString);

		buf.append(", output=");
		buf.append(output);

		buf.append(", stderrMsg=");
		buf.append(stderrMsg);

		return buf.toString();
	}
}
