/*
 * Runs a script against the DatabaseManager registry instead of a database's data. The script is
 * split into statements, and each one is parsed and dispatched on its statement type. Database
 * creates and drops, the SHOW DATABASES command and queries are accepted; anything else throws.
 * result and resultCode are rewritten for every statement, so after the loop they hold the last
 * statement's outcome.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.Messages;

public class ConnScriptRunner extends DbConnection {
	protected DatabaseManager registry;
	
	public ConnScriptRunner() {
	}
	
	/**
	 * Gives this connection a new DbPool and a DbConfig built from blank fields; the no-argument
	 * constructor leaves registry, pool and config unset.
	 */
	public ConnScriptRunner(DatabaseManager registry) {
		this.registry = registry;
		this.pool = new DbPool();
		this.config = new DbConfig("","","");
	}
	
	public void execute(String sql) throws HgException {
		String[] sqls = SqlNames.split(sql);
		
		for (int i = 0; i < sqls.length; i++) {
			CachedCall cc = new CachedCall(null,sqls[i]);
			cc.parse();
			// create and drop answer as a statement does; queries and commands set their rows
			result = Long.valueOf(0);
			resultCode = -5;
			
			if (cc.statementType == 6) {
				CreateStatement stm = (CreateStatement) cc.statement;
				if (!stm.objectType.equals("DATABASE"))
					throw new HgException(Messages.format("mgrconn.1",stm.objectType));
				
				if (stm.replace) {
					// A replacing create drops any existing database first; a failing drop is
					// swallowed so the create still runs.
					try {registry.dropDatabase(stm.name,false); }catch(Exception e){}
				}
				registry.createDatabase(stm.name,stm.definition);
			} else if (cc.statementType == 7) {
				DropStatement stm = (DropStatement) cc.statement;
				if (!stm.objectType.equals("DATABASE"))
					throw new HgException(Messages.format("mgrconn.1",stm.objectType));
				registry.dropDatabase(stm.name,stm.force);
			} else if (cc.statementType == 8) {
				runCommand((ServerCommand)cc.statement);
			} else if (cc.statementType == 2) {
				QueryStatement stm = (QueryStatement)cc.statement;
				stm.execute(this);
				result = stm.result;
				resultCode = 9001; // RowSet
			} else {
				throw new HgException(Messages.get("mgrconn.2"));
			}
		}
	}
	
	/**
	 * 服务器命令：SHOW DATABASES列出数据库实例及其是否有打开的连接
	 */
	protected void runCommand(ServerCommand stm) throws HgException {
		// Case is ignored and whitespace runs are collapsed, so "show   databases" matches; any
		// other command is rejected.
		if (!stm.sql.trim().toUpperCase().replaceAll("\\s+", " ").equals("SHOW DATABASES"))
			throw new HgException(Messages.get("mgrconn.2"));
		result = registry.listDatabases();
		resultCode = 9001;
	}
}
