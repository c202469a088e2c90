/*
 * Declares native screen on/off and shutdown calls from A64Utility.
 */
package com.alrilin.utilitylib;

public class A64Utility {
	public native int CloseScreen();
	public native int OpenScreen();
    public native int Shutdown(); 
 
    static {  
    	System.loadLibrary("A64Utility");
    } 
}
