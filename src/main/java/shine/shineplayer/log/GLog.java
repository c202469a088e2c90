/*
 * Writes Android log lines tagged with the calling class, method and line number. The level
 * methods pass the message to outLog, which reads the caller from a fresh stack trace and sends
 * one formatted line to the matching Log method under a single tag. The overloads that take a
 * Throwable also print its stack trace separately.
 */
package shine.shineplayer.log;

import android.util.Log;

import java.io.FileOutputStream;
import java.util.regex.Pattern;

import shine.shineplayer.InfoUtil;

/*
 * 日志输出
 */
public class GLog {

	public static final boolean ENABLE_LOG_DEBUG = true;
	public static final boolean ENABLE_LOG_DEBUG_SPEED = false;

	private static FileOutputStream fileOutputStream;
	private static final String path = InfoUtil.localMainDir + "logs.txt";

	private final static String TAG = "ShineMedia";
	private static final String ENTER_TAG = " <";
	private static final String EXIT_TAG = " >";

	enum LogLevel {
		LOG_LEVEL_ERROR, LOG_LEVEL_WARNING, LOG_LEVEL_INFO, LOG_LEVEL_DEBUG, LOG_LEVEL_VERBOSE
	};

	/**
	 * Greedy match up to the last dot, so removing it leaves the simple class name. For example,
	 * a.b.Foo becomes Foo, and a.b.Foo$Bar becomes Foo$Bar.
	 */
	private final static Pattern PKGPATTERN = Pattern.compile(".*\\.");

	private static void outLog(LogLevel logLevel, String msg) {
		StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
		// Index 0 is outLog, 1 is the public wrapper and 2 is the wrapper's caller. This holds
		// only when the wrapper calls outLog directly; through debugSpeed, index 2 is debugSpeed
		// itself.
		StackTraceElement trace = stackTraceElements[2];
		String fileName = trace.getClassName();
		fileName = PKGPATTERN.matcher(fileName).replaceAll("");
		String methodName = trace.getMethodName();
		int line = trace.getLineNumber();
		switch (logLevel) {
		case LOG_LEVEL_ERROR:
			Log.e(TAG, fileName + "." + methodName + "(" + line + "):" + msg);
			break;

		case LOG_LEVEL_WARNING:
			Log.w(TAG, fileName + "." + methodName + "(" + line + "):" + msg);
			break;
		case LOG_LEVEL_INFO:
			Log.i(TAG, fileName + "." + methodName + "(" + line + "):" + msg);
			break;
		case LOG_LEVEL_DEBUG:
			Log.d(TAG, fileName + "." + methodName + "(" + line + "):" + msg);
			break;
		case LOG_LEVEL_VERBOSE:
			Log.v(TAG, fileName + "." + methodName + "(" + line + "):" + msg);
			break;
		}
	}

	public static final void trace(String message) {
		outLog(LogLevel.LOG_LEVEL_DEBUG, message);
	}

	public static final void enter(String message) {
		outLog(LogLevel.LOG_LEVEL_DEBUG, message + ENTER_TAG);
	}

	public static final void exit(String message) {
		outLog(LogLevel.LOG_LEVEL_DEBUG, message + EXIT_TAG);
	}

	public static final void debug(String message) {
		outLog(LogLevel.LOG_LEVEL_DEBUG, message);
	}

	public static final void checkIf(String message) {
		outLog(LogLevel.LOG_LEVEL_DEBUG, message);
	}

	public static final void info(String message) {
		outLog(LogLevel.LOG_LEVEL_INFO, message);
	}

	public static final void warning(String message) {
		outLog(LogLevel.LOG_LEVEL_WARNING, message);
	}

	public static final void warning(String message, Throwable t) {
		outLog(LogLevel.LOG_LEVEL_WARNING, message);
		// The stack trace goes to standard error, not into the tagged log line above.
		t.printStackTrace();
	}

	public static final void error(String message) {
		outLog(LogLevel.LOG_LEVEL_ERROR, message);
	}

	public static final void error(String message, Throwable t) {
		outLog(LogLevel.LOG_LEVEL_ERROR, message);
		t.printStackTrace();
	}

	public static final void debugSpeed(String message) {
		// This is a compile-time false constant, so these messages are dropped unless the flag is
		// changed.
		if (ENABLE_LOG_DEBUG_SPEED) {
			GLog.error(message);
		}
	}

}
