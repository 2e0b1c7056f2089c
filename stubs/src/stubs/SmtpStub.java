package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.helper.BasicMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * 邮件替身:本机(127.0.0.1)上的SMTP服务器(subethasmtp),收下的每封邮件原样存为目录下的
 * "时间-序号.eml"。文档服务器的设置mail.host、mail.port指向它。
 * 用法: java stubs.SmtpStub 端口 目录
 */
public class SmtpStub implements BasicMessageListener {
	private File dir;
	private int count;

	public SmtpStub(File dir) {
		this.dir = dir;
	}

	/** 启动服务器,端口为0时由系统分配(SMTPServer.getPortAllocated()) */
	public static SMTPServer start(int port, File dir) {
		dir.mkdirs();
		SMTPServer server = SMTPServer.port(port).bindAddress(InetAddress.getLoopbackAddress())
				.messageHandler(new SmtpStub(dir)).build();
		server.start();
		return server;
	}

	/**
	 * Accepts every message whatever its sender or recipients and stores its raw bytes; nothing is
	 * relayed or delivered.
	 */
	public synchronized void messageArrived(MessageContext context, String from, String to, byte[] data)
			throws RejectException {
		File f = new File(dir, System.currentTimeMillis() + "-" + (++count) + ".eml");
		try {
			FileOutputStream out = new FileOutputStream(f);
			out.write(data);
			out.close();
		} catch (IOException e) {
			throw new RejectException(451, e.getMessage());
		}
	}

	public static void main(String[] args) throws Exception {
		SMTPServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("SMTP stand-in on 127.0.0.1:" + server.getPortAllocated() + ", mail saved in "
				+ new File(args[1]).getAbsolutePath());
		Thread.currentThread().join();
	}
}
