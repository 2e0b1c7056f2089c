package com.hg.jdbc;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.util.DataIO;
import com.hg.util.AliasKeyManager;
import com.hg.util.FileOutput;
import com.hg.util.HgException;
import com.hg.util.QueryResult;
import com.hg.util.Request;
import com.hg.util.Response;
import com.hg.util.ServerException;
import com.hg.util.SslConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Connection to the server over a plain or SSL socket
 */
public class NetConnection extends AbstractConnection {
    //server host
    protected String host;
    //server port
    protected int port;
    //session id given by the server
    protected String connectionId;
    //whether SSL is used
    private boolean secure = false;
    //key alias used for SSL
    private String keyAlias = "";
    //keeps the session alive
    protected Timer keepAliveTimer;
    //instance name
    protected String instanceName;
    //password
    protected String password;

    /**
     * Creates an unconnected instance
     */
    public NetConnection() throws
            SQLException {
    }
    /**
     * Creates the connection and opens a session on the server
     * @param host server host
     * @param port server port
     * @param instanceName instance name
     * @param user user name
     * @param password password
     * @param secure whether SSL is used
     * @param keyAlias key alias used for SSL
     * @throws SQLException
     */
    public NetConnection(String host, int port, String instanceName,
                         String user, String password, boolean secure, String keyAlias) throws
            SQLException {
        this.host = host;
        this.port = port;
        this.instanceName = instanceName;
        this.user = user;
        this.password = password;
        this.url = new StringBuffer("jdbc:hg:net")
                .append(secure ? "s" : "").append(":@")
                .append(host)
                .append(":").append(port)
                .append(":").append(instanceName)
                .append(secure ? new StringBuffer(":").append(keyAlias).toString() : "")
                .toString();
        this.secure = secure;
        this.keyAlias = keyAlias;
        //open a new session
        openSession();
    }

    /**
     * Opens a session and starts the keep-alive timer
     */
    private void openSession() throws SQLException {
        Request request = new Request();
        request.command = "conn";
        request.put("inst", this.instanceName);
        request.put("user", this.user);
        request.put("pass", this.password);
        Response response = sendRequest(request);
        this.connectionId = response.getString("connid");

        if(keepAliveTimer != null){
            keepAliveTimer.cancel();
        }
        keepAliveTimer = new Timer();
        TimerTask tt = new TimerTask() {
            public void run() {
                ping();
            }
        };
        keepAliveTimer.schedule(tt, 0, 10 * 60 * 1000); //every 10 minutes
    }

    /**
     * Executes an update statement
     * @param sql the SQL
     * @return the result as a number, 0 if it is not one
     */
    public int executeUpdate(String sql) throws SQLException {
        String str = execute(sql).value.toString();
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Executes an SQL statement
     * @param sql the SQL
     * @return the result
     */
    public QueryResult execute(String sql) throws SQLException {
        Request request = new Request();
        request.connectionId = this.connectionId;
        request.command = "execute";
        request.put("sql", sql);
        Response response = sendRequest(request);

        //9001 marks a result set
        if (response.getInt("res_type") == 9001) {
            try {
                return new QueryResult("res",
                                       response.getInt("res_type"),
                                       toResultSet(response));
            } catch (HgException ex) {
                throw new ServerException(ex.getMessage(),
                        ex.getStackTraceMsg());
            }
        }
        return new QueryResult("res",
                               response.getInt("res_type"),
                               response.getString("res"));

    }

    /**
     * Checks the session and reopens it when the server no longer knows it and the connection
     * is not being closed
     */
    final void ping() {
        Request request = new Request();
        request.connectionId = this.connectionId;
        request.command = "hello";
        try {
            Response r = sendRequest(request);
            if (r.getString("ok").equals("false")) {
                synchronized (this) {
                    if (keepAliveTimer != null) {
                        openSession();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Executes a query
     * @param sql the SQL
     * @return the result set
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        Request request = new Request();
        request.connectionId = this.connectionId;
        request.command = "query";
        request.put("sql", sql);
        Response response = sendRequest(request);
        try {
            return toResultSet(response);
        } catch (HgException ex) {
            throw new ServerException(ex.getMessage(),
                                      ex.getStackTraceMsg());
        }
    }

    /**
     * Builds a result set from the fields, result id and row count of a response
     * @param response Response the server response
     * @return the result set
     */
    private NetResultSet toResultSet(Response response) throws
            HgException {
        ArrayList fields = new ArrayList();

        RowSet fs = response.getRowSet("fields");
        for (int i = 0; i < fs.size(); i++) {
            fields.add(new Field(fs.get(i).getString("fname"),
                    fs.get(i).getInt("ftype")));
        }
        int i = Integer.parseInt(response.getString("count"));
        return new NetResultSet(this,
                                response.getString("resid"),
                                fields, i);
    }

    /**
     * Fetches rows of a result from the server
     * @param resid result id
     * @param start offset of the first row
     * @param limit number of rows
     * @return the rows
     * @throws SQLException
     */
    public RowSet fetchRows(String resid, int start, int limit) throws
            SQLException {
        Request request = new Request();
        request.connectionId = this.connectionId;
        request.command = "fetch_rows";
        request.put("resid", resid);
        request.put("offset", String.valueOf(start));
        request.put("count", String.valueOf(limit));
        Response response = sendRequest(request);
        return response.getRowSet("rowset");
    }

    /**
     * Closes a result on the server
     * @param resid String
     * @return String
     * @throws SQLException
     */
    public String closeResult(String resid) throws SQLException {
        Request request = new Request();
        request.connectionId = this.connectionId;
        request.command = "close_res";
        request.put("resid", resid);
        Response response = sendRequest(request);
        return response.getString("res");

    }

    /**
     * Sends a request over a new socket and reads the response;
     * failures are thrown as ServerException
     */
    private Response sendRequest(Request req) throws
            SQLException {
        Response r = null;
        Socket socket = null;
        try {
            String res = "";
            if (secure) { //SSL connection
                socket = createSslSocket();
            } else { //plain connection
                socket = new Socket(host, port);
            }
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            //send the request
            try {
                DataIO.write(req.serialize(), out);
            } catch (HgException ex) {
                throw new ServerException(ex.getMessage(),
                                          ex.getStackTraceMsg());
            }
            out.flush();
            res = DataIO.read(in);
            //Close the connection
            socket.close();
            try {
                r = new Response(res);
            } catch (HgException ex1) {
                throw new ServerException(ex1.getMessage(),
                                          ex1.getStackTraceMsg());
            }
            if (r.success == false) {
                throw new ServerException(r.message,
                                          r.stackTrace);
            }

        } catch (IOException ex) {
            throw new ServerException(
                        "\u8bf7\u6c42\u5931\u8d25:" + ex.getMessage(),
                        HgException.getStackTraceMsg(ex));
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        return r;
    }

    /**
     * Creates an SSL socket, using the configured key store when there is one
     * @return the socket
     */
    private Socket createSslSocket() throws SQLException {
        try {
            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = null;
            if (SslConfig.keyStore.length() > 0) {

                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                FileOutput f = new FileOutput(SslConfig.keyStore);
                KeyStore ks = KeyStore.getInstance("jks");
                InputStream is = f.getInputStream();
                try {
                    ks.load(is,
                            SslConfig.keyStorePassword.toCharArray());
                } finally {
                    is.close();
                }
                kmf.init(ks,
                         SslConfig.keyStorePassword.toCharArray());
                keyManagers = kmf.getKeyManagers();

                if (keyAlias.length() > 0) {
                    //restrict the X509 key managers to the key alias
                    KeyManager[] kmList = keyManagers;
                    for (int i = 0; i < kmList.length; i++) {
                        if (kmList[i] instanceof X509KeyManager) {
                            kmList[i] =
                                    new AliasKeyManager(
                                        (X509KeyManager) kmList[i],
                                        keyAlias);
                        }
                    }
                }
                //Trust managers decide which certificates
                //allow or disallow
                TrustManagerFactory tmf = TrustManagerFactory.
                                          getInstance(TrustManagerFactory.
                        getDefaultAlgorithm());
                tmf.init(ks);
                trustManagers = tmf.getTrustManagers();
            }
            //Select the protocol : we'll go for SSL only
            String protocol = "SSL";

            SSLContext ctx = SSLContext.getInstance(protocol);
            ctx.init(keyManagers,
                     trustManagers, null);
            //get the ssl socket
            SSLSocketFactory factory = ctx.getSocketFactory();
            SSLSocket socket = (SSLSocket) factory.createSocket(this.host,
                    this.port);
            //the server's certificate must name the host connected to
            SSLParameters params = socket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);

            return socket;

        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Closes the session
     */
    public void close() throws
            SQLException {
        if (closed) {
            return;
        }
        synchronized (this) {
            if (this.keepAliveTimer != null) {
                this.keepAliveTimer.cancel();
            }
            this.keepAliveTimer = null;
        }

        Request request = new Request();
        request.connectionId = connectionId;
        request.command = "close_conn";
        Response response = sendRequest(request);

        if (response.success) {
            closed = true;
            return;
        }

        throw new ServerException(response.
                                  message,
                                  response.
                                  stackTrace);
    }

    /**
     * @return Statement
     * @throws SQLException
     */
    public Statement createStatement() throws
            SQLException {
        return new NetStatement(this);
    }

    /**
     *
     * @return DatabaseMetaData
     * @throws SQLException
     */
    public DatabaseMetaData getMetaData() throws
            SQLException {
        return new NetDatabaseMetaData(this);
    }

    /**
     *
     * @param i int
     * @param i1 int
     * @return Statement
     * @throws SQLException
     */
    public Statement createStatement(int i, int i1) throws
            SQLException {
        return new NetStatement(this);
    }

    /**
     *
     * @param i int
     * @param i1 int
     * @param i2 int
     * @return Statement
     * @throws SQLException
     */
    public Statement createStatement(int i, int i1, int i2) throws
            SQLException {
        return new NetStatement(this);
    }

    /**
     * @param sql String
     * @return PreparedStatement
     * @throws SQLException
     */
    public PreparedStatement prepareStatement(String sql)throws
            SQLException {
        return new NetPreparedStatement(this, sql);
    }

    /**
     *
     * @param sql String
     * @param i int
     * @param i1 int
     * @return PreparedStatement
     * @throws SQLException
     */
    public PreparedStatement prepareStatement(String sql, int i, int i1)throws
            SQLException {
        return new NetPreparedStatement(this, sql);
    }
    /**
     *
     * @param sql String
     * @param i int
     * @param i1 int
     * @param i2 int
     * @return PreparedStatement
     * @throws SQLException
     */
    public PreparedStatement prepareStatement(String sql, int i, int i1,
            int i2)throws SQLException {
        return new NetPreparedStatement(this,sql);
    }

    /**
     *
     * @param sql String
     * @param i int
     * @return PreparedStatement
     * @throws SQLException
     */
    public PreparedStatement prepareStatement(String sql,
                                              int i)throws SQLException {
        return new NetPreparedStatement(this,sql);
    }
    /**
     *
     * @param sql String
     * @param ia int[]
     * @return PreparedStatement
     * @throws SQLException
     */
    public PreparedStatement prepareStatement(String sql, int[] ia)throws
            SQLException {
        return new NetPreparedStatement(this, sql);
    }

    /**
     *
     * @param sql String
     * @param strArray String[]
     * @return PreparedStatement
     * @throws SQLException
     */
    public PreparedStatement prepareStatement(String sql, String[] strArray)throws
            SQLException {
        return new NetPreparedStatement(this,sql);
    }

}
