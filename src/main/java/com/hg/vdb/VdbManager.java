package com.hg.vdb;

import com.hg.sql.DatabaseManager;
import com.hg.util.HgException;
import com.hg.util.SysMgr;

/**
 * 文档服务的数据库:以设置doc.db(缺省为内存中的$ram)、doc.dbuser、doc.dbpass连接一次,$开头的实例由此建立
 */
public class VdbManager {
	public static void init() throws HgException {
		new DatabaseManager().connect(SysMgr.getProperty("doc.db", "$ram"), SysMgr.getProperty("doc.dbuser", "hg"),
				SysMgr.getProperty("doc.dbpass", "hg")).close();
	}
}
