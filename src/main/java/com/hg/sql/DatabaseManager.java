package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.SysMgr;

import java.util.HashMap;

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

	public synchronized DbPool getPool(String db) {
		DbPool pool = (DbPool) pools.get(db);
		if (pool == null) {
			pool = new DbPool(db, "jdbc:h2:" + SysMgr.homePath + "db/" + db + ";IFEXISTS=TRUE");
			pools.put(db, pool);
		}
		return pool;
	}
}
