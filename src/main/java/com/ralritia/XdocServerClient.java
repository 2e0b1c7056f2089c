/*
 * Talks to a document server over HTTP. Every operation requests the base URL with a _func query
 * parameter. parseXmlResponse turns XML replies into a list of row maps, a map, or text, and
 * throws when the server reports failure. login must run first: it stores the base URL and the
 * Set-Cookie header, and request, upload and download send that cookie back. register, upload,
 * download and buildRunUrl skip the connected check that request makes; the listener, if set,
 * hears of each successful login and of every logout.
 */
package com.ralritia;

import com.hg.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * 连接并控制XDOC服务器
 */
public class XdocServerClient {
    /**
     * Empty until login sets it; every later call builds its URL from it.
     */
    private String baseUrl = "";
    /**
     * Holds the Set-Cookie value from login. request, upload and download send it as Cookie to
     * identify the session; it is null before login.
     */
    private String cookie;
    private boolean connected = false;
    public DocHost listener; //事件监听器
    //连接服务器
    public void login(String url, String name, String pass) throws Exception{
        // Any earlier session is closed first, and any error from that step is ignored so the new
        // login still goes ahead.
        try{
            if (connected)
                logout(); //注销前面的连接
        }catch(Exception e){}
        baseUrl = url;
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=open&_username=");
        buff.append(urlEncode(name));
        buff.append("&_userpass=");
        buff.append(urlEncode(pass));
        // Name and password go as UTF-8 query parameters. A failure response makes parseResponse
        // throw, which leaves connected false and the listener unnotified.
        HttpURLConnection conn = (HttpURLConnection) new URL(buff.toString()).openConnection();
        try{
            parseResponse(conn.getInputStream());
            // The cookie is read only after the body parses as a success, so a rejected login
            // stores no cookie.
            cookie = conn.getHeaderField("Set-Cookie");
        }finally{
            conn.disconnect();
        }
        connected = true;
        if (listener != null){
            listener.onConnected(this);
        }
    }
    /*获得该类维护的服务器连接状态*/
    public boolean isConnected(){
        return connected;
    }
    //utf8编码url，防止出现乱码
    private static String urlEncode(String str) throws Exception{
        // Example: "a b/c" becomes "a+b%2Fc".
        return URLEncoder.encode(str, "UTF-8");
    }
    //与服务器交互，并返回解析后的响应结果
    private Object fetch(String urlStr) throws Exception{
        // With no output stream, a non-XML reply is discarded and the result is the empty string.
        return request(urlStr, (OutputStream)null);
    }
    /*在服务器上注册用户*/
    public void register(String usr, Map props) throws Exception{
        // Builds the URL from the usr argument rather than baseUrl and sends no cookie, so it
        // works without a login. Keys are appended unencoded; values are UTF-8 encoded.
        StringBuffer buff = new StringBuffer(usr);
        buff.append("?_func=reg");
        for (String x: (Set<String>)props.keySet()){
            buff.append("&").append(x).append("=").append(urlEncode((String)props.get(x)));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(buff.toString()).openConnection();
        try{
            parseXmlResponse(conn.getInputStream(), (OutputStream)null);
        }finally{
            conn.disconnect();
        }
    }
    //与服务器交互，并将返回或下载内容放入输出流
    private Object request(String url, OutputStream out) throws Exception{
        // Every session call passes through here, so any fetch before login fails with this
        // exception without reaching the server.
        if (! isConnected()) throw new Exception("未连接");
        Object result = "";
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try{
            // This must be set before getContentType, which opens the connection; request headers
            // cannot be added once the connection is open.
            conn.addRequestProperty("Cookie", cookie); //发送会话唯一标识
            // XML replies are parsed and may throw on failure. Other content is copied raw into
            // out, or dropped when out is null, and in both cases the result stays the empty
            // string.
            if (conn.getContentType().indexOf("xml") >= 0){
                result = parseXmlResponse(conn.getInputStream(), out);
            }else if(out != null){
                pipe(out, conn.getInputStream());
            }
            conn.getContentType();
        }finally{
            conn.disconnect();
        }
        return result;
    }
    //管道输入流和输出流
    private void pipe(OutputStream out, InputStream in) throws IOException{
        // Copies in 4096-byte chunks until read reports end of stream. Neither stream is closed
        // here.
        int cnt = 4096;
        byte[] buff = new byte[cnt];
        while(true){
            cnt = in.read(buff);
            if (cnt <= 0) break;
            out.write(buff, 0, cnt);
        }
    }
    //解析服务器返回的XML响应文档
    //对于成功的请求，按数据类型返回行集、Map或文本
    //如果不是响应文档，将其输出到输出流
    //对于失败的请求，将抛出异常
    private Object parseResponse(InputStream is) throws Exception{
        return parseXmlResponse(is, (OutputStream)null);
    }
    /*返回已登录用户的属性*/
    public Map getUserInfo() throws Exception{
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=uinfo");
        // The server must return a map result here, otherwise the cast fails.
        return (Map)fetch(buff.toString());
    }
    private Object parseXmlResponse(InputStream is, OutputStream out) throws Exception{
        Object result = null;
        Document doc;
        try{
            doc = XmlUtil.createSAXReader().read(is);
        }catch(DocumentException e){
            throw new Exception("不能解析服务器返回内容", e);
        }
        Element root = doc.getRootElement();
        // A document whose root is not response is treated as content rather than status: it is
        // written to out if one is given, and the call returns the empty string.
        if (! root.getName().equals("response"))
        {
            if (out != null){
                XMLWriter w = new XMLWriter(out);
                w.write(doc);
                w.close();
            }
            return "";
        }
        // The success attribute must be present. Any value other than "true" goes to the failure
        // branch, which throws with the error text and nests the cause text.
        if (root.attributeValue("success").equals("true")){		//成功的响应
            Element result_e = (Element)root.selectSingleNode("result");
            String dataType = result_e.attributeValue("dataType");
            // Example: <result dataType="rowset" fields="a,b"> with children <r a="1" b="2"/> and
            // <r a="3"/> gives [{$fields$=a,b, a=1, b=2}, {a=3}].
            if (dataType.equals("rowset")){
                List rows = result_e.elements();
                List rowset = new ArrayList();
                for(int i = 0; i < rows.size(); i++){
                    Element x = (Element)rows.get(i);
                    Map row = new HashMap();
                    // Only the first row carries $fields$, taken from the fields attribute or
                    // empty if absent. An empty rowset gives an empty list with no field list at
                    // all.
                    if (i == 0)
                        row.put("$fields$", result_e.attributeValue("fields", ""));
                    List props = x.attributes();
                    for(int j = 0; j < props.size(); j++){
                        Attribute prop = (Attribute)props.get(j);
                        row.put(prop.getName(), prop.getValue());
                    }
                    rowset.add(row);
                }
                result = rowset;
            }else if (dataType.equals("map")){
                Map mapRoot = new HashMap();
                // A map result reads the attributes of the value child: <value name="a" role="b"/>
                // gives {name=a, role=b}.
                Element entry_e = result_e.element("value");
                List props = entry_e.attributes();
                for(int i = 0; i < props.size(); i++){
                    Attribute prop = (Attribute)props.get(i);
                    mapRoot.put(prop.getName(), prop.getValue());
                }
                result = mapRoot;
            }else{		//其它类型
                // Any other dataType returns the result element's text as a String.
                result = result_e.getText();
            }
        }else{		//失败的响应
            Element error_e = (Element)root.selectSingleNode("error");
            Element cause_e = (Element)root.selectSingleNode("cause");
            throw new Exception(error_e.getText(), new Exception(cause_e.getText()));
        }
        return result;
    }
    /*注销当前连接会话并通知监听器*/
    public void logout() throws Exception{
        try{
            // Errors from the close request are ignored. fetch refuses to run when not connected,
            // so a logout without a session only resets the flag and notifies the listener.
            fetch(new StringBuffer(String.valueOf(baseUrl)).append("?_func=close").toString() );
        }catch(Exception e){}
        connected = false;
        if (listener != null){
            listener.onDisconnected(this);
        }
    }
    /**
     * Example: fileName "a b", format "pdf" and scale 1 give
     * ?_func=run&_dir=a+b&_format=pdf&_scale=1.0, then each param as an encoded key=value pair.
     * The format is appended unencoded, and each param value must be non-null because toString is
     * called on it.
     */
    public String buildRunUrl(String fileName, Map params, String format, double scale) throws Exception{
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=run&_dir=").append(urlEncode(fileName));
		buff.append("&_format=").append(format);
		buff.append("&_scale=").append(scale);
		for(String x: (Set<String>)params.keySet()){
			buff.append("&").append(urlEncode(x)).append("=");
            buff.append(urlEncode(params.get(x).toString()));
		}
        return buff.toString();
    }
    /*运行报表并将结果写入到输出流*/
    public void runReport(String fileName, Map params, String format,
		double scale, OutputStream out) throws Exception{
        // out is closed only after request returns; if request throws, out is left open for the
        // caller.
        request(this.buildRunUrl(fileName, params, format, scale), out);
		out.close();
    }
    /*上传文件到服务器*/
    public void upload(InputStream is, String dstPath) throws Exception{
        HttpURLConnection conn = (HttpURLConnection) new URL(new StringBuffer(String.valueOf(baseUrl))
            .append("?_func=up&_dir=").append(urlEncode(dstPath)).toString()).openConnection();
        conn.addRequestProperty("Cookie", cookie); //发送会话唯一标识
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        // Enabling output makes HttpURLConnection send the body as a POST. The whole source stream
        // is copied before the response is read, and a failure response throws from parseResponse.
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        pipe(out, is);
        out.flush();
        out.close();
        try{
            parseResponse(conn.getInputStream());
        }finally{
            conn.disconnect();
        }
    }
    /*从服务器下载指定的文件*/
    public boolean download(OutputStream out, String dstPath) throws Exception{
        HttpURLConnection conn = (HttpURLConnection) new URL(new StringBuffer(String.valueOf(baseUrl))
            .append("?_func=down&_dir=").append(urlEncode(dstPath)).toString()).openConnection();
        conn.addRequestProperty("Cookie", cookie); //发送会话唯一标识
        conn.setDoInput(true);
        // The body is copied to out whatever its type, so an XML error reply is written out rather
        // than thrown. The return value only tells whether the content type was exactly
        // application/zdoc.
        pipe(out, conn.getInputStream());
        out.flush();
        out.close();
        boolean is = conn.getContentType().equals("application/zdoc");
        conn.disconnect();
        return is;
    }
    /*连接对象被垃圾收集时调用logout方法将原始链接关闭*/
    protected void finalize() throws Throwable{
        try
        {
            // Runs only while still connected. Errors are swallowed because nothing can handle
            // them during collection.
            if(connected){
                this.logout();
            }
        }
        catch (Exception e)
        {
        }
    }
    /*列出给定目录中的子文件和目录*/
    public List listDirectory(String dst) throws Exception{
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=dirlist&_dir=").append(urlEncode(dst));
        // The server must return a rowset here, otherwise the ArrayList cast fails; the same holds
        // for listDocuments, listParams and query.
        return (ArrayList)fetch(buff.toString());
    }
    /*列出给定目录中所有文档信息，每个信息记录为一个Map*/
    public List listDocuments(String dst) throws Exception{
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=doclist&_dir=").append(urlEncode(dst));
        return (ArrayList)fetch(buff.toString());
    }
    /*删除指定路径的文件或目录*/
    public void deleteFile(String dst) throws Exception{
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=remove&_dir=").append(urlEncode(dst));
        // The parsed result is discarded; only a failure response matters, because it throws.
        this.fetch(buff.toString());
    }
    /*将指定文件或目录设置为共享的*/
    public void share(String dst) throws Exception{
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=share&_dir=").append(urlEncode(dst));
        this.fetch(buff.toString());
    }
    /*取消指定文件或目录的共享*/
    public void unshare(String dst) throws Exception{
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=unshare&_dir=").append(urlEncode(dst));
        this.fetch(buff.toString());
    }
    /*将源路径的文件或目录复制到目的路径*/
    public void copyFile(String src, String dst) throws Exception{
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=copy&_dir=").append(urlEncode(src));
        buff.append("&_tardir=").append(urlEncode(dst));
        this.fetch(buff.toString());
    }
    /*重命名指定路径的文件或目录*/
    public void renameFile(String src, String dst) throws Exception{
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=rename&_dir=").append(urlEncode(src)).append("&_tarname=").append(urlEncode(dst));
        this.fetch(buff.toString());
    }
    /*返回指定文件报表的参数列表*/
    public List listParams(String dst) throws Exception{
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=params&_dir=").append(urlEncode(dst));
        return (ArrayList)fetch(buff.toString());
    }
    /*在服务器上创建一个目录*/
    public void makeDirectory(String dst) throws Exception{
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=mkdir&_dir=").append(urlEncode(dst));
        this.fetch(buff.toString());
    }
    /*返回XDOC4J服务器信息*/
    public String getAbout() throws Exception{
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=about");
        // Expects a text result; a rowset or map reply would fail the String cast.
        return (String)fetch(buff.toString());
    }
    /*返回XDOC4J服务器环境参数*/
    public Properties getEnv() throws Exception{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=env");
        // The request goes through a buffer so a non-XML reply arrives raw. Properties.load then
        // reads those bytes as ISO 8859-1 key=value lines.
        request(buff.toString(), out);
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(out.toByteArray()));
        return props;
    }
    /*返回XDOC4J服务器上指定连接上运行查询得到的结果集*/
    public List query(String connName, String sql) throws Exception{
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=query&_conn=").append(urlEncode(connName))
            .append("&_sql=").append(urlEncode(sql))
            .append("&_rows=").append(XmlUtils.rowLimit);
        return (ArrayList)fetch(buff.toString());
    }
    public void setUserInfo(Map props) throws Exception{
        StringBuffer buff = new StringBuffer(baseUrl);
        buff.append("?_func=setuinfo");
        // Unlike register, both keys and values are UTF-8 encoded and the session cookie is sent;
        // the reply is only checked for failure.
        for(String x: (Set<String>)props.keySet())
            buff.append("&").append(urlEncode(x)).append("=")
                .append(urlEncode(props.get(x).toString()));
        this.request(buff.toString(), (OutputStream)null);
    }
}
