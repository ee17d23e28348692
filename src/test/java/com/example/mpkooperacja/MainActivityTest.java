/*
 * Drives MainActivity under Robolectric through the whole job: badge scan, cooperant, ZP scan,
 * operation, order and detail pieces, then sending, editing, cancelling, the idle reset, leaving
 * the app and the settings and update menu. setUp empties the in-memory H2 database, points the
 * app's address setting at it and seeds cooperants, operations, production orders, details and the
 * open order ZK1 before it starts the activity, so the activity reads that address when it
 * resumes. Each scan is the scanner's barcode broadcast followed by idling the main looper, so the
 * receiver's work has run before anything is checked. Helpers read the list adapter as text, tap
 * rows, answer the latest dialog and check the written rows through their own JDBC connections.
 */
package com.example.mpkooperacja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import sqlserver.SqlServer;

/**
 * The app's jobs through MainActivity as Robolectric starts it, against the SQL Server stand-in;
 * scans come as the scanner's broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Scanning this puts 123 in the employee field and in the header as "nrPR:123"; the similar
	 * "123;ABC;GP" is not taken as a badge.
	 */
	static final String BADGE = "123;AB;GP";
	/**
	 * Both are seeded in V01_BZR_98002 and ZP_TEST: ZP1 has D1 in OP1 and OP2, D2 in OP1 and D4 in
	 * OP3, while ZP2 has only D3 in OP1.
	 */
	static final String ZP1 = "ZP00000000000000000000000000000001", ZP2 = "ZP00000000000000000000000000000002";
	static final String ART = "ART0000000000000000000000000000001";
	static final String ZK = "ZK1";
	/**
	 * With IFEXISTS=TRUE, H2 refuses to open a database that doesn't exist yet, so every
	 * connection to this address fails and CONN returns null.
	 */
	static final String OUT_OF_REACH = "jdbc:h2:mem:brak;IFEXISTS=TRUE";

	Application app;
	ActivityController<MainActivity> controller;
	/**
	 * setDbUrl pauses and resumes this same activity, so it keeps its state across an address
	 * change.
	 */
	MainActivity a;
	/** The stand-in's address, as the setting holds it. */
	String dbUrl;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// start drops every object and reruns the schema, so each test begins with empty tables in
		// the same named in-memory database.
		dbUrl = SqlServer.start();
		// The address is written before the activity is built, because the activity reads the
		// settings when it resumes inside setup().
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.prefKeyDbUrl), dbUrl)
				.putString(app.getString(R.string.prefKeyDbUser), "").commit();
		// K2's short name is empty, so the list shows its full name, "Kooperant Beta".
		sql("INSERT INTO V01_BZR_98028 VALUES ('K1','Kooperant Alfa','Alfa'),('K2','Kooperant Beta',''),('K3','Gamma',NULL)");
		// K3's only row has 1 in its last column, and K3 never appears in the cooperant list,
		// unlike K1 and K2, whose rows have 0.
		sql("INSERT INTO V01_BZR_98042 VALUES ('a','K1','OP1',0),('b','K1','OP2',0),('c','K2','OP2',0),('d','K3','OP3',1)");
		sql("INSERT INTO V01_BZR_98004 VALUES ('OP1','Cynkowanie'),('OP2','Malowanie'),('OP3','Hartowanie')");
		// The last column gives each ZP's piece count, which becomes the limit of a detail whose
		// ZP_TEST value is 0: 8 for ZP1 and 5 for ZP2.
		sql("INSERT INTO V01_BZR_98002 VALUES (?,1001,8),(?,1002,5)", ZP1, ZP2);
		// For D1 in OP1 of ZP1 the last value is 10, and the 4 pieces already in ZK1 leave a limit
		// of 6; D4 belongs to OP3, which only K3 offers.
		sql("INSERT INTO ZP_TEST VALUES (?,'D1','OP1','DZ',10),(?,'D2','OP1','DZ',0),(?,'D1','OP2','DZ',0),(?,'D3','OP1','DZ',0),(?,'D4','OP3','DZ',2)",
				ZP1, ZP1, ZP1, ZP2, ZP1);
		sql("INSERT INTO V01_BZR_98003 VALUES ('D1','RYS-1','Wspornik','DZ'),('D3','RYS-3','Tulejka','DZ')");
		// D2 appears only in this table, yet it is listed as RYS-2, so details are looked up in
		// both tables.
		sql("INSERT INTO V01_BZR_98009 VALUES ('D2','ART-D2','RYS-2','Blacha')");
		sql("INSERT INTO V01_BZR_98050 VALUES (?,2025,7,0,'K1',NULL,'',1)", ZK);
		// R1 holds 4 pieces of D1, OP1 and ZP1 in ZK1. The limits are computed from it, and
		// edit_openOrder_replacesPieces changes it.
		sql("INSERT INTO V01_BZR_98051 VALUES ('R1',?,?,'OP1','D1',4,0,NULL,'','1')", ZK, ZP1);
		// setup() takes the activity through create, start and resume, so the receiver is
		// registered and the scanner claimed.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		a = controller.get();
	}

	/**
	 * Each call opens its own connection to the shared database; DB_CLOSE_DELAY=-1 in
	 * SqlServer.URL keeps the data after the connection closes. The values bind to the ? marks in
	 * order, starting at 1.
	 */
	static void sql(String query, Object... values) throws Exception {
		Connection con = DriverManager.getConnection(SqlServer.URL + ";SCHEMA=DBO");
		PreparedStatement st = con.prepareStatement(query);
		for (int i = 0; i < values.length; i++)
			st.setObject(i + 1, values[i]);
		st.execute();
		con.close();
	}

	/**
	 * Each row joins its columns with commas, and NULL comes out as "null"; for example, a new
	 * order gives "1,K1,123,{oid}".
	 */
	static List<String> rows(String query) throws Exception {
		Connection con = DriverManager.getConnection(SqlServer.URL + ";SCHEMA=DBO");
		ResultSet rs = con.createStatement().executeQuery(query);
		List<String> res = new ArrayList<String>();
		while (rs.next()) {
			String row = rs.getString(1);
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
				row += "," + rs.getString(i);
			res.add(row);
		}
		con.close();
		return res;
	}

	/**
	 * Driver of jdbc:zerwane:, H2 behind it, whose connection drops once a row is read: each later
	 * isLast or next of that result fails, and past 20 failures the loop that calls them is taken
	 * to run for ever.
	 */
	static class DroppingDriver implements Driver {
		/**
		 * These counts are shared by every result set of the driver instance. After the first next
		 * anywhere, every later isLast or next call fails.
		 */
		int rowsRead, failures;

		public Connection connect(String url, Properties info) throws SQLException {
			// Returning null for other URLs lets DriverManager hand them to H2. The replaced URL
			// reaches the same database as dbUrl.
			return acceptsURL(url) ? (Connection) drop(DriverManager.getConnection(url.replace("zerwane", "h2"), info), Connection.class) : null;
		}

		Object drop(final Object target, final Class<?> type) {
			// Only the one interface passed is proxied. A result whose declared return type is
			// exactly Statement or ResultSet is wrapped again, so result sets opened through such
			// a statement drop too.
			return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
				// The check comes before the call, so a refused isLast or next never reaches H2
				// and moves no cursor.
				if (type == ResultSet.class && rowsRead > 0 && method.getName().matches("isLast|next")) {
					// The 21st failure throws AssertionError, an Error that a catch of Exception
					// lets through, so the test fails instead of hanging.
					if (++failures > 20)
						throw new AssertionError("reading goes on after the connection dropped");
					throw new SQLException("Połączenie zerwane");
				}
				Object result = method.invoke(target, args);
				// The count goes up after every next that returns, even one that returns false. In
				// the badge test, reading Alfa makes it 1 and the following next fails, which
				// leaves "[Alfa]".
				if (type == ResultSet.class && method.getName().equals("next"))
					rowsRead++;
				Class<?> rt = method.getReturnType();
				return (rt == Statement.class || rt == ResultSet.class) ? drop(result, rt) : result;
			});
		}

		public boolean acceptsURL(String url) {
			return url.startsWith("jdbc:zerwane:");
		}

		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
			return new DriverPropertyInfo[0];
		}

		public int getMajorVersion() {
			return 1;
		}

		public int getMinorVersion() {
			return 0;
		}

		public boolean jdbcCompliant() {
			return false;
		}

		public Logger getParentLogger() {
			return Logger.getGlobal();
		}
	}

	void setDbUrl(String url) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.prefKeyDbUrl), url).commit();
		// Pausing and resuming makes the activity read the new address, as it does whenever its
		// screen comes to the front. It also unregisters and re-registers the scanner receiver.
		controller.pause().resume();
	}

	void scan(String data) {
		// The receiver reads data, dataBytes and version from this broadcast. idle() then runs its
		// queued work before the caller checks anything.
		app.sendBroadcast(new Intent("com.honeywell.sample.action.BARCODE_DATA").putExtra("version", 1)
				.putExtra("data", data).putExtra("dataBytes", data.getBytes()));
		idle();
	}

	static String zp(String oid, String master, String pieces) {
		// For example, zp(ZP1,"0","8") gives "ZP;ZP1;ART;Z/26;1;0;8", with the oids written out.
		// The fifth field is the oid's last character, which the header shows as "ZP Z/26/1".
		return "ZP;" + oid + ";" + ART + ";Z/26;" + oid.substring(oid.length() - 1) + ";" + master + ";" + pieces;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ListView list() {
		return (ListView) a.findViewById(R.id.listView1);
	}

	/**
	 * A Details row becomes txt=val/max (for example "RYS-1=0/6", no pieces entered out of 6), and
	 * any other item becomes its toString, such as a cooperant name or "ZK nr 7/2025".
	 */
	List<String> listed() {
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			Object item = list().getAdapter().getItem(i);
			res.add(item instanceof Details ? ((Details) item).txt + "=" + ((Details) item).val + "/" + ((Details) item).max
					: item.toString());
		}
		return res;
	}

	void choose(String item) {
		int pos = listed().indexOf(item);
		// The item is checked before the tap, so a missing item fails with the current list in the
		// message rather than a click at position -1.
		assertTrue(item + " in " + listed(), pos >= 0);
		list().performItemClick(null, pos, 0);
		idle();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	int visibility(int id) {
		return a.findViewById(id).getVisibility();
	}

	String toast() {
		// This is the latest toast of the whole test, so a step that shows none leaves an earlier
		// toast here.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Answers the latest yes/no dialog and returns its message. */
	String answer(boolean yes) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// After the button is pressed, idling lets whatever the choice posted run before the
		// message is returned.
		dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		return message;
	}

	/** Badge, cooperant Alfa, ZP1, Cynkowanie: the open orders of Alfa and the new-order entry. */
	void toOrders() {
		scan(BADGE);
		choose("Alfa");
		scan(zp(ZP1, "0", "8"));
		choose("Cynkowanie");
	}

	View row(int pos, int id) {
		// getView is given no recycled view, so this row is built afresh, off screen; clicking it
		// still runs the listeners that getView attaches.
		return list().getAdapter().getView(pos, null, list()).findViewById(id);
	}

	/** Taps a row's pieces, types the number in DialogNumber's picker and confirms it. */
	DialogNumber enterPieces(int pos, String number) {
		row(pos, R.id.etIlosc).performClick();
		// Tapping the pieces only records a start of DialogNumber, so the activity is built by
		// hand from that intent.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(DialogNumber.class.getName(), intent.getComponent().getClassName());
		DialogNumber dn = Robolectric.buildActivity(DialogNumber.class, intent).setup().get();
		idle();
		// This is the number picker dialog that DialogNumber shows; its EditText carries the id
		// android.R.id.edit.
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) picker.findViewById(android.R.id.edit)).setText(number);
		// A null number presses Cancel instead of OK, which leaves the row's pieces unchanged.
		picker.getButton(number == null ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return dn;
	}

	void assertStartScreen() {
		assertEquals("", text(R.id.etNrPracownika));
		assertEquals(a.getString(R.string.msg01), text(R.id.textView2));
		// On the start screen, the header, the prompt, the list and both buttons are hidden.
		for (int id : new int[] { R.id.textView, R.id.textView3, R.id.listView1, R.id.button, R.id.button2 })
			assertEquals(View.GONE, visibility(id));
	}

	@Test
	public void start_showsEmployeeFieldAndClaimsScanner() {
		assertStartScreen();
		assertEquals(View.VISIBLE, visibility(R.id.etNrPracownika));
		assertEquals(View.VISIBLE, visibility(R.id.tvNrPracownika));
		// Resuming registered exactly one receiver for the scan action, and the claim was the last
		// broadcast sent.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.honeywell.sample.action.BARCODE_DATA")).size());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER", sent.get(sent.size() - 1).getAction());
		// Pausing unregisters that receiver and sends the release last, so the scanner is freed
		// while the screen is hidden.
		controller.pause();
		assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent("com.honeywell.sample.action.BARCODE_DATA")).size());
		sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.honeywell.aidc.action.ACTION_RELEASE_SCANNER", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void scanBeforeBadge_isRefused() {
		scan(zp(ZP1, "0", "8"));
		assertEquals(a.getString(R.string.msgErrEmplBarCode), toast());
		// This code is refused without a toast check; the employee field stays empty and the
		// screen stays at the start.
		scan("123;ABC;GP");
		assertEquals("", text(R.id.etNrPracownika));
		assertStartScreen();
	}

	@Test
	public void badge_listsCooperantsWithOperations() throws Exception {
		scan(BADGE);
		assertEquals("123", text(R.id.etNrPracownika));
		assertEquals(a.getString(R.string.msg02), text(R.id.textView2));
		assertEquals("[Alfa, Kooperant Beta]", listed().toString());
		assertEquals(View.VISIBLE, visibility(R.id.listView1));
		assertEquals(View.GONE, visibility(R.id.etNrPracownika));
		// the connection drops after the first cooperant: the list keeps what was read
		DriverManager.registerDriver(new DroppingDriver());
		setDbUrl(dbUrl.replace("h2", "zerwane"));
		scan(BADGE);
		assertEquals("[Alfa]", listed().toString());
	}

	@Test
	public void serverOutOfReach_badgeShowsNoList() {
		setDbUrl(OUT_OF_REACH);
		scan(BADGE);
		assertEquals("123", text(R.id.etNrPracownika));
		assertEquals(View.GONE, visibility(R.id.listView1));
	}

	@Test
	public void cooperant_loadsOperationsOrStaysUnchosen() throws Exception {
		// A ZP before the badge is refused, and a ZP while the cooperants are listed leaves the
		// list as it is.
		scan(zp(ZP1, "0", "8"));
		scan(BADGE);
		scan(zp(ZP1, "0", "8"));
		assertEquals("[Alfa, Kooperant Beta]", listed().toString());
		// K2's operations are deleted after it was listed, so choosing it finds none. The toast
		// names it and no cooperant is chosen.
		sql("DELETE FROM V01_BZR_98042 WHERE Oiddostawcy='K2'");
		choose("Kooperant Beta");
		assertEquals("Kooperant Beta - " + a.getString(R.string.msgErrNoValidOperations), toast());
		// The ZP scan brings the list back, built anew, so Beta is gone.
		scan(zp(ZP1, "0", "8"));
		assertEquals(View.VISIBLE, visibility(R.id.listView1));
		assertEquals("[Alfa]", listed().toString());
		choose("Alfa");
		assertEquals(a.getString(R.string.msg04), text(R.id.textView2));
		assertEquals(View.GONE, visibility(R.id.listView1));
		assertEquals("nrPR:123, Alfa", text(R.id.textView));
	}

	@Test
	public void zp_listsOperationsOfTheCooperant() throws Exception {
		scan(BADGE);
		choose("Alfa");
		// The text "short" in place of the article oid is refused with msgErrNoValidZpOID before
		// any operations are looked up.
		scan("ZP;" + ZP1 + ";short;Z/26;1;0;8");
		assertEquals(a.getString(R.string.msgErrNoValidZpOID), toast());
		// Replacing 02 with 09 gives a ZP oid that isn't seeded, so there are no operations for
		// it.
		scan(zp(ZP2.replace("02", "09"), "0", "8"));
		assertEquals(a.getString(R.string.msgErrNoValidOperations2), toast());
		scan(zp(ZP1, "0", "8"));
		assertEquals(a.getString(R.string.msg05), text(R.id.textView2));
		// Alfa (K1) offers OP1 and OP2, and ZP1 has details in both.
		assertEquals("[Cynkowanie, Malowanie]", listed().toString());
		// Scanning the badge again goes back to choosing a cooperant.
		scan(BADGE);
		choose("Kooperant Beta");
		scan(zp(ZP1, "0", "8"));
		// one operation and no open order: both chosen at once
		assertEquals("[RYS-1=0/8]", listed().toString());
		assertEquals("nrPR:123, Kooperant Beta, ZP Z/26/1, Malowanie, " + a.getString(R.string.newZlKoop), text(R.id.textView));
	}

	@Test
	public void order_listsDetailsWithLimits_andSecondZpAddsItsDetails() throws Exception {
		toOrders();
		assertEquals("[ZK nr 7/2025, " + a.getString(R.string.newZlKoop) + "]", listed().toString());
		choose(a.getString(R.string.newZlKoop));
		// D1: ldwz 10 less 4 in cooperation; D2: ldwz 0, so the 8 pieces of the ZP
		assertEquals("[RYS-1=0/6, RYS-2=0/8]", listed().toString());
		assertEquals(a.getString(R.string.msg07), text(R.id.textView2));
		assertEquals(View.VISIBLE, visibility(R.id.button));
		assertEquals(View.VISIBLE, visibility(R.id.button2));
		// The second ZP adds only its own D3, with ZP2's 5 pieces as the limit.
		scan(zp(ZP2, "0", "5"));
		assertEquals("[RYS-1=0/6, RYS-2=0/8, RYS-3=0/5]", listed().toString());
		// Scanning the same ZP again adds no rows.
		scan(zp(ZP2, "0", "5"));
		assertEquals(3, listed().size());
	}

	@Test
	public void order_withNoFreePieces_isRefused() throws Exception {
		// With 10 pieces of D1 already in ZK1, D1 has 10-10=0 free; without D2, the order offers
		// no detail.
		sql("UPDATE V01_BZR_98051 SET IloscSztuk=10");
		sql("DELETE FROM ZP_TEST WHERE OIDD='D2'");
		toOrders();
		choose("ZK nr 7/2025");
		assertEquals(a.getString(R.string.msgErrNoValidDetails3), toast());
		assertEquals(a.getString(R.string.msg04), text(R.id.textView2));
	}

	@Test
	public void pieces_areEnteredWithTheNumberPicker() {
		toOrders();
		choose(a.getString(R.string.newZlKoop));
		// 9 is above row 1's limit of 8, so the picker stays open, DialogNumber keeps running and
		// the value stays "0".
		DialogNumber dn = enterPieces(1, "9");
		assertFalse(dn.isFinishing());
		assertEquals("0", CustomAdapter.detArrayList.get(1).val);
		// Cancelling that open picker is what finishes DialogNumber.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(dn.isFinishing());
		assertTrue(enterPieces(1, "8").isFinishing());
		assertEquals("8", ((TextView) row(1, R.id.etIlosc)).getText().toString());
		// Cancelling the picker closes DialogNumber without touching row 0.
		assertTrue(enterPieces(0, null).isFinishing());
		assertEquals("0", CustomAdapter.detArrayList.get(0).val);
	}

	@Test
	public void detailName_opensItsNewestMiniInChrome() throws Exception {
		// All four files belong to D2 only; the expected link names F2, with the extension of F2's
		// file name.
		sql("INSERT INTO [dbo].[V01_FILEUPLOADS_0] VALUES ('F1','rys_mini.png','v01_bzr_98009','D2','A','2026-01-01'),"
				+ "('F2','rys.mini.v2.jpg','v01_bzr_98009','D2','A','2026-02-01'),('F3','rys_mini.gif','v01_bzr_98009','D2','D','2026-03-01'),"
				+ "('F4','miniaturka.jpg','v01_bzr_98009','D2','A','2026-04-01')");
		toOrders();
		choose(a.getString(R.string.newZlKoop));
		// The session count is taken before the tap on row 0 (D1, which has no files), so that any
		// connection left open would show up.
		String sessions = rows("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS").toString();
		row(0, R.id.textView).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		// the lookups that found nothing closed their connections
		assertEquals(sessions, rows("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS").toString());
		row(1, R.id.textView).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("com.android.chrome", intent.getPackage());
		assertEquals("https://files.example/GPPublic/DETMIN/F2.jpg", intent.getDataString());
	}

	@Test
	public void send_newOrder_createsItAndWritesPieces() throws Exception {
		toOrders();
		choose(a.getString(R.string.newZlKoop));
		// Sending with every detail at 0 pieces is refused.
		a.findViewById(R.id.button).performClick();
		assertEquals(a.getString(R.string.msgErrNoValidDetails2), toast());
		enterPieces(0, "6");
		enterPieces(1, "2");
		a.findViewById(R.id.button).performClick();
		// The question sums the entered pieces: 6+2=8.
		assertEquals(a.getString(R.string.msg11) + "\nDla 8 szt.", answer(true));
		assertEquals(a.getString(R.string.msgOkDataSend), toast());
		assertEquals(a.getString(R.string.msg04), text(R.id.textView2));
		assertEquals(View.GONE, visibility(R.id.button));
		// This query selects orders of the current year, and exactly one is expected.
		List<String> orders = rows("SELECT NumerK, Oidkooperanta, NrPracownika, _OID FROM V01_BZR_98050 WHERE Rok=YEAR(CURRENT_DATE)");
		assertEquals(1, orders.size());
		assertTrue(orders.get(0), orders.get(0).startsWith("1,K1,123,"));
		// The new order's _OID is used to pick out the detail rows that the send wrote.
		String oid = orders.get(0).split(",")[3];
		assertEquals("[D1,6," + ZP1 + ",OP1, D2,2," + ZP1 + ",OP1]",
				rows("SELECT Oiddetalu, IloscSztuk, Oidzlecprod, Oidoperacji FROM V01_BZR_98051 WHERE Oidzleckoop='" + oid + "' ORDER BY 1").toString());
	}

	@Test
	public void send_openOrder_addsPieces_thenNextZpScans() throws Exception {
		toOrders();
		choose("ZK nr 7/2025");
		// 2 pieces are added to the 4 already in R1, which gives the "D1,6" checked below.
		enterPieces(0, "2");
		a.findViewById(R.id.button).performClick();
		assertEquals(a.getString(R.string.msg10) + "\nZK nr 7/2025\nDla 2 szt.", answer(true));
		assertEquals(a.getString(R.string.msgOkDataSend), toast());
		assertEquals("[D1,6]", rows("SELECT Oiddetalu, IloscSztuk FROM V01_BZR_98051 WHERE Oidzleckoop='ZK1'").toString());
		scan(zp(ZP1, "0", "8"));
		// The next ZP lists D1 with 10-6=4 free pieces.
		assertEquals("[RYS-1=0/4, RYS-2=0/8]", listed().toString());
	}

	@Test
	public void send_failedWrite_isReported() throws Exception {
		toOrders();
		choose(a.getString(R.string.newZlKoop));
		// Without the addNewKoopH alias, creating the new order fails on the server.
		sql("DROP ALIAS addNewKoopH");
		enterPieces(0, "1");
		a.findViewById(R.id.button).performClick();
		answer(true);
		assertEquals(a.getString(R.string.msgErrDataSend), toast());
		// one detail refused: the one before it is written, and the send is reported as failed
		sql("ALTER TABLE V01_BZR_98051 ADD CHECK (Oiddetalu<>'D2')");
		toOrders();
		choose("ZK nr 7/2025");
		enterPieces(0, "1");
		enterPieces(1, "2");
		a.findViewById(R.id.button).performClick();
		answer(true);
		assertEquals(a.getString(R.string.msgErrDataSend), toast());
		assertEquals("[D1,5]", rows("SELECT Oiddetalu, IloscSztuk FROM V01_BZR_98051 WHERE Oidzleckoop='ZK1'").toString());
		// the server out of reach: the details stay, and the next ZP adds its own
		scan(zp(ZP1, "0", "8"));
		enterPieces(0, "1");
		// The address changes after the pieces are entered, so only the send meets the server out
		// of reach. RYS-1 keeps its 1 piece, with a limit of 10-5=5.
		setDbUrl(OUT_OF_REACH);
		a.findViewById(R.id.button).performClick();
		answer(true);
		assertEquals(a.getString(R.string.msgErrDataSend), toast());
		setDbUrl(dbUrl);
		scan(zp(ZP2, "0", "5"));
		assertEquals("[RYS-1=1/5, RYS-2=0/8, RYS-3=0/5]", listed().toString());
	}

	@Test
	public void edit_openOrder_replacesPieces() throws Exception {
		scan(BADGE);
		choose("Kooperant Beta");
		// Tapping the header opens the chosen cooperant's open order for editing.
		a.findViewById(R.id.textView).performClick();
		idle();
		// Beta has no open order to edit: its ZP still scans
		scan(zp(ZP1, "0", "8"));
		assertEquals("[RYS-1=0/8]", listed().toString());
		scan(BADGE);
		choose("Alfa");
		a.findViewById(R.id.textView).performClick();
		idle();
		// The edit lists the order's rows, here R1 with 4 of D1's 10 pieces.
		assertEquals("[RYS-1 ,1001=4/10]", listed().toString());
		enterPieces(0, "3");
		a.findViewById(R.id.button).performClick();
		assertEquals(a.getString(R.string.msg09) + "\nZK nr 7/2025", answer(true));
		assertEquals(a.getString(R.string.msgOkDataSend), toast());
		// Editing sets R1 to 3 pieces rather than adding them to the 4 already there.
		assertEquals("[R1,3]", rows("SELECT _OID, IloscSztuk FROM V01_BZR_98051").toString());
	}

	@Test
	public void cancel_resetsToStart() {
		toOrders();
		choose(a.getString(R.string.newZlKoop));
		a.findViewById(R.id.button2).performClick();
		// Answering no keeps the order on screen.
		assertEquals(a.getString(R.string.msg08), answer(false));
		assertEquals(View.VISIBLE, visibility(R.id.listView1));
		a.findViewById(R.id.button2).performClick();
		answer(true);
		assertStartScreen();
		// After the reset, a ZP is refused again until a badge is scanned.
		scan(zp(ZP1, "0", "8"));
		assertEquals(a.getString(R.string.msgErrEmplBarCode), toast());
	}

	@Test
	public void idle_anHourAfterTheLastScan_resetsToStart() {
		scan(BADGE);
		choose("Alfa");
		// Looper time is advanced: 59 minutes after the badge the screen is kept, and one more
		// minute resets it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
		assertEquals("123", text(R.id.etNrPracownika));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertStartScreen();
	}

	@Test
	public void back_asksBeforeFinishing() {
		a.onBackPressed();
		// Answering no leaves the activity running.
		assertEquals(a.getString(R.string.end_app), answer(false));
		assertFalse(a.isFinishing());
		a.onBackPressed();
		answer(true);
		assertTrue(a.isFinishing());
	}

	@Test
	public void settings_addressIsTheOneUpdateDownloads() {
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_settings));
		Intent intent = shadowOf(a).getNextStartedActivity();
		UstawieniaSterownikaActivity settings = Robolectric.buildActivity(UstawieniaSterownikaActivity.class, intent).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		for (int key : new int[] { R.string.prefKeyDbUrl, R.string.prefKeyDbUser, R.string.prefKeyDbPassword })
			assertNotNull(fragment.findPreference(a.getString(key)));
		EditTextPreference address = (EditTextPreference) fragment.findPreference(a.getString(R.string.prefKeyftpupdatedir));
		assertEquals(a.getString(R.string.prefKeyftpupdatedir_def_val), address.getText());
		// setText stores the value in the default preferences, where the update menu reads it.
		address.setText("http://localhost:8080/MPKooperacja.apk");
		settings.finish();

		assertTrue(shadowOf(a).clickMenuItem(R.id.action_update_app));
		DownloadManager dm = (DownloadManager) a.getSystemService(Application.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		assertEquals("http://localhost:8080/MPKooperacja.apk", shadowOf(request).getUri().toString());
		// The download goes to Download/MPKooperacja.apk at the address set above.
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("Download/MPKooperacja.apk"));
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Robolectric's DownloadManager downloads nothing, so the request is marked successful by
		// hand and its completion is broadcast with id 0, the id passed to getRequest above.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		idle();
		assertEquals(a.getString(R.string.updateAppNoApp), toast());
		assertFalse(a.isFinishing());
	}
}
