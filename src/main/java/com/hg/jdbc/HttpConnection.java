/*
 * Talks to the server over HTTP by posting each command and reading back an XML reply. The
 * constructor builds the base address and opens a session. The session id it gets back is added to
 * every later request, and a timer pings the server so the session can be reopened if the server
 * drops it. sendCommand does all the network work and parseResponse turns the reply into a
 * Response, building a RowSet when the result holds rows. execute and executeQuery wrap such a
 * RowSet in a NetResultSet, and close stops the timer before ending the session.
 */
package com.hg.jdbc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.NumberUtil;
import com.hg.util.QueryResult;
import com.hg.util.Response;
import com.hg.util.ServerException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Connection to the server over HTTP
 */
public class HttpConnection extends NetConnection{
    //base URL of the server
    private String baseUrl = "";
    /**
     * Creates the connection and opens a session on the server
     * @param host server host, optionally followed by a path
     * @param port server port
     * @param instanceName instance name
     * @param user user name
     * @param password password
     * @throws SQLException
     */
    public HttpConnection(String host, int port, String instanceName, String user,
                          String password) throws SQLException {
        this.host = host;
        this.port = port;
        this.instanceName = instanceName;
        this.user = user;
        this.password = password;
        this.url = new StringBuffer("jdbc:hg:http:@")
                   .append(host).append(":").append(port).toString();
        if(host.indexOf("/")>0){
            this.baseUrl = new StringBuffer("http://")
                .append(host.substring(0,host.indexOf("/"))).append(":").append(this.port)
                .append(host.substring(host.indexOf("/"))).toString();
        }else{
            this.baseUrl = new StringBuffer("http://")
                .append(host).append(":").append(port).toString();
        }
        // Must run last, because the "conn" command needs the instance, user and password set
        // above.
        openSession2();
    }

    /**
     * Opens a session and starts the keep-alive timer
     */
    private void openSession2() throws SQLException {
        HashMap params = new HashMap();
        params.put("inst",this.instanceName);
        params.put("user",this.user);
        params.put("pass",this.password);
        Response response = (Response)sendCommand("conn", params);
        connectionId = response.getString("connid");
        // Cancelling the old timer first keeps a single keep-alive task running when a session is
        // reopened.
        if(keepAliveTimer != null){
            keepAliveTimer.cancel();
        }

        keepAliveTimer = new Timer();
        TimerTask tt = new TimerTask() {
            public void run() {
                ping2();
            }
        };
        // A delay of 0 runs the first ping at once, then every 600000 ms.
        keepAliveTimer.schedule(tt, 0, 10*60*1000); //every 10 minutes
    }
    /**
     * Executes an SQL statement
     * @param sql the SQL
     * @return the result
     */
    public QueryResult execute(String sql)throws SQLException {
        HashMap params = new HashMap();
        params.put("sql",sql);
        Response response = (Response)sendCommand("execute", params);
        QueryResult qr = response.getResult("result");
        //9001 marks a result set
        if(qr.type == 9001){
            // The RowSet already holds all the rows, so the NetResultSet is built from memory
            // rather than from a server result id.
            NetResultSet rs = new NetResultSet(this,(RowSet)qr.value);
            return new QueryResult("result",9001,rs);
        }else{
            return qr;
        }
    }

    /**
     * Checks the session and reopens it when the server no longer knows it
     */
    final void ping2(){
        // Every failure is dropped, because an exception thrown from a TimerTask would stop the
        // Timer thread and end all later pings.
        try{
            Response response = sendCommand("hello",null);
            if(response.getString("result").equals("false")){
                // close() clears keepAliveTimer under the same lock, so a ping that finds the
                // session gone never reopens a connection that is being closed.
                synchronized(this){
                    if(keepAliveTimer != null){
                        openSession2();
                    }
                }
            }
        }catch(Exception ex){
        }
    }

    /**
     * Executes a query
     * @param sql the SQL
     * @return the result set
     */
    public ResultSet executeQuery(String sql) throws SQLException{
        HashMap params = new HashMap();
        params.put("sql",sql);
        Response response = (Response)sendCommand("query", params);
        return new NetResultSet(this,(RowSet)response.getRowSet("result"));
    }

    /**
     * Results are not kept on the server, so there is nothing to close
     * @param resid result id
     * @return an empty string
     * @throws SQLException
     */
    public String closeResult(String resid) throws SQLException {
        return "";
    }

    /**
     * Sends a command to the server over HTTP and parses the XML response;
     * failures are thrown as ServerException
     */
    private Response sendCommand(String cmd,HashMap params) throws ServerException {
        StringBuffer url = new StringBuffer(baseUrl);
        url.append("?format=xml&cmd=").append(cmd);
        // The first "conn" request has no session id yet; later requests carry the id saved by
        // openSession2.
        if(connectionId != null){
            url.append("&connid=").append(connectionId);
        }
        //the parameters (user, password, SQL) go in the POST body, not in the URL
        StringBuffer body = new StringBuffer();
        try{
            if(params != null){
                Set keys = params.keySet();
                Iterator it = keys.iterator();
                while(it.hasNext()){
                    String key = (String)it.next();
                    // Only the values are URL-encoded. Each pair is prefixed with "&", so the body
                    // starts with an empty pair, and the pairs come in HashMap order, which is not
                    // fixed.
                    body.append("&").append(key).append("=").append(urlEncode((String)params.get(key)));
                }
            }

            URL server = new URL(url.toString());
            HttpURLConnection conn = (HttpURLConnection) server.openConnection();
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            Response response;
            InputStream in = null;
            // An HTTP error status makes getInputStream throw. That lands in the generic catch
            // below and becomes a ServerException with the I/O message.
            try{
                in = conn.getInputStream();
                response = parseResponse(in);
            }finally{
                if(in != null){
                    in.close();
                }
                // Runs even when parsing fails, so the stream and the HTTP connection are released
                // on every path.
                conn.disconnect();
            }
            if(response.success){
                return response;
            }else{
                throw new ServerException(response.message, response.stackTrace);
            }
        }catch(ServerException ex){
            throw ex;
        }catch(Exception ex2){
            throw new ServerException(ex2.getMessage(),HgException.getStackTraceMsg(ex2));
        }
    }

    private Response parseResponse(InputStream in) throws Exception{
        SAXReader sr = new SAXReader();
        //do not resolve external entities of the response
        sr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = sr.read(in);
        Response r = new Response();

        Element root = doc.getRootElement();
        // Boolean.valueOf is true only for "true", ignoring case. A missing or different attribute
        // counts as failure, and then the error and cause elements are read.
        r.success  = Boolean.valueOf(root.attributeValue("success")).booleanValue();
        if(root.attribute("connid")!=null){
            r.put("connid",root.attributeValue("connid"));
        }
        if(r.success){
            Element result = root.element("result");
            if(result.attributeValue("dataType").equals("rowset")){
                ArrayList fields = new ArrayList();
                Element efields = result.element("fields");
                Iterator it = efields.elementIterator("field");
                String sql = "";
                for(;it.hasNext();) {
                    Element element = (Element) it.next();

                    Field field = new Field();
                    field.name = element.attributeValue("name");
                    String type = element.attributeValue("type");
                    // Only BIGINT and DOUBLE keep a numeric type; any other type name is treated
                    // as VARCHAR, so its values are parsed as text.
                    if(type.equals("BIGINT")){
                        field.type = Types.BIGINT;
                    }else if(type.equals("DOUBLE")){
                        field.type = Types.DOUBLE;
                    }else{
                        field.type = Types.VARCHAR;
                    }
                    fields.add(field);
                }

                RowSet rowset = new RowSet(fields);
                Element erows = result.element("rows");
                it = erows.elementIterator("row");
                for(;it.hasNext();){
                    Element erow = (Element) it.next();
                    Row row = rowset.add();
                    int index = 0;
                    Iterator jt = erow.elementIterator();
                    for(;jt.hasNext();){
                        Element ecol = (Element)jt.next();
                        // Cells match fields by position: the n-th child of a row is parsed with
                        // the type of the n-th field.
                        Field field = (Field)fields.get(index++);
                        row.set(index-1,NumberUtil.parseValue(ecol.getText(), field.type));
                    }
                }

                r.put("result",rowset);
            }else{
                // Any result that is not a rowset is stored as the element's plain text.
                r.put("result",result.getText());
            }
        }else{
            r.message = root.element("error").getText();
            r.stackTrace = root.element("cause").getText();
        }

        return r;
    }
    private static String urlEncode(String s) throws Exception{
        return URLEncoder.encode(s,"UTF-8");
    }

    /**
     * Closes the session
     */
    public void close() throws SQLException {
        if(closed){
            return;
        }
        // Clearing the timer under the lock stops any ping2 that is still running from reopening
        // the session.
        synchronized(this){
            if(this.keepAliveTimer != null){
                this.keepAliveTimer.cancel();
            }
            this.keepAliveTimer = null;
        }
        Response response = sendCommand("close",null);
        if(response.success){
            closed = true;
            // With the id cleared, sendCommand no longer adds connid to the URL.
            connectionId = null;
            return;
        }else{
            throw new ServerException(response.message,response.stackTrace);
        }
    }
}
