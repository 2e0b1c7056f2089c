/*
 * Wraps one pooled database session: it resolves schema and alias names, runs SQL text or
 * expressions, tracks a simple transaction state across every schema in the pool except SYS, and
 * answers remote command requests. Name lookups go through resolveAlias and resolveNames, falling
 * back to the PUBLIC schema when no schema was given, before table work is delegated to the
 * DbPool. execute and executeRequest leave their outcome in the shared result and resultCode
 * fields, which queryRows, queryInt, handleRequest and scheduled tasks read right after the call.
 * Result sets handed to a client stay in openResults until a close_res request removes them.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.DateFormats;
import com.hg.util.HgException;
import com.hg.util.LogUtil;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;
import com.hg.util.Request;
import com.hg.util.Response;
import com.hg.util.SysMgr;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 数据库连接。 <br><br>
 * 由{@link DbPool}创建，使用该类来访问数据库。<br/>
 * 该类常用的方法有：<br>
 * queryRows/execute(String)：用来执行SQL语句<br>
 * beginTransaction/commit/rollback：事务处理<br>
 * fillRowSet/query：查询一个表，得到一个{@link RowSet}<br>
 * getTable/getProcedure/callFunction：得到一个{@link DbTable}或{@link DbProcedure}，或调用函数
 */
public class DbConnection {
	/**
	 * Created on the first addTask call; removeTask returns -1 while it is still null.
	 */
	public SqlRunner sqlRunner;
	public RowSet outputRowSet;
	public HashMap variables = new HashMap();
	/**
	 * Created lazily by getThreadStore; each thread then sees its own HashMap of values, shared by
	 * every connection used on that thread.
	 */
	private static ThreadLocal threadStore = null;

	public String connId;
	public DbPool pool;
	public DbConfig config;
	public String startTime = DateFormats.now();

	// 最后执行的SQL语句或表达式执行结果:
	public int resultCode = -5;
	public Object result;

	/**
	 * The two-argument constructor copies autoCommitDefault here, so later changes to the default
	 * reach only connections built afterwards.
	 */
	private boolean autoCommit;
	private static boolean autoCommitDefault = true;

	public String addTask(String sql, Date startTime, long interval) {
		if (sqlRunner == null) {
			sqlRunner = new SqlRunner(this);
		}
		return sqlRunner.addTask(sql, startTime, interval);
	}

	public int removeTask(String taskId) {
		if (sqlRunner != null) {
			return sqlRunner.removeTask(taskId);
		}
		return -1;
	}

	/** 当前线程的变量表，按需创建 */
	private static HashMap getThreadStore() {
		// The ThreadLocal itself is static and created on first use; the per-thread map is created
		// the first time a given thread asks for it.
		if (threadStore == null) {
			threadStore = new ThreadLocal();
		}
		HashMap map = (HashMap) threadStore.get();
		if (map == null) {
			map = new HashMap();
			threadStore.set(map);
		}
		return map;
	}

	public static Object getThreadValue(String key) {
		return getThreadStore().get(key);
	}

	/** 值为null或空串时删除该变量 */
	public static void setThreadValue(String key, Object value) {
		if (value != null && !value.equals("")) {
			getThreadStore().put(key, value);
		} else {
			getThreadStore().remove(key);
		}
	}

	/**
	 * 创建一个连接。
	 */
	public DbConnection() {
		// Every connection starts with an empty output row set holding a single column named
		// OUTPUT.
		ArrayList list = new ArrayList();
		list.add(new Field("OUTPUT"));
		outputRowSet = new RowSet(list);
	}

	public DbConnection(DbPool pool, DbConfig config) {
		this();
		// The id is the pool name, '@', and the upper-case hex hash code; for example pool "main"
		// with hash 0x1a2f gives "main@1A2F".
		this.connId = pool.name + "@" + Integer.toHexString(this.hashCode()).toUpperCase();
		this.pool = pool;
		this.config = config;
		autoCommit = autoCommitDefault;

	}

	public String resolveSchemaName(String schema) {
		// An empty name maps to the configured default schema; schema must not be null, since
		// equals is called on it.
		if (schema.equals("")) {
			schema = config.defaultSchema;
		}
		return schema;
	}

	public DbSchema getSchema(String schema) throws HgException {
		schema = resolveSchemaName(schema);
		return pool.getSchema(schema);
	}

	public DbTable getTable(String schema, String table) throws HgException {
		// Aliases are applied first; if the resolved schema lacks the table and the caller gave no
		// schema, PUBLIC is tried, and if that also fails the first error is rethrown rather than
		// the PUBLIC one.
		String[] res = resolveAlias(schema, table);
		try {
			DbSchema dbschema = getSchema(res[0]);
			return dbschema.getTable(res[1]);
		} catch (HgException ex) {
			if (schema.length() == 0) {
				try {
					DbSchema dbschema = getSchema("PUBLIC");
					return dbschema.getTable(res[1]);
				} catch (HgException ex2) {
					throw ex;
				}
			} else {
				throw ex;
			}
		}
	}

	public DbProcedure getProcedure(String schema, String proc) throws HgException {
		// Same lookup order as getTable: alias, then the resolved schema, then PUBLIC only when
		// the schema argument is empty.
		String[] res = resolveAlias(schema, proc);
		try {
			DbSchema dbschema = getSchema(res[0]);
			return dbschema.getProcedure(res[1]);
		} catch (HgException ex) {
			if (schema.length() == 0) {
				try {
					DbSchema dbschema = getSchema("PUBLIC");
					return dbschema.getProcedure(res[1]);
				} catch (HgException ex2) {
					throw ex;
				}
			} else {
				throw ex;
			}
		}
	}

	public RowSet query(String schema, String table, ArrayList fields, String wherestr) throws HgException {
		String[] res = resolveNames(schema, table);
		return pool.query(this, res[0], res[1], fields, wherestr, null);
	}

	/**
	 * Turns a possibly aliased, possibly schema-less name into an explicit schema/object pair for
	 * the pool calls. When the schema is still empty after alias resolution, the object is checked
	 * in the default schema first and then in PUBLIC, and res[0] is filled with whichever matched;
	 * for example ("", "T") becomes {default, "T"} if the default schema has T, else {"PUBLIC",
	 * "T"}. If neither has it, the default-schema error is thrown.
	 */
	private String[] resolveNames(String schema, String table) throws HgException {
		String[] res = resolveAlias(schema, table);
		if (res[0].length() == 0) {
			try {
				DbSchema dbschema = getSchema(res[0]);
				dbschema.checkObject(res[1]);
				res[0] = resolveSchemaName(schema);
			} catch (HgException ex) {
				try {
					DbSchema dbschema = getSchema("PUBLIC");
					dbschema.checkObject(res[1]);
					res[0] = "PUBLIC";
				} catch (HgException ex2) {
					throw ex;
				}
			}
		}
		return res;
	}

	public RowSet queryWithHandler(String schema, String table, ArrayList fields, String wherestr, ConditionEvaluator handler) throws HgException {
		String[] res = resolveNames(schema, table);
		return pool.query(this, res[0], res[1], fields, wherestr, handler);
	}

	public int updateWithMap(String schema, String table, HashMap map) throws HgException {
		String[] res = resolveNames(schema, table);
		return pool.update(this, res[0], res[1], map);
	}

	public int fillRowSet(String schema, String table, RowSet rs) throws HgException {
		String[] res = resolveNames(schema, table);
		pool.fill(this, res[0], res[1], rs);
		// Returns the row count of rs after the pool has filled it.
		return rs.size();
	}

	public int executeWithHandler(String schema, String table, ConditionEvaluator handler) throws HgException {
		String[] res = resolveNames(schema, table);
		return pool.execute(this, res[0], res[1], handler);
	}

	public int updateWithMapAndHandler(String schema, String table, HashMap map, ConditionEvaluator handler) throws HgException {
		String[] res = resolveNames(schema, table);
		return pool.update(this, res[0], res[1], map, handler);
	}

	/** 处理表的别名：是否是别名，看它的值有没有 */
	public String[] resolveAlias(String schema, String name) throws HgException {
		// res keeps the inputs unless an alias is found; a named schema is searched alone, while
		// an empty schema also consults PUBLIC's aliases, e.g. ("", "EMP") with a PUBLIC alias to
		// HR.EMPLOYEE yields {"HR", "EMPLOYEE"}.
		String[] res = { schema, name };

		DbSchema dbschema = getSchema(schema);
		DbObjectRef ref = (DbObjectRef) dbschema.aliases.get(name);

		if (ref == null && schema.length() == 0) {
			dbschema = getSchema("PUBLIC");
			ref = (DbObjectRef) dbschema.aliases.get(name);
		}
		if (ref != null) {
			res[0] = ref.schemaName;
			res[1] = ref.objectName;
		}
		return res;
	}

	/**
	 * 解析并执行SQL语句或表达式。<br>
	 * @param sql SQL语句或表达式
	 * @throws HgException 表达式解析出错或执行出错
	 */
	public void execute(String sql) throws HgException {
		executeRequest(sql, (ExprContext) null);
	}

	public void executeRequest(String sql, ExprContext context) throws HgException {
		// A closed connection refuses every further statement.
		if (closed) throw new HgException(Messages.get("conn.1", new String[] { connId }));
		LogUtil.debug(sql);
		String[] prog = SqlNames.split(sql);
		if (prog.length > 0) {
			// Several statements, or a caller-supplied context, go through a full parse into a
			// fresh ExprContext chained to that context; only a single statement with no context
			// uses the pool's call cache.
			if (prog.length > 1 || context != null) {
				ExprContext exp = new ExprContext(context);
				exp.program = SqlNames.parse(exp, sql);
				exp.run(this);
				result = exp.result;
				resultCode = exp.resultCode;
			} else {
				Object retval = null;
				String code = prog[0];
				// The cache is keyed by the statement text as returned by SqlNames.split.
				CachedCall cdCall = pool.getCachedCall(code);
				if (cdCall == null) {
					cdCall = new CachedCall(new ExprContext(null), prog[0]);
					cdCall.newlyCreated = true;
					cdCall.run(this);
					// Only calls whose callMode is 2 are kept in the pool cache; any other call is
					// rebuilt on every execute.
					if (cdCall.callMode == 2) {
						pool.callCache.put(code, cdCall);
					}
				} else {
					cdCall.run(this);
				}

				result = cdCall.result;
				resultCode = cdCall.resultCode;
				// The cached call is shared through the pool, so its result is dropped after
				// copying so that the shared object does not keep this connection's data.
				cdCall.result = null;

			}
		} else {
			// Text that splits into no statements gives an empty result with code 12.
			result = "";
			resultCode = 12;
		}
	}

	/**
	 * 执行查询，把结果转换为RowSet返回。<br>
	 * @param sql 要执行的查询SQL语句
	 * @return 查询返回的RowSet。
	 * @throws HgException 执行出错
	 */
	public RowSet queryRows(String sql) throws HgException {
		execute(sql);
		// Reads result right after execute sets it, so no other statement may run on this
		// connection in between.
		return NumberUtil.toRowSet(result);
	}

	public int queryInt(String sql) throws HgException {
		execute(sql);
		// Takes the first column of the first row; a non-integer value there fails with
		// NumberFormatException.
		return Integer.parseInt(String.valueOf(NumberUtil.toRowSet(result).getCellValue(0, 0)));
	}

	/**
	 * @return 是否自动提交
	 */
	public boolean isAutoCommit() {
		return autoCommit;
	}

	/**
	 * 设置是否自动提交。<br> 如果原来是自动提交，则先重置事务。
	 * @param value 新的自动提交值
	 */
	public void setAutoCommit(boolean value) throws HgException {
		// The transaction is reset only when the connection was already in auto-commit, including
		// when true is set again.
		if (this.autoCommit) {
			resetTransaction();
		}
		this.autoCommit = value;
	}
	
	/** 当前连接的事务状态 */
	private int lifecycleState = 0;
	/**
	 * lifecycleState moves from IDLE to RUNNING while each schema's begin runs and then to DONE;
	 * it stays RUNNING only if a begin threw partway through.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_DONE = 2;

	/**
	 * 开始事务。 <br> 如果事务正在开始，则回滚未完成的事务。
	 * @throws HgException 事务开始失败
	 */
	public void beginTransaction() throws HgException {
		// RUNNING here means an earlier begin failed partway, so the schemas already begun are
		// rolled back, which returns the state to IDLE and lets the begin below run again; calling
		// this while DONE does nothing.
		if (lifecycleState == STATE_RUNNING) {
			rollback();
		}
		if (lifecycleState == STATE_IDLE) {
			lifecycleState = STATE_RUNNING;
			Iterator keys = pool.schemas.keySet().iterator();
			while (keys.hasNext()) {
				String schemaname = (String) keys.next();
				// The SYS schema is skipped by begin, rollback, commit and release alike.
				if (!schemaname.equals("SYS")) {
					DbSchema schema = (DbSchema) pool.schemas.get(schemaname);
					schema.begin(this);
				}
			}
			lifecycleState = STATE_DONE;
		}
	}

	/** 
	 * 回滚事务。
	 * @throws HgException 回滚失败
	 */
	public void rollback() throws HgException {
		// Rolling back while IDLE does nothing.
		if (lifecycleState != STATE_IDLE) {
			Iterator keys = pool.schemas.keySet().iterator();
			while (keys.hasNext()) {
				String schemaname = (String) keys.next();
				if (!schemaname.equals("SYS")) {
					DbSchema schema = (DbSchema) pool.schemas.get(schemaname);
					schema.rollback(this);
				}
			}
			lifecycleState = STATE_IDLE;
		}
	}

	/**
	 * 提交事务。
	 * @throws HgException 提交事务时发生错误
	 */
	public void commit() throws HgException {
		try {
			// Makes sure a transaction is begun, so committing while IDLE begins and then commits
			// each schema; a failure to begin is rolled back and rethrown without committing.
			beginTransaction();
		} catch (HgException ex) {
			rollback();
			throw ex;
		}
		Iterator keys = pool.schemas.keySet().iterator();
		while (keys.hasNext()) {
			String schemaname = (String) keys.next();
			if (!schemaname.equals("SYS")) {
				DbSchema schema = (DbSchema) pool.schemas.get(schemaname);
				schema.commit(this);
			}
		}
		lifecycleState = STATE_IDLE;
	}

	/**
	 * 回滚事务，并在各模式中释放该连接的事务信息。
	 * @throws HgException 回滚或释放时发生错误
	 */
	public void resetTransaction() throws HgException {
		// Rollback runs before release so each schema discards pending work before dropping this
		// connection's transaction data.
		rollback();
		Iterator keys = pool.schemas.keySet().iterator();
		while (keys.hasNext()) {
			String schemaname = (String) keys.next();
			if (!schemaname.equals("SYS")) {
				DbSchema schema = (DbSchema) pool.schemas.get(schemaname);
				schema.release(this);
			}
		}
	}

	// 已经打开的结果集:
	private HashMap openResults = new HashMap();

	private boolean closed = false;

	/**
	 * 关闭连接。 <br><br>
	 * 重置事务，通知连接池，之后该连接不能再执行语句。<br>
	 * @throws HgException 当关闭时回滚事务发生错误
	 */
	public void close() throws HgException {
		// If resetting the transaction throws, the pool is not notified and the connection stays
		// open.
		this.resetTransaction();
		result = null;
		pool.closeConnection(this);
		closed = true;
	}

	public String host = "127.0.0.1";

	/**
	 * 处理收到的命令请求，返回处理的结果。
	 */
	public Response handleRequest(Request pack) {
		String cmd = pack.command;
		Response ret = new Response();
		try {
			if (cmd.equals("execute")) {
				String exepr = pack.getParam("sql");
				execute(exepr);
				// Code 9001 marks a RowSet result, which is stored for paging instead of being
				// sent as text; any other result is sent via toString, so a null result makes the
				// request fail.
				if (resultCode == 9001) {
					ret.put("res_type", String.valueOf(9001));
					storeResultSet((RowSet) result, ret);
				} else {
					ret.put("res_type", String.valueOf(resultCode));
					ret.put("res", result.toString());
				}
			} else if (cmd.equals("query")) {
				String expr = pack.getParam("sql");
				RowSet rs = queryRows(expr);
				storeResultSet(rs, ret);
			} else if (cmd.equals("fetch_rows")) {
				String rsid = pack.getParam("resid");
				// Offset and count give a window clipped to the set's size, e.g. offset 10 and
				// count 5 on 12 rows returns rows 10 and 11; an unknown resid ends in a failure
				// response.
				int offset = Integer.parseInt(pack.getParam("offset"));
				int count = Integer.parseInt(pack.getParam("count"));
				RowSet fullRs = (RowSet) openResults.get(rsid);
				RowSet pageRs = new RowSet(fullRs.cloneFields());
				for (int ridx = offset; ridx < offset + count && ridx < fullRs.size(); ridx++) {
					pageRs.add(fullRs.get(ridx));
				}
				ret.put("rowset", pageRs);
			} else if (cmd.equals("close_res")) {
				String rsid = pack.getParam("resid");
				openResults.remove(rsid);
			}
			// Unrecognized commands also reach here and return success with no data.
			ret.success = true;
		} catch (Exception ex) {
			// Any exception becomes a failed response carrying its message and stack trace instead
			// of being thrown to the caller.
			ret.success = false;
			ret.message = ex.getMessage();
			ret.stackTrace = HgException.getStackTraceMsg(ex);
		}
		return ret;
	}

	/**
	 * 保存结果集，并把结果集的id、行数和字段信息放入响应。
	 * 
	 * @throws HgException
	 */
	private void storeResultSet(RowSet result, Response ret) throws HgException {
		// The result set's hash code serves both as the key in openResults and as the resid the
		// client later passes to fetch_rows and close_res.
		String qId = String.valueOf(result.hashCode());
		openResults.put(qId, result);

		ArrayList fields = new ArrayList();
		fields.add(new Field("fname", 12));
		fields.add(new Field("ftype", -5));
		RowSet rfset = new RowSet(fields);
		// One metadata row per column, holding its name and its type code as a string.
		for (int fi = 0; fi < result.fieldSize(); fi++) {
			Field f = result.fieldAt(fi);
			Row frow = rfset.add();
			frow.set("fname", f.name);
			frow.set("ftype", String.valueOf(f.type));
		}

		ret.put("resid", String.valueOf(result.hashCode()));
		ret.put("count", String.valueOf(result.size()));
		ret.put("fields", rfset);
	}

	/**
	 * 计算表达式的值，这里总是返回"0"。
	 */
	public Object computeValue(ExprContext context, String expr) throws HgException {
		return "0";
	}

	/**
	 * 名字能否解析为模式中的对象；以@结尾的名字总是可以。
	 */
	public boolean canResolve(String schema, String name) {
		try {
			// Names ending in @ are accepted without lookup; a trailing $ is removed before
			// resolving, and any failure, including a null name, yields false.
			if (name.endsWith("@")) {
				return true;
			}
			if (name.endsWith("$")) {
				name = name.substring(0, name.length() - 1);
			}
			resolveNames(schema, name);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static final String nullConnectionId = "nullConnId";

	/**
	 * 返回连接id
	 * @param conn 连接
	 * @param schema 模式名，只有在模式名是系统模式或连接为null的时候，返回nullConnectionId
	 */
	public static String connectionIdFor(DbConnection conn, String schema) {
		// A null conn short-circuits before schema is read, so schema may be null only then.
		if (conn == null || schema.equals("SYS")) {
			return nullConnectionId;
		} else {
			return conn.connId;
		}
	}

	public static void loadSettings() {
		// The current default is the fallback, so a missing db.autoCommit property keeps it true;
		// the static block below runs this once when the class loads.
		autoCommitDefault = NumberUtil.toBoolean(SysMgr.getProperty("db.autoCommit", String.valueOf(autoCommitDefault)));
	}
	
	static {
		loadSettings();
	}

	public TaskRunner taskRunner;

	public void scheduleTask(String taskId) throws HgException {
		// The TaskRunner is created on first use and reused for later schedules.
		if (taskRunner == null) {
			taskRunner = new TaskRunner(this);
		}
		taskRunner.schedule(taskId);
	}

	public SqlCall getCall(String proc) throws HgException {
		// proc may carry its own schema prefix, split out by SqlNames; unlike getTable, PUBLIC is
		// tried after any failure, even when a schema was named, and the first error is rethrown
		// if PUBLIC also fails.
		String schema = SqlNames.schemaOf(proc);
		String procname = SqlNames.nameOf(proc);
		String[] res = resolveAlias(schema, procname);
		try {
			DbSchema dbschema = getSchema(res[0]);
			return dbschema.getCall(res[1]);
		} catch (HgException ex) {
			try {
				DbSchema dbschema = getSchema("PUBLIC");
				SqlCall proc3 = dbschema.getCall(res[1]);
				res[0] = "PUBLIC";
				return proc3;
			} catch (HgException ex2) {
				throw ex;
			}
		}
	}

	public Object callFunction(String procname, String expr) throws HgException {
		SqlCall call = getCall(procname);
		// The expression text is passed unparsed to the resolved SqlCall.
		return call.invoke(this, expr);
	}
}
