/*
 * Exercises the JDBC clients end to end: NetConnection against a JdbcServer on a free local port,
 * with and without SSL, and HttpConnection against JdbcServlet hosted in an embedded Jetty. It
 * also sends raw HTTP queries to the servlet and round-trips the clob streams. start must run
 * first: it creates the temporary home and the shop database that every test logs into, and it
 * starts the shared Jetty that stop shuts down. runStatements holds the common statement script,
 * and the request log fills queryStrings so a test can inspect what the URLs carried.
 */
package com.hg.jdbc;

import static org.junit.Assert.*;

import com.hg.sql.ConnScriptRunner;
import com.hg.sql.DatabaseManager;
import com.hg.util.SslConfig;
import com.hg.util.SysMgr;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JDBC clients against the JDBC server and against JdbcServlet in a servlet container.
 */
public class JdbcClientsTest {
	/**
	 * Temporary home path ending in a slash; it is also the servlet context's resource base and
	 * the directory for the SSL keystore.
	 */
	static String home;
	static Server jetty;
	static int httpPort;
	/**
	 * One query string per line, appended by Jetty's request log; the HTTP client test clears it
	 * before its run.
	 */
	static StringBuffer queryStrings = new StringBuffer();

	/**
	 * Binding port 0 lets the OS pick an unused port, which is then released for a server to take.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("hgjdbc").toString() + "/";
		// Points the database home at this run's temporary directory before the shop database is
		// created.
		SysMgr.homePath = home;
		new ConnScriptRunner(new DatabaseManager()).execute("CREATE DATABASE shop USER sa PASSWORD 'pw'");
		httpPort = freePort();
		jetty = new Server(new InetSocketAddress("127.0.0.1", httpPort));
		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase(home);
		context.addServlet(JdbcServlet.class, "/jdbc");
		jetty.setHandler(context);
		// Called once per request, so every query string a client sends is recorded.
		jetty.setRequestLog(new RequestLog() {
			public void log(Request request, Response response) {
				queryStrings.append(request.getQueryString()).append('\n');
			}
		});
		jetty.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	/** the statements every client runs: DDL, a prepared insert, a paged query, metadata, an error */
	private static void runStatements(Connection c, String table) throws Exception {
		Statement st = c.createStatement();
		assertEquals(0, st.executeUpdate("CREATE TABLE " + table + "(I INT, S VARCHAR(20))"));
		PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES(?, ?)");
		// 230 rows are inserted; the ordered read below checks each comes back in order with its
		// text, counting n up to 230.
		for (int i = 0; i < 230; i++) {
			ps.setInt(1, i);
			// The apostrophe in each value checks that parameters containing quotes survive the
			// round trip.
			ps.setString(2, "it's " + i);
			assertEquals(1, ps.executeUpdate());
		}
		ResultSet rs = st.executeQuery("SELECT * FROM " + table + " ORDER BY I");
		int n = 0;
		while (rs.next()) {
			assertEquals(n, rs.getInt(1));
			assertEquals("it's " + n, rs.getString("S"));
			n++;
		}
		assertEquals(230, n);
		// The second parameter is shaped like an injection; bound as a plain value it matches no
		// row, so only the I=7 row comes back.
		ps = c.prepareStatement("SELECT S FROM " + table + " WHERE I=? OR S=?");
		ps.setLong(1, 7);
		ps.setString(2, "x' OR '1'='1");
		rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("it's 7", rs.getString(1));
		assertFalse(rs.next());
		assertTrue(st.execute("SELECT COUNT(*) FROM " + table));
		assertFalse(st.execute("DELETE FROM " + table + " WHERE I>=200"));
		assertEquals(30, st.getUpdateCount());

		DatabaseMetaData md = c.getMetaData();
		// A VIEW-only filter must find nothing, while TABLE plus VIEW must find the table.
		rs = md.getTables(null, "PUBLIC", table, null);
		assertTrue(rs.next());
		assertEquals(table, rs.getString("TABLE_NAME"));
		assertFalse(md.getTables(null, "PUBLIC", table, new String[] { "VIEW" }).next());
		assertTrue(md.getTables(null, "PUBLIC", table, new String[] { "TABLE", "VIEW" }).next());
		rs = md.getColumns(null, "PUBLIC", table, "S");
		assertTrue(rs.next());
		// Column 5 of getColumns is DATA_TYPE, so the index and label lookups must agree.
		assertEquals(java.sql.Types.VARCHAR, rs.getInt(5));
		assertEquals(java.sql.Types.VARCHAR, rs.getInt("DATA_TYPE"));
		assertEquals("CHARACTER VARYING", rs.getString("TYPE_NAME"));
		try {
			st.executeQuery("SELECT * FROM NOSUCH");
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("NOSUCH") >= 0);
		}
		// A second close must not throw, and isClosed must then report true.
		c.close();
		c.close();
		assertTrue(c.isClosed());
	}

	@Test
	public void netConnectionTalksToTheServer() throws Exception {
		int port = freePort();
		JdbcServer server = new JdbcServer();
		server.start(port);
		try {
			// The table name NET keeps this run apart from the HTTP test's table in the shared
			// shop database.
			runStatements(new NetConnection("127.0.0.1", port, "shop", "sa", "pw", false, ""), "NET");
			// typed values and long text come back as stored; the overloads run their SQL
			Connection c = new NetConnection("127.0.0.1", port, "shop", "sa", "pw", false, "");
			Statement st = c.createStatement();
			st.execute("CREATE TABLE TYPED(D DATE, C CLOB)", Statement.NO_GENERATED_KEYS);
			// REPEAT('ab', 10000) stores a 20000-character clob, which is checked below by length.
			assertEquals(1, st.executeUpdate("INSERT INTO TYPED VALUES(DATE '2024-02-29', REPEAT('ab', 10000))", Statement.NO_GENERATED_KEYS));
			ResultSet rs = st.executeQuery("SELECT D, C FROM TYPED");
			assertTrue(rs.next());
			assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate(1));
			assertEquals(20000, rs.getString(2).length());
			c.close();
			// the keep-alive ping opens no second session: the database is free to drop
			ConnScriptRunner script = new ConnScriptRunner(new DatabaseManager());
			script.execute("CREATE DATABASE cycle USER sa PASSWORD 'pw'");
			// Forty open-and-close cycles; the pause gives the server time to finish closing them
			// before the database is dropped.
			for (int i = 0; i < 40; i++) {
				new NetConnection("127.0.0.1", port, "cycle", "sa", "pw", false, "").close();
			}
			Thread.sleep(300);
			script.execute("DROP DATABASE cycle");
			try {
				// A wrong password must fail while connecting, with a message that mentions
				// "password".
				new NetConnection("127.0.0.1", port, "shop", "sa", "wrong", false, "");
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().indexOf("password") >= 0);
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void netConnectionOverSsl() throws Exception {
		// keytool from the running JDK writes a JKS keystore holding a self-signed RSA key for
		// CN=localhost into the temporary home.
		String keyStore = home + "test.jks";
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "hg", "-keyalg", "RSA",
				"-keystore", keyStore, "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret", "-dname", "CN=localhost").start();
		assertEquals(0, p.waitFor());
		// SslConfig is static, so the finally block clears keyStore again after the test.
		SslConfig.keyStore = keyStore;
		SslConfig.keyStorePassword = "secret";
		int port = freePort();
		JdbcServer server = new JdbcServer();
		server.setSecurity(true);
		server.start(port);
		try {
			// Connecting by the name localhost matches the certificate; the last argument also
			// shows up in the URL from getMetaData.
			Connection c = new NetConnection("localhost", port, "shop", "sa", "pw", true, "hg");
			assertEquals("jdbc:hg:nets:@localhost:" + port + ":shop:hg", c.getMetaData().getURL());
			ResultSet rs = c.createStatement().executeQuery("SELECT 6*7");
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
			c.close();
			try {
				// A plain client must be rejected by the SSL server.
				new NetConnection("127.0.0.1", port, "shop", "sa", "pw", false, "");
				fail("plain client on an SSL server");
			} catch (SQLException e) {
			}
			try {
				// Connecting by the IP address fails the host check, because the certificate names
				// localhost.
				new NetConnection("127.0.0.1", port, "shop", "sa", "pw", true, "hg");
				fail("a certificate for another host");
			} catch (SQLException e) {
			}
		} finally {
			server.stop();
			SslConfig.keyStore = "";
		}
	}

	@Test
	public void httpConnectionTalksToTheServlet() throws Exception {
		queryStrings.setLength(0);
		// The host argument carries the servlet path /jdbc, and the port is given separately.
		runStatements(new HttpConnection("127.0.0.1/jdbc", httpPort, "shop", "sa", "pw"), "HTTP");
		// the password stays out of the URLs that a server logs
		assertTrue(queryStrings.toString(), queryStrings.indexOf("cmd=conn") >= 0 && queryStrings.indexOf("pass=") < 0);
	}

	/**
	 * Fetches the servlet's answer to a raw query string and decodes it as UTF-8 text.
	 */
	private static String get(String query) throws Exception {
		InputStream in = new URL("http://127.0.0.1:" + httpPort + "/jdbc?" + query).openStream();
		String s = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return s;
	}

	private static String sql(String sql) throws Exception {
		// URL-encoding keeps semicolons, quotes and spaces inside the single sql parameter.
		return "&sql=" + URLEncoder.encode(sql, "UTF-8");
	}

	@Test
	public void servletAnswersEachCommandInEachFormat() throws Exception {
		// cmd=client returns a page that names the manager applet class; with no command the page
		// has no applet tag.
		assertTrue(get("cmd=client").indexOf("com.hg.mgr.VDBApplet") > 0);
		assertTrue(get("").indexOf("<applet") < 0);

		String xml = get("format=xml&cmd=conn&inst=shop&user=sa&pass=pw");
		// 8 is the length of connid=" so the substring runs from the id's first character to the
		// next quote.
		String id = xml.substring(xml.indexOf("connid=\"") + 8, xml.indexOf("\"", xml.indexOf("connid=\"") + 8));
		get("format=xml&cmd=execute&connid=" + id + sql("CREATE TABLE W(ID INT, NAME VARCHAR(9)); INSERT INTO W VALUES(1,'a'),(2,'b'),(3,'c')"));
		assertTrue(get("format=xml&cmd=hello&connid=" + id).indexOf(">true</result>") > 0);
		// Over rows a, b and c, offset=1 with count=1 returns only b; with no offset, count=2
		// returns a and b but not c.
		String page = get("format=xml&cmd=query&offset=1&count=1&connid=" + id + sql("SELECT * FROM W ORDER BY ID"));
		assertTrue(page, page.indexOf("<c>b</c>") > 0 && page.indexOf("<c>a</c>") < 0 && page.indexOf("<c>c</c>") < 0);
		// The INT column ID is reported as BIGINT in the field list.
		assertTrue(page.indexOf("<field name=\"ID\" type=\"BIGINT\"/>") > 0);
		page = get("format=xml&cmd=query&count=2&connid=" + id + sql("SELECT * FROM W ORDER BY ID"));
		assertTrue(page, page.indexOf("<c>b</c>") > 0 && page.indexOf("<c>c</c>") < 0);
		assertEquals("{success:true,connid:" + id + ",result:{dataType:\"string\",value:\"c\"}}",
				get("format=json&cmd=queryStr&connid=" + id + sql("SELECT NAME FROM W WHERE ID=3")));
		// For an update the JSON result is the affected row count as a string, 3 here.
		assertEquals("{success:true,connid:" + id + ",result:{dataType:\"string\",value:\"3\"}}",
				get("format=json&cmd=execute&connid=" + id + sql("UPDATE W SET NAME=NAME")));
		assertEquals("{success:true,connid:" + id + ",result:{dataType:\"rowset\",value:{fields:[{name:\"NAME\",type:\"VARCHAR\"}],rows:[[\"a\"]]}}}",
				get("format=json&cmd=execute&connid=" + id + sql("SELECT NAME FROM W WHERE ID=1")));
		String wml = get("format=wml&cmd=query&connid=" + id + sql("SELECT NAME FROM W ORDER BY ID"));
		assertTrue(wml.indexOf("<td>NAME</td></tr><tr><td>a</td></tr>") > 0);
		String html = get("format=html&cmd=query&connid=" + id + sql("SELECT NAME FROM W ORDER BY ID"));
		assertTrue(html.indexOf("<select name=\"cmd\">") > 0 && html.indexOf("<td>c</td>") > 0);
		// After close, hello on the same id reports false, and a query returns an error element.
		assertEquals("{success:true,result:{dataType:\"string\",value:\"\"}}", get("format=json&cmd=close&connid=" + id));
		assertTrue(get("format=json&cmd=hello&connid=" + id).indexOf("value:\"false\"") > 0);
		assertTrue(get("format=xml&cmd=query&connid=" + id + sql("SELECT 1")).indexOf("<error>") > 0);

		// a temporary connection from the login parameters, and one through another driver
		assertEquals("{success:true,result:{dataType:\"string\",value:\"3\"}}",
				get("format=json&cmd=queryStr&inst=shop&user=sa&pass=pw" + sql("SELECT COUNT(*) FROM W")));
		// Without connid, queryStr opens a temporary connection from inst, user and pass. A
		// connection through another driver, named by class and URL, also gets a connid, and an
		// unknown command answers success:false.
		String json = get("format=json&cmd=conn&driver=org.h2.Driver&url=jdbc:h2:mem:other&user=sa&pass=");
		assertTrue(json, json.startsWith("{success:true,connid:"));
		assertTrue(get("format=json&cmd=nosuch").startsWith("{success:false,error:"));
	}

	@Test
	public void clobStreamsReadAndWriteText() throws Exception {
		ClobData clob = new ClobData();
		ClobOutputStream out = new ClobOutputStream(clob);
		StringBuffer text = new StringBuffer();
		// 5000 characters cycling a to z are written one at a time; reading stops when read
		// returns a negative value.
		for (int i = 0; i < 5000; i++) {
			text.append((char) ('a' + i % 26));
		}
		for (int i = 0; i < text.length(); i++) {
			out.write(text.charAt(i));
		}
		out.close();
		ClobInputStream in = new ClobInputStream(clob);
		StringBuffer read = new StringBuffer();
		for (int c = in.read(); c >= 0; c = in.read()) {
			read.append((char) c);
		}
		assertEquals(text.toString(), read.toString());
	}
}
