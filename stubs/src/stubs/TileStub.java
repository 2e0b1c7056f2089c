package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * 地图瓦片替身:本机(127.0.0.1)上的HTTP服务器,代替地图元件(EleGMap)的瓦片服务器。
 * 对每个瓦片请求(/vt/...&x=..&y=..&z=..)回答一张生成的256x256的PNG,画出边框和x、y、z。
 * 文档的设置doc.mapServer(或元件的属性server)指向它,如 -Ddoc.mapServer=http://127.0.0.1:端口
 * 用法: java stubs.TileStub 端口
 */
public class TileStub implements HttpHandler {

	/** 启动服务器,端口为0时由系统分配(server.getAddress().getPort()) */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/vt", new TileStub());
		server.start();
		return server;
	}

	/**
	 * Every request under /vt gets a 200 PNG drawn from its x, y and z, with no real map data; a
	 * missing value is drawn as ?.
	 */
	public void handle(HttpExchange ex) throws IOException {
		String req = ex.getRequestURI().getRawPath() + "&" + ex.getRequestURI().getRawQuery();
		String x = param(req, "x"), y = param(req, "y"), z = param(req, "z");
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(230, 240, 225));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, 255, 255);
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font("SansSerif", Font.BOLD, 20));
		g.drawString("x=" + x, 20, 90);
		g.drawString("y=" + y, 20, 130);
		g.drawString("z=" + z, 20, 170);
		g.dispose();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bout);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, bout.size());
		OutputStream out = ex.getResponseBody();
		out.write(bout.toByteArray());
		out.close();
	}

	// 请求中name=的值,在/或&之间
	private static String param(String req, String name) {
		String[] ps = req.split("[/&?]");
		for (int i = 0; i < ps.length; i++) {
			if (ps[i].startsWith(name + "="))
				return ps[i].substring(name.length() + 1);
		}
		return "?";
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Map tile stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}
}
