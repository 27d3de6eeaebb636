/*
 * Wraps android.util.Log behind one threshold, LOG_LEVEL. Each call logs only when the threshold
 * is at or below the call's level. The trace helpers write to the "TRACE_APP" tag. Each message
 * starts with the current thread id, a marker, and the line, file or class, and method taken from
 * a stack frame.
 */
package jp.ixsavel.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.ixsavel.data.constant.ApplicationConst;

public class LogUtil {
	/**
	 * The Log constants are DEBUG 3 and INFO 4. A release build sets 4, so e, w and i pass while d
	 * and the trace helpers, which check 4 <= 3, are dropped.
	 */
	private static int LOG_LEVEL = ApplicationConst.IS_DEBUG ? Log.DEBUG : Log.INFO;
	
	/**
	 * error log
	 */
	public static void e(String LOG_TAG, String message) {
		if (LOG_LEVEL <= Log.ERROR) {
			Log.e(LOG_TAG, message);
		}
	}
	
	/**
	 * error log
	 */
	public static void e(String LOG_TAG, String message, Throwable tr) {
		if (LOG_LEVEL <= Log.ERROR) {
			Log.e(LOG_TAG, message, tr);
		}
	}
	
	/**
	 * warn log
	 */
	public static void w(String LOG_TAG, String message) {
		if (LOG_LEVEL <= Log.WARN) {
			Log.w(LOG_TAG, message);
		}
	}
	
	/**
	 * warn log
	 */
	public static void w(String LOG_TAG, String message, Throwable tr) {
		if (LOG_LEVEL <= Log.WARN) {
			Log.w(LOG_TAG, message, tr);
		}
	}
	
	/**
	 * info log
	 */
	public static void i(String LOG_TAG, String message) {
		if (LOG_LEVEL <= Log.INFO) {
			Log.i(LOG_TAG, message);
		}
	}
	
	/**
	 * info log
	 */
	public static void i(String LOG_TAG, String message, Throwable tr) {
		if (LOG_LEVEL <= Log.INFO) {
			Log.i(LOG_TAG, message, tr);
		}
	}
	
	/**
	 * debug log
	 */
	public static void d(String LOG_TAG, String message) {
		if (LOG_LEVEL <= Log.DEBUG) {
			Log.d(LOG_TAG, message);
		}
	}
	
	/**
	 * debug log
	 */
	public static void d(String LOG_TAG, String message, Throwable tr) {
		if (LOG_LEVEL <= Log.DEBUG) {
			Log.d(LOG_TAG, message, tr);
		}
	}
	
	/**
	 * verbose log
	 */
	public static void v(String LOG_TAG, String message) {
		if (LOG_LEVEL <= Log.VERBOSE) {
			Log.v(LOG_TAG, message);
		}
	}
	
	/**
	 * verbose log
	 */
	public static void v(String LOG_TAG, String message, Throwable tr) {
		if (LOG_LEVEL <= Log.VERBOSE) {
			Log.v(LOG_TAG, message, tr);
		}
	}
	
//  mark methods
	
	private static final String TAG_TRACE = "TRACE_APP";
	private static final String TAG_ROUTE = "\tRoute:";
	/**
	 * tag : Route
	 */
	public static void mins() {
		if (LOG_LEVEL <= Log.DEBUG) {
    		// Frame 3 skips the frames of getStackTrace and of this helper itself, so it names the
    		// caller on Android's runtime. The output looks like
    		// "12\tRoute:45.MainActivity.java.onCreate".
    		Log.d(TAG_TRACE, Thread.currentThread().getId() + TAG_ROUTE + Thread.currentThread().getStackTrace()[3].getLineNumber() + "." + Thread.currentThread().getStackTrace()[3].getFileName() + "." + Thread.currentThread().getStackTrace()[3].getMethodName());
    	}
    }
    
	private static final String TAG_MIN = "\tMin  :";
	/**
	 * tag : Min
	 */
    public static void min(){
    	if (LOG_LEVEL <= Log.DEBUG) {
    		Log.d(TAG_TRACE, Thread.currentThread().getId() + TAG_MIN + Thread.currentThread().getStackTrace()[3].getLineNumber() + "." + Thread.currentThread().getStackTrace()[3].getFileName() + "." + Thread.currentThread().getStackTrace()[3].getMethodName());
    	}
    }
    
    private static final String TAG_MOUT = "\tMout :";
    /**
     * tag : Mout
     */
    public static void mout(){
    	if (LOG_LEVEL <= Log.DEBUG) {
    		Log.d(TAG_TRACE, Thread.currentThread().getId() + TAG_MOUT + Thread.currentThread().getStackTrace()[3].getLineNumber() + "." + Thread.currentThread().getStackTrace()[3].getFileName() + "." + Thread.currentThread().getStackTrace()[3].getMethodName());
    	}
    }
    
    /**
     * tag : Mrt
     */
    public static void mrt(String msg){
    	if (LOG_LEVEL <= Log.DEBUG) {
    		// Unlike the helpers above, this one reports the class name instead of the file name
    		// and appends msg.
    		Log.d(TAG_TRACE, Thread.currentThread().getId() + TAG_ROUTE + Thread.currentThread().getStackTrace()[3].getLineNumber() + "." 
    				+ Thread.currentThread().getStackTrace()[3].getClassName() + "." + Thread.currentThread().getStackTrace()[3].getMethodName() + " " + msg);
    	}
    }
    
    /**
     * tag : Mrt
     */
    public static void pmrt(String msg, int n){
    	if (LOG_LEVEL <= Log.DEBUG) {
    		// n picks the frame to report. For example, 4 reports the caller's caller, and an
    		// index past the stack's end throws ArrayIndexOutOfBoundsException.
    		Log.d(TAG_TRACE, Thread.currentThread().getId() + TAG_ROUTE + Thread.currentThread().getStackTrace()[n].getLineNumber() + "." 
    				+ Thread.currentThread().getStackTrace()[n].getClassName() + "." + Thread.currentThread().getStackTrace()[n].getMethodName() + " " + msg);
    	}
    }
    
    /**
     * tag : Md
     */
    private static final String TAG_DATA = "\tData :";
    public static void md(String msg){
    	if (LOG_LEVEL <= Log.DEBUG) {
    		Log.d(TAG_TRACE, Thread.currentThread().getId() + TAG_DATA + Thread.currentThread().getStackTrace()[3].getLineNumber() + "." 
    				+ Thread.currentThread().getStackTrace()[3].getFileName() + "." + Thread.currentThread().getStackTrace()[3].getMethodName() + " " + msg);	
    	}
    }
    
    /**
     * tag : Me
     */
    private static final String TAG_ERROR = "\tError :";
    public static void me(Throwable e){
    	if (LOG_LEVEL <= Log.ERROR) {
    		// Gated on ERROR, so it passes in both builds. It writes through Log.d, appending the
    		// full stack trace of e.
    		Log.d(TAG_TRACE, Thread.currentThread().getId() + TAG_ERROR + Thread.currentThread().getStackTrace()[3].getLineNumber() + "." 
    				+ Thread.currentThread().getStackTrace()[3].getFileName() + "." + Thread.currentThread().getStackTrace()[3].getMethodName() + 
    				" " + getStackTraceString(e));
    	}
    }
    
    /**
     * A null throwable gives "". Otherwise the trace printStackTrace would write is captured into
     * a string.
     */
    private static String getStackTraceString(Throwable t) {
        String stackTraceString = "";

        if (t != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            stackTraceString = sw.getBuffer().toString();
        }
        return stackTraceString;
    }
}
