/*
 * Declares a native RTC time setter backed by the jni_rtc library.
 */
package com.alrilin.timingboot;

public class TimingBootUtils { 
	public native int setRtcTime(String time);
 
    static { 
    	System.loadLibrary("jni_rtc");
    } 
}
