/*
 * Listens on a plain or SSL port and hands each accepted socket to a ClientHandler on the shared
 * ThreadPool. start opens the socket and starts a thread running run, which loops on accept until
 * stop closes the socket. Each handler reads one request and answers hello, conn and close_conn
 * itself. Other commands go to the DbConnection registered in connMgr under the request's
 * connection id. The handler then writes one response and closes the socket.
 */
package com.hg.sql;

import com.hg.util.DataIO;
import com.hg.util.FileOutput;
import com.hg.util.HgException;
import com.hg.util.Request;
import com.hg.util.Response;
import com.hg.util.SysMgr;
import com.hg.util.ThreadPool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/** 
 * 服务器基类,通过扩展此类,可以简化服务器监听接入线程以及基础数据库对象的访问
 */
public class Server implements Runnable {
	/**
	 * Set true by run on the listener thread and false by stop; start refuses to open a second
	 * socket while it is true.
	 */
	private boolean running = false;
	private Thread thread;
	protected DatabaseManager database;
	/**
	 * Used by the no-argument start; start(int) overwrites it.
	 */
	protected int port = 1977;
	
	public ServerSocket serverSocket;
	
	/**
	 * Maps connection ids to managed DbConnections and is shared by every handler thread.
	 */
	public com.hg.util.ConnectionManager connMgr;
	
	/**
	 * Makes start use createSecureSocket instead of a plain ServerSocket; setSecurity restarts a
	 * running server so a change takes effect.
	 */
	private boolean secure;
	
	public int getPort() {
		return port;
	}
	
	public boolean isStart() {
		return running;
	}
	
	public void start(int port) throws HgException {
		if (!running) {
			this.port = port;
			try {
				if (secure) {
					serverSocket = createSecureSocket();
				} else {
					serverSocket = new ServerSocket(port);
				}
				
				thread = new Thread(this);
				thread.start();
			} catch (Exception e) {
				throw new HgException(e);
			}
			com.hg.util.LogUtil.info((secure ? "安全" : "") + "服务开始,端口" + this.port);
		} else {
			throw new HgException("服务器已经启动");
		}
	}
	
	/**
	 * When SslConfig names a key store, it is loaded as JKS with its password and serves both as
	 * the key source and as the trust store. With a key alias set, each X509KeyManager is wrapped
	 * in AliasKeyManager. Without a key store, km and tm stay null, and SSLContext.init then uses
	 * its default managers.
	 */
	private ServerSocket createSecureSocket() throws Exception {
		KeyManager[] km = null;
		TrustManager[] tm = null;
		
		if (com.hg.util.SslConfig.keyStore.length() > 0) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			FileOutput fi = new FileOutput(com.hg.util.SslConfig.keyStore);
			KeyStore ks = KeyStore.getInstance("jks");
			InputStream issk = fi.getInputStream();
			try {
				ks.load(issk, com.hg.util.SslConfig.keyStorePassword.toCharArray());
			} finally {
				issk.close();
			}
			kmf.init(ks, com.hg.util.SslConfig.keyStorePassword.toCharArray());
			km = kmf.getKeyManagers();
			
			if (com.hg.util.SslConfig.keyAlias.length() > 0) {
				for (int i = 0; i < km.length; i++) {
					if (km[i] instanceof X509KeyManager) {
						km[i] = new com.hg.util.AliasKeyManager((X509KeyManager) km[i],com.hg.util.SslConfig.keyAlias);
					}
				}
			}
			
			TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustFactory.init(ks);
			tm = trustFactory.getTrustManagers();
		}
		
		SSLContext ctx = SSLContext.getInstance("SSL");
		ctx.init(km, tm, null);
		SSLServerSocketFactory ssf = ctx.getServerSocketFactory();
		SSLServerSocket s = (SSLServerSocket) ssf.createServerSocket(port);
		// Clients must present a certificate that the trust managers accept, or the handshake
		// fails.
		s.setNeedClientAuth(true);
		return s;
	}
	
	public void start() throws HgException {
		start(port);
	}
	
	/**
	 * Clearing running and closing the socket makes the blocked accept in run throw, and run
	 * leaves its loop because the socket is closed.
	 */
	public void stop() throws HgException {
		if (running) {
			try {
				running = false;
				serverSocket.close();
				com.hg.util.LogUtil.info("服务关闭");
			} catch (IOException e) {
				throw new HgException(e);
			}
		} else {
			throw new HgException("服务器未启动");
		}
	}
	
	/**
	 * init is called last, after connMgr exists; being called from this constructor, an override
	 * runs before the subclass's own field initializers and constructor body.
	 */
	protected Server() throws HgException {
		SysMgr.init();
		connMgr = new com.hg.util.ConnectionManager();
		init();
	}
	
	/**
	 * On a running server, stop and start reopen the socket on the same port in the new mode.
	 */
	public void setSecurity(boolean secure) throws HgException {
		this.secure = secure;
		if (running) {
			stop();
			start();
		}
	}
	
	public void init() throws HgException {
	}
	
	protected ClientHandler createHandler(Socket sc) {
		return new ClientHandler(this,sc);
	}
	
	/**
	 * The socket is read once into ss, so the loop keeps using the socket it started with. An
	 * accept error on a closed socket ends the loop; other errors are logged and accepting goes
	 * on.
	 */
	public void run() {
		running = true;
		ServerSocket ss = serverSocket;
		
		while (running) {
			try {
				Socket sc = ss.accept();
				
				// The client is served on a pool thread, so a slow client does not hold up
				// accepting new ones.
				ThreadPool.getInstance().submit(createHandler(sc));
			} catch (Exception e) {
				if (ss.isClosed())
					break;
				else {
					com.hg.util.LogUtil.error(HgException.getStackTraceMsg(e));
				}
			}
		}
	}
	
	public String conn(String server, String user, String pass) {
		return "";
	}
	
	public void closeConn(String connectId) {
	}
	
	/**
	 * Serves one request per socket: process reads it, builds a Response, writes it and closes the
	 * socket even if the write fails.
	 */
	public class ClientHandler implements ThreadPool.Task {
		protected Server server;
		
		protected Socket socket;
		
		public ClientHandler(Server server, Socket socket) {
			this.server = server;
			this.socket = socket;
		}
		
		protected Request readRequest() throws Exception {
			String data = DataIO.read(new DataInputStream(socket.getInputStream()));
			
			return new Request(data);
		}
		
		protected void writeResponse(Response resp) throws Exception {
			DataOutputStream os = new DataOutputStream(socket.getOutputStream());
			
			DataIO.write(resp.encode(),os);
			
			os.flush();
		}
		
		public void process() throws Exception {
			Response resp = new Response();
			
			try {
				Request req = readRequest();
				
				// 连接过程:
				// 1.询问是否已经连接过
				// 2.创建数据库连接
				if (req.command.equals("hello")) {
					// hello only reports whether the request's connection id is still registered,
					// as the string "true" or "false".
					resp.success = true;
					resp.setParam("ok",
							String.valueOf(server.connMgr.get(req.connectionId) != null));
				} else if (req.command.equals("conn")) {
					String dbName = req.getParam("inst");
					String userName = req.getParam("user");
					String password = req.getParam("pass");
					
					try {
						com.hg.util.LogUtil.info("尝试连接数据库,IP("
								+ socket.getInetAddress().getHostAddress()
								+ ") 用户(" + userName + ") 数据库(" + dbName
								+ ")");
						
						// The new connection is tied to the client's IP; later requests and
						// close_conn for its id are honored only from that address.
						DbConnection conn = server.database.connect(dbName, userName, password);
						conn.host = socket.getInetAddress().getHostAddress();
						
						// The ManagedResource's release closes the DbConnection it wraps.
						server.connMgr.register(conn.connId,
								new com.hg.util.ManagedResource(conn) {
							public void release() throws Exception {
								((DbConnection)resource).close(); 
							}
						});
						
						resp.setParam("connid",conn.connId);
						resp.success = true;
						
						com.hg.util.LogUtil.info("连接成功,连接ID:"
								+ conn.connId);
					} catch (Exception e) {
						resp.success = false;
						resp.message = HgException.getStackTraceMsg(e);
						
						com.hg.util.LogUtil.info("连接失败:"
								+ resp.message);
					}
				} else if (req.command.equals("close_conn")) {
					String connId = req.connectionId;
					
					try {
						com.hg.util.LogUtil.info("尝试断开连接,连接ID:" + connId);
						
						DbConnection conn = (DbConnection) server.connMgr.get(connId);
						// An unknown id passes this check and still reaches remove and a success
						// reply; a known id from another host is refused.
						if (conn != null && !conn.host.equals(socket.getInetAddress().getHostAddress()))
							throw new HgException("无效连接");
						
						server.connMgr.remove(connId);
						
						resp.success = true;
						
						com.hg.util.LogUtil.info("断开连接");
					} catch (Exception e) {
						resp.success = false;
						resp.message = HgException.getStackTraceMsg(e);
						
						com.hg.util.LogUtil.info("断开连接失败:"
								+ resp.message);
					}
				} else {
					String key = req.connectionId;
					
					DbConnection conn = (DbConnection) server.connMgr.get(key);
					
					// Any other command needs a registered connection from the same host, and that
					// connection's handleRequest builds the whole response.
					if (conn != null
							&& conn.host.equals(socket.getInetAddress()
									.getHostAddress())) {
						resp = conn.handleRequest(req);
					} else {
						resp.success = false;
						resp.message = "无效连接";
					}
				}
			} catch (Exception e) {
				// Errors outside the inner try blocks, such as a failed readRequest, still produce
				// a failure response with message and stack trace.
				resp.success = false;
				resp.message = e.getMessage();
				resp.stackTrace = HgException.getStackTraceMsg(e);
			}
			
			try {
				writeResponse(resp);
			} finally {
				socket.close();
			}
		}
	}
}
