/*
 * Declares one native call, loading iconv, sqlite3 and xml2 before ShowClientJni.
 */
package com.alrilin.showclient;

public class CShowClient {
	
	public native String startShowClient();
	
	static {  
		System.loadLibrary("iconv");
		System.loadLibrary("sqlite3"); 
		System.loadLibrary("xml2");
		System.loadLibrary("ShowClientJni");
	}

}
