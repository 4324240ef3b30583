/*
 * Writes Android info, debug and error log lines with a caller-location prefix, and builds that
 * prefix from the stack of whoever calls getFileLineMethod.
 */
package com.jalvotec.guardservice.util;

import android.util.Log;

public class MyTrace {

	/**
	 * The location and the message are joined with one space under the given tag.
	 */
	public static void i(String tag, String fileLineMethod, String msg) {
		Log.i(tag, fileLineMethod + " " + msg);
	}

	public static void d(String tag, String fileLineMethod, String msg) {
		Log.d(tag, fileLineMethod + " " + msg);
	}

	public static void e(String tag, String fileLineMethod, String msg) {
		Log.e(tag, fileLineMethod + " " + msg);
	}

	public static String getFileLineMethod() { //调用者的文件、行号和方法
		// Element 0 is getFileLineMethod itself, so element 1 is its direct caller; called through
		// a helper, it would report the helper.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		// Gives text such as "[Foo.java:12 run]".
		return "[" + caller.getFileName() + ":" + caller.getLineNumber() + " " + caller.getMethodName() + "]";
	}
}
