package com.example.mpkooperacja;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Opens a connection to the firm's SQL Server with the jTDS driver. The address, user and
 * password come from the settings; MainActivity hands them on each time its screen comes to the
 * front, so a change made on the settings screen counts from the next query on.
 */
public class ConnectionClass {
	private static final String TAG = "MPS";
	private static String url = "";
	private static String user = "";
	private static String password = "";

	/**
	 * The values go into static fields, so every ConnectionClass, old or new, connects with the
	 * latest ones read.
	 */
	public static void readSettings(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		url = prefs.getString(ctx.getString(R.string.prefKeyDbUrl), ctx.getString(R.string.prefKeyDbUrl_def_val));
		user = prefs.getString(ctx.getString(R.string.prefKeyDbUser), ctx.getString(R.string.prefKeyDbUser_def_val));
		password = prefs.getString(ctx.getString(R.string.prefKeyDbPassword), ctx.getString(R.string.prefKeyDbPassword_def_val));
	}

	/**
	 * Returns a new connection, or null when the server can't be reached.
	 */
	public Connection CONN() {
		Connection conn = null;
		try {
			// Loading the class registers jTDS with DriverManager. Any failure here or in
			// connecting, including a missing driver class, is only logged, and the caller gets
			// null.
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			conn = DriverManager.getConnection(url, user, password);
		} catch (Exception e) {
			Log.e(TAG, "CONN", e);
		}
		return conn;
	}
}
