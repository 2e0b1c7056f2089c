/*
 * Serves one HTTP request per instance for a document server: process reads the _func parameter,
 * checks the caller through SessionManager and UserSpace, and hands off to handlers for file
 * management, database queries, document conversion and rendering. Static state is set once by
 * init and shared by all instances: the document root, the DocCache, the default format, the
 * optional ServerListener class, the allowed extensions and the runTips cache. The request,
 * response, session, userSpace and share fields belong to a single call. Paths taken from _dir,
 * _tardir and the request URI pass through resolvePath and isInside before any file is touched.
 * Results go back either as raw streams or through sendResult as an XML or JSON envelope, and init
 * must have run before process, which reads listenerClass and docStore.
 */
package com.ralritia;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.DbConfigs;
import com.hg.util.DateFormats;
import com.hg.util.FileLauncher;
import com.hg.util.FileOutput;
import com.hg.util.HgConfig;
import com.hg.util.HgException;
import com.hg.util.LogUtil;
import com.hg.util.MailUtil;
import com.hg.util.MapUtil;
import com.hg.util.StreamUtil;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;
import com.hg.util.TempFiles;
import com.hg.util.XmlUtil;
import com.hg.xdoc.ServerListener;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * 处理文档请求的服务程序。
 */
public class DocServlet {
	public static final String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+6jrAkDgGbdsx/20j1bAr1YLfy8bkQPCXIbmC\n"
			+ "678tOMxpAV0uKWbpm1R37dsjmQ4jmme++lhWzHyQBl8X8EYKdLB3YvkPYZlfd4FiGiQwM1lFF/wN\n"
			+ "jN/O7j6bjI1bzYuPnkIQuQt9eMUJ1PMriA6lwap8fuN4BNtU65IC7kIM+wIDAQAB";

	/**
	 * Set at the very start of init, before any setup step runs, so every later call to init
	 * returns at once.
	 */
	private static boolean inited = false; // 是否已经初始化过了

	/**
	 * Name read from doc.serverListener; init empties it when the class cannot be instantiated or
	 * does not implement ServerListener, and process creates a fresh instance per request only
	 * while it is non-empty.
	 */
	private static String listenerClass; // 服务程序的监听类

	/**
	 * Loads documents and produces cached rendered files under the cache path; copy, delete,
	 * rename and upload call ensureDirectory on the paths they change.
	 */
	protected static DocCache docStore; // 文档存储区

	/**
	 * Normalized doc.path; checkExists and download cut this many leading characters off full
	 * paths to get the part shown to clients.
	 */
	public static String docRoot = ""; // 文档根目录

	/**
	 * Per-request fields assigned by process, together with session, userSpace, shareUser and
	 * shareDir, so one instance must serve only one request at a time.
	 */
	private HttpServletRequest request; // HttpServletRequest对象
	private HttpServletResponse response; // HttpServletResponse对象

	private SessionManager session;

	/**
	 * Used by getFormat and sendDoc whenever _format is empty; init may replace it with
	 * doc.defFormat.
	 */
	private static String defFormat = "java"; // 缺省输出格式

	/**
	 * Directory names left out of dirlist results, matched case-sensitively against the entry
	 * name.
	 */
	private static final String[] systemDirs = {
		"WEB-INF", "META-INF", "_lib"
	};

	/**
	 * Dot-prefixed extensions built in the static block; they gate which plain files are listed,
	 * downloaded, uploaded, renamed and deleted.
	 */
	private static String[] allowedExts;

	// 好友共享信息
	private String shareUser = null;
	private String shareDir = null;

	static {
		// Builds allowedExts by adding a leading dot to each registered document extension and
		// then appending the five image and font extensions; with extensions {"xdoc","pdf"} the
		// array is {".xdoc",".pdf",".jpg",".png",".gif",".bmp",".ttf"}. The dot keeps a name such
		// as "myxdoc" from matching in the endsWith checks.
		String[] docFormats = DocFormats.getExtensions();
		String[] extraExts = {".jpg", ".png", ".gif", ".bmp", ".ttf"};
		allowedExts = new String[docFormats.length + extraExts.length];
		for (int i = 0; i < docFormats.length; i++) {
			allowedExts[i] = new StringBuffer(".").append(docFormats[i])
					.toString();
		}
		for (int i = 0; i < extraExts.length; i++) {
			allowedExts[docFormats.length + i] = extraExts[i];
		}
	}

	/**
	 * Maps a full document path to its runTip meta value so run reads the document only once per
	 * path; it is shared across requests, so every access synchronizes on the map, and upload
	 * drops the entry for the path it overwrites.
	 */
	private static HashMap runTips = new HashMap();

	/**
	 * Space of the caller resolved by checkUser; it stays null for the open and reg functions,
	 * which skip the user check.
	 */
	private UserSpace userSpace;

	/**
	 * 服务端是否已经初始化成功了。
	 * 
	 * @return 是否已经初始化成功了。
	 */
	public static boolean isInited() {
		return inited;
	}

	/**
	 * 对服务端进行初始化操作。
	 */
	public static void init() {
		// Guards the whole setup so it runs at most once per class loader.
		if (!inited) {
			inited = true;

			DocFormats.initialized = true;
			LogUtil.info("XDocServer8.0.6初始化开始");
			LogUtil.info("系统目录:" + SysMgr.homePath);

			// Runs before the configuration lookups below (getConfPath, getProperty) that read
			// doc.path, doc.cachePath and the other doc.* settings.
			SysMgr.init();

			// 初始化VDB数据库
			try {
				// A failure here is only logged, and initialization continues without stopping.
				com.hg.vdb.VdbManager.init();
			} catch (HgException ex) {
				LogUtil.error(ex.getStackTraceMsg());
			}
			DocInit.init();

			// 根据配置参数设置文档根目录
			docRoot = FileOutput.normalizePath(SysMgr.getConfPath("doc.path"));

			// 准备字体缓存
			FontCache.loadFonts(docRoot + "xdoc/font");

			// Receives the same normalized root that the document cache and the font directory
			// use.
			UserSpace.init(docRoot);

			defFormat = SysMgr.getProperty("doc.defFormat", defFormat);
			// The cache needs both the document root and the normalized doc.cachePath; docStore is
			// null until this line runs, so process must not be called earlier.
			docStore = new DocCache(docRoot,
					FileOutput.normalizePath(SysMgr.getConfPath("doc.cachePath")));

			listenerClass = SysMgr.getProperty("doc.serverListener", "");
			// The listener class is instantiated once here only to test its type; a wrong type or
			// any exception during loading clears listenerClass and logs a warning, so requests
			// later run without a listener.
			if (listenerClass.length() > 0) {
				// 测试是否合格监听类(必须实现ServerListener)
				try {
					if (!(Class.forName(listenerClass).newInstance() instanceof ServerListener)) {
						String mesg = "监听类" + listenerClass
								+ "必须实现com.hg.xdoc.ServerListener接口";
						listenerClass = "";
						LogUtil.warn(mesg);
					}
				} catch (Exception ex) {
					String mesg = "监听类" + listenerClass + "实例化失败:"
							+ ex.getMessage();
					listenerClass = "";
					LogUtil.warn(mesg);
				}
			}

			// 复制引用的jar包到_lib目录(用于applet客户端下载)
			String libDir = SysMgr.homePath + "_lib";
			// The directory is created before copyJars so the copy targets exist.
			new File(libDir).mkdirs();
			copyJars(libDir);

			LogUtil.info("XDocServer初始化完成");
		}
	}

	/**
	 * 复制引用的jar包到_lib目录(用于applet客户端下载)。
	 * 
	 * @param libDir
	 *            _lib目录
	 */
	private static void copyJars(String libDir) {
		// Copies each .jar file from WEB-INF/lib into libDir when the target is absent or its
		// length differs from the source; size is the only change test, and a failed copy is
		// skipped so the remaining jars are still processed.
		String jarDir = SysMgr.homePath + "WEB-INF/lib";
		File[] files = new File(jarDir).listFiles();
		File file;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()
					&& files[i].getName().toLowerCase().endsWith(".jar")) {
				file = new File(libDir + "/" + files[i].getName());
				// copy jar
				if ((!file.exists() || files[i].length() != file.length())) {
					try {
						FileLauncher.copyFile(files[i].getPath(),
								file.getPath());
					} catch (HgException ex) {
						// skip on error
					}
				}
			}
		}
	}

	/**
	 * 处理文档请求。
	 * 
	 * @param request
	 *            HTTP请求对象
	 * @param response
	 *            HTTP应答对象
	 * @throws IOException
	 *             处理失败抛出异常
	 */
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Must come before the first getParameter call, otherwise the container may already have
		// decoded the parameters with another charset.
		request.setCharacterEncoding("UTF-8");
		this.request = request;
		this.response = response;

		// Read straight from the request because the session wrapper is not built yet on the early
		// paths below.
		String tmpId = request.getParameter("_tmpid");
		String func = request.getParameter("_func");
		if (func == null) {
			func = "run"; // 缺省为解析请求
		}
		String crtFunc = func.toLowerCase();

		// Serves a temporary or cached output file named by _tmpid; it returns before the
		// listener, the session and checkUser are set up. openCachedStream gives null when the
		// client's ETag matches, in which case only the 304 status is sent.
		if ("down".equals(crtFunc) && tmpId != null) {
			// 返回工作临时文件(退出时应关闭输入流和输出流)
			response.setContentType("application/x-msdownload");
			try {
				FileInputStream input = openCachedStream(tmpId);
				if (input != null) {
					OutputStream out = this.response.getOutputStream();
					StreamUtil.copy(input, out);

					input.close();
					out.close();
				}
			} catch (Exception ex) {
				// Any failure, including a missing temp file, surfaces as an IOException carrying
				// only the message.
				throw new IOException(ex.getMessage());
			}

			return;
		} else if ("builder".equals(crtFunc)) {
			// 返回设计器Applet
			response.setContentType("text/html;charset=UTF-8");
			// The designer page is also produced before any session or user check.
			writeBuilderPage(this.response.getOutputStream());
			return;
		}

		// 解析请求参数,并进行处理.

		ServerListener listener = null;

		// A new listener instance is created for every request; if that fails the request proceeds
		// without one.
		if (listenerClass.length() > 0) {
			// 实例化监听类
			try {
				listener = (ServerListener) Class.forName(listenerClass)
						.newInstance();
			} catch (Exception ex) {
				LogUtil.warn("监听类" + listenerClass + "实例化失败:" + ex.getMessage());
			}
		}

		try {
			if (listener != null) {
				listener.before(request, response);
			}

			// Created inside the try so the finally block can release it; handlers read their
			// parameters through it.
			session = new SessionManager(request, response);
			// Throws for every function except open and reg unless the caller has a bound session
			// or sends valid _username and _userpass, so each handler below can rely on userSpace
			// being set.
			checkUser(crtFunc); // 身份检查
			// Dispatch on the lower-cased _func; "to" and "viewer" both convert, "doclist" and
			// "filelist" both list files, and an unknown name ends in an HgException that becomes
			// an error envelope.
			if (crtFunc.equals("open")) { // 登录
				login();
			} else if (crtFunc.equals("close")) { // 退出
				sendTarget();
			} else if (crtFunc.equals("up")) { // 上传文档
				upload();
			} else if (crtFunc.equals("down")) { // 下载文档
				download();
			} else if (crtFunc.equals("run")) { // 解析请求文档
				run();
			} else if (crtFunc.equals("pdoc")) { // 创建请求页面
				buildPdocPage();
				// 命令处理-------------------------------------------
			} else if (crtFunc.equals("to") || crtFunc.equals("viewer")) {
				convert();
			} else if (crtFunc.equals("mkdir")) {
				mkdir2();
			} else if (crtFunc.equals("remove")) {
				remove();
			} else if (crtFunc.equals("rename")) {
				rename();
			} else if (crtFunc.equals("copy")) {
				copy();
			} else if (crtFunc.equals("dirlist")) {
				listDir(true);
			} else if (crtFunc.equals("doclist") || crtFunc.equals("filelist")) {
				listDir(false);
			} else if (crtFunc.equals("params")) {
				sendParams();
			} else if (crtFunc.equals("env")) {
				sendEnv();
			} else if (crtFunc.equals("query")) { // 查询
				query();
				// 注册及用户信息 -------------------------------------------
			} else if (crtFunc.equals("reg")) {
				UserSpace.register(session.getParameterMap());
				sendResult("ok");
			} else if (crtFunc.equals("uinfo")) {
				sendResult(userSpace.getInfo());
			} else if (crtFunc.equals("setuinfo")) {
				userSpace.setUserInfo(session.getParameterMap());
				sendResult("ok");
			} else if (crtFunc.equals("friend")) {
				userSpace.addFriend(session.getParam("_friend"));
				sendResult("ok");
			} else if (crtFunc.equals("unfriend")) {
				userSpace.removeFriend(session.getParam("_friend"));
				sendResult("ok");
			} else if (crtFunc.equals("share")) {
				setShared(true);
				sendResult("ok");
			} else if (crtFunc.equals("unshare")) {
				setShared(false);
				sendResult("ok");
			} else if (crtFunc.equals("friends")) {
				listFriends();
			} else if (crtFunc.equals("about")) { // 产品介绍
				about();
			} else {
				throw new HgException("无效func:" + crtFunc);
			}
		} catch (Exception ex) {
			// Every handler failure is reported to the listener first and then written as a
			// success="false" result, so process itself throws only from the early down and
			// builder paths.
			if (listener != null) {
				listener.onException(ex);
			}

			sendResult(ex);
		} finally {
			// Runs after success and failure alike, releasing the session before the listener's
			// after hook.
			if (session != null) {
				session.release();
			}

			if (listener != null) {
				listener.after();
			}
		}
	}

	/**
	 * 复制文件(或目录)。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void copy() throws Exception {
		// The source comes from _dir and the target from _tardir, both resolved against the
		// caller's root or a friend share; the "@" test on the raw _tardir refuses friend targets.
		String src = getDir();
		String tar = resolvePath(session.getParam("_tardir")); // 绝对路径
		if (session.getParam("_tardir").startsWith("@")) { // 共享目录不允许
			throw new Exception("好友共享内容不允许修改");
		}

		File srcFile = new File(src);
		File tarFile = new File(tar);
		// Copying a folder onto itself does nothing and still answers "ok".
		if (!srcFile.getPath().equals(tarFile.getPath())) {
			// 防止目标是源的子文件夹
			while (tarFile.getParentFile() != null) {
				// Walks up the target's ancestors and refuses the copy if any of them is the
				// source: source /r/a and target /r/a/b stops at the first parent /r/a, which
				// prevents copying a folder into its own subfolder.
				if (tarFile.getParentFile().getPath()
						.equals(srcFile.getPath())) {
					throw new Exception("目标不能是源的子目录");
				}

				tarFile = tarFile.getParentFile();
			}

			// After the copy the cache for the target path is invalidated so stale rendered output
			// is not served.
			FileLauncher.copyDir(src, tar); // 复制
			docStore.ensureDirectory(tar); // 目标的缓存作废
		}

		sendResult("ok");
	}

	/**
	 * 设置共享状态。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void setShared(boolean shared) throws Exception {
		String srcDir;
		try {
			// The folder name is URL-decoded when possible and otherwise used as sent; it goes to
			// UserSpace.share as given, without passing through resolvePath.
			srcDir = URLDecoder.decode(session.getParam("_dir"), "UTF-8");
		} catch (Exception e) {
			srcDir = session.getParam("_dir"); // 解码失败时使用原值
		}
		userSpace.share(srcDir, shared);
	}

	/**
	 * 列出好友列表。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void listFriends() throws Exception {
		// One NAME column, one row per friend name in the order UserSpace returns them.
		ArrayList fields = new ArrayList();
		fields.add(new Field("NAME"));
		RowSet set = new RowSet(fields);

		ArrayList names = userSpace.getFriends();
		for (int i = 0; i < names.size(); i++) {
			set.add().set("NAME", names.get(i));
		}

		sendResult(set);
	}

	/**
	 * 运行查询。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void query() throws Exception {
		// _conn names the connection, _sql the statement or a metadata prefix, and _rows the row
		// limit, which defaults to 0.
		String connName = session.getParam("_conn", "");
		String sql = session.getParam("_sql", "");
		int rows = session.getIntParam("_rows", 0);

		if (connName.length() > 0) {
			// A registered connection is preferred; otherwise one is built from DbConfigs, and a
			// load failure is kept in connEx so its message can be appended to the "invalid
			// connection name" error.
			DocConnection conn = ConnectionRegistry.find(connName);
			Exception connEx = null;
			if (conn == null) {
				try {
					conn = new DocConnection(DbConfigs.load(connName));
				} catch (Exception ex) {
					connEx = ex;
				}
			}

			if (conn != null) {
				// rowLimit is a static field shared by all requests, so it is swapped in and
				// restored inside a lock on XmlUtils.class; this serializes every query run
				// through this method.
				synchronized (XmlUtils.class) {
				int oldLimit = XmlUtils.rowLimit;
				try {
					XmlUtils.rowLimit = rows;

					ResultSet rs = null;
					// Metadata prefixes: "schema:" lists all schemas, "table:S" lists tables of
					// schema pattern S, and "column:S,T" splits the rest on commas, so
					// "column:dbo,orders" asks for columns of schema "dbo" and table "orders".
					// Anything else is run as plain SQL.
					if (sql.startsWith("schema:")) { // 返回所有schema列表
						rs = conn.getConnection().getMetaData().getSchemas();
					} else if (sql.startsWith("table:")) { // 返回table列表
						rs = conn.getConnection()
								.getMetaData()
								.getTables(null, sql.substring(6), null, null);
					} else if (sql.startsWith("column:")) { // 返回column列表
						String[] strs = sql.substring(7).split(",");
						rs = conn.getConnection().getMetaData()
								.getColumns(null, strs[0], strs[1], null);
					}

					if (rs != null) {
						try {
							// The metadata ResultSet is converted to a RowSet and then closed
							// quietly, even when sending fails.
							sendResult(DocConnection.toRowSet(rs));
						} finally {
							try {
								rs.close();
							} catch (Exception ex) {
							}
						}
					} else {
						sendResult(conn.runQuery(sql));
					}
				} finally {
					// The connection is closed and the previous row limit restored whether or not
					// the query succeeded.
					conn.close();

					XmlUtils.rowLimit = oldLimit;
				}
				}

				return;
			}

			// 连接无效
			throw new HgException("无效的连接名称：" + connName
					+ (connEx != null ? " " + connEx.getMessage() : ""));
		}

		// Reached only when _conn is empty; a missing or unloadable connection throws the message
		// above instead.
		throw new HgException("连接名称不能为空");
	}

	/**
	 * 发送环境变量。
	 */
	private void sendEnv() {
		// Sends two settings, the configured connection list and the default font, as a Java
		// properties stream; any output error is ignored.
		Properties props = new Properties();
		props.setProperty("doc.dbConns", SysMgr.getProperty("doc.dbConns", ""));
		props.setProperty("doc.sFont", FontCache.getDefaultFont());

		try {
			response.setContentType("application/x-msdownload");
			OutputStream out = response.getOutputStream();
			props.store(out, "");
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 返回信息。
	 */
	private void about() {
		sendResult(SessionManager.getLicenseInfo());
	}

	/**
	 * 发送文档参数信息列表。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void sendParams() throws Exception {
		// Lists the parameters of the document chosen by loadDoc, one row each, with CAPTION
		// falling back to the key when the caption is null or empty.
		XDoc doc = loadDoc();
		ArrayList fields = new ArrayList();
		fields.add(new Field("NAME"));
		fields.add(new Field("CAPTION"));
		fields.add(new Field("VALUE"));
		fields.add(new Field("INPUT_TYPE"));
		fields.add(new Field("OPTION"));
		RowSet set = new RowSet(fields);
		ParamDef param;
		Row row;
		ArrayList params = doc.params;
		for (int i = 0; i < params.size(); i++) {
			param = (ParamDef) params.get(i);
			row = set.add();
			row.set("NAME", param.key);
			row.set(
					"CAPTION",
					(param.caption == null || param.caption.length() == 0) ? param.key
							: param.caption);
			row.set("VALUE", param.value);
			row.set("INPUT_TYPE", param.kind);
			try {
				// Option lists come from the parameter's note; a note that cannot be resolved
				// yields an empty OPTION instead of failing the whole list.
				row.set("OPTION", DocFormats.getOptions(doc, param.note));
			} catch (HgException ex) {
				row.set("OPTION", ""); // 使用默认值
			}
		}

		sendResult(set);
	}

	/**
	 * 列出指定文件夹下的文件(和文件夹)列表。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void listDir(boolean isDir) throws Exception {
		// Dirlist rows carry NAME and SHARE, file rows add SIZE and DATE; SHARE is set to "true"
		// only for shared entries and left unset otherwise.
		ArrayList fields = new ArrayList();
		fields.add(new Field("NAME"));
		if (!isDir) { // 文件
			fields.add(new Field("SIZE"));
			fields.add(new Field("DATE"));
		}
		fields.add(new Field("SHARE"));
		RowSet set = new RowSet(fields);

		String dir = getDir();
		// When the path was a bare friend reference such as "@u1" (shareDir empty) and the user is
		// not "xdoc", the rows come from that friend's shared names instead of a directory scan.
		if (shareUser != null && shareDir.length() == 0
				&& !shareUser.equals("xdoc")) {
			// 共享目录列表
			UserSpace fUser = UserSpace.forName(shareUser);
			List shared = fUser.getSharedNames();
			File file;
			for (int i = 0; i < shared.size(); i++) {
				file = new File(fUser.getRootDir() + (String) shared.get(i));
				if (isDir && file.isDirectory()) {
					set.add().set("NAME", (String) shared.get(i));
				} else if (!isDir && file.isFile()) {
					Row row = set.add();
					row.set("NAME", (String) shared.get(i));
					// Size is whole kilobytes by integer division: 1500 bytes shows "1KB" and 500
					// bytes shows "0KB".
					row.set("SIZE", String.valueOf(file.length() / 1024) + "KB");
					row.set("DATE", DateFormats.format(new Date(file
							.lastModified())));
				}
			}
		} else {
			File file = new File(dir);
			Row row;
			// A missing path or a plain file produces an empty set rather than an error.
			if (file.exists() && file.isDirectory()) {
				int count = 0;
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (isDir) {
						if (files[i].isDirectory()) {
							boolean skip = false;
							for (int k = 0; k < systemDirs.length; k++) {
								if (files[i].getName().equals(systemDirs[k])) {
									skip = true; // 排除系统目录
									break;
								}
							}
							if (!skip) { // 记录有效目录
								row = set.add();
								row.set("NAME", files[i].getName());
								if (userSpace.isShared(files[i].getPath())) {
									row.set("SHARE", "true");
								}
							}
						}
					} else { // 列出所有允许类型的文件
						String nam = files[i].getName().toLowerCase();
						if (files[i].isFile()) {
							// A file is listed once, at the first allowed extension it ends with;
							// names are lowercased for the test but shown as stored.
							for (int k = 0; k < allowedExts.length; k++) {
								if (nam.endsWith(allowedExts[k])) {
									row = set.add();
									row.set("NAME", files[i].getName());
									row.set("SIZE", String.valueOf(files[i]
											.length() / 1024)
											+ "KB");
									row.set("DATE",
											DateFormats.format(new Date(files[i]
													.lastModified())));
									if (userSpace.isShared(files[i].getPath())) {
										row.set("SHARE", "true");
									}
									break;
								}
							}
						}
					}
				}
			}

			// Only when listing folders at the caller's own root are friends appended as "@name"
			// entries, which the client can send back as a _dir starting with "@".
			if (isDir && dir.equals(userSpace.getRootDir())) {
				ArrayList names = userSpace.getFriends();
				for (int i = 0; i < names.size(); i++) {
					set.add().set("NAME", "@" + names.get(i));
				}
			}
		}

		sendResult(set);
	}

	/**
	 * 登录。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void login() throws Exception {
		// On valid credentials a new session id is bound to the user's space; the bound session is
		// what checkUser finds on later requests.
		if (UserSpace
				.checkLogin(session.getParam("_username"), session.getParam("_userpass"))) {
			String sid = StringUtil.newId();
			session.bindSession(sid,
					UserSpace.forName(session.getParam("_username")));
			sendResult("ok");
		} else {
			throw new HgException("用户名或口令错误");
		}
	}

	/**
	 * 下载文档。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void download() throws HgException, FileNotFoundException {
		try {
			// An empty path means no file was addressed, and nothing is written at all.
			String fileName = getFullPath();
			if (fileName.length() > 0) {
				checkExists(fileName);
				checkDownloadable();
				File file = new File(fileName);

				// 试图减少交互流量
				String ifNoneMatch = request.getHeader("If-None-Match");
				// The ETag is the URL-encoded path relative to docRoot, a space and the
				// modification time, such as "rep%2Fa.xdoc 1000"; a matching If-None-Match gets
				// 304 with no body.
				String etag = URLEncoder.encode(
						file.getPath().substring(docRoot.length()), "UTF-8")
						+ " " + file.lastModified();
				if (etag.equals(ifNoneMatch)) {
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				} else {
					response.addHeader("Etag", etag);

					// 返回内容
					if (fileName.toLowerCase().endsWith("xdoc")) {
						response.setContentType("application/xdoc");
					} else if (fileName.toLowerCase().endsWith("zdoc")) {
						response.setContentType("application/zdoc");
					} else {
						response.setContentType("application/x-msdownload");
					}
					InputStream input = new FileOutput(fileName)
							.getInputStream();
					OutputStream out = response.getOutputStream();
					StreamUtil.copy(input, out);

					input.close();
					out.close();
				}
			}
		} catch (Exception ex) {
			// Every failure, a missing file and a disallowed extension included, is rethrown
			// wrapped in HgException.
			throw new HgException(ex);
		}
	}

	/**
	 * 建立子目录。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void mkdir2() throws Exception {
		// Resolving _dir first also records whether it points into a friend share.
		String dir = getDir();

		// For an "@name" path no folder is created; the name is added as a friend instead.
		if (shareUser != null) {
			userSpace.addFriend(shareUser);
		} else {
			// mkdir creates only the last level, so a missing parent leaves nothing created while
			// the reply is still "ok".
			new File(dir).mkdir();
		}

		sendResult("ok");
	}

	/**
	 * 删除文件(或文件夹)。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void remove() throws Exception {
		String fileName;
		// With _dir present the folder path is used; a resolution failure turns into "" and so
		// into the root error below.
		if (session.getParam("_dir").length() > 0) {
			try {
				fileName = getDir();
			} catch (Exception ex) {
				fileName = "";
			}
		} else {
			fileName = getFullPath();
		}

		// Canonical paths are compared so that spellings such as "a/.." are also recognized as the
		// root; an empty path is treated the same way.
		if (fileName.length() > 0 && !new File(fileName).getCanonicalPath().equals(
				new File(userSpace.getRootDir()).getCanonicalPath())) {
			// For friend paths only a bare "@name" passes checkNotShared, and removing it drops
			// the friendship instead of deleting any file.
			if (shareUser != null) {
				checkNotShared();
				userSpace.removeFriend(shareUser); // 取消共享
			} else {
				File file = new File(fileName);
				deleteRecursive(file);
			}

			sendResult("ok");
		} else {
			throw new HgException("根目录不允许删除");
		}
	}

	/**
	 * 删除文件(或文件夹)。
	 * 
	 * @param file
	 *            删除的文件或文件夹
	 */
	private void deleteRecursive(File file) {
		// Folders are emptied depth-first and then deleted; files are deleted only when they carry
		// an allowed extension, so a folder still holding other files keeps existing because
		// File.delete returns false.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				deleteRecursive(files[i]); // 递归处理
			}
			file.delete();
		} else {
			String nam = file.getName().toLowerCase();
			for (int i = 0; i < allowedExts.length; i++) {
				if (nam.endsWith(allowedExts[i])) {
					file.delete();
					// A deleted font file is also removed from the font cache.
					FontCache.removeFont(file.getPath()); // 清除字体
					break;
				}
			}
		}

		// Runs for each visited path so cached output for every removed document is invalidated.
		docStore.ensureDirectory(file.getPath());
	}

	private void checkNotShared() throws Exception {
		// Refuses changes inside a friend share (non-empty shareDir) while a bare "@name"
		// reference passes.
		if (shareUser != null && shareDir.length() > 0) {
			throw new Exception("好友共享内容不允许修改");
		}
	}

	/**
	 * 文件(或文件夹)改名。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void rename() throws Exception {
		String fileName = "";

		// Like remove, _dir selects a folder and otherwise the request path selects a file.
		if (session.getParam("_dir").length() > 0) {
			fileName = getDir();
		} else {
			fileName = getFullPath();
		}

		// Renaming anything reached through a friend reference is refused outright.
		if (shareUser != null) { // 共享目录不允许
			throw new Exception("好友共享内容不允许修改");
		}

		File file = new File(fileName);
		if (file.exists()) { // 文件(或文件夹)需要存在
			// The new name is joined to the old parent and must still resolve inside the caller's
			// root, so a _tarname like "../../x" that climbs out is rejected.
			if (!isInside(userSpace.getRootDir(), file.getParent() + "/"
					+ session.getParam("_tarname"))) {
				throw new HgException("无权访问:" + session.getParam("_tarname"));
			}
			if (file.isDirectory()) {
				file.renameTo(new File(file.getParent() + "/"
						+ session.getParam("_tarname")));
			} else {
				// Both the old name and the new name must end in an allowed extension, so a file
				// cannot be renamed into or out of the allowed types.
				checkExtension(file.getName().toLowerCase());
				checkExtension(session.getParam("_tarname"));

				file.renameTo(new File(file.getParent() + "/"
						+ session.getParam("_tarname")));
				FontCache.removeFont(file.getPath()); // 清除字体
			}

			// Invalidates cache entries of the old path.
			docStore.ensureDirectory(fileName);
		}

		sendResult("ok");
	}

	/**
	 * 解析路径。
	 * 
	 * @param path
	 *            原始路径
	 * @return 绝对路径
	 * @throws Exception
	 *             处理失败抛出异常
	 */
	private String resolvePath(String path) throws Exception {
		String nam;
		// "@user/sub" addresses a friend's space: the friend must grant the caller access to sub,
		// and the result must still lie inside the friend's root.
		if (path.startsWith("@")) { // 访问好友文档、文件夹
			int pos = path.indexOf('/');
			if (pos > 0) { // 指定好友子目录
				shareUser = path.substring(1, pos);
				shareDir = path.substring(pos + 1);
			} else { // 指定好友
				shareUser = path.substring(1);
				shareDir = "";
			}

			UserSpace userSpace2 = UserSpace.forName(shareUser);
			if (!userSpace2.canAccess(userSpace.getUserId(), shareDir)) {
				throw new HgException("无权访问:" + path);
			}

			nam = userSpace2.getRootDir() + shareDir;
			if (!isInside(userSpace2.getRootDir(), nam)) {
				throw new HgException("无权访问:" + path);
			}
		} else { // 访问用户指定文档、文件夹
			// Own paths are appended to the caller's root as given, so "docs/a.xdoc" becomes root
			// plus "docs/a.xdoc", and the isInside check rejects anything that resolves elsewhere.
			nam = userSpace.getRootDir() + path;
			if (!isInside(userSpace.getRootDir(), nam)) {
				throw new HgException("无权访问:" + path);
			}
		}

		return nam;
	}

	/**
	 * 判断路径是否位于指定目录之内。
	 * 
	 * @param base
	 *            目录
	 * @param path
	 *            路径
	 * @return 是否位于目录之内
	 * @throws IOException
	 *             解析路径失败抛出异常
	 */
	private static boolean isInside(String base, String path) throws IOException {
		// Both paths are made canonical, resolving ".." and links, and a separator is added to
		// each before the prefix test. With base /d/u, the target /d/u2 gives "/d/u2/", which does
		// not start with "/d/u/", while /d/u itself gives "/d/u/" and counts as inside.
		String root = new File(base).getCanonicalPath();
		if (!root.endsWith(File.separator)) {
			root += File.separator;
		}
		String target = new File(path).getCanonicalPath();
		return (target + File.separator).startsWith(root);
	}

	/**
	 * 返回_dir参数指定的路径。
	 * 
	 * @return 文件路径
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private String getDir() throws Exception {
		// _dir参数
		String dir = session.getParam("_dir");
		// A value that cannot be decoded is kept as sent.
		try {
			dir = URLDecoder.decode(dir, "UTF-8");
		} catch (Exception e) {
		}

		// Backslashes become slashes and one trailing slash is cut, so "a\b\" becomes "a/b" before
		// resolution.
		dir = dir.replace('\\', '/');
		if (dir.endsWith("/")) { // 去除结尾的斜杠
			dir = dir.substring(0, dir.length() - 1);
		}

		return resolvePath(dir);
	}

	/**
	 * 返回请求地址。
	 * 
	 * @return 请求地址
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private String getRequestPath() throws Exception {
		String name;
		String requestURI = request.getRequestURI();
		// When the URI holds a dot, the document name is the URI past the context path and its
		// slash: context "/x" and URI "/x/rep/a.xdoc" give "rep/a.xdoc", then URL-decoded.
		if (requestURI.indexOf(".") > 0) { // 请求路径中包含文档名
			name = requestURI.substring(request.getContextPath().length() + 1);
			try {
				name = URLDecoder.decode(name, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
			}
		} else {
			// _dir或_url参数
			name = session.getParam("_dir");
			if (name.length() == 0) {
				name = session.getParam("_url");
				if (name.indexOf(":") >= 0) { // 包含冒号的地址不作为路径
					name = "";
				}
			}
		}

		// A trailing ".x" is cut, so "a.xdoc.x" becomes "a.xdoc".
		if (name.endsWith(".x")) { // 去除.x后缀
			name = name.substring(0, name.length() - 2);
		}

		return name.replace('\\', '/');
	}

	/**
	 * 返回请求文件的全路径。
	 * 
	 * @return 全路径
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private String getFullPath() throws Exception {
		// An empty request path stays empty and is not resolved; callers read "" as no file
		// addressed.
		String fileName = getRequestPath();
		if (fileName.length() > 0) {
			fileName = resolvePath(fileName);
		}

		return fileName;
	}

	/**
	 * 判当前文档是否可下载。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void checkDownloadable() throws Exception {
		// Tests the resolved full path, lowercased, against allowedExts.
		checkExtension(getFullPath().toLowerCase());
	}

	/**
	 * The test is case-sensitive, so callers lowercase names that may carry capitals.
	 */
	private void checkExtension(String nam) throws HgException {
		boolean result = false;
		for (int i = 0; i < allowedExts.length; i++) {
			if (nam.endsWith(allowedExts[i])) {
				result = true;
				break;
			}
		}

		if (!result) {
			throw new HgException("无效的文件类型");
		}
	}

	/**
	 * 上传文档。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void upload() throws Exception {
		// Type and share checks run before the target is opened, so a refused upload does not
		// create or truncate a file.
		checkDownloadable(); // 校验类型
		String fileName = getFullPath();
		checkNotShared();

		FileOutput fileOutput = new FileOutput(fileName);
		OutputStream out = fileOutput.open();

		try {
			// Content comes from _data first, then _xdoc, which is parsed and written back and is
			// accepted only for .xdoc targets, and otherwise from the raw request body.
			String xDoc = session.getParam("_xdoc");
			String data = session.getParam("_data");
			if (data.length() > 0) {
				out.write(StringUtil.toBytes(data));
			} else if (xDoc.length() > 0) { // 解析xdoc内容并保存
				if (fileName.endsWith(".xdoc")) {
					DocLoader.writeXdoc(DocLoader.parse(xDoc), out);
				} else {
					throw new HgException("_xdoc参数只对xdoc文件有效!");
				}
			} else { // 直接保存上传数据
				InputStream in = request.getInputStream();
				StreamUtil.copy(in, out);
				in.close();
			}

			out.close();

			// After writing, cached output, loaded fonts and the remembered runTip for this path
			// are all dropped so the new content is used next time.
			docStore.ensureDirectory(fileName);
			FontCache.removeFont(fileName);
			synchronized (runTips) {
				runTips.remove(fileName);
			}
			sendResult("ok");
		} catch (Exception ex) {
			throw new HgException(ex);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 返回服务端基地址(格式为protocol://host:port/context)。
	 * 
	 * @return 服务端基地址
	 */
	private String getServerBase() {
		StringBuffer sb = new StringBuffer();
		String protocol = request.getScheme();
		sb.append(protocol).append("://").append(request.getServerName())
				.append(":").append(request.getServerPort()).append(request.getContextPath());

		return sb.toString();
	}

	/**
	 * 返回指定文档或动态文档。
	 * 
	 * @return 指定文档或动态文档
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private XDoc loadDoc() throws Exception {
		// Sources are tried in order: a document file named by the request path, then _url, then
		// the _xdoc string, then _data, then a POST body; when none is present an empty document
		// is returned.
		String fnam = getFullPath(); // 得到当前文档
		if (fnam.length() > 0) {
			checkExists(fnam);
			// A file document is loaded through the cache only after it is confirmed to exist.
			return docStore.loadDocument(fnam);
		}

		fnam = session.getParam("_url"); // 动态Url
		if (fnam.length() > 0) {
			try {
				// A _url starting with "file:" or naming an existing local file is refused, so
				// only non-file addresses reach DocFormats.load, which reads _xformat as the
				// format hint.
				if (fnam.toLowerCase().startsWith("file:") || // 不允许访问文件系统
						new File(fnam).exists()) // 存在的本地文件
				{
					throw new HgException("不允许直接访问文件系统");
				}

				return DocFormats
						.load(fnam, session.getParam("_xformat", ""));
			} catch (Exception ex) {
				throw new HgException(ex);
			}
		}

		String xdoc = session.getParam("_xdoc"); // 字符串
		if (xdoc.length() > 0) {
			String xformat = session.getParam("_xformat", "xdoc");
			// XDOC text starting with "<" is parsed directly; htm and html are read as a byte
			// stream using the platform default charset; any other value goes to parseXdoc.
			if (xformat.equals("xdoc") && xdoc.startsWith("<")) { // 为XDOC格式(直接解析)
				return DocLoader.parse(xdoc);
			} else if (xformat.equals("htm") || xformat.equals("html")) { // 为HTML(直接解析)
				try {
					return DocumentIO.readStream(new ByteArrayInputStream(xdoc
							.getBytes()), xformat);
				} catch (Exception ex) {
					throw new HgException(ex);
				}
			}

			return DocFormats.parseXdoc(xdoc);
		}

		// 二进制xdoc文档
		xdoc = session.getParam("_data");
		if (xdoc.length() > 0) {
			try {
				int pos = xdoc.indexOf(";base64,");
				String fmt = "";
				// A data URI takes its format from the text after the first dot in the MIME part
				// and its payload from after ";base64,": "data:app/x.pdf;base64,..." gives format
				// "pdf". An explicit _xformat overrides that format.
				if (xdoc.startsWith("data:") && pos > 0) {
					String mime = xdoc.substring(5, pos);
					if (mime.indexOf(".") > 0) {
						fmt = mime.substring(mime.indexOf(".") + 1);
					}
					xdoc = xdoc.substring(pos + 8);
				}
				return DocumentIO.readStream(new ByteArrayInputStream(
						StringUtil.toBytes(xdoc)), session.getParam("_xformat",
						fmt));
			} catch (Exception ex) {
				throw new HgException(ex);
			}
		}

		// 客户端发送文档
		if (request.getMethod().toUpperCase().endsWith("POST")) {
			// A POST body that cannot be read yields an error document instead of an exception.
			try {
				InputStream in = request.getInputStream();
				XDoc doc = DocumentIO.readStream(in, session.getParam("_xformat", "xdoc"));
				in.close();

				return doc;
			} catch (Exception ex) {
				return DocFormats.errorDoc(ex);
			}
		}

		// 显示初始化申请页面
		return new XDoc();
	}

	/**
	 * 将文档转换为指定格式,并作为响应内容进行发送。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void convert() throws HgException {
		// Exactly one of doc and file ends up set, and sendDoc gives doc priority when both are
		// passed.
		XDoc doc = null; // 一次性文档(直接发送给客户端)
		File file = null; // 持久性文档(经过缓存)

		String tmpId = session.getParam("_tmpid");

		try {
			// _tmpid names XDOC content produced earlier by renderToCache.
			if (tmpId.length() > 0) { // 应该为xdoc内容
				InputStream in = openCachedStream(tmpId);
				try {
					doc = DocLoader.readXdoc(in);
				} finally {
					in.close();
				}
			} else {
				String fnam = getFullPath();
				if (fnam.length() > 0) { // 服务端文档或文件夹
					checkExists(fnam);

					// 传入指定的解析参数以区分缓存内容
					if (session.getParam("_totype").toLowerCase().equals("pnt") == false) { // 非pnt文件
						Map paramMap = session.getParameterMap();
						paramMap.put("_func", "to");
						paramMap.put("_format", getFormat());
						Object[] keys = paramMap.keySet().toArray();
						for (int i = 0; i < keys.length; i++) // 删除非下划线参数
						{
							if (!((String) keys[i]).startsWith("_")) {
								paramMap.remove(keys[i]);
							}
						}
						paramMap.remove("_totype");

						file = docStore.getCachedFile(fnam, paramMap);
					} else {
						doc = loadDoc();
					}
				} else {
					doc = loadDoc();
				}
			}
		} catch (Exception ex) {
			// Any failure becomes an error document that is still sent through sendDoc, so the
			// client receives a rendered error instead of an error envelope.
			doc = DocFormats.errorDoc(ex);
		}

		sendDoc(doc, file);
	}

	private void checkExists(String fnam) throws FileNotFoundException {
		if (!new File(fnam).exists()) {
			// The message is the path relative to docRoot.
			throw new FileNotFoundException(fnam.substring(docRoot.length()));
		}
	}

	/**
	 * 返回xdoc的输出格式。
	 * 
	 * @return xdoc的输出格式
	 */
	private String getFormat() {
		String format = session.getParam("_format", "");
		if (format.length() == 0) {
			format = defFormat;
		}

		// "java" and "applet" become "jpd"; a flash format drops its six-character "flash." prefix
		// and gets ".zip", with plain "flash" read as "flash.xdoc", so "flash" gives "xdoc.zip"
		// and "flash.pdf" gives "pdf.zip".
		if (format.equals("java") || format.equals("applet")) {
			format = "jpd";
		} else if (format.startsWith("flash")) { // flash格式
			if (format.equals("flash")) {
				format += ".xdoc";
			}

			format = format.substring(6) + ".zip";
		}

		return format;
	}

	/**
	 * 创建指定的请求页面。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void buildPdocPage() throws Exception { // 根据文档参数循环建立cell
		XDoc srcDoc = loadDoc();

		// 创建动态页面定义
		XDoc doc = new XDoc();
		// Builds a new input form for the source document's parameters rather than rendering the
		// document itself.
		doc.getPaper().margin = 40;
		doc.sizeType = "autosize";

		// The title is the name meta, falling back to the title meta, and a title paragraph in
		// bold 20 is added only when the result is non-empty.
		String title = srcDoc.getMeta("name"); // name属性
		if (title.length() == 0) {
			title = srcDoc.getMeta("title");
		}

		title = XmlUtils.formatText(null, title);
		if (title.length() > 0) {
			// 创建标题
			Paragraph2 p2 = new Paragraph2(doc);
			doc.paraList.add(p2);
			TextRun2 text2 = p2.createRun();
			text2.text = title;
			text2.font = new Font("", Font.BOLD, 20);
		}

		// 创建段落
		Paragraph2 p1 = new Paragraph2(doc);
		doc.paraList.add(p1);

		// 创建表格
		Table2 table2 = new Table2(doc);
		// A two-column table, 100 wide for labels and 220 for inputs; its height starts at 0 and
		// grows by one row per parameter.
		p1.children.add(table2);
		table2.width = 320;
		table2.height = 0;
		table2.colWidths = "100,220";

		Color bgColor = new Color(240, 240, 240);

		// 参数列表
		ArrayList params = (ArrayList) srcDoc.params.clone(); // 独立修改
		// The list is cloned so that adding the _format entry does not change the parameters of
		// the loaded source document.
		ParamDef param0 = new ParamDef();
		param0.key = "_format";
		param0.caption = "格式";

		// 构建选项列表
		String[] formats = DocFormats.getFormatNames();
		// Combo options are newline-separated, beginning with an empty choice, then flash and
		// java, then each registered format name.
		StringBuffer sb = new StringBuffer("\nflash\njava");
		for (int i = 0; i < formats.length; i++) {
			sb.append("\n").append(formats[i]);
		}
		param0.note = sb.toString();
		param0.kind = "combo";
		params.add(param0);

		ParamDef param;
		TableCell2 cell2;
		Paragraph2 p2;
		TextRun2 text2;
		ControlElement ctrl2;
		for (int i = 0; i < params.size(); i++) {
			param = (ParamDef) params.get(i);
			cell2 = new TableCell2(table2.document);
			cell2.fillColor = bgColor;
			cell2.sizeMode = "autosize";
			// The label cell sits in column 0 of row i and carries the parameter key as its id.
			cell2.row = i;
			cell2.colSpan = 0;
			cell2.id = param.key; // 绑定参数
			table2.children.add(cell2);

			// 文本
			p2 = new Paragraph2(table2.document);
			cell2.children.add(p2);
			text2 = new TextRun2(table2.document);
			p2.children.add(text2);
			text2.text = (param.caption == null || param.caption.length() == 0) ? param.key
					: param.caption;

			// 输入框
			ctrl2 = new ControlElement(table2.document);
			// The control shows the request's value for the key, or the parameter's default when
			// the request lacks it.
			ctrl2.id = param.key; // 绑定参数
			ctrl2.value = session.getParam(param.key, param.value);
			ctrl2.controlType = param.kind;

			// Heights are appended as comma-separated entries: a text field and then a textarea
			// add "24" and ",80", and the table height becomes 104.
			if (i > 0) {
				table2.rowHeights += ",";
			}

			if (ctrl2.controlType.equals("textarea") || ctrl2.controlType.equals("list")
					|| ctrl2.controlType.equals("image")) { // 多值类型
				table2.height += 80;
				table2.rowHeights += "80";
				ctrl2.height = 80;
			} else { // 单值类型
				table2.height += 24;
				table2.rowHeights += "24";
			}

			try {
				// Options that cannot be resolved leave the control without options.
				ctrl2.options = DocFormats.getOptions(srcDoc, param.note);
			} catch (HgException ex) {
			}

			cell2 = new TableCell2(ctrl2);
			cell2.row = i;
			cell2.col = 1;
			table2.children.add(cell2);
		}

		// 创建按钮
		String reqPath = getRequestPath();
		// Buttons are added only when a request path or a _url exists to post the form back to.
		if (reqPath.length() == 0) { // 使用动态页面
			reqPath = session.getParam("_url");
		}

		if (reqPath.length() > 0) {
			// 组Url
			Paragraph2 p3 = new Paragraph2(doc);
			p3.lineSpacing = 10;
			p3.align = "center";
			doc.paraList.add(p3);

			ControlElement btn2 = new ControlElement(doc);
			btn2.controlType = "button";
			btn2.width = 12;
			btn2.height = 24;
			btn2.fillColor = bgColor;
			btn2.value = "URL";
			// Each href packs the target URL, the target frame and the HTTP method into three
			// newline-separated parts: the first button uses no target with get, the second uses
			// _target with post.
			btn2.href = new StringBuffer("xdoc?_url=").append(urlEncode(reqPath)).append(
					"\n").append("\n").append("get").toString();
			p3.children.add(btn2);

			btn2 = new ControlElement(doc);
			btn2.controlType = "button";
			btn2.fillColor = bgColor;
			btn2.height = 24;
			btn2.value = "运行";
			btn2.href = new StringBuffer("xdoc?_url=").append(urlEncode(reqPath)).append(
					"\n").append(session.getParam("_target", "")).append("\n").append(
					"post").toString();
			p3.children.add(btn2);
		}

		// The form document goes out in the requested format like any other document.
		sendDoc(doc, null); // 输出到客户端
	}

	/**
	 * 运行请求的文档。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void run() throws Exception {
		String relPath = getFullPath();
		if (relPath.length() > 0) {
			checkExists(relPath);

			// 解析运行方式(为加快速度对运行方式进行缓存)
			Object runTip;
			// Lookup and insert are locked separately; when two requests miss at once, each loads
			// the document and the later put wins with the same value.
			synchronized (runTips) {
				runTip = runTips.get(relPath);
			}
			if (runTip == null) {
				// runTip defaults to "param" when the document has no such meta.
				runTip = loadDoc().getMeta("runTip", "param");
				synchronized (runTips) {
					runTips.put(relPath, runTip);
				}
			}

			// For "param", the cache key is the whole parameter map with _func "run", _format
			// normalized and _totype removed, unlike convert, which keeps only underscore keys.
			if (runTip.equals("param")) { // 静态参数解析
				Map paramMap = session.getParameterMap();
				paramMap.put("_func", "run");
				paramMap.put("_format", getFormat());
				paramMap.remove("_totype");

				if (session.getParam("_totype").toLowerCase().equals("pnt") == false) { // 非pnt类型
					sendDoc((XDoc) null, docStore.getCachedFile(relPath,
							paramMap));
				} else { // 返回pnt文件
					// Printing needs an XDoc, so the output is cached as xdoc and read back into a
					// document before sendDoc.
					paramMap.put("_format", "xdoc");
					InputStream in = new FileInputStream(docStore.getCachedFile(relPath, paramMap));
					try {
						sendDoc(DocLoader.readXdoc(in), null);
					} finally {
						in.close();
					}
				}
			} else if (runTip.equals("static")) { // 直接转换为目标类型
				// "static" documents are converted like the "to" function; any other runTip, or an
				// empty path, runs the document with the request parameters.
				convert();
			} else { // 动态处理
				runDynamic();
			}
		} else { // 动态处理
			runDynamic();
		}
	}

	/**
	 * 动态解析文档。
	 * 
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void runDynamic() throws Exception
	{
		XDoc doc;
		try {
			// Only HgException is turned into an error document; other exceptions propagate to
			// process as an error envelope.
			doc = XmlUtils.runDocument(null, loadDoc(), session.getParameterMap());
		} catch (HgException ex) {
			doc = DocFormats.errorDoc(ex);
		}

		sendDoc(doc, null);
	}

	private void sendTarget() {
		// Ends the session and sends back whatever status removeSession returns.
		Object status = session.removeSession();
		sendResult(status);
	}

	/**
	 * 设置响应的内容类型。
	 * 
	 * @param format
	 *            文档输出类型
	 */
	private void setContentType(String format) {
		String chs = format;
		// Viewer formats (htm, dhtm, pnt, java, applet and flash-prefixed names) are served as
		// UTF-8 HTML pages.
		if (chs.equals("htm") || chs.equals("dhtm") || chs.equals("pnt")
				|| chs.equals("java") || chs.equals("applet")
				|| chs.startsWith("flash")) {
			response.setContentType("text/html;charset=UTF-8");
		} else if (format.endsWith("mht")) { // MTHml、MHtm
			response.setContentType("message/rfc822");
		} else if (chs.equals("txt")) {
			// For txt, _charset names the charset in the header; it is left out when _charset is
			// empty.
			chs = session.getParam("_charset");
			if (chs.length() > 0) {
				response.setContentType("text/plain;charset=" + chs);
			} else {
				response.setContentType("text/plain");
			}

		} else if (chs.equals("pdf")) {
			response.setContentType("application/pdf");
		} else if (chs.equals("ps")) {
			response.setContentType("application/postscript");
		} else if (chs.equals("xls")) {
			response.setContentType("application/vnd.ms-excel");
		} else if (chs.equals("doc"))
		{
			response.setContentType("application/vnd.msword");
		} else if (chs.equals("rtf")) {
			response.setContentType("application/rtf");
		} else if (chs.equals("ppt")) {
			response.setContentType("application/vnd.ms-powerpoint");
		} else if (chs.equals("jpg")) {
			response.setContentType("image/jpeg");
		} else if (chs.equals("png")) {
			response.setContentType("image/png");
		} else if (chs.equals("svg")) {
			response.setContentType("image/svg+xml");
		} else if (chs.equals("bmp")) {
			response.setContentType("image/bmp");
		} else if (chs.equals("swf")) {
			response.setContentType("application/x-shockwave-flash");
		} else if (chs.equals("emf"))
		{
			response.setContentType("application/x-emf");
		} else if (chs.equals("xdoc"))
		{
			response.setContentType("application/xdoc");
			response.setHeader("Content-Disposition", "attachment; filename=xdoc.xdoc");
		} else {
			// Any unlisted format is sent as a download of type "application/" plus the format,
			// named "xdoc." plus the format; "xdoc.zip" thus becomes "application/xdoc.zip" named
			// "xdoc.xdoc.zip".
			response.setContentType("application/" + chs); // 下载
			response.setHeader("Content-Disposition", "attachment; filename=xdoc." + chs);
		}
	}

	/**
	 * 发送文档给客户端(进行输出格式转换)。
	 * 
	 * @param doc
	 *            一次性文档，优先使用
	 * @param file
	 *            持久性文档
	 * @exception Exception.
	 *                处理失败抛出异常
	 */
	private void sendDoc(XDoc doc, File file) throws HgException {
		try {
			// _totype selects the delivery: mail, pnt, tmp, url, or anything else to write the
			// body to the response.
			String toType = session.getParam("_totype").toLowerCase();
			String format = session.getParam("_format", "");
			String paperKey = session.getParam("_paper");
			// _paper and _scale change only an in-memory document; a cached file is sent as it is.
			if (doc != null && paperKey.length() > 0) {
				doc.setPaper(DocFormats.getPaperSize(paperKey));
			}

			if (format.length() == 0) {
				format = defFormat;
			}

			if (doc != null) {
				doc.scale = session.getDoubleParam("_scale", 1);
			}

			// 处理类型------------------------------
			String backMesg = "ok"; // 缺省只返回操作成功消息

			if (toType.equals("mail")) { // 发送邮件
				String subject = session.getParam("_subject", "");
				String to = session.getParam("_mailto");
				if (to.length() > 0) {
					String from = "sender@mail.example";

					String content = session.getParam("_content");
					// 附件以文档的名称和格式命名,放在单独的临时目录中
					File dir = new File(TempFiles.createName("mail"));
					dir.mkdirs();
					// The attachment takes the base name of the requested file with its extension
					// swapped: "rep/a.xdoc" with format pdf gives "a.pdf", and with no file the
					// name is "doc.pdf". It lives in its own temporary folder, which is removed
					// after sending.
					String fileName = new File(dir, new File(getFullPath().length() > 0 ? getFullPath() : "doc").getName()
							.replaceFirst("\\.[^.]*$", "") + "." + format).getPath();
					FileOutputStream out = new FileOutputStream(fileName);
					try {
						renderTo(doc, file, out, format, session.getParameterMap());
					} finally {
						out.close();
					}
					MailUtil.sendMail(from, to, subject, content,
							new String[]{fileName});
					(new File(fileName)).delete();
					dir.delete();
				} else {
					throw new HgException("收件人参数_mailto不能为空");
				}
			} else if (toType.equals("pnt")) { // pnt处理
				// Printing uses the _pnt parameter and answers "ok".
				XmlUtils.printDocument(doc, session.getParam("_pnt"));
			} else if (toType.equals("tmp")) { // 创建输出临时文件
				// The reply is the key that a later "_func=down&_tmpid=" request can fetch.
				backMesg = renderToCache(doc, file, format,
						session.getParameterMap());
			} else if (toType.equals("url")) { // 自动发布
				String toUrl = session.getParam("_urlto");// 目前只支持ftp
				if (toUrl.startsWith("ftp://")) {
					FileOutput fileOutput = new FileOutput(toUrl);
					OutputStream out = fileOutput.open();
					try {
						renderTo(doc, file, out, format, session.getParameterMap());
					} finally {
						out.close();
					}
				} else {
					throw new HgException("无效的目标URL");
				}
			} else {
				// The content type is set before the stream is obtained; viewer formats send an
				// HTML page that points back to a cached copy of the output.
				setContentType(format);
				OutputStream out = response.getOutputStream();
				if (format.equals("java") || format.equals("applet")) { // Applet
					// 写入文档URL地址
					HashMap paramMap = session.getParameterMap();
					writeJpdPage(out, renderToCache(doc, file, "jpd", paramMap),
							paramMap);
				} else if (format.startsWith("flash")) { // flash(Fpd)
					if (format.equals("flash")) {
						format += ".xdoc";
					}
					HashMap paramMap = session.getParameterMap();
					writeFpdPage(out, renderToCache(doc, file, format.substring(6)
							+ ".zip", paramMap), paramMap);
				} else {
					if (file != null) {
						// Cached files carry the same ETag form as openCachedStream, relative
						// cache path plus modification time, so the client can get 304 responses.
						String ifNoneMatch = request.getHeader("If-None-Match");
						String etag = urlPathOf(file) + " "
								+ file.lastModified();
						if (etag.equals(ifNoneMatch)) {
							response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
						} else {
							// 返回内容
							response.addHeader("Etag", etag);
							InputStream in = new FileInputStream(file);
							try {
								StreamUtil.copy(in, out);
							} finally {
								in.close();
							}
						}
					} else {
						DocumentIO.writeStreamWithOptions(doc, out, format,
								session.getParameterMap());
					}
				}

				out.flush();
				out.close();
				// The body has already been written, so no result envelope may follow it.
				backMesg = null;
			}

			if (backMesg != null) {
				sendResult(backMesg);
			}
		} catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * 返回文件相对路径。
	 * 
	 * @param file
	 *            转换后的文件
	 * @return 相对路径
	 * @throws UnsupportedEncodingException
	 *             不支持指定编码集
	 */
	private String urlPathOf(File file) throws UnsupportedEncodingException {
		// Path relative to the cache base, URL-encoded: base "/c/" and file "/c/x/y.pdf" give
		// "x%2Fy.pdf".
		return urlEncode(file.getPath().substring(docStore.getBasePath().length()));
	}

	/**
	 * 将文档用指定格式转换到临时文件。
	 * 
	 * @param doc
	 *            一次性文档，优先使用
	 * @param file
	 *            持久性文档
	 * @param format
	 *            指定格式
	 * @param paramMap
	 *            输出参数
	 * @return 转换后的临时文件名
	 * @throws Exception
	 *             将文档用指定格式转换失败
	 */
	private String renderToCache(XDoc doc, File file, String format, Map paramMap)
			throws Exception {
		String backMesg;
		if (file != null) {
			// Cached output is named "cache:" plus its relative path, both URL-encoded, so the
			// first part is "cache%3A"; once the container decodes the parameter, openCachedStream
			// sees the "cache:" prefix.
			backMesg = urlEncode("cache:") + urlPathOf(file); // cache路径
		} else {
			// Without a cached file the document is written to a new temporary file, and its bare
			// name becomes the key.
			File file0 = TempFiles.createFile();
			FileOutputStream out = new FileOutputStream(file0);
			DocumentIO.writeStreamWithOptions(doc, out, format, paramMap);
			out.close();

			backMesg = file0.getName();
		}

		return backMesg;
	}

	/**
	 * 按指定名称打开缓存文档或临时文档输入流。
	 * 
	 * @param fileKey
	 *            缓存文档或临时文档名
	 * @return 返回输入流
	 * @throws Exception
	 *             打开输入流失败抛出异常
	 */
	private FileInputStream openCachedStream(String fileKey) throws Exception {
		FileInputStream backObj;
		if (fileKey.startsWith("cache:")) {
			// The decoded remainder is joined to the cache base and must stay inside it, otherwise
			// the key is reported as not found.
			File file = new File(docStore.getBasePath()
					+ URLDecoder.decode(fileKey.substring(6), "UTF-8"));
			if (!isInside(docStore.getBasePath(), file.getPath())) {
				throw new FileNotFoundException(fileKey);
			}

			// 试图减少交互流量
			String ifNoneMatch = request.getHeader("If-None-Match");
			// A matching ETag returns null after setting 304, and callers then write no body.
			String etag = urlPathOf(file) + " " + file.lastModified();
			if (etag.equals(ifNoneMatch)) {
				backObj = null;
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			} else {
				// 返回内容
				response.addHeader("Etag", etag);
				backObj = new FileInputStream(file);
			}
		} else {
			// Every other key is a temporary file name handled by TempFiles.
			backObj = TempFiles.openStream(fileKey);
		}

		return backObj;
	}

	/**
	 * 对指定源文档或文件用指定格式输出到目标输出流。
	 * 
	 * @param doc
	 *            一次性文档，优先使用
	 * @param file
	 *            持久性文档
	 * @param out
	 *            指定目标输出流
	 * @param format
	 *            目标文档格式
	 * @param paramMap
	 *            转换参数
	 * @throws Exception
	 *             处理失败抛出异常
	 */
	private void renderTo(XDoc doc, File file, OutputStream out, String format,
			Map paramMap) throws Exception {
		// With no in-memory document the file's bytes are copied unchanged, since cached files
		// already have the requested format.
		if (doc == null) {
			InputStream in = new FileInputStream(file);
			try {
				StreamUtil.copy(in, out);
			} finally {
				in.close();
			}
		} else {
			DocumentIO.writeStreamWithOptions(doc, out, format, paramMap);
		}
	}

	/**
	 * 设计器页面。
	 * 
	 * @param out
	 *            指定目标输出流
	 * @throws IOException
	 *             输出HTML页面失败抛出异常
	 */
	private void writeBuilderPage(OutputStream out) throws IOException {
		// Produces an HTML page that embeds the designer applet twice, as an object element and as
		// a nested embed element for other browsers, both pointing at this server.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out,
				"UTF-8"));
		writer.println("<html>");
		writer.println("<head>");
		writer.println("<title>XDOC设计器8.0.6</title>");
		writer.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
		writer.println("<meta name=\"Generator\" content=\"HG XDOC 8.0.6\">");
		writer.println("<meta name=\"DateTime\" content=\"" + DateFormats.now()
				+ "\">");
		writer.println("</head>");
		writer.println("<body style=\"margin:0; overflow:hidden;\">");

		// 输出
		writer.println("<object id=\"xdoc\" "
				+ "classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\" "
				+ "codebase=\""
				+ SysMgr.getProperty("doc.jreDownURL",
						"http://java.sun.com/update/1.6.0/jinstall-6u26-windows-i586.cab#Version=6,0,0,3")
				+ "\" "
				+ "width=\"100%\" height=\"100%\">");
		writer.println("<param name=\"type\" value=\"application/x-java-applet;version=1.6\">");
		writer.println("<param name=\"code\" value=\"com.hg.xdoc.XDocApplet.class\">");

		String param;
		// The request's _url and _format are attribute-encoded before they go into the page; _run
		// is passed on only when it is exactly "true".
		param = request.getParameter("_url"); // Url
		if (param != null && param.length() > 0) {
			writer.println("<param name=\"url\" value=\"" + XmlUtil.attEncode(param) + "\">");
		}

		param = request.getParameter("_format"); // Format
		if (param != null && param.length() > 0) {
			writer.println("<param name=\"format\" value=\"" + XmlUtil.attEncode(param) + "\">");
		}

		if ("true".equals(request.getParameter("_run"))) {
			writer.println("<param name=\"run\" value=\"true\">");
		}

		// 基础jar包
		StringBuffer jars = new StringBuffer();
		// The archive list starts with _lib/hg.jar and appends each non-empty name from
		// doc.downJar: "a.jar,,b.jar" gives "_lib/hg.jar,_lib/a.jar,_lib/b.jar".
		String[] libJars = {
				"hg.jar"
		};
		for (int i = 0; i < libJars.length; i++) {
			if (i > 0) {
				jars.append(",");
			}
			jars.append("_lib/").append(libJars[i]);
		}

		// 可下载运行的jar包
		String[] jarNams = SysMgr.getProperty("doc.downJar", "").split(",");
		for (int i = 0; i < jarNams.length; i++) {
			if (jarNams[i].length() > 0) {
				jars.append(",").append("_lib/").append(jarNams[i]);
			}
		}

		// Five doc.* settings are always passed (empty when unset), plus doc.sextele as Base64 of
		// the extele configuration when it can be read.
		HashMap props = new HashMap();
		String[] sysParams = {
				"doc.xImgFilter", "doc.xImgLib", "doc.xShapeLib", "doc.xFormat", "doc.xDataSelector"
		};
		for (int i = 0; i < sysParams.length; i++) {
			props.put(sysParams[i], SysMgr.getProperty(sysParams[i], ""));
		}

		// 附加系统属性
		try {
			InputStream in = HgConfig.getConfIn("doc.extele", "extele.xml");
			try {
				ByteArrayOutputStream out2 = new ByteArrayOutputStream();
				StreamUtil.copy(in, out2);
				props.put("doc.sextele", StringUtil.encodeBase64(out2.toByteArray()));
			} finally {
				in.close();
			}
		} catch (Exception ex) {
		}

		// The same properties are written twice, as param tags here and as embed attributes below,
		// in HashMap iteration order.
		Set keys = props.keySet();
		Iterator it = keys.iterator();
		String nam;
		while (it.hasNext()) {
			nam = (String) it.next();
			writer.println("<param name=\"" + nam + "\" value=\""
					+ props.get(nam) + "\">");
		}

		writer.println("<param name=\"archive\" value=\"" + jars.toString()
				+ "\">");
		// serverUrl tells the applet where to send its requests, built from the incoming request's
		// host and port.
		String urlAddre = getServerBase();
		writer.println("<param name=\"serverUrl\" value=\"" + urlAddre + "\">");
		param = SysMgr.getProperty("sys.lookAndFeel", ""); // 全局属性
		writer.println("<param name=\"lookAndFeel\" value=\"" + param + "\">");
		writer.println("<param name=\"scriptable\" value=\"true\">");
		writer.println("<comment>");

		// 注释行之后为Netscape下的Applet
		writer.println("<embed type=\"application/x-java-applet;version=1.6\" code=\"com.hg.xdoc.XDocApplet.class\"");

		// 其它属性
		it = keys.iterator();
		while (it.hasNext()) {
			nam = (String) it.next();
			writer.println(nam + "=\"" + props.get(nam) + "\"");
		}

		writer.println("archive=\"" + jars.toString() + "\"");
		writer.println("lookAndFeel=\"" + param + "\"");

		param = request.getParameter("_url"); // Url
		if (param != null && param.length() > 0) {
			writer.println("url=\"" + XmlUtil.attEncode(param) + "\"");
		}

		param = request.getParameter("_format"); // Format
		if (param != null && param.length() > 0) {
			writer.println("format=\"" + XmlUtil.attEncode(param) + "\"");
		}

		if ("true".equals(request.getParameter("_run"))) {
			writer.println("run=\"true\"");
		}

		writer.println("width=\"100%\" height=\"100%\" scriptable=\"true\" serverUrl=\""
				+ urlAddre
				+ "\" pluginspage=\"http://java.sun.com/products/plugin/index.html#download\">");
		writer.println("</embed>");
		writer.println("</comment>");
		writer.println("</object>");

		writer.println("</body>");
		writer.println("</html>");
		writer.flush();
		// Closing the writer also closes the response output stream.
		writer.close();
	}

	private String urlEncode(String url) throws UnsupportedEncodingException {
		// Form encoding in UTF-8, so "/" becomes "%2F" and a space becomes "+".
		return URLEncoder.encode(url, "UTF-8");
	}

	private static String htmlEncode(String str) {
		StringBuffer sb = new StringBuffer();
		char ch;
		for (int i = 0; i < str.length(); i++) {
			ch = str.charAt(i);
			// Markup characters, quotes, backslash and control characters become numeric entities,
			// for example '<' becomes "&#60;" and '"' becomes "&#34;"; the result is used for ids
			// placed both in attributes and in script strings.
			if (ch == '<' || ch == '>' || ch == '&' || ch == '"' || ch == '\''
					|| ch == '\\' || ch < ' ') {
				sb.append("&#").append((int) ch).append(";");
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * 输出JPD页面HTML代码。
	 * 
	 * @param out
	 *            指定目标输出流
	 * @param tmpId
	 *            指定XDOC对象的临时文件名
	 * @param paramMap
	 *            输出参数
	 * @throws UnsupportedEncodingException
	 *             不支持的编码集
	 * @throws FileNotFoundException
	 *             文件不存在
	 * @throws HgException
	 *             处理失败抛出异常
	 */
	private void writeJpdPage(OutputStream out, String tmpId, Map paramMap)
			throws UnsupportedEncodingException, FileNotFoundException, HgException {
		String serverBase = getServerBase();

		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out,
				"UTF-8"));

		// 是否输出完整页面
		boolean fillout = MapUtil.getBoolean(paramMap, "_head", true);
		// _head, true by default, decides whether the html, head and body wrapper is written
		// around the viewer.
		if (fillout) {
			writer.println("<html>");
			writer.println("<head>");
			writer.println("<title>XDOC8.0.6</title>");
			writer.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
			writer.println("<meta name=\"Generator\" content=\"HG XDOC 8.0.6\">");
			writer.println("<meta name=\"DateTime\" content=\""
					+ DateFormats.now() + "\">");
			writer.println("</head>");
			writer.println("<body style=\"margin:0; overflow:hidden;\">");
		}

		// The object uses the id itself and the embed uses the id plus "2"; the print script looks
		// for the embed first and falls back to the object.
		String jpdId = htmlEncode(MapUtil.getString(paramMap, "_jpdid", "jpd"));
		if (MapUtil.getBoolean(paramMap, "_print", false)) { // 直接打印
			writer.println("<script>");
			writer.println("function onJpdOpen() {");
			writer.println("    var vjpd = document.getElementById(\"" + jpdId
					+ "2\");");
			writer.println("    if (vjpd == null) {");
			writer.println("        vjpd = document.getElementById(\"" + jpdId
					+ "\");");
			writer.println("    }");
			writer.println("    vjpd.viewer.print();");
			writer.println("}");
			writer.println("</script>");
		}

		String laf = SysMgr.getProperty("sys.lookAndFeel", "");
		writer.println("<object id=\"" + jpdId + "\" "
				+ "classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\" "
				+ "codebase=\""
				+ SysMgr.getProperty("doc.jreDownURL",
						"http://java.sun.com/update/1.6.0/jinstall-6u26-windows-i586.cab#Version=6,0,0,3")
				+ "\" "
				+ "width=\"100%\" height=\"100%\">");
		writer.println("<param name=\"type\" value=\"application/x-java-applet;version=1.6\">");
		writer.println("<param name=\"code\" value=\"com.hg.jpd.JpdApplet.class\">");
		writer.println("<param name=\"archive\" value=\"" + serverBase + "/jpd.jar\">");
		if (tmpId.length() > 0) {
			StringBuffer sb = new StringBuffer(serverBase);
			sb.append("/").append(
					urlEncode(request.getServletPath().substring(1))).append(
					"?_func=down&_tmpid=").append(tmpId);
			writer.println("<param name=\"url\" value=\"" + sb.toString() + "\">");
		}

		writer.println("<param name=\"lookAndFeel\" value=\"" + laf + "\">");
		writer.println("<param name=\"scriptable\" value=\"true\">");
		writer.println("<param name=\"xdocServer\" value=\"" + serverBase + "\">");
		writer.println("<param name=\"readFormat\" value=\""
				+ DocFormats.readFormats() + "\">");
		writer.println("<param name=\"writeFormat\" value=\""
				+ DocFormats.writeFormats() + "\">");
		writer.println("<comment>");
		writer.println("<embed id=\""
						+ jpdId
						+ "2\" type=\"application/x-java-applet;version=1.6\" code=\"com.hg.jpd.JpdApplet.class\"");
		writer.println("archive=\"" + serverBase + "/jpd.jar\"");
		if (tmpId.length() > 0) {
			StringBuffer sb = new StringBuffer(serverBase);
			sb.append("/").append(
					urlEncode(request.getServletPath().substring(1))).append(
					"?_func=down&_tmpid=").append(tmpId);
			writer.println("url=\"" + sb.toString() + "\"");
		}
		writer.println("lookAndFeel=\"" + laf + "\"");
		writer.println("xdocServer=\"" + serverBase + "\"");
		writer.println("readFormat=\"" + DocFormats.readFormats() + "\"");
		writer.println("writeFormat=\"" + DocFormats.writeFormats() + "\"");
		writer.println("width=\"100%\" height=\"100%\" scriptable=\"true\" pluginspage=\"http://java.sun.com/products/plugin/index.html#download\">");
		writer.println("</embed>");
		writer.println("</comment>");
		writer.println("</object>");
		if (fillout) {
			writer.println("</body>");
			writer.println("</html>");
		}

		// Only flushed here; sendDoc closes the stream afterwards.
		writer.flush();
	}

	/**
	 * 输出FPD页面HTML代码。
	 * 
	 * @param out
	 *            指定目标输出流
	 * @param tmpId
	 *            指定XDOC对象的临时文件名
	 * @param paramMap
	 *            输出参数
	 * @throws UnsupportedEncodingException
	 *             不支持的编码集
	 * @throws FileNotFoundException
	 *             文件不存在
	 * @throws HgException
	 *             处理失败抛出异常
	 */
	private void writeFpdPage(OutputStream out, String tmpId, Map paramMap)
			throws UnsupportedEncodingException, FileNotFoundException, HgException {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out,
				"UTF-8"));
		// Same wrapper rule as writeJpdPage, driven by _head.
		boolean fillout = MapUtil.getBoolean(paramMap, "_head", true);
		if (fillout) {
			writer.println("<html>");
			writer.println("<head>");
			writer.println("<title>XDOC8.0.6</title>");
			writer.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
			writer.println("<meta name=\"Generator\" content=\"HG XDOC 8.0.6\">");
			writer.println("<meta name=\"DateTime\" content=\""
					+ DateFormats.now() + "\">");
			writer.println("</head>");
			writer.println("<body style=\"margin:0; overflow:hidden;\">");
		}

		// getFpd returns the embed (id plus "2") when present and otherwise the object, and
		// onFpdOpen is added only for _print.
		String fpdId = htmlEncode(MapUtil.getString(paramMap, "_fpdid", "fpd"));
		writer.println("<script>");
		writer.println("function getFpd() {");
		writer.println("    var vfpd = document.getElementById(\"" + fpdId
				+ "2\");");
		writer.println("    if (vfpd == null) {");
		writer.println("        vfpd = document.getElementById(\"" + fpdId
				+ "\");");
		writer.println("    }");
		writer.println("    return vfpd;");
		writer.println("}");
		if (MapUtil.getBoolean(paramMap, "_print", false)) { // 直接打印
			writer.println("function onFpdOpen() {getFpd().print();}");
		}
		writer.println("</script>");

		// Viewer settings travel as query parameters of the movie URL; _bar false adds bar=false,
		// and a non-zero _vscale adds scale.
		StringBuffer param = new StringBuffer("fpd.swf");
		param.append("?xdocServer=").append(urlEncode(getServerBase()));

		if (!MapUtil.getBoolean(paramMap, "_bar", true)) {
			param.append("&bar=false");
		}
		if (MapUtil.getInt(paramMap, "_vscale", 0) != 0) {
			param.append("&scale=").append(MapUtil.getInt(paramMap, "_vscale", 0));
		}

		if (tmpId.length() > 0) {
			param.append("&dataUrl=");
			StringBuffer sb = new StringBuffer(getServerBase());
			sb.append("/").append(
					urlEncode(request.getServletPath().substring(1))).append(
					"?_func=down&_tmpid=").append(tmpId);
			// The download URL is itself encoded because it is nested as one value inside the
			// movie URL's query.
			param.append(urlEncode(sb.toString()));
		}

		param.append("&readFormat=").append(
				urlEncode(DocFormats.readFormats()));
		param.append("&writeFormat=").append(
				urlEncode(DocFormats.writeFormats()));

		writer.println("<object id=\""
				+ fpdId
				+ "\" classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" "
				+ "codebase=\""
				+ SysMgr.getProperty("doc.flashDownURL",
						"http://fpdownload.macromedia.com/get/flashplayer/current/swflash.cab")
				+ "\" " + "width=\"100%\" height=\"100%\">");
		writer.println("<param name=\"movie\" value=\"" + param.toString() + "\">");
		writer.println("<param name=\"quality\" value=\"high\">");
		writer.println("<param name=\"bgcolor\" value=\"#869ca7\">");
		writer.println("<param name=\"allowScriptAccess\" value=\"sameDomain\">");
		writer.println("<param name=\"allowFullScreen\" value=\"true\">");
		writer.println("<comment>");
		writer.println("<embed id=\"" + fpdId + "2\" src=\"" + param.toString()
				+ "\" quality=\"high\" bgcolor=\"#869ca7\"");
		writer.println("width=\"100%\" height=\"100%\" name=\"" + fpdId + "\" align=\"middle\"");
		writer.println("play=\"true\" loop=\"false\" allowScriptAccess=\"sameDomain\" allowFullScreen=\"true\" type=\"application/x-shockwave-flash\"");
		writer.println("pluginspage=\"http://www.adobe.com/go/getflashplayer\">");
		writer.println("</embed>");
		writer.println("</comment>");
		writer.println("</object>");

		if (fillout) {
			writer.println("</body>");
			writer.println("</html>");
		}

		writer.flush();
	}

	/**
	 * 发送成功和错误信息。
	 * 
	 * @param result
	 *            成功信息对象,如文件列表RowSet对象和Exception对象
	 */
	private void sendResult(Object result) {
		try {
			// 设置输出类型
			PrintWriter writer;
			// _resformat=json selects the JSON form, served as text/html; any other value gives
			// XML. Failures while writing are ignored because the response may already be
			// committed.
			if ("json".equals(request.getParameter("_resformat"))) {
				response.setContentType("text/html;charset=UTF-8");
				writer = getWriter();
				writeJson(writer, result);
			} else {
				response.setContentType("text/xml;charset=UTF-8");
				writer = getWriter();
				writeXml(writer, result);
			}

			writer.flush();
			writer.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * 应答的Writer;输出流已打开(如转换失败)时经输出流写
	 */
	private PrintWriter getWriter() throws IOException {
		try {
			// Once getOutputStream has been called, for example when a conversion failed after
			// streaming started, getWriter throws IllegalStateException, so the output stream is
			// wrapped in a UTF-8 writer instead.
			return response.getWriter();
		} catch (IllegalStateException e) {
			return new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
		}
	}

	private void writeXml(PrintWriter writer, Object result) throws Exception {
		XMLWriter xmlWriter = XmlUtil.createWriter(writer);
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("response");

		// 初始化变量
		Element node;
		Exception ex;
		// success is "false" only for exceptions; every other result, including the string "ok",
		// is success "true".
		root.addAttribute("success", String.valueOf(!(result instanceof Exception)));
		if (result instanceof Exception) {
			// An exception yields its message, empty when null, as error text and its stack trace
			// as a CDATA cause.
			node = root.addElement("error");
			ex = (Exception) result;
			node.setText(ex.getMessage() != null ? ex.getMessage() : "");
			node = root.addElement("cause");
			node.addCDATA(HgException.getStackTraceMsg(ex));
		} else if (result instanceof RowSet) { // rowset类型
			node = root.addElement("result");
			node.addAttribute("dataType", "rowset");
			RowSet set = (RowSet) result;
			StringBuffer sb = new StringBuffer();
			// The fields attribute keeps the original column names, comma-joined.
			for (int j = 0; j < set.fieldSize(); j++) {
				if (j > 0) {
					sb.append(",");
				}
				sb.append(set.fieldAt(j).name);
			}
			node.addAttribute("fields", sb.toString());
			Element row;
			Row row0;
			for (int i = 0; i < set.size(); i++) {
				row0 = set.get(i);
				row = node.addElement("row");
				// Each row becomes one element with one attribute per column; a name like "2nd
				// col" is written as "_2nd_col".
				for (int j = 0; j < set.fieldSize(); j++) {
					// 属性名为XML名称,不能用于名称的字符换成_;原名见fields
					row.addAttribute(set.fieldAt(j).name.replaceAll("[^\\p{L}\\p{N}_.\\-]", "_").replaceFirst("^(?=[\\p{N}.\\-])", "_"), (String) row0.get(j));
				}
			}
		} else if (result instanceof Map) { // Map类型(属性)
			node = root.addElement("result");
			node.addAttribute("dataType", "map");
			Object key;
			Map map = (Map) result;
			node = node.addElement("value");
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				key = it.next();
				// Map keys are used as attribute names unchanged, and values are cast to String.
				node.addAttribute(key.toString(), (String) map.get(key));
			}
		} else { // String类型
			node = root.addElement("result");
			node.addAttribute("dataType", "string");
			node.addCDATA(result.toString());
		}

		// 输出XML
		xmlWriter.write(document);
		xmlWriter.flush();
		xmlWriter.close();
	}

	private void writeJson(PrintWriter writer, Object result) throws Exception {
		StringBuffer sb = new StringBuffer();
		// Keys are written unquoted, so the output is a JavaScript object literal rather than
		// strict JSON: an error gives {success:false,error:"...",cause:"..."}.
		sb.append("{success:").append(!(result instanceof Exception));
		if (result instanceof Exception) {
			Exception ex = (Exception) result;
			// A null message becomes an empty string through jsonQuote.
			sb.append(",error:").append(jsonQuote(ex.getMessage()));
			sb.append(",cause:").append(jsonQuote(HgException.getStackTraceMsg(ex))).append("}");
		} else if (result instanceof RowSet) {
			sb.append(",result:{dataType:\"rowset\"");
			sb.append(",fields:\"");
			RowSet set = (RowSet) result;
			for (int j = 0; j < set.fieldSize(); j++) {
				if (j > 0) {
					sb.append(",");
				}
				sb.append(set.fieldAt(j).name);
			}

			sb.append("\",value:[");

			// 输出行
			Row row0;
			for (int i = 0; i < set.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append("{");

				row0 = set.get(i);
				for (int j = 0; j < set.fieldSize(); j++) {
					if (j > 0) {
						sb.append(",");
					}
					// Row entries use unquoted field names, as in {NAME:"a",SIZE:"1KB"}, while the
					// fields value keeps the same names comma-joined.
					sb.append(set.fieldAt(j).name).append(":").append(
							jsonQuote((String) row0.get(j)));
				}

				sb.append("}");
			}

			sb.append("]}}");
		} else if (result instanceof Map) { // Map类型(属性)
			sb.append(",result:{dataType:\"map\"");
			sb.append(",value:{");

			// 输出键值
			Map map = (Map) result;
			Object key;
			boolean first = true;
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				if (!first) {
					sb.append(",");
				}

				key = it.next();
				// Map keys are quoted, unlike rowset field names.
				sb.append(jsonQuote(key.toString())).append(":").append(jsonQuote((String) map.get(key)));

				first = false;
			}

			sb.append("}}}");
		} else { // String类型
			sb.append(",result:{dataType:\"string\"");
			sb.append(",value:").append(jsonQuote(result.toString()));
			sb.append("}}");
		}

		// 输出结果
		writer.print(sb.toString());
	}

	/**
	 * 组合Json字符串。
	 * 
	 * @param str
	 *            原字符串
	 * @return Json格式字符串
	 */
	private static String jsonQuote(String str) {
		// null becomes "", so the result is always a quoted string.
		if (str == null) {
			str = "";
		}

		char ch;
		StringBuffer sb = new StringBuffer();
		sb.append("\"");
		for (int i = 0; i < str.length(); i++) {
			ch = str.charAt(i);
			if (ch == '\\') {
				sb.append("\\\\");
			} else if (ch == '"') {
				sb.append("\\\"");
			} else if (ch == '\n') {
				sb.append("\\n");
			} else if (ch == '\r') {
				sb.append("\\r");
			} else if (ch == '\t') {
				sb.append("\\t");
			} else if (ch == '<') {
				sb.append("\\u003c");
			} else if (ch == '>') {
				sb.append("\\u003e");
			} else {
				sb.append(ch);
			}
		}

		sb.append("\"");

		return sb.toString();
	}

	private void checkUser(String func) throws Exception {
		// 登录和注册不需要身份检查
		if (!func.equals("open") && !func.equals("reg")) {
			// A bound session takes priority; otherwise credentials sent with the request are
			// checked, and when neither works userSpace stays null and the request is refused.
			if (session.getSessionId() != null
					&& session.getSession() != null) {
				userSpace = session.getSession();
			} else if (UserSpace
					.checkLogin(session.getParam("_username"), session.getParam("_userpass"))) {
				userSpace = UserSpace.forName(session.getParam("_username"));
			}

			if (userSpace == null) {
				throw new Exception("用户名或密码错误");
			}
		}
	}

	/**
	 * 打开根目录的xdoc文档并返回XDoc对象。
	 * 
	 * @param xdocFile
	 *            相对路径文件名
	 * @return 打开的XDoc对象
	 * @throws Exception
	 *             打开根目录的xdoc文档失败
	 */
	public static XDoc openDoc(String xdocFile) throws Exception {
		// The name is appended directly to docRoot and loaded through docStore, so init must have
		// run first.
		return docStore.loadDocument(docRoot + xdocFile);
	}

	/**
	 * 以指定文件打开文件输入流。
	 * 
	 * @param xdocFile
	 *            相对路径文件名
	 * @return 指定文件打开文件输入流
	 * @throws Exception
	 *             以指定文件打开文件输入流失败抛出异常
	 */
	public static InputStream openFile(String xdocFile) throws Exception {
		// Opens the file at docRoot plus the given name; the caller closes the stream.
		return new FileInputStream(docRoot + xdocFile);
	}
}
