/*
 * Static front end for logging: each level has four overloads, plain or formatted and with or
 * without a group, all funnelling into log and then AxUtils.safeLog, which writes to logcat and,
 * once the native libraries are loaded, to the native logger. Overloads without a group log under
 * Dialer.
 */
package com.belneza.connect.jni.ax;

import android.util.Log;

public final class AxLog {

	/**
	 * Group ids mirror AxUtils.eDbgLogGroup values; 8 to 13 are written as literals that equal
	 * those constants.
	 */
	public static final int CallControl = AxUtils.eDbgLogGroupCallControl;
	public static final int Dialer = AxUtils.eDbgLogGroupDialer;
	public static final int CommMgr = AxUtils.eDbgLogGroupCommMgr;
	public static final int TransMgr = AxUtils.eDbgLogGroupTransMgr;
	public static final int ConfigMgr = AxUtils.eDbgLogGroupConfigMgr;
	public static final int FPDataMgr = AxUtils.eDbgLogGroupFPDataMgr;
	public static final int Directory = AxUtils.eDbgLogGroupDirectory;
	public static final int Common = AxUtils.eDbgLogGroupCommon;
	public static final int DVIA = 8;
	public static final int DVIStrongAPPlusAlgorithm = 9;
	public static final int StrongCellWeakAPAlgorithm = 10;
	public static final int Presence = 11;
	public static final int RASTTunnl = 12;
	public static final int CAS = 13;	
	
	/**
	 * A lone string binds to this non-varargs overload, so it is logged as is and a '%' in it is
	 * not read as a format specifier.
	 */
	public static void d(String message)
	{
		d(AxLog.Dialer, message);
	}
	
	public static void d(String format, Object ... args)
	{
		d(AxLog.Dialer, format, args);
	}
	
	public static void d(int group, String message)
	{
		// Level numbers follow AxUtils: 8 debug, 4 info, 2 warning, 1 error, 0 fatal.
		log(8, group, message);
	}
	
	public static void d(int group, String format, Object ... args)
	{
		log(8, group, format, args);
	}

	public static void i(String message)
	{
		i(AxLog.Dialer, message);
	}
	
	public static void i(String format, Object ... args)
	{
		i(AxLog.Dialer, format, args);
	}
	
	public static void i(int group, String message)
	{
		log(4, group, message);
	}
	
	public static void i(int group, String format, Object ... args)
	{
		log(4, group, format, args);
	}

	public static void w(String message)
	{
		w(AxLog.Dialer, message);
	}
	
	public static void w(String format, Object ... args)
	{
		w(AxLog.Dialer, format, args);
	}
	
	public static void w(int group, String message)
	{
		log(2, group, message);
	}
	
	public static void w(int group, String format, Object ... args)
	{
		log(2, group, format, args);
	}

	public static void e(String message)
	{
		e(AxLog.Dialer, message);
	}
	
	public static void e(String format, Object ... args)
	{
		e(AxLog.Dialer, format, args);
	}
	
	public static void e(int group, String message)
	{
		log(1, group, message);
	}
	
	public static void e(int group, String format, Object ... args)
	{
		log(1, group, format, args);
	}

	public static void fatal(String message)
	{
		fatal(AxLog.Dialer, message);
	}
	
	public static void fatal(String format, Object ... args)
	{
		fatal(AxLog.Dialer, format, args);
	}
	
	public static void fatal(int group, String message)
	{
		// safeLog has no logcat case for 0, so fatal messages appear in logcat at warning priority
		// while the native logger still receives level 0.
		log(0, group, message);
	}
	
	public static void fatal(int group, String format, Object ... args)
	{
		log(0, group, format, args);
	}
	
	public static void log(int level, int group, String format, Object ... args)
	{
		// String.format throws an IllegalFormatException when arguments do not fit the format,
		// before anything is logged.
		log(level, group, String.format(format, args));
	}		
	
	public static void log(int level, int group, String message)
	{
		AxUtils.safeLog(level, group, message);
	}
	
	public static String getStackTraceString(Throwable e)
	{
		return Log.getStackTraceString(e);
	}
	
	public static String getExceptionString(String msg, Throwable e)
	{
		// Example result: "Save failed type=java.io.IOException message=null StackTrace:\n..." for
		// a throwable without a message.
		return String.format("%s type=%s message=%s StackTrace:\n%s\n", msg, e.getClass().getName(), (e.getMessage() != null) ? e.getMessage() : "null", getStackTraceString(e));
	}

	public static void exception(Throwable e)
	{
		exception("Unexpected exception.", e);
	}
	
	public static void exception(String msg, Throwable e)
	{
		 // Exceptions go out at error level in the Dialer group.
		 AxLog.e(getExceptionString(msg, e));
	}
}
