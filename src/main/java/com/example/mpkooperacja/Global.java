/*
 * Static state shared across the app's screens.
 */
package com.example.mpkooperacja;

import android.os.Handler;

public class Global {
    public static int currentapiVersion;
	public static String urlToMini = "";
	public static String NmeToMini = "";
	public static String myDateFormat="yyyy-MM-dd HH:mm:ss";
	
	public static final TestHandler mHandler = new TestHandler();
	public static boolean loginPwd = false;
	public static boolean loginPwd2 = false;

	//Debug
	public static int LOGLEVEL=0;
	/**
	 * Computed once when the class loads from LOGLEVEL 0, so every flag starts false; later
	 * changes to LOGLEVEL do not update them.
	 */
	public static boolean ERROR = LOGLEVEL > 0;
	public static boolean WARN = LOGLEVEL > 1;
	public static boolean INFO = LOGLEVEL > 2; 
	public static boolean DEBUG = LOGLEVEL > 3; 
	public static boolean ASSERT = LOGLEVEL > 4; 
	public static boolean VERBOSE = LOGLEVEL > 5; 

	/**
	 * Index of the row whose quantity field takes focus.
	 */
	public static int elementtofocus=-1;

	public static class TestHandler extends Handler {}
}
