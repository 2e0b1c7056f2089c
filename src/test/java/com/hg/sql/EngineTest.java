/*
 * Exercises the SQL engine end to end through one DatabaseManager shared by the whole class. Each
 * test first creates its own database through ConnScriptRunner, then reaches it through a
 * DbConnection, the JDBC server's socket protocol, expressions, stored functions, revokes or
 * scheduled tasks. Every test uses its own database name because a second CREATE DATABASE of an
 * existing name throws. All databases live under a temporary home directory that is set before the
 * manager is built. The socket test sends one request per connection through send and carries the
 * id returned by the "conn" command in every later request.
 */
package com.hg.sql;

import static org.junit.Assert.*;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.hg.jdbc.JdbcServer;
import com.hg.util.DataIO;
import com.hg.util.HgException;
import com.hg.util.LogUtil;
import com.hg.util.Request;
import com.hg.util.Response;
import com.hg.util.SysMgr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine as the JDBC server and DatabaseManager hand it out, on databases it created itself.
 */
public class EngineTest {
	static DatabaseManager manager;

	@BeforeClass
	public static void home() throws Exception {
		// A fresh temporary home per run keeps names such as "served" from colliding with
		// databases left by earlier runs. It is set before the manager is constructed.
		SysMgr.homePath = Files.createTempDirectory("hghome").toString() + "/";
		manager = new DatabaseManager();
	}

	/** a fresh database with table T(ID, NAME) holding two rows */
	private static DbConnection newDatabase(String name) throws Exception {
		// Databases are created by the management script runner rather than by a connection. The
		// connection that follows logs in with the user and password declared here.
		new ConnScriptRunner(manager).execute("CREATE DATABASE " + name + " USER sa PASSWORD 'pw'");
		DbConnection conn = manager.connect(name, "sa", "pw");
		conn.execute("CREATE TABLE T(ID INT, NAME VARCHAR(20)); INSERT INTO T VALUES(1,'a'),(2,'b')");
		return conn;
	}

	/**
	 * Params alternate key and value, so the array must have even length; {"sql", "SELECT 1"} adds
	 * one entry. Each call opens its own socket, writes one serialized request and reads one
	 * response before closing.
	 */
	private static Response send(int port, String command, String connId, String[] params) throws Exception {
		Request req = new Request();
		req.command = command;
		req.connectionId = connId;
		for (int i = 0; i < params.length; i += 2) {
			req.put(params[i], params[i + 1]);
		}
		Socket socket = new Socket("127.0.0.1", port);
		DataIO.write(req.serialize(), new DataOutputStream(socket.getOutputStream()));
		Response resp = new Response(DataIO.read(new DataInputStream(socket.getInputStream())));
		socket.close();
		return resp;
	}

	@Test
	public void serverServesAnEngineDatabase() throws Exception {
		newDatabase("served").close();
		// Binding port 0 and closing the socket again yields a port that was free a moment ago,
		// which the server then takes.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		JdbcServer server = new JdbcServer();
		server.start(port);
		try {
			// A wrong password comes back as an unsuccessful response, not as an exception.
			assertFalse(send(port, "conn", "", new String[] { "inst", "served", "user", "sa", "pass", "bad" }).success);
			Response r = send(port, "conn", "", new String[] { "inst", "served", "user", "sa", "pass", "pw" });
			assertTrue(r.message, r.success);
			String id = r.getString("connid");
			assertEquals("true", send(port, "hello", id, new String[0]).getString("ok"));

			r = send(port, "execute", id, new String[] { "sql", "INSERT INTO T VALUES(3,'c')" });
			// An INSERT answers with result type -5 and the affected row count, here 1.
			assertEquals("-5", r.getString("res_type"));
			assertEquals("1", r.getString("res"));
			r = send(port, "execute", id, new String[] { "sql", "SELECT * FROM T ORDER BY ID" });
			// A SELECT answers with result type 9001, the row count and a result id. Its rows are
			// fetched afterwards page by page.
			assertEquals("9001", r.getString("res_type"));
			assertEquals("3", r.getString("count"));
			// the fields rowset travels on the wire: names and types of the result's columns
			RowSet fields = new Response(r.encode()).getRowSet("fields");
			assertEquals("NAME", fields.get(1).getString("fname"));
			assertEquals(Types.VARCHAR, fields.get(1).getInt("ftype"));
			// Offset 1 with count 5 over the rows with IDs 1 to 3 returns the last two rows, so
			// index 1 of the page is the row with ID 3.
			RowSet page = send(port, "fetch_rows", id, new String[] { "resid", r.getString("resid"), "offset", "1", "count", "5" }).getRowSet("rowset");
			assertEquals(2, page.size());
			assertEquals("c", page.get(1).getString("NAME"));
			assertTrue(send(port, "close_res", id, new String[] { "resid", r.getString("resid") }).success);
			// The query command returns the count directly, still 3 after the earlier result was
			// closed.
			assertEquals("3", send(port, "query", id, new String[] { "sql", "SELECT * FROM T" }).getString("count"));

			r = send(port, "execute", id, new String[] { "sql", "SELECT * FROM NOSUCH" });
			assertFalse(r.success);
			assertTrue(r.message, r.message.indexOf("NOSUCH") >= 0);

			assertTrue(send(port, "close_conn", id, new String[0]).success);
			// After close_conn the id no longer names a connection, so a later command with it
			// fails with the server's fixed message.
			assertEquals("\u65e0\u6548\u8fde\u63a5", send(port, "execute", id, new String[] { "sql", "SELECT 1" }).message);
		} finally {
			server.stop();
		}
	}

	@Test
	public void connectionRunsSqlTablesTransactionsAliasesAndFunctions() throws Exception {
		DbConnection conn = newDatabase("api");
		assertEquals(2, conn.queryInt("SELECT COUNT(*) FROM T"));
		// NAME=NAME touches both rows, so the update reports code -5 and a count of 2.
		conn.execute("UPDATE T SET NAME=NAME");
		assertEquals(-5, conn.resultCode);
		assertEquals("2", conn.result.toString());
		assertEquals("b", conn.queryRows("SELECT NAME FROM T WHERE ID=2").get(0).getString("NAME"));
		// two columns with one label each keep their own value
		assertEquals(2, ((Number) conn.queryRows("SELECT A.ID, B.ID FROM T A JOIN T B ON B.ID=A.ID+1").getCellValue(0, 1)).intValue());
		try {
			conn.getTable("", "NOSUCH");
			fail();
		} catch (HgException e) {
		}

		// the table API: update with a condition, query, fill
		HashMap values = new HashMap();
		values.put("NAME", "z");
		// Schema "" and lowercase "t" still reach table T. The condition ID=2 matches one row, so
		// one update is counted.
		assertEquals(1, conn.updateWithMapAndHandler("", "t", values, new ConditionEvaluator(null, "ID=2")));
		assertEquals("z", conn.query("", "t", null, "ID=2").get(0).getString("NAME"));
		ArrayList fields = new ArrayList();
		fields.add(new Field("NAME"));
		// Only the NAME field given is filled, and the return value is the number of rows read, 2.
		assertEquals(2, conn.fillRowSet("PUBLIC", "t", new RowSet(fields)));
		// Both rows matching ID>0 are handled and removed. That is why two rows are inserted again
		// below before the counts are checked.
		assertEquals(2, conn.executeWithHandler("", "t", new ConditionEvaluator(null, "ID>0")));

		// a rollback undoes, a commit keeps
		conn.execute("INSERT INTO T VALUES(1,'a'),(2,'b')");
		// With auto-commit off, the rollback restores both rows. The committed one-row delete is
		// then seen by a second connection, which counts 1.
		conn.setAutoCommit(false);
		conn.beginTransaction();
		conn.execute("DELETE FROM T");
		conn.rollback();
		assertEquals(2, conn.queryInt("SELECT COUNT(*) FROM T"));
		conn.beginTransaction();
		conn.execute("DELETE FROM T WHERE ID=1");
		conn.commit();
		conn.setAutoCommit(true);
		DbConnection other = manager.connect("api", "sa", "pw");
		assertEquals(1, other.queryInt("SELECT COUNT(*) FROM T"));

		// an alias (synonym) stands for its table; a stored function is called by name
		conn.execute("CREATE SYNONYM S FOR T");
		// resolveAlias returns a pair whose second entry is the real table, so synonym s resolves
		// to T.
		assertEquals("T", conn.resolveAlias("", "s")[1]);
		assertEquals("T", conn.getTable("", "s").name);
		conn.execute("CREATE ALIAS ABSVAL FOR 'java.lang.Math.abs(int)'");
		// The string "-5" is converted for Math.abs(int), giving 5.
		assertEquals(5, ((Number) conn.callFunction("absval", "-5")).intValue());

		DbConnection.setThreadValue("k", "v");
		assertEquals("v", DbConnection.getThreadValue("k"));
		// Setting a thread value to the empty string clears it, so the lookup gives null.
		DbConnection.setThreadValue("k", "");
		assertNull(DbConnection.getThreadValue("k"));

		conn.close();
		try {
			conn.execute("SELECT 1");
			fail();
		} catch (HgException e) {
			// A closed connection rejects further SQL with an HgException whose message contains
			// its connId.
			assertTrue(e.getMessage().indexOf(conn.connId) >= 0);
		}
		other.close();
	}

	@Test
	public void managementScriptCreatesAndDropsDatabases() throws Exception {
		ConnScriptRunner script = new ConnScriptRunner(manager);
		// A script may hold several statements. resultCode and result describe the last one, here
		// the SELECT with its one-cell rowset holding 42.
		script.execute("CREATE DATABASE m1 USER sa PASSWORD 'pw'; SELECT 6*7 AS X");
		assertEquals(9001, script.resultCode);
		assertEquals(42, ((Number) ((RowSet) script.result).getCellValue(0, 0)).intValue());
		try {
			script.execute("CREATE DATABASE m1 USER sa PASSWORD 'pw'");
			fail();
		} catch (HgException e) {
		}
		DbConnection conn = manager.connect("m1", "sa", "pw");
		conn.execute("CREATE TABLE OLD(A INT)");
		try {
			// A database with an open connection cannot be dropped without FORCE.
			script.execute("DROP DATABASE m1");
			fail("in use");
		} catch (HgException e) {
		}
		conn.close();
		// With the connection closed, CREATE OR REPLACE rebuilds m1 with a new password. The old
		// password is then refused and 'pw2' accepted.
		script.execute("CREATE OR REPLACE DATABASE m1 USER sa PASSWORD 'pw2'");
		assertEquals(-5, script.resultCode);
		try {
			manager.connect("m1", "sa", "pw");
			fail("replaced");
		} catch (HgException e) {
		}
		manager.connect("m1", "sa", "pw2");
		// FORCE drops the database although the connection opened just above is still open.
		script.execute("DROP DATABASE m1 FORCE");
		try {
			manager.connect("m1", "sa", "pw2");
			fail("dropped");
		} catch (HgException e) {
		}
		try {
			// The management runner refuses table statements with a message naming TABLE, and
			// refuses DML such as UPDATE as well.
			script.execute("CREATE TABLE X(A INT)");
			fail();
		} catch (HgException e) {
			assertTrue(e.getMessage().indexOf("TABLE") >= 0);
		}
		try {
			script.execute("UPDATE X SET A=1");
			fail();
		} catch (HgException e) {
		}
	}

	/**
	 * An expression is parsed once and then evaluated against a connection, which may be null for
	 * constant text. The value lands in result and its SQL type in type.
	 */
	private static Expression eval(String text, DbConnection conn) throws HgException {
		Expression e = new Expression(new ExprContext(null), text);
		e.parse();
		e.evaluate(conn);
		return e;
	}

	@Test
	public void expressionsFoldEvaluateAndQuery() throws Exception {
		DbConnection conn = newDatabase("expr");
		// The minus after * is unary, giving -6, and "2--3" is 2 minus -3, giving 5. Integer
		// arithmetic yields Long.
		assertEquals(new Long(-6), eval("2*-3", null).result);
		assertEquals(new Long(5), eval("2--3", null).result);
		assertEquals(new Long(9), eval("(1+2)*3", null).result);
		// Division yields Double here: 7/2 is 3.5, and 1/0 gives Double.MAX_VALUE instead of
		// throwing.
		assertEquals(new Double(3.5), eval("7/2", null).result);
		// A doubled quote escapes a quote inside a literal, and || appends the number 3 as text.
		assertEquals("it's 3", eval("'it''s '||3", null).result);
		assertEquals(Types.VARCHAR, eval("'a'|'b'", null).type);
		assertTrue(eval("1+2", null).isConstant());
		assertEquals(new Double(Double.MAX_VALUE), eval("1/0", null).result);
		assertEquals(new Double(2), eval("1/0.5", null).result);
		// Expressions built without a context compare by structure, so a+b differs from a-b.
		// Further below, t.a+1 equals a+1 because the table qualifier is ignored.
		assertFalse(new Expression(null, "a+b").equals(new Expression(null, "a-b")));

		assertEquals(new Long(5), eval("ABS(-4)+1", conn).result);
		assertEquals(new Long(2), eval("(SELECT COUNT(*) FROM T)", conn).result);
		// $name comes from the store the document runtime installs
		assertEquals(0, com.ralritia.XmlUtils.rowLimit);
		conn.variables.put("x", new Long(5));
		// $x reads the connection's variables map, 5 here, so $x+1 is 6.
		assertEquals(new Long(6), eval("$x+1", conn).result);
		ExprContext page = new ExprContext(null);
		page.variables.put("PAGENO", new Long(2));
		// PAGENO is read from the ExprContext variables. With PAGENO 2 and $x 5 the inner OR is
		// false, NOT turns it true, and the whole condition holds.
		assertTrue(new ConditionEvaluator(page, "PAGENO>1 AND NOT ($x<>5 OR 'a'='b')").evaluate(conn));
		assertFalse(new ConditionEvaluator(page, "(PAGENO=1)").evaluate(conn));

		RowSet rows = conn.queryRows("SELECT * FROM T ORDER BY ID");
		Expression sub = new Expression(new ExprContext(null), "(SELECT NAME FROM T WHERE ID=:id+1)");
		sub.parse();
		// With row set to the first row (ID 1), :id reads that row's ID, so the subquery asks for
		// ID 2 and returns 'b'.
		sub.row = rows.get(0);
		sub.evaluate(conn);
		assertEquals("b", sub.result);

		Expression col = new Expression(new ExprContext(null), "NAME||'!'");
		col.parse();
		// rowMode 0 over a whole rowset evaluates once per row. resultShape 4 comes with a
		// ValueList of per-row values, so entry 1 is 'b!'.
		col.row = rows;
		col.rowMode = 0;
		col.evaluate(conn);
		assertEquals(4, col.resultShape);
		assertEquals("b!", ((ValueList) col.result).getObj(1));

		Expression sum = new Expression(new ExprContext(null), "1+SUM(ID)");
		// isTrue tells 1+SUM(ID) apart from ABS(ID)+1. Only the former collapses to one value over
		// all rows below.
		assertTrue(sum.isTrue());
		assertFalse(new Expression(null, "ABS(ID)+1").isTrue());
		sum.row = rows;
		sum.rowMode = 0;
		sum.evaluate(conn);
		// Over the IDs 1 and 2 the sum gives 1+3=4, reported with resultShape 3 as a single
		// number.
		assertEquals(3, sum.resultShape);
		assertEquals(4, ((Number) sum.result).intValue());

		ArrayList ids = new ArrayList();
		new Expression(null, "a+b*f(c,a)").collectIdentifiers(ids);
		// Identifiers come back in first-seen order without duplicates, and the function name f is
		// left out.
		assertEquals("[a, b, c]", ids.toString());
		assertTrue(new Expression(null, "t.a+1").equals(new Expression(null, "a+1")));
		conn.close();
	}

	@Test
	public void userFunctionGivesScalarOrRowSet() throws Exception {
		DbConnection conn = newDatabase("func");
		// :A and :B bind to the declared parameters of the same names, taking their values from
		// args.
		FunctionCall f = new FunctionCall("SELECT NAME FROM T WHERE ID=:A+:B", "pick");
		f.params.add(new FuncParam("A", Types.INTEGER));
		f.params.add(new FuncParam("B", Types.INTEGER));
		HashMap args = new HashMap();
		args.put("A", new Integer(1));
		args.put("B", new Integer(1));
		// 1+1 selects ID 2. Before resultType is set, the single value 'b' is returned.
		assertEquals("b", f.invoke(conn, args, null));
		// Result type 9001 returns the whole rowset instead of one value.
		f.resultType = 9001;
		assertEquals(1, ((RowSet) f.invoke(conn, args, null)).size());
		args.put("B", new Integer(5));
		f.resultType = Types.VARCHAR;
		// B=5 asks for ID 6, which has no row, and a VARCHAR function then yields an empty string.
		assertEquals("", f.invoke(conn, args, null));
		conn.close();
	}

	@Test
	public void revokeTakesRolesAndRightsAndFiresEvents() throws Exception {
		DbConnection conn = newDatabase("rev");
		final ArrayList events = new ArrayList();
		// The handler collects the message of every record the engine logger publishes. It is
		// removed in finally so that later tests are not recorded.
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				events.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		LogUtil.logger.addHandler(h);
		try {
			// U1 receives rights both through role R1 and directly. The counts below read the
			// INFORMATION_SCHEMA.RIGHTS rows per grantee.
			conn.execute("CREATE ROLE R1; CREATE USER U1 PASSWORD 'x'; GRANT R1 TO U1; GRANT SELECT ON T TO R1; GRANT SELECT, INSERT ON T TO U1");
			String rights = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.RIGHTS WHERE GRANTEE=";
			conn.execute("REVOKE ROLE R1 FROM U1");
			// Revoking the role leaves U1's own grant, counted as one row.
			assertEquals(1, conn.queryInt(rights + "'U1'"));
			// Keywords and names are case-insensitive, and USER states which kind of grantee u1
			// is.
			conn.execute("revoke select, insert on t from user u1");
			assertEquals(0, conn.queryInt(rights + "'U1'"));
			conn.execute("REVOKE SELECT ON T FROM ROLE R1");
			assertEquals(0, conn.queryInt(rights + "'R1'"));
		} finally {
			LogUtil.logger.removeHandler(h);
		}
		// Each of the three revokes logs one record. The first names user U1 and the last names
		// role R1.
		assertEquals(3, events.size());
		assertTrue(events.get(0).toString().indexOf("REVOKE_USER:U1") >= 0);
		assertTrue(events.get(2).toString().indexOf("REVOKE_ROLE:R1") >= 0);
		try {
			// A REVOKE without a FROM clause is rejected.
			conn.execute("REVOKE SELECT ON T");
			fail();
		} catch (HgException e) {
		}
		conn.close();
	}

	@Test
	public void scheduledTasksRunFromTheirStartAndAreLogged() throws Exception {
		DbConnection conn = newDatabase("task");
		// The task starts 600 ms from now with a period of 1, so at 300 ms it has not yet run.
		String id = conn.addTask("INSERT INTO T VALUES(9,'t')", new Date(System.currentTimeMillis() + 600), 1);
		Thread.sleep(300);
		assertEquals(0, conn.queryInt("SELECT COUNT(*) FROM T WHERE ID=9"));
		Thread.sleep(1800);
		// removeTask reports 1 for a known task and 0 once it is gone.
		assertEquals(1, conn.removeTask(id));
		assertEquals(0, conn.removeTask(id));
		// Two runs fit before the check at about 2.1 s, so two rows with ID 9 exist. The log holds
		// two entries, the first with RESULT 1, the insert count.
		assertEquals(2, conn.queryInt("SELECT COUNT(*) FROM T WHERE ID=9"));
		RowSet log = conn.queryRows("SELECT * FROM SYS.TASK_LOG");
		assertEquals(2, log.size());
		assertEquals(id, log.get(0).getString("TASK_ID"));
		assertEquals("1", log.get(0).getString("RESULT"));

		String bad = conn.addTask("INSERT INTO NOSUCH VALUES(1)", new Date(System.currentTimeMillis() + 60000), 60);
		// scheduleTask runs the task without waiting for its start a minute away. The failing
		// insert does not throw here; it is logged with SUCCESS false.
		conn.scheduleTask(bad);
		Thread.sleep(500);
		conn.removeTask(bad);
		assertEquals(Boolean.FALSE, conn.queryRows("SELECT SUCCESS FROM SYS.TASK_LOG WHERE TASK_ID='" + bad + "'").getCellValue(0, 0));
		conn.close();
	}

	@Test
	public void valueOpsCompareAndCombine() throws Exception {
		// Under BIGINT, "9" is compared as a number and is less than 10. Under VARCHAR, "9" sorts
		// after "10" as text.
		assertEquals(-1, ValueOps.compareValues("9", new Long(10), Types.BIGINT));
		assertTrue(ValueOps.compareValues("9", "10", Types.VARCHAR) > 0);
		// Under VARCHAR, null and the empty string compare equal.
		assertEquals(0, ValueOps.compareValues(null, "", Types.VARCHAR));
		// add converts its operands to the given type: "2" plus 3 as BIGINT gives 5, and "2" plus
		// 0.5 as DOUBLE gives 2.5.
		assertEquals(new Long(5), ValueOps.add("2", new Integer(3), Types.BIGINT));
		assertEquals(new Double(2.5), ValueOps.add("2", new Double(0.5), Types.DOUBLE));
		// divide and average return Double: 5/"2" is 2.5 and the mean of 1 and 2 is 1.5.
		assertEquals(new Double(2.5), ValueOps.divide(new Long(5), "2"));
		assertEquals(new Double(1.5), ValueOps.average(new Long(1), new Long(2)));
		assertEquals("b", ValueOps.max("a", "b", Types.VARCHAR));
		assertEquals(new Long(1), ValueOps.min(new Long(1), new Long(2), Types.BIGINT));
		// A RowSet maps to 9001, the same code used for rowset results above.
		assertEquals(9001, ValueOps.sqlTypeOf(new RowSet(new ArrayList())));
	}
}
