/*
 * Registry of named database instances in one process. Each name maps to a DbPool kept in a static
 * map keyed by the database file path, and every create, drop, list and pool lookup synchronizes
 * on that map. Names starting with $ are in-memory H2 databases made on first use. Other names are
 * H2 files that must already exist, and only createDatabase makes them.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.FileOutput;
import com.hg.util.HgException;
import com.hg.util.SysMgr;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.h2.tools.DeleteDbFiles;

/**
 * 数据库实例的登记表。每个实例是实例目录(设置db.path，缺省为系统目录下的db)下的一个H2数据库。
 */
public class DatabaseManager {
	/** 打开的实例，按数据库文件的路径登记，同一进程中的各DatabaseManager共用 */
	private static HashMap pools = new HashMap();

	/** 实例目录，以/结尾 */
	private static String dbPath() {
		// Uses the db.path setting when it is non-empty, and otherwise the db directory under the
		// system home path.
		return FileOutput.normalizePath(SysMgr.getProperty("db.path", "").length() > 0 ? SysMgr.getConfPath("db.path") : SysMgr.homePath + "db");
	}

	/**
	 * 连接已经存在的数据库实例；实例名$mgr为管理连接(ConnScriptRunner)，用户和口令须与设置mgr.user、mgr.password相同
	 */
	public DbConnection connect(String db, String user, String pass) throws HgException {
		if (db.equals("$mgr")) {
			String mgrUser = SysMgr.getProperty("mgr.user", "");
			// An empty mgr.user setting refuses every user, so management stays off until it is
			// configured.
			if (mgrUser.length() == 0 || !mgrUser.equals(user) || !SysMgr.getProperty("mgr.password", "").equals(pass)) {
				throw new HgException("用户" + user + "不能管理数据库");
			}
			ConnScriptRunner runner = new ConnScriptRunner(this);
			// The id is the instance name, then @, then the runner's hash code in upper-case hex.
			runner.connId = db + "@" + Integer.toHexString(runner.hashCode()).toUpperCase();
			return runner;
		}
		return getPool(db).connect(user, pass);
	}

	/**
	 * 数据库实例列表：名称和是否有打开的连接
	 */
	public RowSet listDatabases() {
		synchronized (pools) {
			ArrayList fields = new ArrayList();
			fields.add(new Field("NAME", Types.VARCHAR));
			fields.add(new Field("STARTED", Types.BOOLEAN));
			RowSet rs = new RowSet(fields);
			String[] files = new File(dbPath()).list();
			// Sorting in place puts the names in alphabetical order; a missing directory gives an
			// empty list.
			Arrays.sort(files == null ? new String[0] : files);
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].endsWith(".mv.db")) {
					// Strips the six characters of ".mv.db", so sales.mv.db gives sales.
					String db = files[i].substring(0, files[i].length() - 6);
					DbPool pool = (DbPool) pools.get(dbPath() + db);
					Row row = rs.add();
					row.set(0, db);
					row.set(1, Boolean.valueOf(pool != null && pool.isInUse()));
				}
			}
			return rs;
		}
	}

	/**
	 * 新建数据库实例，定义为"USER 管理员 PASSWORD '口令'"，实例带有SYS.TASK_LOG表(定时任务日志)
	 */
	public void createDatabase(String db, String definition) throws HgException {
		synchronized (pools) {
			if (new File(dbPath() + db + ".mv.db").exists()) {
				throw new HgException("数据库" + db + "已经存在");
			}
			// The definition is split into at most four parts so that the quoted password may
			// contain spaces: USER admin PASSWORD 'a b' gives admin and 'a b'.
			String[] ws = definition.trim().split("\\s+", 4);
			if (ws.length < 4 || !ws[0].equalsIgnoreCase("USER") || !ws[2].equalsIgnoreCase("PASSWORD")) {
				throw new HgException("数据库定义应为USER 用户 PASSWORD '口令'");
			}
			try {
				// Connecting to a database file that does not exist makes H2 create it, with this
				// user as administrator.
				Connection c = DriverManager.getConnection("jdbc:h2:" + dbPath() + db, ws[1], SqlNames.unquote(ws[3]));
				Statement st = c.createStatement();
				st.execute("CREATE SCHEMA SYS");
				st.execute("CREATE TABLE SYS.TASK_LOG(CONN_ID VARCHAR, TASK_ID VARCHAR, DATETIME TIMESTAMP, SUCCESS BOOLEAN, RESULT VARCHAR)");
				c.close();
			} catch (SQLException e) {
				throw new HgException(e);
			}
		}
	}

	/**
	 * 删除数据库实例；实例有打开的连接时，force才关闭连接后删除
	 */
	public void dropDatabase(String db, boolean force) throws HgException {
		synchronized (pools) {
			if (!new File(dbPath() + db + ".mv.db").exists()) {
				throw new HgException("数据库" + db + "不存在");
			}
			DbPool pool = (DbPool) pools.get(dbPath() + db);
			if (pool != null && pool.isInUse() && !force) {
				throw new HgException("数据库" + db + "正在使用");
			}
			if (pool != null) {
				// The links are closed and the pool unregistered before the files are deleted, so
				// no open H2 connection still holds them.
				pool.closeAll();
				pools.remove(dbPath() + db);
			}
			DeleteDbFiles.execute(dbPath(), db, true);
		}
	}

	public DbPool getPool(String db) {
		synchronized (pools) {
			DbPool pool = (DbPool) pools.get(dbPath() + db);
			if (pool == null && db.startsWith("$")) {
				// $开头的实例(如文档的$ram)在内存中，第一次连接时建立
				pool = new DbPool(db, "jdbc:h2:mem:" + db.substring(1) + ";DB_CLOSE_DELAY=-1");
				pools.put(dbPath() + db, pool);
			} else if (pool == null) {
				// IFEXISTS=TRUE makes H2 refuse to create a missing file database, so connecting
				// to an unknown name fails; the pool is registered even then.
				pool = new DbPool(db, "jdbc:h2:" + dbPath() + db + ";IFEXISTS=TRUE");
				pools.put(dbPath() + db, pool);
			}
			return pool;
		}
	}
}
