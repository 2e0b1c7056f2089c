package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.SysMgr;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.h2.tools.DeleteDbFiles;

/**
 * 数据库实例的登记表。每个实例是系统目录db下的一个H2数据库。
 */
public class DatabaseManager {
	private HashMap pools = new HashMap();

	/**
	 * 连接已经存在的数据库实例
	 */
	public DbConnection connect(String db, String user, String pass) throws HgException {
		return getPool(db).connect(user, pass);
	}

	/**
	 * 新建数据库实例，定义为"USER 管理员 PASSWORD '口令'"，实例带有SYS.TASK_LOG表(定时任务日志)
	 */
	public synchronized void createDatabase(String db, String definition) throws HgException {
		if (new File(SysMgr.homePath + "db/" + db + ".mv.db").exists()) {
			throw new HgException("数据库" + db + "已经存在");
		}
		String[] ws = definition.trim().split("\\s+", 4);
		if (ws.length < 4 || !ws[0].equalsIgnoreCase("USER") || !ws[2].equalsIgnoreCase("PASSWORD")) {
			throw new HgException("数据库定义应为USER 用户 PASSWORD '口令'");
		}
		try {
			Connection c = DriverManager.getConnection("jdbc:h2:" + SysMgr.homePath + "db/" + db, ws[1], SqlNames.unquote(ws[3]));
			Statement st = c.createStatement();
			st.execute("CREATE SCHEMA SYS");
			st.execute("CREATE TABLE SYS.TASK_LOG(CONN_ID VARCHAR, TASK_ID VARCHAR, DATETIME TIMESTAMP, SUCCESS BOOLEAN, RESULT VARCHAR)");
			c.close();
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	/**
	 * 删除数据库实例；实例有打开的连接时，force才关闭连接后删除
	 */
	public synchronized void dropDatabase(String db, boolean force) throws HgException {
		if (!new File(SysMgr.homePath + "db/" + db + ".mv.db").exists()) {
			throw new HgException("数据库" + db + "不存在");
		}
		DbPool pool = (DbPool) pools.get(db);
		if (pool != null && pool.isInUse() && !force) {
			throw new HgException("数据库" + db + "正在使用");
		}
		if (pool != null) {
			pool.closeAll();
			pools.remove(db);
		}
		DeleteDbFiles.execute(SysMgr.homePath + "db", db, true);
	}

	public synchronized DbPool getPool(String db) {
		DbPool pool = (DbPool) pools.get(db);
		if (pool == null) {
			pool = new DbPool(db, "jdbc:h2:" + SysMgr.homePath + "db/" + db + ";IFEXISTS=TRUE");
			pools.put(db, pool);
		}
		return pool;
	}
}
