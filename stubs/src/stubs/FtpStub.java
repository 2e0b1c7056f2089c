package stubs;

import java.io.File;
import java.util.ArrayList;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * FTP替身:本机(127.0.0.1)上的FTP服务器(Apache FtpServer),匿名用户可读写,根目录为给出的目录,
 * 供_totype=url&_urlto=ftp://127.0.0.1:端口/文件 上传。
 * 用法: java stubs.FtpStub 端口 目录
 */
public class FtpStub {
	public static FtpServer start(int port, File dir) throws FtpException {
		dir.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("anonymous");
		user.setHomeDirectory(dir.getAbsolutePath());
		ArrayList authorities = new ArrayList();
		authorities.add(new WritePermission());
		user.setAuthorities(authorities);
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("FTP stand-in on 127.0.0.1:" + args[0] + ", files in "
				+ new File(args[1]).getAbsolutePath());
		Thread.currentThread().join();
	}
}
