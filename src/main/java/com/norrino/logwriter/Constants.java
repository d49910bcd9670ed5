/*
 * Holds the intent action and extra key strings that LogWriterReceiver matches and reads.
 */
package com.norrino.logwriter;

public class Constants {
	public static final String ACTION_COMMAND = "com.norrino.logwriter.COMMAND";
	public static final String EXTRA_ENABLED = "com.norrino.logwriter.EXTRA_ENABLED";
	public static final String EXTRA_PATH = "com.norrino.logwriter.EXTRA_PATH";
}
