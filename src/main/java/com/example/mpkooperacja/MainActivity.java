/*
 * Runs a barcode-scanner screen that records per-detail quantities against cooperation orders in
 * an SQL database. Scans arrive as broadcasts. An employee barcode resets all state and lists
 * cooperants; picking a cooperant loads its allowed operations. A "ZP;" barcode then checks a
 * production order and leads through operation and order lists to an editable detail list, which
 * SaveKoop writes through stored procedures after a yes/no dialog. The id/name strings, the shared
 * lista/listaoid pair and the two scan-lock flags carry state between steps, and an hour-long idle
 * runnable resets them; a menu path downloads and installs a newer APK.
 */
package com.example.mpkooperacja;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.TimeZone;

public class MainActivity extends FragmentActivity {

	/**
	 * Request code passed to startActivityForResult when the settings screen is opened from the
	 * menu.
	 */
	public static final int RESULT_SETTINGS = 1;
	private static final String TAG = "MPS"; // LogCat tag
	private static final boolean ShowLog = false;
	private Context ctx;
	/**
	 * Idle delay in milliseconds used by startTimerRunnables; every restart pushes the full reset
	 * a whole hour past the latest interaction.
	 */
	private final static int delayTime = 3600000; // 1h
	private SharedPreferences prefs;
	/**
	 * Raw text of the latest scan, passed to checkPRC and checkZP; the idle reset empties it.
	 */
	private String data;
	/**
	 * Read once in onCreate and prefixed to the user string that SaveKoop passes to each stored
	 * procedure.
	 */
	private String macAddress;
	private TextView textView, btmTView;
	/**
	 * Employee number parsed from the latest scan, or 0 when that scan was not a valid employee
	 * barcode.
	 */
	private int testNr = 0;
	/**
	 * Created with the activity on the main thread, so runnables posted here (the send and the
	 * idle reset) run on the UI thread and may touch views.
	 */
	private Handler mHandler = new Handler();

	private EditText etNrPracownika;
	private TextView lblNrPracownika;
	private Button BtnSend, BtnCancel;

	/**
	 * Byte length of the latest scan; the receiver ignores scans whose byte payload is missing or
	 * empty.
	 */
	private int dbs = 0;
	/**
	 * When false, generateSound shows neither the toast nor the tone, so every error message is
	 * silenced too.
	 */
	private static final boolean genSnd = true; // if true scan sound will be
												// generated

	// DATA condidionals
	private String idKooperanta = "";
	/**
	 * Together with idKooperanta above, the chosen cooperant; an empty id means none is chosen
	 * yet, and the receiver ignores ZP barcodes until one is.
	 */
	private String NazwaKooperanta = "";

	private String idZP = ""; // ID Zlec. prod.
	/**
	 * Empty until an operation is picked; checkZP reads it to decide between showing the operation
	 * list and loading details straight away.
	 */
	private String idOperacji = "";
	private String NazwaOperacji = "";
	/**
	 * Either an open order id from getListOpenedZKOOP or "-1" for its appended new-order entry;
	 * SaveKoop creates a header first when it sees "-1".
	 */
	private String idZlKOOP = ""; // ID Zlec. kooperanta
	private String NazwaZlKOOP = "";

	private String NazwaZP = "";
	private String idART = ""; 
	/**
	 * Parsed from the sixth ZP barcode field; a value of 1 makes getListDetails add a filter on
	 * idART.
	 */
	private int zpMaster = 0; 
	/**
	 * Quantity from the ZP barcode (or from each row in getListDetailsToEdit); used as the detail
	 * maximum when the row's ldwz is 0.
	 */
	private int sztART = 0;

	/**
	 * While true, the receiver ignores every scan; set before a confirmation dialog opens and
	 * cleared by its "no" button, by the end of a send or by the idle reset.
	 */
	private boolean blockScanZp = false; // set when an open cooperation order
											// is chosen for editing
	private boolean blockAllScan = false;

	/**
	 * Display texts for the one visible list; listaoid holds the matching ids at the same index.
	 * Cooperant, operation and order lists all reuse this pair, so each loader clears it first and
	 * click handlers must read an index before another loader refills it.
	 */
	private ArrayList<String> lista = new ArrayList<String>();
	private ArrayList<String> listaoid = new ArrayList<String>();
	/**
	 * Operation ids allowed for the chosen cooperant; checkListOperations passes its toString form
	 * as a LIKE pattern source.
	 */
	private ArrayList<String> listaoperacjikooperanta = new ArrayList<String>();
	/**
	 * Details rows handed to CustomAdapter; getListDetails appends to it across ZP scans, while
	 * SaveKoop and cntDatails read values from CustomAdapter.detArrayList instead.
	 */
	private ArrayList<Details> listaDetali = new ArrayList<Details>();
	/**
	 * Tone player on the alarm stream at volume 50 of the 0 to 100 range, shared by both
	 * generateSound overloads.
	 */
	private ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM,
			50);

	/**
	 * Intent action and extras for claiming and releasing the scanner; ACTION_BARCODE_DATA must
	 * match both the action requested in claimScanner and the receiver filter in onResume.
	 */
	private static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
	private static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
	private static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
	private static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
	private static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
	private static final String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";
	/**
	 * BroadcastReceiver for receiving the data from the scanner.
	 **/
	private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
		// Only payloads of version 1 or higher with a non-empty byte array are handled, and none
		// while blockAllScan is set. A valid employee barcode wipes all selection state and lists
		// cooperants; a scan with no employee number entered fails; with a cooperant chosen and ZP
		// scans not locked, a "ZP;" barcode is checked. The idle timer is restarted at the end,
		// except on the two early returns.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_BARCODE_DATA.equals(intent.getAction())) {
				int version = intent.getIntExtra("version", 0);
				if (version >= 1) {
					data = "";
					data = intent.getStringExtra("data");
					byte[] dataBytes = intent.getByteArrayExtra("dataBytes");
					dbs = (dataBytes != null) ? dataBytes.length : 0;
					if (dataBytes != null && dbs > 0 && !blockAllScan) {
						// checkPRC returns a positive number only for a well-formed employee
						// barcode and then also sets the bottom hint itself.
						testNr = checkPRC(data);
						if (testNr > 0) {
							// A new employee starts from scratch: details, order, operation and
							// cooperant are cleared and ZP scans are unlocked before the cooperant
							// list is loaded.
							listaDetali.removeAll(listaDetali);
							// reset all
							idOperacji = "";
							NazwaOperacji = "";
							idZlKOOP = "";
							NazwaZlKOOP = "";
							NazwaZP = "";
							idZP = "";
							idART = "";
							zpMaster = 0;
							sztART = 0;
							etNrPracownika.setText(Integer.toString(testNr));
							setText("nrPR:" + testNr + ", ");
							idKooperanta = "";
							NazwaKooperanta = "";
							listaoperacjikooperanta
									.removeAll(listaoperacjikooperanta);
							blockScanZp = false;
							showHideBtns(View.GONE);
							// The cooperant list is shown only when the query returned rows; with
							// no connection or no rows the screen stays without a list.
							if (getKOOPList() > 0)
								KOOPShowList();
						}
						// Any scan before an employee barcode leaves the number field empty, so it
						// is rejected with an error tone and the idle timer is not restarted.
						if (etNrPracownika.getText().toString().equals("")) {
							generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500,
									R.string.msgErrEmplBarCode);
							return;
						}
						// ZP barcodes count only after a cooperant is chosen; other barcodes at
						// this stage are dropped without a message.
						if (!idKooperanta.equals("")) {
							try {
								// blockScanZp is set while an existing open order is being edited,
								// so a ZP scan then does nothing.
								if (!blockScanZp && data.startsWith("ZP;")) {
									idZP = "";
									NazwaZP = "";
									idART = "";
									zpMaster = 0;
									sztART = 0;
									showHideBtns(View.GONE);
									// A ZP scan returns here whether valid or not; on success the
									// list methods restart the timer themselves, and a failed
									// check leaves it as it was. Non-numeric fifth or sixth fields
									// throw in checkZP and land in the empty catch below.
									if (!checkZP(data))
										generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500,
												R.string.msgErrNoValidZpOID);
									return;
								}
							} catch (Exception e) {
							}
						}
					}
					
				}
				// Restarts the one-hour idle reset after a handled barcode intent.
				startTimerRunnables();
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu); // read menu from xml
														// menu.xml
		return true;
	}

	/**
	 * Settings opens UstawieniaSterownikaActivity with the menu id as an extra; update reads the
	 * download URL from preferences, falling back to the resource default, and starts doUpdateAPK.
	 * Both handled cases return true, others go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id) {
		case R.id.action_settings: {
			// when Settings was selected load screen from
			// UstawieniaSterownikaActivity
			Intent i = new Intent(this, UstawieniaSterownikaActivity.class);
			i.putExtra("menuID", id);
			startActivityForResult(i, RESULT_SETTINGS);

			break;
		}
		case R.id.action_update_app: {
			String fromurl = prefs.getString(getString(R.string.prefKeyftpupdatedir),
					getString(R.string.prefKeyftpupdatedir_def_val));
			doUpdateAPK(fromurl);
			break;
		}
		default:
			// return super menu options
			return super.onOptionsItemSelected(item);
		}
		return true;

	} // end method onOptionsItemSelected

	/**
	 * Returns the MAC address reported by the current Wi-Fi connection info; it is only used as
	 * text in the user string.
	 */
	private String getMACAdrr() {
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(WIFI_SERVICE);
		WifiInfo wInfo = wifiManager.getConnectionInfo();
		return wInfo.getMacAddress();
	}

	/**
	 * permitAll lets this activity do network and disk work on the main thread, which every
	 * database loader here does; onCreate calls it before any of them run. The VM policy is built
	 * with no checks enabled.
	 */
	private void setStrictMode() {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		StrictMode.VmPolicy.Builder builder2 = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder2.build());
	}

	/**
	 * Starts with the shared list hidden and its backing lists empty.
	 */
	private void initUI_LView() {
		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setVisibility(View.GONE);
		clearListKOP();
	}

	/**
	 * The number field starts empty, which the receiver treats as "no employee scanned yet".
	 */
	private void initUI_NrPracownika() {
		etNrPracownika = (EditText) findViewById(R.id.etNrPracownika);
		etNrPracownika.setText("");
		lblNrPracownika = (TextView) findViewById(R.id.tvNrPracownika);

	}

	/**
	 * @description : sends the entered detail quantities to the database
	 */
	private void SaveKoop() {
		// cnt comes from cntDatails: 9999 selects the replace date 1900-01-01, any other positive
		// count selects the current UTC time. The send runs as a runnable posted to the front of
		// the main handler queue, so it runs after the current dialog click returns but ahead of
		// other queued messages.
		Log.d(TAG, "oidkooperacji " + idZlKOOP);
		Log.d(TAG, "oidkooperanta " + idKooperanta);
		Log.d(TAG, "oidoperacji " + idOperacji);
		Log.d(TAG, "oidzp " + idZP);
		int cnt = cntDatails(); /*
								 * cnt== 9999 - replace table 1::1900
								 * cnt> 0 - add entry to table
								 */
		if (cnt > 0) {
			// Example: one replace row gives cnt 9999 and onlyreplace 1; rows with values 3 and 2
			// give cnt 5 and onlyreplace 0.
			final int onlyreplace = (cnt == 9999) ? 1 : 0;
			// This runnable is posted to the main-thread handler. It therefore runs on the UI
			// thread, which is what lets it touch views directly.
			final Runnable runSendToDb = new Runnable() {
				@Override
				public void run() {
					try {
						String dta = "1900-01-01";
						if (onlyreplace == 0) {
							Calendar cal = new GregorianCalendar();
							cal.setTimeZone(TimeZone.getTimeZone("UTC"));
							// Calendar months start at 0, hence the +1; no field is zero-padded
							// and milliseconds follow the seconds after a dot.
							dta = ((cal.get(Calendar.YEAR)) + "-"
									+ (cal.get(Calendar.MONTH) + 1) + "-"
									+ (cal.get(Calendar.DAY_OF_MONTH)) + " "
									+ (cal.get(Calendar.HOUR_OF_DAY)) + ":"
									+ (cal.get(Calendar.MINUTE)) + ":"
									+ (cal.get(Calendar.SECOND)) + "."
									+ (cal.get(Calendar.MILLISECOND)));
						}
						// Stays true when no connection is made, so the error tone below plays in
						// that case.
						boolean qErr = true; /* true - error */
						// Logowanie się i połączenie do bazy
						ConnectionClass connectionClass = new ConnectionClass();
						Connection con = connectionClass.CONN();
						if (con != null) {
							try {
								// Identifies the device and employee to the procedures: the MAC
								// address followed by " PR:" and the typed number.
								String user = macAddress + " PR:"
										+ etNrPracownika.getText();
								// if not exists add new
								if (idZlKOOP.equals("-1")) {
									String query = "EXEC dbo.addNewKoopH ?,?,?,?";
									Log.d(TAG, query);
									try {
										PreparedStatement st = con.prepareStatement(query);
										st.setString(1, dta);
										st.setString(2, idKooperanta);
										st.setString(3, user);
										// A non-numeric employee field throws here, is caught, and
										// leaves qErr true so no detail is written.
										st.setInt(4, Integer.parseInt(etNrPracownika.getText().toString()));
										st.execute();
										st.close();
										qErr = false;
									} catch (Exception e) {
										qErr = true;
										Log.e(TAG, "uploadDataToTable_1", e);
									}
								} else
									qErr = false; // OK continue

								if (!qErr) {
									qErr = true;
									boolean rowErr = false; // a detail that was not written
									// if exists add new to existing
									int i;
									for (i = 0; i < CustomAdapter.detArrayList
											.size(); i++) {
										int val = 0;
										// An empty or non-numeric value counts as 0.
										try {
											val = Integer
													.parseInt(CustomAdapter.detArrayList
															.get(i).val);
										} catch (Exception e) {
											val = 0;
										}
										boolean doIt = (val > 0) ? true
												: false;
										// A replace row is sent even when its value is 0; other
										// rows are sent only with a positive value.
										if (CustomAdapter.detArrayList.get(i).doReplace)
											doIt = true;
										if (doIt) {
											String query = "EXEC dbo.setKOOPItem ?,?,?,?,?,?,?,?";
											Log.d(TAG, query);
											try {
												PreparedStatement st = con.prepareStatement(query);
												st.setString(1, dta);
												st.setString(2, idZlKOOP);
												st.setString(3, CustomAdapter.detArrayList
														.get(i).oidzp);
												st.setString(4, idOperacji);
												st.setString(5, CustomAdapter.detArrayList
														.get(i).oid);
												st.setInt(6, val);
												st.setString(7, etNrPracownika.getText().toString());
												st.setString(8, user);
												st.execute();
												st.close();
											} catch (Exception e) {
												rowErr = true;
												Log.e(TAG, "uploadDataToTable_"
														+ i, e);
											}
										}
										Log.d(TAG,
												CustomAdapter.detArrayList
														.get(i).txt
														+ ","
														+ val
														+ ", ioid= "
														+ CustomAdapter.detArrayList
																.get(i).oidzp
														+ ", det="
														+ CustomAdapter.detArrayList
																.get(i).oid);
									}
									// The send counts as failed if any single row failed; the
									// order fields are cleared either way.
									qErr = rowErr;
									idZP = "";
									idART = "";
									zpMaster = 0;
									sztART = 0;
									if (!qErr)
										generateSound(ToneGenerator.TONE_CDMA_CALLDROP_LITE, 1000,
												R.string.msgOkDataSend);
								}
								// After the connection closes the detail screen is taken down, but
								// cooperant, operation and order stay chosen, so the next ZP scan
								// goes straight to getListDetails in checkZP.
								con.close();
								// restore defaults
								setText("nrPR:"
										+ etNrPracownika.getText().toString()
										+ ", " + NazwaKooperanta);
								ListView listView = (ListView) findViewById(R.id.listView1);
								listView.setVisibility(View.GONE);
								listaDetali.removeAll(listaDetali);
								showHideBtns(View.GONE);
								btmTView.setText(R.string.msg04);
								blockScanZp = false;
							} catch (SQLException e) {
								Log.e(TAG, "uploadDataToTable_2", e);
							}
						}
						// The error tone covers a missing connection, a failed header insert and
						// any failed row.
						if (qErr) {
							generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrDataSend);
						}
					} catch (Exception e) {

					}
					// sent or not, the send is over: scanning goes on
					blockAllScan = false;

				}
			};
			// Runs only for a positive count; with a count of 0 nothing is posted, so blockAllScan
			// stays set until the idle reset clears it.
			mHandler.postAtFrontOfQueue(runSendToDb);
		}
	}

	/**
	 * Sums the parsed values of all adapter rows, with unparseable ones counted as 0. A replace
	 * row sets the total to 9999 and later rows add to it: a plain "3" then a replace row gives
	 * 9999, while a replace row then "3" gives 10002, which SaveKoop treats as a plain count.
	 */
	private int cntDatails() {
		int i, _cnt =0;
		for (i = 0; i < CustomAdapter.detArrayList.size(); i++) {
			int _val =0;
			try {
				_val = Integer.parseInt(CustomAdapter.detArrayList.get(i).val);
			} catch (Exception e) {}
	        if (CustomAdapter.detArrayList.get(i).doReplace) {
	        	_cnt = 9999;
	        } else {
	            _cnt =  _cnt + _val;
	        }			
		}
		return _cnt;
	}

	/**
	 * Send asks for confirmation: while editing an open order (blockScanZp) it always asks with
	 * the order name; otherwise it needs a positive cntDatails total and words the question for a
	 * new or existing order. Scans are locked before each dialog opens. Cancel asks msg08, whose
	 * "yes" falls into the reset branch of DialogYesNo.
	 */
	private void initUI_BtnSend() {
		BtnSend = (Button) findViewById(R.id.button);
		BtnSend.setText(R.string.btnSend);
		BtnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (blockScanZp) {
					blockAllScan = true;
					DialogYesNo(R.string.msg09, "\n" + NazwaZlKOOP);
				} else {
					int ildt = cntDatails();
					if (ildt > 0) {
						blockAllScan = true;
						if (idZlKOOP.equals("-1")) {
							DialogYesNo(R.string.msg11, "\nDla " + ildt + " szt.");
						} else {
							DialogYesNo(R.string.msg10, "\n" + NazwaZlKOOP+"\nDla " + ildt + " szt.");
						}
					} else {
						generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrNoValidDetails2);
					}
				}
			}
		});
		BtnCancel = (Button) findViewById(R.id.button2);
		BtnCancel.setText(R.string.btnCancel);
		BtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogYesNo(R.string.msg08, "");
			}
		});
		// When btn is hide change label1(textView3) layout_above to nearBtn
		showHideBtns(View.GONE);
	}

	/**
	 * Shows a non-cancelable yes/no dialog whose message is the string resource followed by txt.
	 * "Yes" is dispatched on idT: the three send questions run SaveKoop, end_app finishes the
	 * activity, and any other id (the cancel question) hides the buttons and runs the idle reset
	 * at once. Because the dialog cannot be dismissed otherwise, one of these paths or the "no"
	 * button must run to release blockAllScan.
	 */
	public void DialogYesNo(final int idT, String txt) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
		builder.setCancelable(false)
				.setMessage(getString(idT) + txt)
				.setTitle(R.string.app_name)
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(R.string.btnTAK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								switch (idT) {
								case R.string.msg09:
								case R.string.msg10:
								case R.string.msg11:
									SaveKoop();
									break;
								case R.string.end_app:
									finish();
									break;
								default:
									// Reset to default...
									showHideBtns(View.GONE);
									try {
										mHandler.postAtFrontOfQueue(TimerForNrPracDel);
									} catch (Exception e) {}
									break;
								}
							}
						})
				.setNegativeButton(R.string.btnNIE,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The "no" path clears blockAllScan here; the save path clears it
								// once the send is over.
								blockAllScan = false;
								dialog.dismiss();
							}
						});
		builder.create();
		builder.show();
	}

	/**
	 * Back asks to end the app instead of finishing at once; "yes" calls finish through
	 * DialogYesNo.
	 */
	public void onBackPressed() {

		DialogYesNo(R.string.end_app, "");
	}

	/**
	 * Sets StrictMode first, clears every selection field and the Global values, then binds the
	 * views. Tapping the header with a cooperant chosen but no ZP scanned lists that cooperant's
	 * open orders without the new-order entry and locks ZP scans, so the chosen order opens
	 * through getListDetailsToEdit.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;

		setStrictMode();
		Global.urlToMini="";
		blockScanZp = false;
		blockAllScan = false;
		idOperacji = "";
		NazwaOperacji = "";
		idZlKOOP = "";
		NazwaZlKOOP = "";
		idZP = "";
		NazwaZP = "";
		idART = "";
		zpMaster = 0;
		sztART = 0;
		Global.elementtofocus = -1;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		macAddress = getMACAdrr();
		setContentView(R.layout.activity_main);
		textView = (TextView) findViewById(R.id.textView);
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Do when click on label1 Select ZLecGP
				if (!idKooperanta.equals("") && idZP.equals("")) {
					blockScanZp = true;
					// Passing an argument suppresses the "-1" entry, and ZLKOOPShowList(1) routes
					// the pick to chooseZlecKOOP with a second argument.
					if (getListOpenedZKOOP(1) > 0)
						ZLKOOPShowList(1);
					else
						blockScanZp = false; // no open order to edit
				}
			}
		});
		btmTView = (TextView) findViewById(R.id.textView2);
		initUI_NrPracownika();
		initUI_BtnSend();
		initUI_LView();

	} // end method onCreate

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Connection settings are re-read on every resume so changes made on the settings screen
	 * apply; the receiver registration and scanner claim are undone in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ConnectionClass.readSettings(this);

		registerReceiver(barcodeDataReceiver, new IntentFilter(
				ACTION_BARCODE_DATA));
		claimScanner();

	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(barcodeDataReceiver);
		releaseScanner();

	}

	/**
	 * Claims the scanner with the default profile. Scanned data is delivered
	 * as an Intent with the ACTION_BARCODE_DATA action.
	 **/
	private void claimScanner() {
		// Asks the scanner service to deliver each scan as an intent with ACTION_BARCODE_DATA,
		// using the imager scanner and the default profile.
		Bundle properties = new Bundle();
		properties.putBoolean("DPR_DATA_INTENT", true);
		properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);
		sendBroadcast(new Intent(ACTION_CLAIM_SCANNER)
				.putExtra(EXTRA_SCANNER, "dcs.scanner.imager")
				.putExtra(EXTRA_PROFILE, "DEFAULT")
				.putExtra(EXTRA_PROPERTIES, properties));
	}

	/**
	 * When the application goes for background it releases the scanner, so that
	 * other applications can use it.
	 **/
	private void releaseScanner() {
		sendBroadcast(new Intent(ACTION_RELEASE_SCANNER));
	}

	/**
	 * Visibility is changed directly while the text is posted with runOnUiThread, which runs at
	 * once when already on the UI thread.
	 */
	private void setText(final String text) {
		if (textView != null) {
			textView.setVisibility(View.VISIBLE);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textView.setText(text);
				}
			});
		}
	}

	/**
	 * Both overloads show a long toast and play the tone for the given milliseconds; this one
	 * takes a string resource id, the next a ready text.
	 */
	private void generateSound(int tone, int duration, int idtext) {
		if (genSnd) {
			Toast.makeText(ctx, idtext, Toast.LENGTH_LONG).show();
			toneG.startTone(tone, duration);
		}
	}

	private void generateSound(int tone, int duration, String text) {
		if (genSnd) {
			Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
			toneG.startTone(tone, duration);
		}
	}

	/**
	 * @description Parse scanned employee barcode: <number>;<2 chars>;GP.
	 *              Returns the number if valid, otherwise 0.
	 */
	private int checkPRC(String _s) {
		
		// Expects "<number>;<two chars>;GP". Example: "123;AB;GP" returns 123, while "123;ABC;GP",
		// "0;AB;GP" or "123;AB" return 0; a missing field throws inside its try and leaves its
		// flag false, and fields after the third are ignored.
		int res = 0;
		int numer = 0;
		String txt = "";
		boolean warIN = false;
		boolean warGP = false;
		String[] arr = _s.split(";");
		try {
			numer = Integer.parseInt(arr[0]);
		} catch (Exception e) {
		}
		try {
			txt = arr[1];
			warIN = (txt.length() == 2) ? true : false;
		} catch (Exception e) {
		}
		try {
			txt = arr[2];
			warGP = txt.equals("GP");
		} catch (Exception e) {
		}
		if (numer > 0 && warGP && warIN) {
			res = numer;
			btmTView.setText(R.string.msg02);
		}
		return res;
	}

	/**
	 * @description Parse scanned production order barcode: ZP; <oidzp>; <oid
	 *              towaru>; <nr kolejny zl prod>; <nr zl roczny>;
	 *              <czy_Zlecenie.IsMaster>; <Zlecenie.IloscSzt>. Returns true
	 *              if valid.
	 */
	private boolean checkZP(String _s) {

		// Requires seven ";" fields: "ZP", two ids longer than 30 characters, and four non-empty
		// fields. On success the ids, master flag, quantity and display name are stored, the
		// order's operations are loaded, and either the operation list is shown (no operation
		// chosen yet) or the details are loaded directly.
		boolean res = false;
		boolean war1 = false;
		boolean war2 = false;
		boolean war3 = false;
		boolean war4 = false;
		boolean war5 = false;
		boolean war6 = false;
		boolean war7 = false;
		String oidZP = "";
		String oidART = "";
		String oidDOC = "";
		String numerZLEC = "";
		String numerZLECmaster = "0";
		String iloscART = "0";
		String[] arr = _s.split(";");

		try {
			war1 = arr[0].equals("ZP");
		} catch (Exception e) {
		}
		try {
			oidZP = arr[1];
			war2 = (oidZP.length() > 30) ? true : false;
		} catch (Exception e) {
		}
		try {
			oidART = arr[2];
			war3 = (oidART.length() > 30) ? true : false;
		} catch (Exception e) {
		}
		try {
			oidDOC = arr[3];
			war4 = (oidDOC.length() > 0) ? true : false;
		} catch (Exception e) {
		}
		try {
			numerZLEC = arr[4];
			war5 = (numerZLEC.length() > 0) ? true : false;
		} catch (Exception e) {
		}
		try {
			numerZLECmaster = arr[5];
			war6 = (numerZLECmaster.length() > 0) ? true : false;
		} catch (Exception e) {
		}
		try {
			iloscART = arr[6];
			war7 = (iloscART.length() > 0) ? true : false;
		} catch (Exception e) {
		}
		res = (war1 && war2 && war3 && war4 && war5 & war6 & war7) ? true
				: false;

		if (res) {
			idZP = oidZP;
			idART = oidART;
			// The master flag and quantity fields are only checked for non-emptiness above, so
			// non-numeric text throws NumberFormatException out of this method to the receiver's
			// catch.
			zpMaster = Integer.parseInt(numerZLECmaster);
			sztART = Integer.parseInt(iloscART);
			NazwaZP = "ZP " + oidDOC + "/" + numerZLEC;
			// Only operations that match the cooperant's allowed list are loaded; with none,
			// checkListOperations has already played its error tone.
			int cntop = checkListOperations();
			if (cntop > 0) {
				if (idOperacji.equals("")) {
					setText("nrPR:" + etNrPracownika.getText().toString()
							+ ", "
							+ NazwaKooperanta
							+ ", "
							+ "ZP "
							+ oidDOC + "/" + numerZLEC);
					OPRShowList();
				} else {
					int cntdtl = getListDetails();
					if (cntdtl > 0) {
						setText("nrPR:" + etNrPracownika.getText().toString()
								+ ", " + NazwaKooperanta + ", " + "ZP "
								+ oidDOC + "/" + numerZLEC + ", "
								+ NazwaOperacji + ", " + NazwaZlKOOP);
						DetailsShowList();
					}
					// A result of -1 means rows existed but none had a remaining quantity;
					// getListDetails plays its own tone for that, so only 0 is reported here.
					if (cntdtl == 0) {
						generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrNoValidDetails);
					}
				}
			}
		}
		return res;
	}
	// ===========================================================================================
	// UpdateAPK
	// ===========================================================================================
	private DownloadManager downloadManager;
	/**
	 * Id returned by enqueue; receiver is non-null while the download-complete listener is
	 * registered.
	 */
	private Long downloadReference;
	private BroadcastReceiver receiver = null;

	/**
	 * Deletes earlier files starting with "MPKooperacja" from the app's external downloads folder,
	 * then enqueues a visible download to that folder under the name from updateAppFileName. If
	 * listing fails the error is logged and the download still starts; if enqueueing fails the
	 * listener registered by doUpdateAPK is removed.
	 */
	private void updateAPK(String loadfrom) {
		// Delete old version apk
		try {
			File[] list = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
					.listFiles();
			for (File f : list) {
				if (f.getName().startsWith("MPKooperacja")) {
					f.getAbsoluteFile().delete();
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "UpdateAPP", e);
		}
		try {
			String filename = getText(R.string.updateAppFileName).toString()
					.trim();
			Uri Download_Uri = Uri.parse(loadfrom);
			DownloadManager.Request request = new DownloadManager.Request(
					Download_Uri);
			request.setTitle(filename);
			request.setDescription(getText(R.string.updateAppDescription));
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			request.setVisibleInDownloadsUi(true);

	        request.setDestinationInExternalFilesDir(this,
	                Environment.DIRECTORY_DOWNLOADS, filename);

			downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			downloadReference = downloadManager.enqueue(request);
		} catch (Exception e) {
			if (receiver != null) {
				unregisterReceiver(receiver);
				receiver = null;
			}
			Log.e(TAG, "updateAPK", e);
		}
	}

	/**
	 * Registers the completion listener before updateAPK enqueues, so the completion broadcast
	 * cannot arrive unheard. On completion the status is read for the download id in the
	 * broadcast; only a successful file from the same signer with a higher versionCode opens the
	 * package installer and finishes the activity, any other outcome shows a toast. The listener
	 * is unregistered in both cases.
	 */
	private void doUpdateAPK(String fromurl) {

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// handle the finished download
				int status = 0;
				try {
					String action = intent.getAction();
					if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
						Bundle extras = intent.getExtras();
						DownloadManager.Query q = new DownloadManager.Query();
						q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
						Cursor c = downloadManager.query(q);
						if (c.moveToFirst()) {
							status = c.getInt(c
									.getColumnIndex(DownloadManager.COLUMN_STATUS));
						}
						c.close();
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							
							// Verify valid version of APK
							String fullpth = getExternalFilesDir(
									Environment.DIRECTORY_DOWNLOADS)
									+ "/"
									+ getText(R.string.updateAppFileName)
											.toString().trim();
							// Reads package name, signatures and versionCode straight from the
							// downloaded archive; this returns null for a file that is not a
							// readable package.
							PackageInfo info = getPackageManager()
									.getPackageArchiveInfo(
											fullpth,
											PackageManager.GET_SIGNATURES);
							if (isSameSigner(info)
									&& checkForUpdate(info.versionCode)) {

								Intent intent2 = new Intent(
										Intent.ACTION_VIEW);
								intent2.setDataAndType(
										Uri.fromFile(new File(fullpth)),
										"application/vnd.android.package-archive");
								intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent2);
								unregisterReceiver(receiver);
								if (receiver != null)
									receiver = null;
								finish();
							} else {
								Toast.makeText(ctx, R.string.updateAppNoApp,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(ctx, R.string.updateAppNoApp,
									Toast.LENGTH_LONG).show();
						}
						// no install: this download is done with as well
						if (receiver != null) {
							unregisterReceiver(receiver);
							receiver = null;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "doUpdateAPK", e);
				}
			}
		};
		registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		updateAPK(fromurl);
	}

	/**
	 * False for a null archive, an archive without signatures or one whose package name differs
	 * from this app. Otherwise the installed and downloaded signatures are compared as sets, so
	 * their order does not matter but every signature must match.
	 */
	private boolean isSameSigner(PackageInfo archive) {
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			Signature[] current = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			return current != null
					&& current.length > 0
					&& new HashSet<Signature>(Arrays.asList(current))
							.equals(new HashSet<Signature>(Arrays
									.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "isSameSigner", e);
			return false;
		}
	}

	/**
	 * Accepts only a strictly higher versionCode, so an equal version is not installed; if the
	 * installed version cannot be read the current value stays 0 and any positive new version
	 * passes.
	 */
	private boolean checkForUpdate(int newver) {
		int curVersionCode = 0;
		try {
			curVersionCode = this.getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return (curVersionCode < newver) ? true : false;
	}

	// ===========================================================================================
	// Timery PopUp
	// ===========================================================================================
	private final Runnable TimerForNrPracDel = new Runnable() {
		public void run() {
			etNrPracownika.setText("");
			vNrPracownika(View.GONE);
			showHideBtns(View.GONE);
			data = "";
			textView.setText(R.string.testHint);
			textView.setVisibility(View.GONE);
			textView.setTextColor(Color.BLACK);
			btmTView.setText(R.string.msg01);
			ListView listView = (ListView) findViewById(R.id.listView1);
			listView.setVisibility(View.GONE);
			idKooperanta = "";
			listaoperacjikooperanta.removeAll(listaoperacjikooperanta);
			listaDetali.removeAll(listaDetali);
			NazwaKooperanta = "";
			idOperacji = "";
			NazwaOperacji = "";
			idZP = "";
			idZlKOOP = "";
			NazwaZlKOOP = "";
			blockScanZp = false;
			blockAllScan = false;
			Global.elementtofocus = -1;
			clearListKOP();
			mHandler.removeCallbacks(this);
		}
	};
	/**
	 * Removing before posting keeps exactly one pending reset, so each call moves the reset to
	 * delayTime after now.
	 */
	private void startTimerRunnables() { // timer runner if no click after dT
											// will restore original screen
		try {
			mHandler.removeCallbacks(TimerForNrPracDel);
		} catch (Exception e) {
		}
		try {
			mHandler.postDelayed(TimerForNrPracDel, delayTime);
		} catch (Exception e) {
		}
	}

	// ===========================================================================================
	// From SQL server
	// ===========================================================================================
	private int getKOOPList() {
		// Loads cooperants that have at least one row in V01_BZR_98042 with a non-empty operation
		// and Wylaczony=0, ordered by name, into lista and listaoid. Returns the row count, or 0
		// when no connection is made or the query fails.
		clearListKOP();
		String query = "", localtag = "lista";
		int res = 0;
		ConnectionClass connectionClass = new ConnectionClass();
		Connection con = connectionClass.CONN();
		if (con != null) {
			try {
				query = "SELECT dbo.isEmptyStr(V01_BZR_98028.NazwaSkrocona,V01_BZR_98028.Nazwa) Nazwa";
				query += ",V01_BZR_98028._OID Oidkoop FROM V01_BZR_98028";
				query += " WHERE V01_BZR_98028._OID IN";
				query += " (Select V01_BZR_98042.Oiddostawcy from V01_BZR_98042 WHERE isnull(V01_BZR_98042.Oidoperacji,'')<>'' AND Wylaczony=0)";
				query += " order by Nazwa";
				Statement st;
				st = con.createStatement();
				ResultSet rs;
				rs = st.executeQuery(query);
				if (rs != null) {
					clearListKOP();
					boolean doIt = true;
					// isLast() is read before next() so that the loop ends after the final row. An
					// empty result ends the loop when next() returns false, and an error while
					// reading ends it too.
					while (doIt) {
						try {
							doIt = (rs.isLast()) ? false : true; // if empty
																	// Select or
																	// last
																	// element
							if (rs.next()) {
								res++;
								lista.add(rs.getString("Nazwa"));
								listaoid.add(rs.getString("Oidkoop"));
								Log.i(localtag, rs.getString("Nazwa") + ","
										+ rs.getString("Oidkoop"));
							} else
								doIt = false;
						} catch (Exception e) {
							doIt = false;
							Log.e(localtag, "1", e);
						}
					}
					rs.close();
					// On an SQLException the finally below closes the connection.
					st.cancel();
					con.close();
				}
			} catch (SQLException e) {
				Log.e(TAG, localtag, e);
			} finally {
				// Runs on every path; closing an already closed JDBC connection has no effect, so
				// the earlier close does not clash with this one.
				try { con.close(); } catch (SQLException e) {}
			}
		}
		return res;
	}

	/**
	 * Hides the employee field and shows lista as a single-choice list. Picking a row stores the
	 * cooperant and loads its operations; with none, an error tone plays, the choice is dropped
	 * and the cooperant list is loaded and shown again.
	 */
	@SuppressWarnings("unchecked")
	private void KOOPShowList() {
		try {
			// hide the employee number field while the list is shown
			vNrPracownika(View.GONE);
			final ListView listView = (ListView) findViewById(R.id.listView1);
			listView.setTextFilterEnabled(true);

			ArrayAdapter<?> myListMAdapter = new ArrayAdapter(this,
					R.layout.list_row, lista);
			listView.setAdapter(myListMAdapter);
			listView.setClickable(true);
			listView.setFocusable(true);
			listView.setFocusableInTouchMode(true);
			listView.setItemsCanFocus(true);
			listView.setSelector(R.color.blue_focused);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> av, View viw,
						int position, long arg3) {
					try {
						listView.setItemChecked(position, true);

						// Both reads must happen before getListValidOperations, which clears and
						// refills lista below.
						idKooperanta = listaoid.get(position);
						NazwaKooperanta = lista.get(position);
						Log.i("lista", NazwaKooperanta + ", idKooperanta="
								+ idKooperanta);
						setText("nrPR:"
								+ etNrPracownika.getText().toString()
								+ ", "
								+ NazwaKooperanta);
						// On success lista now holds operation names and listaoid is empty, so the
						// list is hidden and the hint asks for a ZP scan.
						if (getListValidOperations() > 0) {
							listView.setVisibility(View.GONE);
							btmTView.setText(R.string.msg04);
						} else {
							listaoperacjikooperanta
									.removeAll(listaoperacjikooperanta);
							generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500,	NazwaKooperanta + " - "	+ getString(R.string.msgErrNoValidOperations));
							idKooperanta = "";
							NazwaKooperanta = "";
							// getListValidOperations has emptied lista: list the cooperants again
							if (getKOOPList() > 0)
								KOOPShowList();
						}
						startTimerRunnables();
					} catch (Exception e2) {
					}
				}
			});

			listView.setVisibility(View.VISIBLE);
			startTimerRunnables();
		} catch (Exception e) {
			Log.e("lista", "", e);
		}
	}

	/**
	 * Shows or hides the employee number field and its label together.
	 */
	private void vNrPracownika(int aVis) {
		etNrPracownika.setVisibility(aVis);
		lblNrPracownika.setVisibility(aVis);
	}

	/**
	 * Empties the shared display/id pair; every list loader calls it before filling.
	 */
	private void clearListKOP() {
		lista.removeAll(lista);
		listaoid.removeAll(listaoid);
	}

	/**
	 * @Description loads operations the selected cooperant may perform
	 */
	private int getListValidOperations() {
		// Loads the operations linked to idKooperanta: names into lista and ids into
		// listaoperacjikooperanta, leaving listaoid empty. The name comes from a left join, so an
		// operation without a name row yields a null entry. Returns the row count.
		String query = "", localtag = "lista";
		int res = 0;
		ConnectionClass connectionClass = new ConnectionClass();
		Connection con = connectionClass.CONN();
		if (con != null) {
			try {
				query = "select oidoperacji,v01_bzr_98004.Nazwa  from v01_bzr_98042";
				query += " LEFT join v01_bzr_98004 on v01_bzr_98004._OID=Oidoperacji";
				query += " WHERE v01_bzr_98042.Oiddostawcy=?";
				PreparedStatement st;
				st = con.prepareStatement(query);
				st.setString(1, idKooperanta);
				ResultSet rs;
				rs = st.executeQuery();
				if (rs != null) {
					clearListKOP();
					listaoperacjikooperanta
							.removeAll(listaoperacjikooperanta);
					boolean doIt = true;
					while (doIt) {
						try {
							doIt = (rs.isLast()) ? false : true; // if empty
																	// Select or
																	// last
																	// element
							if (rs.next()) {
								res++;
								lista.add(rs.getString("Nazwa"));
								listaoperacjikooperanta.add(rs
										.getString("oidoperacji"));
								Log.i(localtag, rs.getString("Nazwa") + ","
										+ rs.getString("oidoperacji"));
							} else
								doIt = false;
						} catch (Exception e) {
							doIt = false;
							Log.e(localtag, "1", e);
						}
					}
					rs.close();
					st.cancel();
					con.close();
				}
			} catch (SQLException e) {
				Log.e(TAG, localtag, e);
			} finally {
				try { con.close(); } catch (SQLException e) {}
			}
		}
		return res;
	}

	/**
	 * @Description loads operations of the scanned production order that are
	 *              assigned to the selected cooperant
	 */
	private int checkListOperations() {
		// Finds operations of the scanned order in ZP_test whose id occurs inside the text of
		// listaoperacjikooperanta. Example: ids A1 and B2 give the text "[A1, B2]", and an oido of
		// B2 matches '%B2%'. Rows are grouped so each operation appears once in lista and
		// listaoid; no match plays an error tone.
		String query = "", localtag = "lista";
		int res = 0;
		ConnectionClass connectionClass = new ConnectionClass();
		Connection con = connectionClass.CONN();
		if (con != null) {
			try {
				query = "Select oido, nazwa from ZP_test";
				query += " Left join v01_bzr_98004 on v01_bzr_98004._OID=oido";
				query += " WHERE oidzp=? AND";
				query += " ? LIKE '%'+oido+'%' ";
				query += " group by oido, nazwa";
				Log.i(localtag, query);
				PreparedStatement st;
				st = con.prepareStatement(query);
				st.setString(1, idZP);
				st.setString(2, listaoperacjikooperanta.toString());
				ResultSet rs;
				rs = st.executeQuery();
				Log.i(localtag, rs.toString());
				if (rs != null) {
					Log.i(localtag, "1");
					clearListKOP();
					boolean doIt = true;
					while (doIt) {
						try {
							doIt = (rs.isLast()) ? false : true; // if empty
																	// Select or
																	// last
																	// element
							if (rs.next()) {
								res++;
								lista.add(rs.getString("Nazwa"));
								listaoid.add(rs.getString("oido"));
								Log.i(localtag, rs.getString("Nazwa") + ","
										+ rs.getString("oido"));
							} else
								doIt = false;
						} catch (Exception e) {
							doIt = false;
							Log.e(localtag, "1", e);
						}
					}
					rs.close();
					st.cancel();
					con.close();
				}
				if (res == 0)
					generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrNoValidOperations2);
			} catch (SQLException e) {
				Log.e(TAG, localtag, e);
			} finally {
				try { con.close(); } catch (SQLException e) {}
			}
		}
		return res;
	}

	/**
	 * With more than one operation the list is shown and a tap picks one; with a single operation
	 * it is chosen without asking. It is only called after checkListOperations found at least one
	 * row.
	 */
	@SuppressWarnings("unchecked")
	private void OPRShowList() {
		try {
			if (listaoid.size() > 1) {
				final ListView listView = (ListView) findViewById(R.id.listView1);
				listView.setTextFilterEnabled(true);
				ArrayAdapter<?> myListMAdapter = new ArrayAdapter(this,
						R.layout.list_row, lista);
				listView.setAdapter(myListMAdapter);
				listView.setClickable(true);
				listView.setFocusable(true);
				listView.setFocusableInTouchMode(true);
				listView.setItemsCanFocus(true);
				listView.setSelector(R.color.blue_focused);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						try {
							listView.setItemChecked(position, true);
							listView.setVisibility(View.GONE);
							chooseOPR(position);

						} catch (Exception e2) {
						}
					}

				});

				listView.setVisibility(View.VISIBLE);
				btmTView.setText(R.string.msg05);
				startTimerRunnables();
			} else {
				chooseOPR(0);
			}
		} catch (Exception e) {
			Log.e("lista", "", e);
		}
	}

	/**
	 * Stores the chosen operation, appends its name to the header text, then loads the cooperant's
	 * open orders with the new-order entry and shows them.
	 */
	private void chooseOPR(int pos) {
		startTimerRunnables();

		idOperacji = listaoid.get(pos);
		NazwaOperacji = lista.get(pos);
		String txt = textView.getText().toString();
		setText(txt + ", " + NazwaOperacji);

		startTimerRunnables();
		Log.i("lista", lista.get(pos) + ", idOperacji=" + idOperacji);

		// Called without arguments, so "-1" is always appended: with no open orders the list has
		// one entry and ZLKOOPShowList chooses the new order automatically.
		getListOpenedZKOOP();
		ZLKOOPShowList();
	}

	/**
	 * @Description loads open cooperation orders; without arguments a "new
	 *              order" entry is appended
	 * @param ads
	 */
	private int getListOpenedZKOOP(int... ads) {
		// Lists unfinished orders (Zakonczona=0) ordered by year and number as "ZK nr
		// <NumerK>/<Rok>". The cooperant filter and its parameter are both dropped when no
		// cooperant is chosen. With no arguments a new-order entry with id "-1" is appended; the
		// result counts only database rows, so two open orders give three entries and a return of
		// 2.
		int res = 0;
		String query = "", localtag = "lista";
		clearListKOP();
		ConnectionClass connectionClass = new ConnectionClass();
		Connection con = connectionClass.CONN();
		if (con != null) {
			try {
				String subqry = "AND V01_BZR_98050.Oidkooperanta=?";
				if (idKooperanta.equals("")) {
					subqry = "";
				}
				query = "select V01_BZR_98050._OID, V01_BZR_98050.Rok, V01_BZR_98050.NumerK";
				query += " from V01_BZR_98050";
				query += " WHERE V01_BZR_98050.Zakonczona=0 " + subqry;
				query += " order by V01_BZR_98050.Rok, V01_BZR_98050.NumerK asc";
				PreparedStatement st;
				st = con.prepareStatement(query);
				if (!idKooperanta.equals("")) {
					st.setString(1, idKooperanta);
				}
				ResultSet rs;
				rs = st.executeQuery();
				if (rs != null) {
					boolean doIt = true;
					while (doIt) {
						try {
							doIt = (rs.isLast()) ? false : true; // if empty
																	// Select or
																	// last
																	// element
							if (rs.next()) {
								res++;
								lista.add("ZK nr " + rs.getString("NumerK")
										+ "/" + rs.getString("Rok"));
								listaoid.add(rs.getString("_OID"));
								Log.i(localtag, "ZK nr " + rs.getString("NumerK")
										+ "/" + rs.getString("Rok"));
							} else
								doIt = false;
						} catch (Exception e) {
							doIt = false;
							Log.e(localtag, "1", e);
						}
					}
					rs.close();
					st.cancel();
					con.close();
				}
			} catch (SQLException e) {
				Log.e(TAG, localtag, e);
			} finally {
				try { con.close(); } catch (SQLException e) {}
			}
		}
		if(ads.length == 0){
			lista.add(getString(R.string.newZlKoop));
			listaoid.add("-1");
		}
		return res;
	}

	/**
	 * @Description selects a cooperation order; a second argument loads its
	 *              details for editing
	 * @param ads
	 */
	private void chooseZlecKOOP(int... ads) {
		// ads[0] is the index into lista/listaoid; one argument loads details for the scanned
		// order, a second argument loads the unfinished rows of the chosen order for editing.
		// Details are shown for a positive count and a tone plays for 0; -1 means the loader
		// already reported.
		startTimerRunnables();
		idZlKOOP = listaoid.get(ads[0]);
		NazwaZlKOOP = lista.get(ads[0]);
		Log.i("lista", NazwaZlKOOP + ", idZlKOOP=" + idZlKOOP);
		btmTView.setText("");
		int cntdtl; 
		if(ads.length == 1) {
			cntdtl = getListDetails();
		} else {
			cntdtl = getListDetailsToEdit();
		}
		
		if (cntdtl > 0) {
			setText("nrPR:" + etNrPracownika.getText().toString() + ", "
					+ NazwaKooperanta + ", " + NazwaZP + ", " + NazwaOperacji
					+ ", " + NazwaZlKOOP);
			DetailsShowList();
		}
		if (cntdtl == 0) {
			generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrNoValidDetails);
		}
		startTimerRunnables();
	}

	/**
	 * More than one entry is shown as a list; a single entry is chosen at once. The varargs are
	 * passed through so the edit path started from the header tap keeps its second argument.
	 */
	@SuppressWarnings("unchecked")
	private void ZLKOOPShowList(final int... ads) {
		try {
			if (listaoid.size() > 1) {
				final ListView listView = (ListView) findViewById(R.id.listView1);
				listView.setTextFilterEnabled(true);
				ArrayAdapter<?> myListMAdapter = new ArrayAdapter(this,
						R.layout.list_row, lista);
				listView.setAdapter(myListMAdapter);
				listView.setClickable(true);
				listView.setFocusable(true);
				listView.setFocusableInTouchMode(true);
				listView.setItemsCanFocus(true);
				listView.setSelector(R.color.blue_focused);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						try {
							listView.setItemChecked(position, true);
							startTimerRunnables();
							listView.setVisibility(View.GONE);
							if(ads.length == 0) {
								chooseZlecKOOP(position);
							} else {
								chooseZlecKOOP(position,1);
							}
							
						} catch (Exception e2) {
						}
					}

				});

				listView.setVisibility(View.VISIBLE);
				btmTView.setText(R.string.msg06);
				startTimerRunnables();
			} else {
				if(ads.length == 0) {
					chooseZlecKOOP(0);
				} else {
					chooseZlecKOOP(0,1);
				}
			}
		} catch (Exception e) {
			Log.e("lista", "", e);
		}
	}

	/**
	 * @Description loads unfinished details of the selected cooperation order
	 */
	private int getListDetailsToEdit() {
		// Loads rows of the chosen open order whose scanned count differs from IloscSztuk,
		// replacing listaDetali. Each row's remaining maximum is ldwz (or sztArt when 0) less the
		// amount in cooperation excluding this row's own quantity. Example: ldwz 0, sztArt 10,
		// inKOP 6, iloscsztuk 4 give inKoop 2 and max 8. Rows with a positive maximum are added
		// with their quantity and true as the last argument.
		startTimerRunnables();
		String query = "", localtag = "lista";
		int res = 0;
		int inKoop = 0;
		int cntdtl = 0;
		int max = 0;
		int ilosc = 0;

		clearListKOP();
		listaDetali.removeAll(listaDetali);
		ConnectionClass connectionClass = new ConnectionClass();
		Connection con = connectionClass.CONN();
		if (con != null) {
			try {
				query="SELECT V01_bzr_98051._OID IOID,Isnull(V01_bzr_98051.Oiddetalu,'') Oiddetalu,isNull(v01_bzr_98009.Oidartdet,'') Oidartdet,";
				query+="IsNull(v01_bzr_98003.NumerRysunku,IsNull(NrRysunku,IsNull(NazwaTowaru,'BD')))+' ,'+Isnull(Ltrim(Str(V01_bzr_98002.NumerZlecenia)),'') RysOrNzw,";
				query+="isnull(V01_bzr_98051.iloscsztuk,0) iloscsztuk,Isnull(dbo.getSztInKOOP(Oidzlecprod,V01_bzr_98051.Oidoperacji,V01_bzr_98051.Oiddetalu ),0) inKOP,";
				query+="ldwz,isnull(V01_bzr_98002.IloscSztuk,0) sztArt ";
				query+="from V01_bzr_98050 ";
				query+="Left JOIN V01_bzr_98051 ON V01_bzr_98051.Oidzleckoop=V01_bzr_98050._OID ";
				query+="LEFT JOIN V01_BZR_98013 ON v01_bzr_98013.Oidartykulu = Oiddetalu AND v01_bzr_98013.Oidoperacji=V01_bzr_98051.oidoperacji ";
				query+="LEFT JOIN V01_BZR_98003 ON v01_bzr_98003._OID = V01_bzr_98051.Oiddetalu ";
				query+="LEFT JOIN V01_BZR_98009 ON v01_bzr_98009._OID = V01_bzr_98051.Oiddetalu ";
				query+="LEFT JOIN V01_BZR_98006 ON v01_bzr_98006.Oiddetalu = V01_bzr_98051.Oiddetalu AND v01_bzr_98006.Oidoperacji=V01_bzr_98051.Oidoperacji ";
				query+="LEFT JOIN v01_bzr_98021 ON v01_bzr_98021._OID = V01_bzr_98051.Oiddetalu ";
				query+="LEFT JOIN V01_BZR_98007 ON V01_BZR_98021.Oidtowaruses = v01_bzr_98007._OID ";
				query+="LEFT JOIN V01_BZR_98022 ON v01_bzr_98022.Oidakcesoria =  V01_bzr_98051.Oiddetalu AND v01_bzr_98022.Oidoperacji=V01_bzr_98051.Oidoperacji ";
				query+="Left JOIN ZP_TEST ON ZP_TEST.OIDZP = V01_bzr_98051.Oidzlecprod AND  ZP_TEST.OIDD = V01_bzr_98051.Oiddetalu AND ZP_TEST.OIDO=V01_bzr_98051.Oidoperacji ";
				query+="Left JOIN V01_bzr_98002 ON V01_bzr_98002._OID=ZP_TEST.OIDZP ";
				query+="WHERE V01_bzr_98050.Zakonczona=0 and V01_bzr_98051.scanned<>V01_bzr_98051.IloscSztuk and V01_bzr_98050.Oidkooperanta=? and  V01_bzr_98050._OID=?";
				Log.i("lista", "--");
				Log.i("lista", query);
				Log.i("lista", "--");
				PreparedStatement st;
				st = con.prepareStatement(query);
				st.setString(1, idKooperanta);
				st.setString(2, idZlKOOP);
				ResultSet rs;
				rs = st.executeQuery();
				startTimerRunnables();
				if (rs != null) {
					boolean doIt = true;
					while (doIt) {
						try {
							doIt = (rs.isLast()) ? false : true; // if empty
																	// Select or
																	// last
																	// element
							if (rs.next()) {
								res++;
								// sztART is overwritten by each row, so after the loop it holds
								// the last row's value.
								sztART = rs.getInt("sztArt");
								ilosc = rs.getInt("iloscsztuk");
								max = rs.getInt("ldwz");
								inKoop = rs.getInt("inKOP");
								inKoop = inKoop - ilosc;
				                if(max == 0) max = sztART;
				                max = max - inKoop;
								if(max > 0) {
									cntdtl++;
									Details detail = new Details(rs.getString("RysOrNzw"),
											rs.getString("Oiddetalu"), 
											rs.getString("Oidartdet"),
											rs.getString("IOID"), 
											max, ilosc, true);
									listaDetali.add(detail);
									Log.i(localtag, "detal "+rs.getString("Oiddetalu")+" , "+rs.getString("RysOrNzw")+",inKoop="+inKoop+", max="+max);
								}
							} else
								doIt = false;
						} catch (Exception e) {
							doIt = false;
							Log.e(localtag, "1", e);
						}
					}
					rs.close();
					st.cancel();
					con.close();
					// listaDetali was cleared at the start, so with no usable rows it is empty and
					// the hint reverts to msg04 before the error tone.
					if(cntdtl == 0) {
						res = -1;
						if(listaDetali.size() <= 0) 
							btmTView.setText(R.string.msg04);
						else 
							showHideBtns(View.VISIBLE);
						generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500,R.string.msgErrNoValidDetails3);
					}
				}
			} catch (SQLException e) {
				Log.e(TAG, localtag, e);
			} finally {
				try { con.close(); } catch (SQLException e) {}
			}
		}
		return res;
	}

	/**
	 * @Description loads details of the scanned production order for the
	 *              selected operation and cooperant
	 */
	private int getListDetails() {
		// Unlike the edit loader this keeps listaDetali, so details from several ZP scans pile up,
		// and isDetInList skips a detail already listed for the same order. Global.elementtofocus
		// is set to the current size, the index where new rows start. Example: ldwz 0, sztART 20,
		// inKOP 5 give max 15 and a row added with 0 entered; ldwz 12 with inKOP 12 gives 0 and
		// the row is skipped.
		startTimerRunnables();
		String query = "", localtag = "lista";
		int res = 0;
		int inKoop = 0;
		int cntdtl = 0;
		int max = 0;

		clearListKOP();
		if (listaDetali.size() == 0)
			Global.elementtofocus = 0;
		else
			Global.elementtofocus = listaDetali.size();

		ConnectionClass connectionClass = new ConnectionClass();
		Connection con = connectionClass.CONN();
		if (con != null) {
			try {
				query = "SELECT dbo.getSztInKOOP(?,?,OIDD ) inKOP,OIDD, IsNull(v01_bzr_98003.NumerRysunku,IsNull(NrRysunku,IsNull(NazwaTowaru,'BD'))) RysOrNzw, isnull(ldwz,0) ldwz,";
				query += "IsNull(v01_bzr_98003.Nazwa,IsNull(NazwaDetalu,NazwaTowaru)) Nazwa,IsNull('OA'+SUBSTRING(v01_bzr_98003.Nazwa,1,0),IsNull('OP'+SUBSTRING(NazwaDetalu,1,0),'AK'+SUBSTRING(NazwaTowaru,1,0))) qrPref,isNull(v01_bzr_98009.Oidartdet,'') Oidartdet,";
				query += "IsNull(v01_bzr_98013.Uwagi,IsNull(dbo.fgetUwgOPArt(OIDD,?),Isnull(v01_bzr_98006.Uwagi,Isnull(v01_bzr_98022.Uwagi,'')))) Uwg,IsNull(v01_bzr_98013.Oiddzialu,Isnull(v01_bzr_98003.Dzial,'')) OAdzial,";
				query += "IsNull(v01_bzr_98013.Kolejnosc,Isnull(v01_bzr_98006.Kolejnosc,Isnull(v01_bzr_98022.Kolejnosc,1))) OpLp ";
				query += "FROM ZP_TEST ";
				query += "LEFT JOIN V01_BZR_98013 ON v01_bzr_98013.Oidartykulu = OIDD AND v01_bzr_98013.Oidoperacji=OIDO AND v01_bzr_98013.Oiddzialu=OIDDZ ";
				query += "LEFT JOIN V01_BZR_98003 ON v01_bzr_98003._OID = OIDD ";
				query += "LEFT JOIN V01_BZR_98009 ON v01_bzr_98009._OID = OIDD ";
				query += "LEFT JOIN V01_BZR_98006 ON v01_bzr_98006.Oiddetalu = OIDD AND v01_bzr_98006.Oidoperacji=OIDO AND v01_bzr_98006.Oiddzialu=OIDDZ ";
				query += "LEFT JOIN v01_bzr_98021 ON v01_bzr_98021._OID = OIDD ";
				query += "LEFT JOIN V01_BZR_98007 ON V01_BZR_98021.Oidtowaruses = v01_bzr_98007._OID ";
				query += "LEFT JOIN V01_BZR_98022 ON v01_bzr_98022.Oidakcesoria = OIDD AND v01_bzr_98022.Oidoperacji=OIDO AND v01_bzr_98022.Oiddzialu=OIDDZ ";
				query += "WHERE OIDO=? AND OIDZP=?";
				// The optional article filter adds one placeholder, which is why the later
				// parameters use paramIdx instead of fixed positions.
				if(zpMaster == 1) query += " AND  OIDD=?";
				query+=" AND  dbo.isEmpty(v01_bzr_98013.oidkooperanta,dbo.isEmpty(v01_bzr_98006.oidkooperanta,dbo.isEmpty(v01_bzr_98022.oidkooperanta,?)))=?";
				query+= " ORDER BY IsNull(v01_bzr_98003.NumerRysunku,IsNull(NrRysunku,NazwaTowaru))";
				Log.i("lista", "--");
				Log.i("lista", query);
				Log.i("lista", "--");
				PreparedStatement st;
				st = con.prepareStatement(query);
				st.setString(1, idZP);
				st.setString(2, idOperacji);
				st.setString(3, idOperacji);
				st.setString(4, idOperacji);
				st.setString(5, idZP);
				// Parameters in order: order and operation for getSztInKOOP, operation for
				// fgetUwgOPArt, then OIDO and OIDZP; idART only for master orders; finally the
				// cooperant as isEmpty fallback and as the value it must equal.
				int paramIdx = 6;
				if(zpMaster == 1) st.setString(paramIdx++, idART);
				st.setString(paramIdx++, idKooperanta);
				st.setString(paramIdx, idKooperanta);
				ResultSet rs;
				rs = st.executeQuery();
				startTimerRunnables();
				if (rs != null) {
					boolean doIt = true;
					while (doIt) {
						try {
							doIt = (rs.isLast()) ? false : true; // if empty
																	// Select or
																	// last
																	// element
							if (rs.next()) {
								res++;
								max = rs.getInt("ldwz");
								inKoop = rs.getInt("inKOP");
				                if(max == 0) max = sztART;
				                max = max - inKoop;
								if(max > 0) {
									cntdtl++;
									if(isDetInList(rs.getString("OIDD"), idZP) == 0) {
										Details detail = new Details(rs.getString("RysOrNzw"),
												rs.getString("OIDD"), 
												rs.getString("Oidartdet"),
												idZP, 
												max, 0, false);
										listaDetali.add(detail);
										Log.i(localtag, "detal "+rs.getString("OIDD")+" , "+rs.getString("RysOrNzw")+",inKoop="+inKoop+", max="+max);
									}
								}
							} else
								doIt = false;
						} catch (Exception e) {
							doIt = false;
							Log.e(localtag, "1", e);
						}
					}
					rs.close();
					st.cancel();
					con.close();
					// When this scan added nothing but earlier details are still listed, the
					// buttons stay visible so those can still be sent.
					if(cntdtl == 0) {
						res = -1;
						if(listaDetali.size() <= 0) 
							btmTView.setText(R.string.msg04);
						else 
							showHideBtns(View.VISIBLE);
						generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500,R.string.msgErrNoValidDetails3);
					}
				}
			} catch (SQLException e) {
				Log.e(TAG, localtag, e);
			} finally {
				try { con.close(); } catch (SQLException e) {}
			}
		}
		return res;
	}

	/**
	 * @Description shows the detail list with the send/cancel buttons
	 */
	private void DetailsShowList() {
		// Binds a new CustomAdapter over listaDetali on each call and shows it with the
		// send/cancel buttons; an empty list leaves the screen unchanged.
		try {
			if (listaDetali.size() > 0) {
				Log.d("lista", "listaDetali=" + listaDetali.size());
				detailslistView = (ListView) findViewById(R.id.listView1);
				detailsAdapter = new CustomAdapter(this, listaDetali);
				detailslistView.setAdapter(detailsAdapter);
				detailslistView.setClickable(true);
				detailslistView.setFocusable(true);
				detailslistView.setFocusableInTouchMode(true);
				detailslistView.setItemsCanFocus(true);
				detailslistView.setSelector(R.color.blue_focused);
				detailslistView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// show if exist valid details
				detailslistView.setVisibility(View.VISIBLE);
				showHideBtns(View.VISIBLE);				
				btmTView.setText(R.string.msg07);
				startTimerRunnables();
			}
		} catch (Exception e) {
			Log.e("lista", "", e);
		}
	}

	/**
	 * Set by DetailsShowList; being static, they can be reached from outside this activity.
	 */
	public static ListView detailslistView;
	public static CustomAdapter detailsAdapter;

	/**
	 * Places the shared list between two sibling views of the RelativeLayout: above idAbove and
	 * below idBelow.
	 */
	private void setListViewLParam(int idAbove, int idBelow) {
		// The list fills the width and the height between the two given views.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE, idAbove);
		params.addRule(RelativeLayout.BELOW, idBelow);
		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setLayoutParams(params);
	}

	/**
	 * Shows or hides the two buttons and the label above them. While editing an open order
	 * (blockScanZp) the label stays hidden and the list is placed between the header and the send
	 * button; otherwise the label follows visibility and the list is re-placed only when showing.
	 */
	private void showHideBtns(int visibility) {
		BtnSend.setVisibility(visibility);
		BtnCancel.setVisibility(visibility);
		TextView tView3 = (TextView) findViewById(R.id.textView3);
		tView3.setVisibility(visibility);
		if (blockScanZp) {// mean scan detail
			tView3.setVisibility(View.GONE);
			setListViewLParam(R.id.button, R.id.textView);
		} else { // mean select kooperant / ZK
			tView3.setVisibility(visibility);
			if (visibility == View.VISIBLE) {
				setListViewLParam(R.id.textView3, R.id.textView);
			}
		}
	}
	
	/**
	 * Returns 1 when listaDetali already holds a detail with the same oid and order oid, otherwise
	 * 0; a linear scan over the list.
	 */
	private byte isDetInList(String oid, String oidzp) {
		byte res = 0; //false
        for (Details obj : listaDetali) {
            if ((obj.oid).equals(oid) && (obj.oidzp).equals(oidzp)) {
            	res = 1; 
                break;
            }
        }
		return res;
	}
	

} // end MainActivity
