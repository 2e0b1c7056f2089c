/*
 * Serves a web endpoint that runs database commands through JdbcConnector and reports the outcome
 * in one of several formats. Every request goes through doPost, which reads cmd and connid, does
 * the connect, hello, close, query, queryStr or execute step, and collects success, data or error
 * into a Response. When no cmd is given, it serves an applet host page instead. After the command,
 * the format parameter picks the XML, WML, JSON or HTML writer, each of which turns the same
 * Response into markup and also carries the connid back so the client can reuse its connection. A
 * query or execute sent with login parameters but no connid opens a connection only for that
 * request and closes it before the reply.
 */
package com.hg.jdbc;

import com.hg.util.DateFormats;
import com.hg.util.FileOutput;
import com.hg.util.HgException;
import com.hg.util.JdbcConnector;
import com.hg.util.LogUtil;
import com.hg.util.NumberUtil;
import com.hg.util.Response;
import com.hg.util.SysMgr;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultDocumentType;

public class JdbcServlet extends HttpServlet {
	/**
	 * Sets SysMgr.homePath to the normalized web-root path, then calls SysMgr.init(); when there
	 * is no servlet context, homePath keeps whatever value it had before.
	 */
	public void init() throws ServletException {
		super.init();
		if(this.getServletContext() != null) {
			SysMgr.homePath = FileOutput.normalizePath(this.getServletContext().getRealPath("/"));
		}
		SysMgr.init();
	}
	
	/**
	 * GET and POST take the same path, so every parameter can be sent either in the query string
	 * or in a form body.
	 */
	public void doGet(HttpServletRequest request,HttpServletResponse response)    	
	throws IOException    	
	{    		
		this.doPost(request,response);    
	}    	
	
	public void doPost(HttpServletRequest request,HttpServletResponse response)
	throws IOException
	{
		// The encoding has to be set before the first getParameter call, because the servlet
		// container decodes the parameters once and would otherwise decode non-ASCII SQL with its
		// default charset.
		request.setCharacterEncoding("UTF-8");
		Response result = new Response();
		String connid = request.getParameter("connid");
		// True only when this request opened its own connection; the finally block uses it to
		// close that connection.
		boolean connnew = false;
		String cmd, sql;
		
		cmd = request.getParameter("cmd");
		// A missing or empty cmd, or cmd "client" in any letter case, serves the applet page and
		// skips all command handling and format dispatch.
		if(cmd == null || cmd.length() == 0 || cmd.equalsIgnoreCase("client")) {
			this.writeHtmlPage(request,response);
			return;
		}
		
		sql = null;
		try {
			// Starts as success; any exception below flips it to false in the catch block, so each
			// writer only has to check this flag.
			result.success = true;
			// hello and close work on an existing connection, so they need a non-empty connid.
			if(cmd.equals("close") || cmd.equals("hello"))	
				checkParam(connid,"connid");
			if(cmd.equals("query") || cmd.equals("queryStr") || cmd.equals("execute")) {
				// without a connid, a temporary connection is opened from the login parameters
				if(this.hasText(connid) == false && this.hasText(request.getParameter("user"))) {
					connid = this.connectFromRequest(request);
					connnew = true;
				}else {
					// Neither a connid nor a user was given, so this throws and the request fails
					// with a message naming connid.
					checkParam(connid,"connid");
				}
				sql = request.getParameter("sql");
				checkParam(sql,"sql");
			}
			// conn returns the new id in the result; connnew stays false, so this connection stays
			// open for later requests.
			if(cmd.equals("conn")) {
				connid = this.connectFromRequest(request);
				result.put("connid",connid);
			}else if(cmd.equals("hello")) {
				// The hello return value is turned into text with String.valueOf, whatever its
				// type.
				result.put("string",String.valueOf(JdbcConnector.hello(connid)));
			}else if(cmd.equals("close")) {
				JdbcConnector.close(connid);
				// Cleared so the writers do not echo an id that was just closed; the XML and JSON
				// writers leave out the connid when it is null.
				connid = null;
			}else if(cmd.equals("query")) {
				// offset and count are handed to NumberUtil.toInt with -1 as the fallback, which
				// is also the default the forms fill in.
				result.put("rowset",JdbcConnector.query(connid,sql,
						NumberUtil.toInt(request.getParameter("offset"),-1),
						NumberUtil.toInt(request.getParameter("count"),-1)));
			}else if(cmd.equals("queryStr")) {
				result.put("string",JdbcConnector.queryStr(connid,sql));
			}else if(cmd.equals("execute")) {
				// A reply that parses as an int is sent as a string; any other reply is stored
				// under rowset, the key the writers read as resultset XML.
				String ret = JdbcConnector.execute(connid,sql);
				try {
					Integer.parseInt(ret);
					result.put("string",ret);
				}catch(Exception e) {
					result.put("rowset",ret);
				}
			}else {
				// Any other cmd value ends up here; the exception message includes the command
				// name, and the catch below reports it.
				throw new HgException("无效命令" + cmd);
			}
		}catch(Exception e) {
			result.success = false;
			result.message = e.getMessage();
			result.stackTrace = HgException.getStackTraceMsg(e);
		}finally {
			// A connection opened only for this request is closed even when the command failed. A
			// failure to close is only logged, so it does not change a successful result.
			if(connnew) {
				try {
					JdbcConnector.close(connid);
				}catch(Exception e) {
					LogUtil.error(HgException.getStackTraceMsg(e));
				}
				// Nulled so the response does not show the id of a connection that no longer
				// exists.
				connid = null;
			}
		}
		
		// Matching is exact and case-sensitive; a missing or unknown format, including "html",
		// falls through to the HTML result page.
		String format = request.getParameter("format");
		try {
			if(format != null && format.equals("xml")) {
				this.writeXmlResponse(response,result,connid);
			}else if(format != null && format.equals("wml")) {
				this.writeWmlResponse(response,result,connid,request.getRequestURI());
			}else if(format != null && format.equals("json")) {
				this.writeJsonResponse(response,result,connid);
			}else {
				// The last SQL is passed so the HTML form can show it again; an empty string
				// stands in when no SQL was read.
				this.writeHtmlResult(response,result,connid,sql==null?"":sql);
			}
		}catch(Exception e) {
			LogUtil.error(HgException.getStackTraceMsg(e));
		}
	}

	/**
	 * Writes a page whose object and embed tags load the com.hg.mgr.VDBApplet class from
	 * _lib/hg.jar and pass it this server's base address and the configured look-and-feel.
	 */
	private void writeHtmlPage(HttpServletRequest request,HttpServletResponse response) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(response.getOutputStream(),"UTF-8"));
		writer.println("<html>");
		writer.println("<head>");
		writer.println("<title>HGSQL管理器8.0.6</title>");
		writer.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
		writer.println("<meta name=\"Generator\" content=\"HGSQL 8.0.6\">");
		writer.println("<meta name=\"DateTime\" content=\"" + DateFormats.now() + "\">");
		writer.println("</head>");
		writer.println("<body style=\"margin:0; overflow:hidden;\">");
		writer.println("<object id=\"xdoc\" classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\""
				+ " codebase=\"" + SysMgr.getProperty("doc.jreDownURL",
						"http://java.sun.com/update/1.6.0/jinstall-6u10-windows-i586.cab#Version=6,0,0,32")
				+ "\" width=\"100%\" height=\"100%\">");
		writer.println("<param name=\"type\" value=\"application/x-java-applet;version=1.6\">");
		writer.println("<param name=\"code\" value=\"com.hg.mgr.VDBApplet.class\">");
		String lib = "_lib/hg.jar";
		String laf = SysMgr.getProperty("sys.lookAndFeel", "");
		StringBuffer sb = new StringBuffer();
		String protocol = request.getScheme();
		sb.append(protocol).append("://").append(request.getServerName()).append(":").append(request.getServerPort()).append(request.getContextPath());
		String serverUrl = sb.toString();
		writer.println("<param name=\"serverUrl\" value=\"" + serverUrl + "\">");
		writer.println("<param name=\"lookAndFeel\" value=\"" + laf + "\">");
		writer.println("<param name=\"archive\" value=\"" + lib + "\">");
		writer.println("<param name=\"scriptable\" value=\"true\">");
		writer.println("<comment>");
		writer.println("<embed type=\"application/x-java-applet;version=1.6\" code=\"com.hg.mgr.VDBApplet.class\"");
		writer.println("archive=\"" + lib + "\"");
		writer.println("lookAndFeel=\"" + laf + "\"");
		// The embed tag repeats the object parameters for browsers that skip the object element,
		// so a change to one must also be made in the other.
		writer.println("width=\"100%\" height=\"100%\" serverUrl=\"" + serverUrl + "\" scriptable=\"true\""
				+ " pluginspage=\"http://java.sun.com/products/plugin/index.html#download\">");
		writer.println("</embed>");
		writer.println("</comment>");
		writer.println("</object>");
		writer.println("</body>");
		writer.println("</html>");
		writer.flush();
		writer.close();
	}
	
	/**
	 * Opens a connection either from an explicit driver and url or, when driver is empty, from an
	 * instance name, and returns the id JdbcConnector gives back.
	 */
	private String connectFromRequest(HttpServletRequest request) throws Exception {
		String driver = request.getParameter("driver");
		String url    = request.getParameter("url");
		String user   = request.getParameter("user");
		String pass   = request.getParameter("pass");
		String inst   = request.getParameter("inst");

		String connid = null;
		if(this.hasText(driver)) {
			// With a driver, the url is passed through as given and no inst is needed.
			connid = JdbcConnector.connect(driver,url,user,pass);
		}else {
			checkParam(inst,"inst");
			// Without a driver, inst is required and turned into a local URL, for example inst
			// "sales" becomes "jdbc:hg:loc:sales" with the HgLocDriver class.
			connid = JdbcConnector.connect("com.hg.jdbc.HgLocDriver","jdbc:hg:loc:" + inst,user,pass);
		}
		return connid;
	}
	
	/**
	 * False for null or an empty string; whitespace-only text counts as text.
	 */
	private boolean hasText(String str) {
		if(str == null || str.length() <= 0) {
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * Throws HgException whose message contains the parameter name when the value is null or
	 * empty; doPost turns it into an error response.
	 */
	private static void checkParam(String value,String name) throws HgException {
		if(value == null || value.length() == 0) {
			throw new HgException("参数" + name + "不能为空");
		}
	}
	
	/**
	 * Builds the HTML result page as a dom4j tree: a form for the next request, followed by list
	 * items for success and then either the result or the error and cause.
	 */
	private void writeHtmlResult(HttpServletResponse response,Response result,String connid,String sql) throws Exception {
		Element html = DocumentHelper.createElement("html");
		Element body = DocumentHelper.createElement("body");
		html.add(body);
		Element form = DocumentHelper.createElement("form");
		form.addAttribute("method", "post");
		Element table = DocumentHelper.createElement("table");
		form.add(table);
		Element tr = DocumentHelper.createElement("tr");
		table.add(tr);
		Element input = DocumentHelper.createElement("input");
		input.addAttribute("name","user");
		input.addAttribute("type","text");
		input.addAttribute("value","");
		addLabeledCell(tr,"user",input);
		input = DocumentHelper.createElement("input");
		input.addAttribute("name","pass");
		input.addAttribute("type","password");
		input.addAttribute("value","");
		addLabeledCell(tr,"pass",input);
		tr = DocumentHelper.createElement("tr");
		table.add(tr);
		input = DocumentHelper.createElement("input");
		input.addAttribute("name","inst");
		input.addAttribute("type","text");
		input.addAttribute("value","");
		addLabeledCell(tr,"inst",input);
		input = DocumentHelper.createElement("input");
		input.addAttribute("name","connid");
		input.addAttribute("type","text");
		// Pre-fills connid so a connection opened with cmd=conn can be used on the next submit
		// without typing it again.
		input.addAttribute("value",connid);
		addLabeledCell(tr,"connid",input);
		
		tr = DocumentHelper.createElement("tr");
		table.add(tr);
		Element select = DocumentHelper.createElement("select");
		select.addAttribute("name", "cmd");
		Element option = DocumentHelper.createElement("option");
		option.addAttribute("value","execute");
		option.setText("execute");
		select.add(option);
		option = DocumentHelper.createElement("option");
		option.addAttribute("value","query");
		option.setText("query");
		select.add(option);
		option = DocumentHelper.createElement("option");
		option.addAttribute("value","queryStr");
		option.setText("queryStr");
		select.add(option);
		option = DocumentHelper.createElement("option");
		option.addAttribute("value","conn");
		option.setText("conn");
		select.add(option);
		option = DocumentHelper.createElement("option");
		option.addAttribute("value","close");
		option.setText("close");
		select.add(option);
		addLabeledCell(tr,"cmd",select);
		select = DocumentHelper.createElement("select");
		select.addAttribute("name", "format");
		option = DocumentHelper.createElement("option");
		option.addAttribute("value","html");
		option.setText("html");
		select.add(option);
		option = DocumentHelper.createElement("option");
		option.addAttribute("value","wml");
		option.setText("wml");
		select.add(option);
		option = DocumentHelper.createElement("option");
		option.addAttribute("value","xml");
		option.setText("xml");
		select.add(option);
		option = DocumentHelper.createElement("option");
		option.addAttribute("value","json");
		option.setText("json");
		select.add(option);
		addLabeledCell(tr,"format",select);
		
		tr = DocumentHelper.createElement("tr");
		table.add(tr);
		Element textArea = DocumentHelper.createElement("textarea");
		textArea.addAttribute("name", "sql");
		textArea.addAttribute("rows", "5");
		textArea.addAttribute("cols", "40");
		textArea.setText(sql);
		// The SQL area is pre-filled with the SQL from this request, so the user can edit and run
		// it again.
		addLabeledCell(tr,"sql",textArea);
		((Element)(tr.elements().get(1))).addAttribute("colspan","3");
		tr = DocumentHelper.createElement("tr");
		table.add(tr);
		input = DocumentHelper.createElement("input");
		input.addAttribute("name","offset");
		input.addAttribute("type","text");
		// -1 matches the fallback doPost passes for offset and count, so leaving these fields
		// alone sends the same value as leaving them out.
		input.addAttribute("value","-1");
		addLabeledCell(tr,"offset",input);
		input = DocumentHelper.createElement("input");
		input.addAttribute("name","count");
		input.addAttribute("type","text");
		input.addAttribute("value","-1");
		addLabeledCell(tr,"count",input);
		input = DocumentHelper.createElement("input");
		input.addAttribute("type","submit");
		form.add(input);
		Element li = DocumentHelper.createElement("li");
		li.add(form);
		body.add(li);
		
		li = DocumentHelper.createElement("li");
		li.addAttribute("name","success");
		li.setText(String.valueOf(result.success));
		body.add(li);
		if(result.success) {
			li = DocumentHelper.createElement("li");
			li.addAttribute("name","result");
			// The string key is checked before rowset; for execute, exactly one of the two is set.
			if(result.getResult("string") != null) {
				li.addAttribute("dataType","string");
				li.setText(result.getString("string"));
			}else if(result.getResult("rowset") != null) {
				li.addAttribute("dataType","rowset");
				// The rowset text must be XML with /resultset/fields, whose field elements have a
				// name attribute, and /resultset/rows, whose row elements hold one child per cell.
				Document document = DocumentHelper.parseText(result.getResult("rowset").value.toString());
				Element eleFields = (Element)document.selectSingleNode("/resultset/fields");
				Element eleRows = (Element)document.selectSingleNode("/resultset/rows");
				Element eleTable = DocumentHelper.createElement("table");
				eleTable.addAttribute("border","1");
				li.add(eleTable);
				Element eleTR = DocumentHelper.createElement("tr");
				eleTR.addAttribute("bgcolor", "#c0c0c0");
				eleTR.addAttribute("align", "center");
				eleTable.add(eleTR);
				Iterator iter = eleFields.elementIterator();
				while(iter.hasNext()) {
					Element eleTD = DocumentHelper.createElement("td");
					Element eleField = (Element)iter.next();
					// The grey header row has one cell per field, filled with that field's name
					// attribute.
					eleTD.setText(eleField.attributeValue("name"));
					eleTR.add(eleTD);
				}
				iter = eleRows.elementIterator();
				while(iter.hasNext()) {
					eleTR = DocumentHelper.createElement("tr");
					Element eleRow = (Element)iter.next();
					Iterator it = eleRow.elementIterator();
					while(it.hasNext()) {
						Element eleTD = DocumentHelper.createElement("td");
						Element eleCell = (Element)it.next();
						// Each row element becomes a table row with one cell for each child,
						// filled with that child's text, so the row's cell count follows the data
						// and not the header.
						eleTD.setText(eleCell.getText());
						eleTR.add(eleTD);
					}
					eleTable.add(eleTR);
				}
			}else {
				// A successful command with no data, such as close or conn, is still shown as a
				// result item of type string, with no text.
				li.addAttribute("dataType","string");
			}
			body.add(li);
		}else {
			li = DocumentHelper.createElement("li");
			li.addAttribute("name","error");
			if(result.message != null)
				li.setText(result.message);
			body.add(li);
			li = DocumentHelper.createElement("li");
			li.addAttribute("name","cause");
			// The stack trace text is shown under the error message so failures can be diagnosed
			// from the browser.
			li.setText(result.stackTrace);
			body.add(li);
		}
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter writer = response.getWriter();
		// asXML writes the tree in XML syntax, escaping result text; the response is sent as HTML
		// with no doctype.
		writer.print(html.asXML());
		writer.close();
	}
	
	/**
	 * Adds two cells to the row: a grey cell with the label and a colon, then a cell holding the
	 * given control.
	 */
	private void addLabeledCell(Element tr,String label,Element input) {
		Element td = DocumentHelper.createElement("td");
		td.setText(label + ":");
		td.addAttribute("bgcolor", "#c0c0c0");
		tr.add(td);
		td = DocumentHelper.createElement("td");
		td.add(input);
		tr.add(td);
	}
	
	/**
	 * Builds a WML 1.1 deck with one card that shows the success flag, the result or error, and
	 * input fields, plus an accept action that posts the fields back to url.
	 */
	private void writeWmlResponse(HttpServletResponse response,Response result,String connid,String url) throws Exception {
		Document document = DocumentHelper.createDocument();
		Element wml = DocumentHelper.createElement("wml");
		document.add(wml);
		Element card = DocumentHelper.createElement("card");
		card.addAttribute("title", "HGSQL");
		wml.add(card);
		Element p = DocumentHelper.createElement("p");
		p.setText(String.valueOf(result.success));
		card.add(p);
		if(result.success) {
			p = DocumentHelper.createElement("p");
			if(result.getResult("string") != null) {
				p.setText(result.getString("string"));
			}else if(result.getResult("rowset") != null) {
				Document inner = DocumentHelper.parseText(result.getResult("rowset").value.toString());
				Element eleFields = (Element)inner.selectSingleNode("/resultset/fields");
				Element eleRows = (Element)inner.selectSingleNode("/resultset/rows");
				Element eleTable = DocumentHelper.createElement("table");
				// WML tables require a column count, so it is set to the number of field elements
				// in the resultset.
				eleTable.addAttribute("columns", String.valueOf(eleFields.elements().size()));
				p.add(eleTable);
				Element eleTR = DocumentHelper.createElement("tr");
				eleTable.add(eleTR);
				Iterator iter = eleFields.elementIterator();
				while(iter.hasNext()) {
					Element eleTD = DocumentHelper.createElement("td");
					Element eleField = (Element)iter.next();
					eleTD.setText(eleField.attributeValue("name"));
					eleTR.add(eleTD);
				}
				iter = eleRows.elementIterator();
				while(iter.hasNext()) {
					eleTR = DocumentHelper.createElement("tr");
					Element eleRow = (Element)iter.next();
					Iterator it = eleRow.elementIterator();
					while(it.hasNext()) {
						Element eleTD = DocumentHelper.createElement("td");
						Element eleCell = (Element)it.next();
						eleTD.setText(eleCell.getText());
						eleTR.add(eleTD);
					}
					eleTable.add(eleTR);
				}
			}
			// When the result is neither string nor rowset, this paragraph is added with no text.
			card.add(p);
		}else {
			p = DocumentHelper.createElement("p");
			// Unlike the HTML and XML writers, only the message is shown here, without the stack
			// trace.
			if(result.message != null)
				p.setText(result.message);
			card.add(p);
		}
		p = DocumentHelper.createElement("p");
		this.addLabel(p,"user");
		Element input = DocumentHelper.createElement("input");
		input.addAttribute("name","user");
		input.addAttribute("type","text");
		input.addAttribute("value","");
		p.add(input);
		this.addLabel(p,"pass");
		input = DocumentHelper.createElement("input");
		input.addAttribute("name","pass");
		input.addAttribute("type","password");
		input.addAttribute("value","");
		p.add(input);
		this.addLabel(p, "inst");
		input = DocumentHelper.createElement("input");
		input.addAttribute("name","inst");
		input.addAttribute("type","text");
		input.addAttribute("value","");
		p.add(input);
		this.addLabel(p,"connid");
		input = DocumentHelper.createElement("input");
		input.addAttribute("name","connid");
		input.addAttribute("type","text");
		input.addAttribute("value",connid);
		p.add(input);
		this.addLabel(p,"cmd");
		Element select = DocumentHelper.createElement("select");
		select.addAttribute("name", "cmd");
		Element option = DocumentHelper.createElement("option");
		option.addAttribute("value","execute");
		option.setText("execute");
		select.add(option);
		option = DocumentHelper.createElement("option");
		option.addAttribute("value","query");
		option.setText("query");
		select.add(option);
		option = DocumentHelper.createElement("option");
		option.addAttribute("value","queryStr");
		option.setText("queryStr");
		select.add(option);
		option = DocumentHelper.createElement("option");
		option.addAttribute("value","conn");
		option.setText("conn");
		select.add(option);
		option = DocumentHelper.createElement("option");
		option.addAttribute("value","close");
		option.setText("close");
		select.add(option);
		p.add(select);
		this.addLabel(p,"sql");
		input = DocumentHelper.createElement("input");
		input.addAttribute("name","sql");
		input.addAttribute("type","text");
		// Unlike the HTML form, the sql field starts empty instead of holding the last statement.
		input.addAttribute("value","");
		p.add(input);
		this.addLabel(p, "offset");
		input = DocumentHelper.createElement("input");
		input.addAttribute("name","offset");
		input.addAttribute("type","text");
		input.addAttribute("value","-1");
		p.add(input);
		this.addLabel(p, "count");
		input = DocumentHelper.createElement("input");
		input.addAttribute("name","count");
		input.addAttribute("type","text");
		input.addAttribute("value","-1");
		p.add(input);
		p.add(DocumentHelper.createElement("br"));
		card.add(p);
		Element go = DocumentHelper.createElement("go");
		go.addAttribute("method", "post");
		// url is the request URI, so the form posts back to this same servlet.
		go.addAttribute("href", url);
		go.addAttribute("accept-charset", "UTF-8");
		this.addPostField(go,"user");
		this.addPostField(go,"pass");
		this.addPostField(go,"inst");
		this.addPostField(go,"connid");
		this.addPostField(go,"cmd");
		this.addPostField(go,"sql");
		this.addPostField(go,"offset");
		this.addPostField(go,"count");
		// format is fixed to wml instead of taken from a field, so every submit from this card
		// gets a WML reply again.
		Element postfield = DocumentHelper.createElement("postfield");
		postfield.addAttribute("name", "format");
		postfield.addAttribute("value", "wml");
		go.add(postfield);
		Element xdo = DocumentHelper.createElement("do");
		xdo.addAttribute("label", "提交");
		xdo.addAttribute("type", "accept");
		xdo.add(go);
		card.add(xdo);
		// The WML doctype is attached to the document here, before the document is written.
		document.setDocType(new DefaultDocumentType("wml","-//WAPFORUM//DTD WML 1.1//EN",
				"http://www.wapforum.com/DTD/wml_1.1.xml"));
		response.setContentType("text/vnd.wap.wml;charset=UTF-8");
		XMLWriter writer = new XMLWriter(new OutputStreamWriter(response.getOutputStream(),"UTF-8"));
		writer.write(document);
		writer.close();
	}
	
	/**
	 * The value $(name) makes the browser send the current value of the WML variable of that name,
	 * which the input with the same name sets.
	 */
	private void addPostField(Element go,String name) {
		Element postfield = DocumentHelper.createElement("postfield");
		postfield.addAttribute("name",name);
		postfield.addAttribute("value", "$(" + name + ")");
		go.add(postfield);
	}
	
	/**
	 * Each label starts on a new line: a br followed by the label and a colon in italics.
	 */
	private void addLabel(Element p,String label) {
		p.add(DocumentHelper.createElement("br"));
		Element i = DocumentHelper.createElement("i");
		i.setText(label + ":");
		p.add(i);
	}
	
	/**
	 * Writes a response element with success and optional connid attributes and either a result
	 * element or error and cause elements.
	 */
	private void writeXmlResponse(HttpServletResponse response,Response result,String connid) throws Exception {
		Document document = DocumentHelper.createDocument();
		Element eleResponse = DocumentHelper.createElement("response");
		document.add(eleResponse);
		eleResponse.addAttribute("success", String.valueOf(result.success));
		if(connid != null) eleResponse.addAttribute("connid", String.valueOf(connid));
		if(result.success) {
			Element eleResult = DocumentHelper.createElement("result");
			if(result.getResult("string") != null) {
				eleResult.addAttribute("dataType", "string");
				eleResult.setText(result.getString("string"));
			}else if(result.getResult("rowset") != null) {
				eleResult.addAttribute("dataType", "rowset");
				// Every child of the rowset document's root, such as fields and rows, is moved
				// under result, so clients see the original structure one level down.
				Document di = DocumentHelper.parseText(result.getResult("rowset").value.toString());
				Element eleRoot = di.getRootElement();
				Iterator it = eleRoot.elementIterator();
				while(it.hasNext()) {
					Element eleRow = (Element)it.next();
					// dom4j refuses to add a node that still has a parent, so each element is
					// detached from the parsed document before it is added to result.
					eleRow.setParent(null);
					eleResult.add(eleRow);
				}
			}else {
				// An empty result is typed as a string so clients can always read the dataType
				// attribute.
				eleResult.addAttribute("dataType", "string");
			}
			eleResponse.add(eleResult);
		}else {
			Element eleError = DocumentHelper.createElement("error");
			if(result.message != null)
				eleError.setText(result.message);
			eleResponse.add(eleError);
			Element eleCause = DocumentHelper.createElement("cause");
			eleCause.setText(result.stackTrace);
			eleResponse.add(eleCause);
		}
		response.setContentType("text/xml;charset=UTF-8");
		// Pretty printing with UTF-8 declared in the XML header; the bytes go straight to the
		// response stream.
		OutputFormat of = OutputFormat.createPrettyPrint();
		of.setEncoding("UTF-8");
		XMLWriter writer = new XMLWriter(response.getOutputStream(),of);
		writer.write(document);
		writer.close();
	}
	
	/**
	 * Builds a JavaScript-style object literal by hand, with unquoted keys and quoted string
	 * values, in the three shapes shown below.
	 */
	private void writeJsonResponse(HttpServletResponse response,Response result,String connid) throws Exception {
		StringBuffer sb = new StringBuffer();
		// {success:true,connid:...,result:{dataType:"string",value:"..."}}
		// {success:true,result:{dataType:"rowset",value:{fields:[{name:"...",type:"..."}],rows:[["...","..."]]}}}
		// {success:false,error:"...",cause:"..."}
		sb.append("{success:").append(result.success);
		// connid is appended as it is, without passing through toJsonString.
		if(connid != null) sb.append(",").append("connid:").append(connid);
		if(result.success) {
			sb.append(",").append("result:{");
			if(result.getResult("string") != null) {
				sb.append("dataType:\"string\"");
				// Two closing braces: one ends the result object and one ends the outer object.
				sb.append(",value:").append(this.toJsonString(result.getString("string"))).append("}}");
			}else if(result.getResult("rowset") != null) {
				sb.append("dataType:\"rowset\",value:{fields:[");
				Document di = DocumentHelper.parseText(result.getResult("rowset").value.toString());
				Element eleFields = (Element)di.selectSingleNode("/resultset/fields");
				Element eleRows = (Element)di.selectSingleNode("/resultset/rows");
				// The isFirst flags put a comma before every item except the first, so a rowset
				// with no fields or rows gives [] instead of a stray comma.
				boolean isFirstField = true;
				Iterator it = eleFields.elementIterator();
				while(it.hasNext()) {
					Element eleField = (Element)it.next();
					if(isFirstField == false) sb.append(",");
					isFirstField = false;
					sb.append("{");
					sb.append("name:").append(this.toJsonString(eleField.attributeValue("name")));
					sb.append(",");
					// type is read from each field element's type attribute; when that attribute
					// is missing, toJsonString writes "".
					sb.append("type:").append(this.toJsonString(eleField.attributeValue("type")));
					sb.append("}");
				}
				sb.append("],rows:[");
				boolean isFirstRow = true;
				boolean isFirstCol;
				it = eleRows.elementIterator();
				while(it.hasNext()) {
					Element eleRow = (Element)it.next();
					if(isFirstRow == false) sb.append(",");
					isFirstRow = false;
					isFirstCol = true;
					sb.append("[");
					Iterator it2 = eleRow.elementIterator();
					while(it2.hasNext()) {
						if(isFirstCol == false) sb.append(",");
						isFirstCol = false;
						Element eleCell = (Element)it2.next();
						// Every cell value is sent as a string, whatever its column type, so
						// clients must use fields[i].type to interpret it.
						String data = eleCell.getText();
						sb.append(this.toJsonString(data));
					}
					sb.append("]");
				}
				// Four closers: the rows array, the value object, the result object and the outer
				// object.
				sb.append("]}}}");
			}else {
				// A successful command with no data still gives a result with an empty string
				// value, so the result object is always present.
				sb.append("dataType:\"string\",value:\"\"}}");
			}
		}else {
			sb.append(",error:").append(this.toJsonString(result.message));
			sb.append(",cause:").append(this.toJsonString(result.stackTrace)).append("}");
		}
		// Sent as plain text and not as application/json, since the output uses unquoted keys.
		response.setContentType("text/plain;charset=UTF-8");
		PrintWriter writer = response.getWriter();
		writer.print(sb.toString());
		writer.close();
	}
	
	/**
	 * Wraps the text in double quotes and escapes backslash, double quote, newline, carriage
	 * return and tab; for example, a"b followed by a line break becomes "a\"b\n". Null becomes ""
	 * so callers can pass missing attributes or messages directly.
	 */
	private static String toJsonString(String str) {
		if(str == null) return "\"\"";
		StringBuffer sb = new StringBuffer("\"");
		char c;
		for(int i=0;i<str.length();i++) {
			c = str.charAt(i);
			if(c == '\\') {
				sb.append("\\\\");
			}else if(c == '"'){
				sb.append("\\\"");
			}else if(c == '\n') {
				sb.append("\\n");
			}else if(c == '\r') {
				sb.append("\\r");
			}else if(c == '\t') {
				sb.append("\\t");
			}else {
				sb.append(c);
			}
		}
		sb.append("\"");
		return sb.toString();
	}
}
