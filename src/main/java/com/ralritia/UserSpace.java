/*
 * Manages user accounts and per-user document folders under a root path set by init. register
 * checks the ID and writes the user's properties file, which checkLogin and forName read back.
 * Friends and shared paths are stored in the same properties under underscore keys, as
 * newline-separated lists. canAccess combines the two lists to decide whether another user may
 * read a folder. Each change to the properties is written straight to the file.
 */
package com.ralritia;

import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 用户及其文档空间:用户的文档目录为文档根目录下以用户ID为名的目录,
 * 用户信息(注册时的name、password等)、好友和共享的路径保存在WEB-INF/users/用户ID.properties;
 * 用户xdoc为公共空间,其目录xdoc对所有用户可见
 */
public class UserSpace {
	public static final String PUBLIC_USER = "xdoc";
	/**
	 * Folder names are appended to this value directly, so it needs a trailing separator.
	 */
	private static String docRoot = "";

	private String userId;
	private Properties props = new Properties();

	public static void init(String root) {
		docRoot = root;
		new File(docRoot + PUBLIC_USER).mkdirs();
		new File(docRoot + "WEB-INF/users").mkdirs();
	}

	private static File infoFile(String id) {
		return new File(docRoot + "WEB-INF/users/" + id + ".properties");
	}

	/**
	 * 注册:name为用户ID,password为口令,其他为用户信息
	 */
	public static synchronized void register(HashMap params) throws HgException {
		String id = MapUtil.getString(params, "name", "");
		if (id.length() == 0 || MapUtil.getString(params, "password", "").length() == 0)
			throw new HgException("用户ID和口令不能为空");
		// IDs with path separators or dot names are refused because the ID becomes a file name and
		// a folder name under the root.
		if (id.indexOf('/') >= 0 || id.indexOf('\\') >= 0 || id.equals(".") || id.equals(".."))
			throw new HgException("用户ID不合法");
		// The public ID is reserved and has no properties file.
		if (id.equals(PUBLIC_USER) || infoFile(id).exists())
			throw new HgException("用户" + id + "已经存在");
		UserSpace u = new UserSpace();
		u.userId = id;
		u.setUserInfo(params);
		new File(docRoot + id).mkdirs();
	}

	public static boolean checkLogin(String id, String pass) {
		if (id == null || id.length() == 0 || pass == null || pass.length() == 0 || id.indexOf('/') >= 0 || id.indexOf('\\') >= 0 || !infoFile(id).exists())
			return false;
		try {
			return pass.equals(forName(id).props.getProperty("password"));
		} catch (HgException e) {
			return false;
		}
	}

	public static UserSpace forName(String id) throws HgException {
		UserSpace u = new UserSpace();
		u.userId = id;
		// The public user loads no properties, so it has no info, friends or shares.
		if (id.equals(PUBLIC_USER))
			return u;
		if (!infoFile(id).exists())
			throw new HgException("用户" + id + "不存在");
		try {
			InputStream in = new FileInputStream(infoFile(id));
			try {
				u.props.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new HgException(e);
		}
		return u;
	}

	private void save() throws HgException {
		try {
			OutputStream out = new FileOutputStream(infoFile(userId));
			try {
				props.store(out, userId);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userId;
	}

	public String getRootDir() {
		return docRoot + userId + "/";
	}

	/**
	 * 用户信息,不含好友和共享
	 */
	public Map getInfo() {
		HashMap m = new HashMap();
		Iterator it = props.keySet().iterator();
		while (it.hasNext()) {
			String k = (String) it.next();
			// Underscore keys hold the friend and share lists, so they are left out of the info.
			if (!k.startsWith("_"))
				m.put(k, props.getProperty(k));
		}
		return m;
	}

	/**
	 * 修改用户信息,用户ID(name)和下划线开头的请求参数不变
	 */
	public synchronized void setUserInfo(HashMap params) throws HgException {
		Iterator it = params.keySet().iterator();
		while (it.hasNext()) {
			String k = (String) it.next();
			if (!k.startsWith("_") && !k.equals("name"))
				props.setProperty(k, String.valueOf(params.get(k)));
		}
		// name is always reset to the ID, so a request cannot rename the user.
		props.setProperty("name", userId);
		save();
	}

	private ArrayList getList(String key) {
		String s = props.getProperty(key, "");
		ArrayList l = new ArrayList();
		// An empty value gives an empty list rather than a list with one empty entry.
		if (s.length() > 0)
			l.addAll(Arrays.asList(s.split("\n")));
		return l;
	}

	private void setList(String key, ArrayList l) throws HgException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l.size(); i++)
			sb.append(i > 0 ? "\n" : "").append(l.get(i));
		props.setProperty(key, sb.toString());
		save();
	}

	public ArrayList getFriends() {
		return getList("_friends");
	}

	public synchronized void addFriend(String id) throws HgException {
		// forName throws for an unknown ID, so only registered users or the public ID can be
		// added.
		forName(id);
		ArrayList l = getFriends();
		if (!l.contains(id)) {
			l.add(id);
			setList("_friends", l);
		}
	}

	public synchronized void removeFriend(String id) throws HgException {
		ArrayList l = getFriends();
		l.remove(id);
		setList("_friends", l);
	}

	/**
	 * 共享或取消共享用户目录下的路径
	 */
	public synchronized void share(String relDir, boolean shared) throws HgException {
		relDir = relative(relDir);
		ArrayList l = getList("_shared");
		// The path is removed first, so sharing it again still lists it only once.
		l.remove(relDir);
		if (shared)
			l.add(relDir);
		setList("_shared", l);
	}

	private String relative(String path) {
		// Backslashes become slashes, the user root is stripped, and slashes at both ends are
		// trimmed. With root /d/ and user u, "/d/u/docs/a/" becomes "docs/a".
		path = path.replace('\\', '/');
		String root = getRootDir().replace('\\', '/');
		if (path.startsWith(root))
			path = path.substring(root.length());
		while (path.startsWith("/"))
			path = path.substring(1);
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	public List getSharedNames() {
		return getList("_shared");
	}

	public boolean isShared(String absPath) {
		return getList("_shared").contains(relative(absPath));
	}

	/**
	 * userId为本用户的好友,且dir为空(列出共享)或在共享的路径之下时可以访问;公共空间都可访问
	 */
	public boolean canAccess(String id, String dir) {
		if (userId.equals(PUBLIC_USER))
			return true;
		if (!getFriends().contains(id))
			return false;
		dir = relative(dir);
		// Wrapping the path in slashes also catches .. when it is the whole path or at either end.
		if (("/" + dir + "/").indexOf("/../") >= 0)
			return false;
		if (dir.length() == 0)
			return true;
		List l = getSharedNames();
		for (int i = 0; i < l.size(); i++) {
			String s = (String) l.get(i);
			// The separator check stops a share of docs from matching docs2 while still allowing
			// docs/a.
			if (dir.equals(s) || dir.startsWith(s + "/"))
				return true;
		}
		return false;
	}
}
