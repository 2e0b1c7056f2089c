/*
 * Starts one Jetty server on a free loopback port with XDocServlet mounted at /xdoc, then runs its
 * tests against that live server. The server's home is a fresh temporary directory whose
 * hg.properties registers an in-memory H2 connection named h2. The tests reach the server two
 * ways: the XdocServerClient API (through login), or raw GET query strings (through get). Both
 * helpers pause before each request. The static jetty and base fields, and the global
 * SysMgr.homePath, are set once in start and shared by every test.
 */
package com.ralritia;

import static org.junit.Assert.*;

import com.hg.util.SysMgr;
import com.hg.xdoc.XDocServlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 文档服务器:Jetty中的XDocServlet,经XdocServerClient和HTTP访问。
 * 没有许可证时服务端一次只处理一个请求,所以各请求之间稍作停顿
 */
public class DocServerTest {
	/**
	 * Shared by all tests in the class; start creates and starts it, and stop shuts it down after
	 * the last test.
	 */
	static Server jetty;
	/**
	 * Set only once Jetty has started; get and login append their query or credentials to it.
	 */
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		// A new temporary directory on each run, so stored documents and registered users from
		// earlier runs cannot affect the assertions.
		String home = Files.createTempDirectory("hgdoc").toString() + "/";
		// The h2 entry uses an in-memory database with DB_CLOSE_DELAY=-1, so its data outlives
		// each connection; the query and getEnv assertions look up this connection by the name h2.
		Files.write(Paths.get(home, "hg.properties"), ("doc.path=doc\ndoc.cachePath=cache\n"
				+ "doc.serverListener=com.ralritia.ServerLogListener\ndoc.dbConns=h2\n"
				+ "doc.dbConn.h2=org.h2.Driver,jdbc:h2:mem:dst;DB_CLOSE_DELAY=-1,sa,\n").getBytes("UTF-8"));
		new java.io.File(home, "WEB-INF/lib").mkdirs();
		// Static, process-wide setting; it is assigned before any request reaches the servlet so
		// that the server works inside this home.
		SysMgr.homePath = home;
		// Binding port 0 makes the OS pick a free port; the socket is closed at once so Jetty can
		// bind the same number.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		jetty = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler();
		// Resources of the servlet context are resolved against the temporary home.
		context.setResourceBase(home);
		context.addServlet(XDocServlet.class, "/xdoc");
		jetty.setHandler(context);
		jetty.start();
		base = "http://127.0.0.1:" + port + "/xdoc";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	/**
	 * Sleeps 100 ms, then issues a GET and decodes the whole body as UTF-8.
	 * HttpURLConnection.getInputStream throws on a 4xx or 5xx status, so every error text asserted
	 * through this helper must arrive in a successful response body.
	 */
	static String get(String query) throws Exception {
		Thread.sleep(100);
		HttpURLConnection c = (HttpURLConnection) new URL(base + "?" + query).openConnection();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// read returns -1 at end of stream; the loop stops there because the buffer is never
		// empty.
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toString("UTF-8");
	}

	/**
	 * Each call makes a new client with its own login; a wrong password surfaces as an exception
	 * carrying the server's message.
	 */
	static XdocServerClient login(String user, String pass) throws Exception {
		Thread.sleep(100);
		XdocServerClient c = new XdocServerClient();
		c.login(base, user, pass);
		return c;
	}

	/** 注册、登录、用户信息,文档库的上传下载、目录、复制改名删除 */
	@Test
	public void usersAndTheStoreThroughTheClient() throws Exception {
		// Registration fields; the same name and password are then used by login.
		HashMap info = new HashMap();
		info.put("name", "alice");
		info.put("password", "pw");
		info.put("mail", "a@x");
		new XdocServerClient().register(base, info);
		try {
			// A wrong password must fail; the catch checks the exact server message.
			login("alice", "bad");
			fail();
		} catch (Exception e) {
			assertEquals("用户名或口令错误", e.getMessage());
		}
		XdocServerClient c = login("alice", "pw");
		HashMap change = new HashMap();
		// An ampersand and a newline in the value check that they survive the round trip through
		// setUserInfo and getUserInfo unchanged.
		change.put("mail", "a&b\nc");
		Thread.sleep(100);
		c.setUserInfo(change);
		Thread.sleep(100);
		assertEquals("a&b\nc", c.getUserInfo().get("mail"));

		Thread.sleep(100);
		c.makeDirectory("docs");
		Thread.sleep(100);
		// The template declares parameter n and one paragraph; listParams and the txt run below
		// depend on both.
		c.upload(new ByteArrayInputStream("<xdoc><meta><title>T</title></meta><param name=\"n\" value=\"3\"/><body><para><text>第一行</text></para></body></xdoc>".getBytes("UTF-8")), "docs/t.xdoc");
		Thread.sleep(100);
		List docs = c.listDocuments("docs");
		// Listing rows are maps keyed by upper-case column names such as NAME.
		assertEquals("t.xdoc", ((Map) docs.get(0)).get("NAME"));
		Thread.sleep(100);
		assertEquals("n", ((Map) c.listParams("docs/t.xdoc").get(0)).get("NAME"));
		ByteArrayOutputStream txt = new ByteArrayOutputStream();
		Thread.sleep(100);
		c.runReport("docs/t.xdoc", new HashMap(), "txt", 1.0, txt);
		assertEquals("第一行", txt.toString("UTF-8").trim());
		Thread.sleep(100);
		try {
			// Copying a folder into its own subfolder is refused with this message.
			c.copyFile("docs", "docs/sub");
			fail();
		} catch (Exception e) {
			assertEquals("目标不能是源的子目录", e.getMessage());
		}
		Thread.sleep(100);
		// First copy creates docs2; the following run shows the copied template is usable.
		c.copyFile("docs", "docs2");
		Thread.sleep(100);
		c.runReport("docs2/t.xdoc", new HashMap(), "txt", 1.0, new ByteArrayOutputStream());
		Thread.sleep(100);
		// Replaces the source content. After the second copy over the existing docs2, the run
		// prints 第二行, so a repeated copy replaces the earlier target and its output.
		c.upload(new ByteArrayInputStream("<xdoc><body><para><text>第二行</text></para></body></xdoc>".getBytes("UTF-8")), "docs/t.xdoc");
		Thread.sleep(100);
		c.copyFile("docs", "docs2");
		txt = new ByteArrayOutputStream();
		Thread.sleep(100);
		c.runReport("docs2/t.xdoc", new HashMap(), "txt", 1.0, txt);
		assertEquals("第二行", txt.toString("UTF-8").trim());
		Thread.sleep(100);
		// The second argument is only the new name; the file stays in docs2, as the download path
		// below shows.
		c.renameFile("docs2/t.xdoc", "u.xdoc");
		ByteArrayOutputStream down = new ByteArrayOutputStream();
		Thread.sleep(100);
		c.download(down, "docs2/u.xdoc");
		// Greater than 0 rather than >= 0 is enough here, because the downloaded XML starts with
		// its root tag, not with the text.
		assertTrue(down.toString("UTF-8").indexOf("第二行") > 0);
		Thread.sleep(100);
		try {
			// Deleting the root is refused with this message.
			c.deleteFile("/");
			fail();
		} catch (Exception e) {
			assertEquals("根目录不允许删除", e.getMessage());
		}
		Thread.sleep(100);
		c.deleteFile("docs2");
		Thread.sleep(100);
		// With docs2 removed, exactly one entry, docs, is left in this user's root.
		assertEquals(1, c.listDirectory("").size());
		Thread.sleep(100);
		c.logout();
	}

	/** 好友、共享,经_username/_userpass访问好友共享的目录 */
	@Test
	public void friendsReadSharedFolders() throws Exception {
		get("_func=reg&name=carol&password=c1");
		get("_func=reg&name=dave&password=d1");
		// Credentials travel in every query string as _username and _userpass instead of a client
		// session.
		String carol = "_username=carol&_userpass=c1&";
		get(carol + "_func=mkdir&_dir=pub");
		get(carol + "_func=mkdir&_dir=secret");
		get(carol + "_func=share&_dir=pub");
		get(carol + "_func=friend&_friend=dave");
		// The friends list comes back as XML with one NAME attribute per friend.
		assertTrue(get(carol + "_func=friends").indexOf("NAME=\"dave\"") > 0);
		String dave = "_username=dave&_userpass=d1&";
		// %40carol is the URL-encoded @carol, meaning carol's root as seen by dave; only the
		// shared folder pub is listed.
		assertTrue(get(dave + "_func=dirlist&_dir=%40carol").indexOf("NAME=\"pub\"") > 0);
		// %2F encodes the slash, so this asks for @carol/secret, which was never shared, and the
		// body carries the no-access text.
		assertTrue(get(dave + "_func=dirlist&_dir=%40carol%2Fsecret").indexOf("无权访问") > 0);
		get(carol + "_func=unshare&_dir=pub");
		// After unshare, pub is refused like secret, even though dave is still a friend.
		assertTrue(get(dave + "_func=dirlist&_dir=%40carol%2Fpub").indexOf("无权访问") > 0);
		// Without credentials, the user-info call answers success="false" instead of failing over
		// HTTP.
		assertTrue(get("_func=uinfo").indexOf("success=\"false\"") > 0);
	}

	/** 查询登记的连接,环境,产品信息,JSON应答,设计器页面,转换发来的文档,未知功能,监听类 */
	@Test
	public void queriesConvertsAndAnswersInJson() throws Exception {
		// Collects every message logged under com.hg; the last assertion looks in it for the about
		// request made over HTTP.
		final StringBuffer log = new StringBuffer();
		Logger.getLogger("com.hg").addHandler(new Handler() {
			public void publish(LogRecord r) {
				log.append(r.getMessage()).append('\n');
			}

			public void flush() {
			}

			public void close() {
			}
		});
		get("_func=reg&name=erin&password=e1");
		XdocServerClient c = login("erin", "e1");
		Thread.sleep(100);
		// Query rows map column labels to string values, so the integer 1 arrives as "1" and the
		// ampersand is not escaped.
		Map row = (Map) c.query("h2", "SELECT 1 AS A, 'x&y' AS B").get(0);
		assertEquals("1", row.get("A"));
		assertEquals("x&y", row.get("B"));
		Thread.sleep(100);
		// getEnv returns the server's properties, including doc.dbConns=h2 written in start.
		assertEquals("h2", c.getEnv().getProperty("doc.dbConns"));
		Thread.sleep(100);
		assertEquals("XDOC Server 8.0.6", c.getAbout());
		String erin = "_username=erin&_userpass=e1&";
		// With _resformat=json the answer is an object whose keys are not quoted, giving the
		// value's type and the value itself.
		assertEquals("{success:true,result:{dataType:\"string\",value:\"XDOC Server 8.0.6\"}}", get(erin + "_func=about&_resformat=json"));
		// The column label COUNT(*) is not a valid XML attribute name, so each of its three
		// characters ( * ) becomes an underscore: COUNT___.
		assertTrue(get(erin + "_func=query&_conn=h2&_sql=SELECT%20COUNT(*)%20FROM%20DUAL").indexOf("fields=\"COUNT(*)\"><row COUNT___=\"1\"/>") > 0);
		assertTrue(get(erin + "_func=to&_format=nosuchfmt&_xformat=txt").indexOf("不支持的输出格式nosuchfmt") > 0);
		assertTrue(get(erin + "_func=query&_conn=nosuch&_sql=select%201").indexOf("无效的连接名称") > 0);
		assertTrue(get(erin + "_func=nosuch").indexOf("无效func:nosuch") > 0);
		// The designer page is served without credentials and names the applet class.
		assertTrue(get("_func=builder").indexOf("com.hg.xdoc.XDocApplet") > 0);

		Thread.sleep(100);
		// POST of a raw body: _xformat=txt reads the body as plain text and _format=xdoc returns
		// the result as xdoc XML.
		HttpURLConnection post = (HttpURLConnection) new URL(base + "?" + erin + "_func=to&_xformat=txt&_format=xdoc").openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/octet-stream");
		post.getOutputStream().write("甲\n乙".getBytes("UTF-8"));
		// Reading the response sends the request. The two text lines become two paragraphs, and
		// the first line also becomes the title.
		XDoc doc = DocLoader.readXdoc(post.getInputStream());
		assertEquals(2, doc.paraList.size());
		assertEquals("甲", doc.getMeta("title"));
		// Checks that the request with _func=about was logged under com.hg through the listener
		// set in hg.properties.
		assertTrue(log.indexOf("_func=about") > 0);
	}

	/** 运行存放的模板:动态、按参数缓存(runTip=param)、静态;参数页 */
	@Test
	public void runsStoredTemplates() throws Exception {
		get("_func=reg&name=fay&password=f1");
		String fay = "_username=fay&_userpass=f1&";
		// Each runTip value is stored as a template named after it, for example param.xdoc.
		String[] tips = {"dynamic", "param", "static"};
		for (int i = 0; i < tips.length; i++) {
			// The template repeats one line per value from 1 to parameter n; the default n is 1.
			String xml = "<xdoc><meta><runTip>" + tips[i] + "</runTip></meta><param name=\"n\" caption=\"数量\" value=\"1\"/><body>"
					+ "<for name=\"f\" from=\"1\" to=\"{%P('n')%}\"><para><text>行{%V('f','i')%}</text></para></for></body></xdoc>";
			get(fay + "_func=up&_dir=" + tips[i] + ".xdoc&_xdoc=" + java.net.URLEncoder.encode(xml, "UTF-8"));
		}
		// A dynamic template runs again on each request, so n=2 gives two lines.
		assertEquals("行1\n行2", get(fay + "_func=run&_dir=dynamic.xdoc&_format=txt&n=2").trim());
		// The param template caches per parameter value: n=3 and then n=2 give different results,
		// not the cached three lines.
		assertEquals("行1\n行2\n行3", get(fay + "_func=run&_dir=param.xdoc&_format=txt&n=3").trim());
		assertEquals("行1\n行2", get(fay + "_func=run&_dir=param.xdoc&_format=txt&n=2").trim());
		// The static template is returned without evaluation: the loop body appears once with its
		// expression left as written.
		assertEquals("行{%V('f','i')%}", get(fay + "_func=run&_dir=static.xdoc&_format=txt&n=2").trim());
		// 经邮件替身发出:附件以文档的名称和格式命名
		java.io.File mails = Files.createTempDirectory("mail").toFile();
		// Starts a local SMTP server on a free port, since 0 is passed; the test later reads the
		// first file in mails as the sent message.
		org.subethamail.smtp.server.SMTPServer smtp = stubs.SmtpStub.start(0, mails);
		// The server picks up the mail host and port from these system properties; the finally
		// block clears them so later tests cannot use the stopped server.
		System.setProperty("mail.host", "127.0.0.1");
		System.setProperty("mail.port", String.valueOf(smtp.getPortAllocated()));
		try {
			// With _totype=mail the report is mailed instead of returned, and the reply contains
			// [ok].
			assertTrue(get(fay + "_func=run&_dir=param.xdoc&_format=txt&n=2&_totype=mail&_mailto=a@b.test&_subject=S&_content=C").indexOf("[ok]") > 0);
		} finally {
			System.clearProperty("mail.host");
			System.clearProperty("mail.port");
			smtp.stop();
		}
		InputStream in = new java.io.FileInputStream(mails.listFiles()[0]);
		// The saved file is parsed as a MIME message without a session. Its content is multipart,
		// and part 1 holds the attached report.
		javax.mail.internet.MimeMultipart mp = (javax.mail.internet.MimeMultipart) new javax.mail.internet.MimeMessage(null, in).getContent();
		in.close();
		// The attachment is named from the document name plus the output format: param + txt gives
		// param.txt.
		assertEquals("param.txt", mp.getBodyPart(1).getFileName());
		assertEquals("行1\n行2", mp.getBodyPart(1).getContent().toString().trim());
		// 参数页:表单的输入框和运行按钮,按按钮提交的地址运行
		String page = get(fay + "_func=pdoc&_dir=param.xdoc&_format=htm");
		assertTrue(page, page.indexOf("<form>") > 0 && page.indexOf("<input name=\"n\" type=\"text\" value=\"1\"") > 0);
		// Searches only after the run button label 运行, then skips the 12 characters of
		// formaction=" to land at the start of the URL.
		String action = page.substring(page.indexOf("formaction=\"", page.indexOf("运行")) + 12);
		// The target is relative: xdoc?_url=param.xdoc, posted to the same frame.
		assertEquals("xdoc?_url=param.xdoc\" formtarget=\"\" formmethod=\"post\"", action.substring(0, action.indexOf(" style")));
		Thread.sleep(100);
		// Replacing /xdoc with / gives the context root; the relative action up to its closing
		// quote is appended to it.
		HttpURLConnection submit = (HttpURLConnection) new URL(base.replace("/xdoc", "/") + action.substring(0, action.indexOf('"'))).openConnection();
		submit.setDoOutput(true);
		// The POST body carries the credentials, n=4 and the output format; HttpURLConnection
		// sends it as form-encoded by default.
		submit.getOutputStream().write((fay + "n=4&_format=txt").getBytes("UTF-8"));
		assertEquals("行1\n行2\n行3\n行4", new String(submit.getInputStream().readAllBytes(), "UTF-8").trim());
		// Same parameter page as an xdoc: paragraph 0 holds a table, and its first cell's first
		// paragraph is the parameter caption 数量.
		XDoc form = DocLoader.parse(get(fay + "_func=pdoc&_dir=param.xdoc&_format=xdoc"));
		assertEquals("数量", ((TableCell2) ((Table2) ((Paragraph2) form.paraList.get(0)).children.get(0)).children.get(0)).getParagraphs().get(0).toString());
	}
}
