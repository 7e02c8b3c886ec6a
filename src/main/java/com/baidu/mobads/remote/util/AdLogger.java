/*
 * Log levels differ only by prefix: log and debug print the line bare, while warn and error start
 * it with "W " or "E ". A null argument prints as "null".
 */
package com.baidu.mobads.remote.util;

/**
 * Writes each call as one line to standard output, its arguments joined by spaces.
 */
public final class AdLogger {

	private AdLogger() {
	}

	public static void log(Object... args) {
		print("", args);
	}

	public static void debug(Object... args) {
		print("", args);
	}

	public static void warn(Object... args) {
		print("W ", args);
	}

	public static void error(Object... args) {
		print("E ", args);
	}

	/**
	 * The throwable is printed through its toString as a single argument, so no stack trace is
	 * written.
	 */
	public static void logError(Throwable e) {
		print("E ", e);
	}

	private static void print(String level, Object... args) {
		StringBuilder line = new StringBuilder(level);
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				line.append(' ');
			}
			line.append(args[i]);
		}
		System.out.println(line);
	}
}
