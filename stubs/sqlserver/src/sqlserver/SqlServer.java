/*
 * Stand-in for the firm's SQL Server: an in-memory H2 database in its MSSQLServer mode with the
 * schema of res/sqlserver/schema.sql, and here the server's functions and procedures that the
 * app calls, plus the built-ins that H2 lacks. The app reaches it when its address setting is
 * the URL that start() returns.
 */
package sqlserver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class SqlServer {
	public static final String URL = "jdbc:h2:mem:mp;MODE=MSSQLServer;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

	/**
	 * Makes the database anew with empty tables and returns the address that the app's setting
	 * takes.
	 */
	public static String start() throws Exception {
		Class.forName("org.h2.Driver");
		Connection con = DriverManager.getConnection(URL);
		Statement st = con.createStatement();
		st.execute("DROP ALL OBJECTS");
		st.execute("RUNSCRIPT FROM 'classpath:/sqlserver/schema.sql'");
		con.close();
		return URL + ";SCHEMA=DBO";
	}

	/** dbo.isEmpty, dbo.isEmptyStr: the second value where the first is null or empty. */
	public static String isEmpty(String value, String otherwise) {
		return (value == null || value.isEmpty()) ? otherwise : value;
	}

	/** dbo.getSztInKOOP: pieces of the detail, operation and production order already in cooperation. */
	public static int getSztInKOOP(Connection con, String oidzp, String oidoperacji, String oiddetalu) throws SQLException {
		return Integer.parseInt(first(con, "SELECT COALESCE(SUM(IloscSztuk),0) FROM V01_BZR_98051 WHERE Oidzlecprod=? AND Oidoperacji=? AND Oiddetalu=?",
				oidzp, oidoperacji, oiddetalu));
	}

	/** dbo.fgetUwgOPArt: the remark for the article's operation, or null. */
	public static String fgetUwgOPArt(Connection con, String oidartykulu, String oidoperacji) throws SQLException {
		return first(con, "SELECT TOP 1 Uwagi FROM V01_BZR_98013 WHERE Oidartykulu=? AND Oidoperacji=? AND Uwagi<>'' ORDER BY Kolejnosc",
				oidartykulu, oidoperacji);
	}

	/** dbo.addNewKoopH: a new open cooperation order of the cooperant, numbered next in its year. */
	public static void addNewKoopH(Connection con, String data, String oidkooperanta, String user, int nrPracownika) throws SQLException {
		int rok = Integer.parseInt(data.substring(0, 4));
		String numer = first(con, "SELECT COALESCE(MAX(NumerK),0)+1 FROM V01_BZR_98050 WHERE Rok=?", rok);
		update(con, "INSERT INTO V01_BZR_98050 (_OID, Rok, NumerK, Zakonczona, Oidkooperanta, Data, Uzytkownik, NrPracownika) VALUES (?,?,?,0,?,?,?,?)",
				newOid(), rok, Integer.parseInt(numer), oidkooperanta, toTimestamp(data), user, nrPracownika);
	}

	/**
	 * dbo.setKOOPItem: adds the detail's pieces to the order; the order -1 is the one that
	 * addNewKoopH made for the same date and user. With the date 1900-01-01 the third value is the
	 * _OID of an order row, whose pieces are set instead.
	 */
	public static void setKOOPItem(Connection con, String data, String oidzleckoop, String oidzlecprod, String oidoperacji,
			String oiddetalu, int ilosc, String nrPracownika, String user) throws SQLException {
		if (data.startsWith("1900-01-01")) {
			update(con, "UPDATE V01_BZR_98051 SET IloscSztuk=? WHERE _OID=?", ilosc, oidzlecprod);
			return;
		}
		Timestamp ts = toTimestamp(data);
		if (oidzleckoop.equals("-1")) {
			oidzleckoop = first(con, "SELECT TOP 1 _OID FROM V01_BZR_98050 WHERE Data=? AND Uzytkownik=? ORDER BY NumerK DESC", ts, user);
			if (oidzleckoop == null)
				throw new SQLException("Brak nowego zlecenia kooperacyjnego");
		}
		if (update(con, "UPDATE V01_BZR_98051 SET IloscSztuk=IloscSztuk+? WHERE Oidzleckoop=? AND Oidzlecprod=? AND Oidoperacji=? AND Oiddetalu=?",
				ilosc, oidzleckoop, oidzlecprod, oidoperacji, oiddetalu) == 0) {
			update(con, "INSERT INTO V01_BZR_98051 (_OID, Oidzleckoop, Oidzlecprod, Oidoperacji, Oiddetalu, IloscSztuk, scanned, Data, Uzytkownik, NrPracownika)"
					+ " VALUES (?,?,?,?,?,?,0,?,?,?)", newOid(), oidzleckoop, oidzlecprod, oidoperacji, oiddetalu, ilosc, ts, user, nrPracownika);
		}
	}

	/** REVERSE, which H2 lacks. */
	public static String reverse(String s) {
		return (s == null) ? null : new StringBuilder(s).reverse().toString();
	}

	/** STR, which H2 lacks: the number rounded, right-aligned in 10 characters. */
	public static String str(Double d) {
		// A number that does not fit in 10 characters comes out longer here, while SQL Server's
		// STR gives ten asterisks.
		return (d == null) ? null : String.format("%10d", Math.round(d));
	}

	private static String newOid() {
		return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
	}

	private static Timestamp toTimestamp(String data) throws SQLException {
		try {
			return new Timestamp(new SimpleDateFormat("yyyy-M-d H:m:s.S").parse(data).getTime());
		} catch (ParseException e) {
			throw new SQLException("Nieprawidłowa data: " + data, e);
		}
	}

	/** The first column of the first row, or null when there is no row. */
	private static String first(Connection con, String sql, Object... values) throws SQLException {
		PreparedStatement st = prepare(con, sql, values);
		ResultSet rs = st.executeQuery();
		String res = rs.next() ? rs.getString(1) : null;
		st.close();
		return res;
	}

	private static int update(Connection con, String sql, Object... values) throws SQLException {
		PreparedStatement st = prepare(con, sql, values);
		int res = st.executeUpdate();
		st.close();
		return res;
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... values) throws SQLException {
		PreparedStatement st = con.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			st.setObject(i + 1, values[i]);
		return st;
	}
}
