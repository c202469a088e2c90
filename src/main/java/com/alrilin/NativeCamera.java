/*
 * Binds a native photo capture call to the ShineCamera library.
 */
package com.alrilin;

public class NativeCamera {  
	 public native int takePhoto(int width, int height, byte[] imageArray, int ispSel);  
     
	 static {  
		 System.loadLibrary("ShineCamera");  
	 }  
}
