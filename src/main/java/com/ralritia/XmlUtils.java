/*
 * Runs an XDoc template against a database connection to produce a rendered result document, and
 * adds helpers for printing, text templating and loading XML sources. runDocument is the core. It
 * binds the input and result documents into the connection's variables under XDOC_KEY and
 * RESXDOC_KEY, sets parameters and loads input data, then renders paragraphs, shapes, background
 * and foreground, and copies styles and metadata; a finally block unbinds everything. The static
 * initializer runs once when the class is loaded and registers the document function names and the
 * expression variable handler used by later expression evaluation. formatTemplate expands
 * expressions between {% and %} using the connection, and formatPageText expands expressions
 * between # marks using page-number variables. parseSource turns SQL, XDOC, script, XML, JSON or
 * URL sources into dom4j documents.
 */
package com.ralritia;

import com.hg.data.RowSet;
import com.hg.sql.ConditionEvaluator;
import com.hg.sql.DatabaseManager;
import com.hg.sql.DbConnection;
import com.hg.sql.ExprContext;
import com.hg.sql.Expression;
import com.hg.sql.FunctionRegistry;
import com.hg.sql.SqlNames;
import com.hg.util.DateFormats;
import com.hg.util.HgException;
import com.hg.util.JsonUtil;
import com.hg.util.LibraryLoader;
import com.hg.util.LogUtil;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.RowSetFormatter;
import com.hg.util.ScriptUtil;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;
import com.hg.util.XmlUtil;
import com.hg.vdb.PoolAdapter;

import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.OrientationRequested;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * XML文档的转换
 */
public class XmlUtils {

    /**
     * Key under which runDocument stores the input document in the connection's variables while it
     * runs; createConnection and setCurrentDoc also set it, and getCurrentDoc reads it back.
     */
    public static final String XDOC_KEY = "$XDOC$";

    /**
     * Key for the result document under construction, set at the start of runDocument and removed
     * in its finally block.
     */
    public static final String RESXDOC_KEY = "$RESXDOC$";
    
    /**
     * Keys for head-page state: when the input document has runHead set, runDocument puts a value
     * built from the result document and two new empty lists under these keys before expanding
     * repeats.
     */
    public static final String HEAD_PARAS_KEY = "headParas";
    public static final String HEAD_PARA_INXS_KEY = "headParaInxs";
    public static final String HEAD_PARA_ROWS_KEY = "headParaRows";
    
    public static HashMap registry = new HashMap();
    
    static {
        // Called before the function registrations below, once per class load.
        SysMgr.init();
        // Each function name maps to a fully qualified class name under this package; the long
        // names such as DOC_VAL and the short aliases V, A, P, S, Q, T, M, XV, XN and XS point at
        // the same classes.
        String pkg = "com.hg.doc.func.";
        FunctionRegistry.functionMap.put("DOC_VAL", pkg + "FuncDocVal");
        FunctionRegistry.functionMap.put("DOC_ATT", pkg + "FuncDocAtt");
        FunctionRegistry.functionMap.put("DOC_PARAM", pkg + "FuncDocParam");
        FunctionRegistry.functionMap.put("DOC_SET", pkg + "FuncDocSet");
        FunctionRegistry.functionMap.put("DOC_QRY", pkg + "FuncDocQry");
        FunctionRegistry.functionMap.put("DOC_META", pkg + "FuncDocMeta");
        FunctionRegistry.functionMap.put("DOC_TRANS", pkg + "FuncDocTrans");
        FunctionRegistry.functionMap.put("DOC_XVAL", pkg + "FuncDocXVal");
        FunctionRegistry.functionMap.put("DOC_XNAME", pkg + "FuncDocXName");
        FunctionRegistry.functionMap.put("DOC_XSET", pkg + "FuncDocXSet");
        FunctionRegistry.functionMap.put("V", pkg + "FuncDocVal");
        FunctionRegistry.functionMap.put("A", pkg + "FuncDocAtt");
        FunctionRegistry.functionMap.put("P", pkg + "FuncDocParam");
        FunctionRegistry.functionMap.put("S", pkg + "FuncDocSet");
        FunctionRegistry.functionMap.put("Q", pkg + "FuncDocQry");
        FunctionRegistry.functionMap.put("T", pkg + "FuncDocTrans");
        FunctionRegistry.functionMap.put("M", pkg + "FuncDocMeta");
        FunctionRegistry.functionMap.put("XV", pkg + "FuncDocXVal");
        FunctionRegistry.functionMap.put("XN", pkg + "FuncDocXName");
        FunctionRegistry.functionMap.put("XS", pkg + "FuncDocXSet");
        FunctionRegistry.functionMap.put("CHARSET", pkg + "FuncCharset");
        FunctionRegistry.functionMap.put("PRINTER", pkg + "FuncPrinter");
        
        FunctionRegistry.functionMap.put("HS", pkg + "FuncDocHSet");
        FunctionRegistry.functionMap.put("HI", pkg + "FuncDocHInx");
        FunctionRegistry.functionMap.put("HT", pkg + "FuncDocHTxt");

        // The field is static, so this handler is used by every Expression evaluated afterwards,
        // across the whole program.
        Expression.variables = new DocSqlHandler();
    }

    /**
     * Row cap used by queryLimited; zero or any negative value leaves results uncapped.
     */
    public static int rowLimit = 0;

    /**
     * 解析xdoc的XML内容并执行
     * 
     * @param text
     *            xdoc的XML
     * @param paraValues
     * @throws HgException
     */
    public static XDoc loadDocument(DbConnection conn, String text,
        Map paraValues) throws HgException {
        // Parses the XML text with DocLoader and runs it; a null connection makes runDocument open
        // its own and close it afterwards.
        return runDocument(conn, DocLoader.parse(text), paraValues);
    }

    /**
     * 根据XML文档和参数值，得到执行后的XML<br>
     * 1. 创建执行后的结果XDoc。<br>
     * 2. 设置当前输入XDoc的参数，同时拷贝元数据到结果XDoc。<br>
     * 3. 设置输入数据，设置当前执行XDoc的变量，读输入数据和子XDoc链。<br>
     * 4. 清空当前XDoc的所有查询缓存。<br>
     * 5. 设置结果纸张配置。<br>
     * 6. 渲染输入XDoc的主文档段落和图形到结果XDoc<br>
     * 7. 渲染背景和前景<br>
     * 8. 复制元数据<br>
     * 9. 如果执行头页，则处理头页数据<br>
     * 10. 如果输入XDoc有样式段落，复制到输出XDoc。<br>
     * 11. 如果输入XDoc指定了样式段落，复制到输出XDoc。<br>
     * 12. 关闭当前XDoc所有子XDoc的数据查询<br>
     * 13. 清空缓存中的数据文档<br>
     * 14. 如果内部新创建的连接，关闭。<br>
     */
    public static XDoc runDocument(DbConnection conn, XDoc doc, Map paraValues)
        throws HgException {
        // The result document is created before the connection variables are set, so expressions
        // evaluated during rendering can reach it through RESXDOC_KEY.
        XDoc resultDoc = new XDoc();

        // Records whether the connection was opened here, so the finally block closes only a
        // connection it owns and leaves a caller's connection open.
        boolean newConn = false;
        if (conn == null) {
            conn = createConnection(doc);
            newConn = true;
        }

        // A null parameter map is replaced by an empty one so the containsKey and getString
        // lookups below work.
        if (null == paraValues) {
            paraValues = new HashMap();
        }

        conn.variables.put(RESXDOC_KEY, resultDoc);
        conn.variables.put(XDOC_KEY, doc);
        
        try {
            // Set first so that the getParam lookups for _runinput and _style below see the
            // caller's values.
            doc.setParamVals(paraValues);  // 先设置doc参数
            // A missing _runinput parameter defaults to the string false, so runInput stays false
            // unless the caller supplies a true value.
            doc.runInput = NumberUtil.toBoolean(
                doc.getParam("_runinput", "false", conn)); // 是否建立输入XDoc子链

            // Raw metadata is copied now; most keys are overwritten later with their
            // formatText-expanded values.
            resultDoc.metaMap.putAll(doc.metaMap); // 再复制doc元数据

            // Input data comes from exactly one source, in priority order: an _xdataobj object,
            // then non-empty _xdata XML text, then the _xdataurl parameter or the document's own
            // xdataUrl. Only the last branch calls readXdoc.
            if (paraValues.containsKey("_xdataobj")) {
                doc.xdata = XmlUtil.fromObj(paraValues.get("_xdataobj"));
            } else if (MapUtil.getString(paraValues, "_xdata", "").length() > 0) {
                try {
                    // Malformed _xdata text is reported as an HgException that carries the parse
                    // error.
                    doc.xdata = parseXml(MapUtil.getString(paraValues, "_xdata", ""));
                } catch (DocumentException x) {
                    throw new HgException("参数_xdata不是标准的xml数据格式", x);
                }
            } else {
                // An absent _xdataurl parameter keeps the URL already stored on the document.
                doc.xdataUrl = MapUtil.getString(paraValues, "_xdataurl",
                    doc.xdataUrl);
                doc.readXdoc(conn); // 建立XML输入数据和doc子链
            }

            // XPath and query caches left by an earlier run of the same document are cleared, so
            // this run reads fresh data.
            doc.xpathStack.clear(); // 清空原来的查询缓存
            Iterator iter = doc.rowSetMap.keySet().iterator();
            while (iter.hasNext()) {
                ((QueryDef) doc.rowSetMap.get(iter.next())).clearCache();
            }

            // Copied before rendering, so the result document already carries the input's paper
            // settings while its content is rendered.
            resultDoc.setPaper(doc.getPaper()); // 先设置paper

            // Paragraphs and shapes are wrapped in one temporary block so a single render call
            // processes them together, with paragraphs ahead of shapes.
            Block rootBlock = new Block(doc);
            rootBlock.children.addAll(doc.paraList);
            rootBlock.children.addAll(doc.shapeList);
            Block newBlock = (Block) rootBlock.render(conn);
            // Rendered children are split back by type: ContainerElement instances go to the
            // result's shape list, and everything else goes to its paragraph list.
            for (int i = 0; i < newBlock.children.size(); i++) {
                if (newBlock.children.get(i) instanceof ContainerElement) {
                    resultDoc.shapeList.add(newBlock.children.get(i));
                } else {
                    resultDoc.paraList.add(newBlock.children.get(i));
                }
            }

            // Background and foreground blocks are rendered separately with the same connection;
            // the layout fields below are copied as they are.
            resultDoc.backRect = (Block) doc.backRect.render(conn);
            resultDoc.frontRect = (Block) doc.frontRect.render(conn);
            resultDoc.column = doc.column;
            resultDoc.layoutFlow = doc.layoutFlow;
            resultDoc.sizeType = doc.sizeType;
            resultDoc.excursion = doc.excursion;
            
            // 复制元数据
            Iterator<String> keyIter = doc.metaMap.keySet().iterator();
            // Every metadata value except modifyDate is rewritten with its {% %} expressions
            // expanded against the connection. modifyDate keeps the raw value copied earlier, and
            // createDate is then stamped with the current time.
            while (keyIter.hasNext()) {
                String key = (String) keyIter.next();
                if (!key.equals("modifyDate")) {
                    resultDoc.metaMap.put(key,
                        formatText(conn, doc.getMeta(key)));
                }
            }
            resultDoc.metaMap.put("createDate", DateFormats.now());

            //处理头页
            if (doc.runHead) {
                // 先创建头页entity

                conn.variables.put(HEAD_PARAS_KEY, DocElement2.fromDocument(resultDoc));    
                // New lists are created on each run, so indexes and rows from a previous head-page
                // run are not carried over.
                conn.variables.put(HEAD_PARA_INXS_KEY, new ArrayList());
                conn.variables.put(HEAD_PARA_ROWS_KEY, new ArrayList());

                // Head-page processing reuses the rendered block: its children are replaced by the
                // result's paragraphs and shapes, repeats are expanded with the head-page state in
                // the connection variables, and the result lists are rebuilt from the block.
                newBlock.children.clear();
                newBlock.children.addAll(resultDoc.paraList);
                newBlock.children.addAll(resultDoc.shapeList);
                newBlock.expandRepeats(conn);
                
                resultDoc.paraList = newBlock.getParagraphs();
                resultDoc.shapeList = newBlock.getShapes();
            }
            
            // 如果doc有style，复制到结果document
            resultDoc.ctx.items = (ArrayList) doc.ctx.items.clone();
            // ArrayList.clone is shallow, so both documents share the style item objects. The
            // selected style, however, is copied into the result document with copyTree.
            if (null != doc.ctx.selected) {
                resultDoc.ctx.setSelection(DocElement.copyTree(resultDoc, doc.ctx.selected));
            }

            // An _style parameter names a style to select instead. It is applied only when it is
            // non-empty, differs from the id of the style already selected, and is found by name;
            // otherwise the selection copied above stays.
            String styleId = doc.getParam("_style", "", conn);
            if (null != styleId) {
                if (styleId.length() > 0 && ((null == doc.ctx.selected) || !styleId.equals(doc.ctx.selected.id))) {
                    DocElement style = doc.ctx.findByName(styleId);
                    if (null != style) {
                        resultDoc.ctx.setSelection(DocElement.copyTree(resultDoc, style));
                    }
                }
            }
            
            return resultDoc;
        } finally {
            // Runs on success and failure alike: it closes the document's queries, removes both
            // document keys from the connection, and closes the connection only when it was
            // created here.
            doc.closeConn(); // 关闭当前XDoc所有子XDoc的数据查询
            conn.variables.remove(XDOC_KEY);
            conn.variables.remove(RESXDOC_KEY);
            if (newConn) {
                conn.close();
            }
        }
    }

    /**
     * 打印
     * 
     * @param doc
     * @param printerName
     *            打印机名称
     * @throws HgException
     */
    public static void printDocument(XDoc doc, String printerName)
        throws HgException {
        // One attribute set serves first for the printer lookup, while it is still empty, and
        // later for the print request once media attributes are added.
        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

        DocFlavor.SERVICE_FORMATTED flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        PrintService[] printers = PrintServiceLookup.lookupPrintServices(
            flavor, aset);
        PrintService printService = null;

        // A null or empty name selects the default print service; otherwise the first service
        // whose name matches exactly, case included, is used.
        if ((printerName == null) || (printerName.length() == 0)) {
            printService = PrintServiceLookup.lookupDefaultPrintService();
        } else {
            for (int i = 0; i < printers.length; i++) {
                if (printers[i].getName().equals(printerName)) {
                    printService = printers[i];
                    break;
                }
            }
        }
        if (printService != null) {
            aset.add(new JobName("XDOC", Locale.getDefault()));
            PaperSettings paper = doc.getPaper();
            // 纸张尺寸按纵向(窄边在前)给出,横向由OrientationRequested表示
            float w = (float) (paper.getScaledWidth() / DocFormats.unitsPerInch);
            float h = (float) (paper.getScaledHeight() / DocFormats.unitsPerInch);
            // findMedia picks the closest standard media size; the printable area is the whole
            // sheet, with no margins.
            aset.add(MediaSize.findMedia(
                Math.min(w, h), Math.max(w, h), 25400));
            aset.add(new MediaPrintableArea(0, 0,
                Math.min(w, h), Math.max(w, h), 25400));
            if (paper.width > paper.height) {
                aset.add(OrientationRequested.LANDSCAPE);
            } else {
                aset.add(OrientationRequested.PORTRAIT);
            }

            DocPrintJob job = printService.createPrintJob();

            HashDocAttributeSet das = new HashDocAttributeSet();
            DocPrintable printable = new DocPrintable(doc);
            SimpleDoc doc_data = new SimpleDoc(printable, flavor, das);
            // For the duration of the job, the document scale is switched to 72 units per inch,
            // the point-based space used by Java printing. It is restored in finally even when
            // printing fails.
            double scale = doc.scale;
            try {
                doc.scale = 72.0F / DocFormats.unitsPerInch;
                job.print(doc_data, aset);
            } catch (Exception e) {
                throw new HgException(e);
            } finally {
                doc.scale = scale;
            }
        } else {
            // With no name given and no default service, the message contains null in place of a
            // printer name.
            throw new HgException("打印服务" + printerName + "不存在");
        }
    }

    /**
     * 计算表达式的布尔值
     * 
     * @param conn
     * @param expr
     * @throws HgException
     */
    public static boolean evaluateCondition(DbConnection conn, String expr)
        throws HgException {
        // Only the first element returned by SqlNames.split is evaluated, with no expression
        // context.
        return new ConditionEvaluator(null, SqlNames.split(expr)[0])
            .evaluate(conn);
    }

    /**
     * 计算html或富文本中的函数，并根据日期类型作对应格式化转换
     * 
     * @param conn
     * @param text
     */
    public static String formatText(DbConnection conn, String text) {
        // Same as formatTemplate, except that # characters in the results are not doubled.
        return formatTemplate(conn, text, false);
    }

    /**
     * Expands each {% expr %} marker in text. A plain expression is evaluated with Expression:
     * dates are formatted with DateFormats, a RowSet contributes its first cell, and anything else
     * contributes its string form. An expression starting with ! is executed on the connection.
     * With dobleSharp set, each # in a result becomes ## so that a later formatPageText pass
     * prints it as a literal #. Example: a{%X%}b yields a, then the value of X, then b.
     */
    public static String formatTemplate(DbConnection conn, String text,
        boolean dobleSharp) {
        String temp;
        StringBuffer buff = new StringBuffer();

        temp = text;
        int l1 = temp.indexOf("{%");
        if (l1 >= 0) {
            while (l1 >= 0) {
                // Text before the marker is copied unchanged; temp then holds everything after {%.
                if (l1 > 0) {
                    buff.append(temp.substring(0, l1));
                }
                temp = temp.substring(l1 + 2);
                // From here l1 indexes the closing %} inside temp, not in the original text.
                l1 = temp.indexOf("%}");
                // A positive l1 means the marker has a body; a body made only of whitespace is
                // dropped without output.
                if (l1 > 0) {
                    String expr = temp.substring(0, l1).trim();
                    if (expr.length() > 0) {
                        String tt;
                        try {
                            if (expr.charAt(0) != '!') {
                                tt = SqlNames.split(expr)[0];
                                Expression lx = new Expression(null, tt);
                                lx.evaluate(conn);
                                // Date results are recognised by their SQL type code rather than
                                // by their Java class.
                                if (lx.type == Types.DATE) {
                                    buff.append(DateFormats.format((Date) lx.result));
                                } else if (lx.result instanceof com.hg.data.RowSet) {
                                    com.hg.data.RowSet rs = (com.hg.data.RowSet) lx.result;
                                    // An empty RowSet, or one with no fields, contributes nothing.
                                    if ((rs.size() > 0) && (rs.fieldSize() > 0)) {
                                        if (dobleSharp && (rs.getCellValue(0, 0).toString().indexOf("#") >= 0)) {
                                            buff.append(StringUtil.replace(rs.getCellValue(0, 0).toString(), "#", "##"));                                                
                                        } else {
                                            buff.append(rs.getCellValue(0, 0));
                                        }
                                    }
                                } else {
                                    if (dobleSharp && (lx.result.toString().indexOf("#") >= 0)) {
                                        buff.append(StringUtil.replace(lx.result.toString(), "#", "##"));                                                
                                    } else {
                                        buff.append(lx.result);
                                    }
                                }
                            } else {
                                // The text after ! is executed as a statement. A RowSet result is
                                // rendered with RowSetFormatter, and a body of just ! does
                                // nothing.
                                tt = expr.substring(1).trim();
                                if (tt.length() > 0) {
                                    conn.execute(tt);
                                    if (conn.result instanceof RowSet) {
                                        buff.append(RowSetFormatter
                                            .toText((RowSet) conn.result));
                                    } else {
                                        if (dobleSharp && (conn.result.toString().indexOf("#") >= 0)) {
                                            buff.append(StringUtil.replace(conn.result.toString(), "#", "##"));                                                
                                        } else {
                                            buff.append(conn.result);
                                        }
                                    }
                                    conn.result = null;
                                }
                            }
                        } catch (Exception e) {
                            if (null != conn) {
                                buff.append("{%").append(
                                    temp.substring(0, l1)).append("/*")
                                    .append(e.getMessage()).append("*/")
                                    .append("%}");
                            }
                        }
                    }
                    // Skips past %} so the search for the next {% starts after this marker.
                    temp = temp.substring(l1 + 2);
                } else if (l1 == 0) {
                    // An empty marker {%%} is removed and nothing is written.
                    temp = temp.substring(2);
                } else {
                    // An unclosed {% is restored, and the rest of the text is copied verbatim by
                    // the append after the loop; for example, a{%b stays a{%b.
                    temp = "{%" + temp;
                    break;
                }
                l1 = temp.indexOf("{%");
            }
        }
        buff.append(temp);

        return buff.toString();
    }

    /**
     * 执行页面查询，返回的行数受rowLimit属性限制。
     * 
     * @param conn
     * @param sql
     * @throws HgException
     */
    public static com.hg.data.RowSet queryLimited(DbConnection conn, String sql)
        throws HgException {
        // The full result is fetched first and then cut. With rowLimit 100 and 250 rows, a new
        // RowSet with cloned field definitions receives rows 0 to 99.
        com.hg.data.RowSet rs = conn.queryRows(sql);
        if ((XmlUtils.rowLimit > 0) && (rs.size() > XmlUtils.rowLimit)) {
            com.hg.data.RowSet temp = new com.hg.data.RowSet(rs.cloneFields());
            for (int i = 0; i < XmlUtils.rowLimit; i++) {
                temp.add(rs.get(i));
            }
            rs = temp;
        }
        return rs;
    }

    /**
     * 根据系统属性doc.db(缺省为$ram)生成一个后台连接；连接失败时改用$ram<br>
     * 再设置连接的resource对象为XDoc。
     * 
     * @param doc
     */
    public static DbConnection createConnection(XDoc doc) {
        DbConnection dbConn = null;

        // The doc.db property defaults to $ram; if it is set to an empty string, no connection is
        // opened and null is returned.
        if (SysMgr.getProperty("doc.db", "$ram").length() > 0) {
            try {
                // Credentials default to hg and hg when the properties are absent.
                dbConn = new DatabaseManager().connect(
                    SysMgr.getProperty("doc.db", "$ram"),
                    SysMgr.getProperty("doc.dbuser", "hg"),
                    SysMgr.getProperty("doc.dbpass", "hg"));
            } catch (Exception e) {
                try {
                    // Any failure with the configured database falls back to the $ram database
                    // with auto-commit off. If that also fails, the error is only logged and null
                    // is returned.
                    dbConn = new DatabaseManager().connect("$ram", "hg", "hg");
                    dbConn.setAutoCommit(false);
                } catch (Exception e1) {
                    LogUtil.error(HgException.getStackTraceMsg(e1));
                }
            }
        }

        // A new connection carries the document under XDOC_KEY, and its pool provider gets a
        // ConnectionProvider bound to this connection and document; the cast requires that
        // provider to be a PoolAdapter.
        if (dbConn != null) {
            dbConn.variables.put(XDOC_KEY, doc);
            ((PoolAdapter) dbConn.pool.provider).connectionProvider = new ConnectionProvider(dbConn, doc);
        }

        return dbConn;
    }
    
    /**
     * Accessors for the two document slots in the connection's variables. The getters cast, so a
     * value of another type under these keys fails with ClassCastException.
     */
    public static XDoc getCurrentDoc(DbConnection conn) {
        return (XDoc) conn.variables.get(XDOC_KEY);
    }
    
    public static XDoc getResultDoc(DbConnection conn) {
        return (XDoc) conn.variables.get(RESXDOC_KEY);
    }

    public static void setCurrentDoc(DbConnection conn, XDoc doc) {
        conn.variables.put(XDOC_KEY, doc);
    }
    
    public static void setResultDoc(DbConnection conn, XDoc doc) {
        conn.variables.put(RESXDOC_KEY, doc);
    }

    /**
     * 检查容器元素的cond条件
     * 
     * @param elem
     */
    public static boolean checkCondition(DocElement elem) {
        // Elements that are not containers, or whose condition is null or empty, always pass.
        boolean result = true;
        if ((elem instanceof ContainerElement)
            && (((ContainerElement) elem).condition != null)
            && (((ContainerElement) elem).condition.length() > 0)) {
            try {
                // The condition sees only PAGENO and PAGECOUNT, taken from the element's document
                // view, and is evaluated with no connection.
                ExprContext ex = new ExprContext(null);
                ex.variables.put("PAGENO", new Long(elem.document.getViewPageNo()));
                ex.variables.put("PAGECOUNT", new Long(elem.document
                    .getViewPageCount()));
                result = (new ConditionEvaluator(ex, SqlNames.split(((ContainerElement) elem).condition)[0])).evaluate(null);
            } catch (Exception e) {
                // A condition that throws while being evaluated counts as false.
                result = false;
            }
        }
        return result;
    }

    /**
     * 格式化页码页数封面内容中的函数
     * 
     * @param text
     * @param doc
     */
    public static String formatPageText(String text, XDoc doc) {
        // Text without any # is returned as given, and no evaluation context is built.
        if ((text.length() > 0) && (text.indexOf("#") >= 0)) {
            String temp;
            StringBuffer buff = new StringBuffer();
            temp = text;
            int l1 = temp.indexOf("#");

            // Expressions between # marks can use PAGENO, PAGECOUNT, HEADING and XDOC, and they
            // are evaluated without a connection.
            ExprContext ctx = new ExprContext(null);
            ctx.variables.put("PAGENO", new Long(doc.getViewPageNo()));
            ctx.variables.put("PAGECOUNT", new Long(doc.getViewPageCount()));
            ctx.variables.put("HEADING", doc.getViewHeading());
            ctx.variables.put("XDOC", doc);

            if (l1 >= 0) {
                while (l1 >= 0) {
                    if (l1 > 0) {
                        buff.append(temp.substring(0, l1));
                    }
                    // From here l1 indexes the closing # within temp.
                    temp = temp.substring(l1 + 1);
                    l1 = temp.indexOf("#");
                    // Example: Page #PAGENO# copies Page, then evaluates PAGENO and appends its
                    // value. A body made only of spaces between two # marks writes nothing.
                    if (l1 > 0) {
                        String expr = temp.substring(0, l1).trim();
                        if (expr.length() > 0) {
                            String tt;
                            try {
                                tt = SqlNames.split(expr)[0];
                                Expression lx = new Expression(ctx, tt);
                                lx.evaluate(null);
                                if (lx.type == Types.DATE) {
                                    buff.append(DateFormats.format((Date) lx.result));
                                } else if (lx.result instanceof com.hg.data.RowSet) {
                                    com.hg.data.RowSet rs = (com.hg.data.RowSet) lx.result;
                                    if ((rs.size() > 0) && (rs.fieldSize() > 0)) {
                                        buff.append(rs.getCellValue(0, 0));
                                    }
                                } else {
                                    buff.append(lx.result);
                                }
                            } catch (Exception e) {
                                buff.append("#").append(
                                    temp.substring(0, l1)).append("/*").append(
                                    e.getMessage()).append("*/").append("#");
                            }
                        }
                        temp = temp.substring(l1 + 1);
                    } else {
                        // Two # marks in a row yield one literal #, which is how formatTemplate
                        // with dobleSharp protects # signs.
                        if (l1 == 0) {
                            buff.append("#");
                            temp = temp.substring(1);
                        } else {
                            // A lone # without a closing mark is restored along with the rest of
                            // the text; for example, a#b stays a#b.
                            temp = '#' + temp;
                            break;
                        }
                    }
                    l1 = temp.indexOf("#");
                }
            }
            buff.append(temp);
            return buff.toString();
        } else {
            return text;
        }
    }

    /**
     * 解析来源对象（SQL、XDOC、BSH、XML、JSON或URL）
     * 
     * @param conn
     * @param url
     *            来源对象
     * @throws HgException
     */
    public static Document parseSource(DbConnection conn, String url) throws HgException {
        // Prefixes are matched case-insensitively on an upper-cased copy, but the payload is cut
        // from the original string, so its case is kept.
        String u1 = url.toUpperCase();

        // SQL results are converted to XML text and parsed. Query or parse failures, and an empty
        // query, produce an error document instead of an exception.
        if (u1.startsWith("SQL:")) {
            String sql = url.substring(4);
            if (sql.length() > 0) {
                try {
                    return parseXml(RowSetFormatter.toXml(conn
                        .queryRows(sql)));
                } catch (Exception e) {
                    return errorDocument(e);
                }
            }
            return errorDocument(new Exception(""));
        } else if (u1.startsWith("XDOC:")) {
            String fname = url.substring(5);
            try {
                // The XDOC payload is folder,name split at the first comma; a payload without a
                // comma throws inside the try and yields an error document.
                String folder = fname.substring(0, fname.indexOf(","));
                String typename = fname.substring(fname.indexOf(",") + 1);
                return DocLoader.toXml(DocLoader.load(DocFormats.resolvePath(typename, folder)));
            } catch (Exception x) {
                return errorDocument(x);
            }
        } else if (u1.startsWith("BSH:")) {
            // The bsh library is loaded on demand before the script is evaluated; script errors
            // are not turned into an error document here.
            LibraryLoader.load("bsh");
            return XmlUtil.fromObj(ScriptUtil.eval(url.substring(4)));
        } else if (u1.startsWith("XML:") || u1.startsWith("<?XML")) {
            if (u1.startsWith("XML:")) {
                url = url.substring(4);
            }
            try {
                return parseXml(url);
            } catch (DocumentException e) {
                return errorDocument(e);
            }
        } else if (u1.startsWith("JSON:")) {
            // JSON is parsed to a map and rebuilt as an element tree under an obj root.
            return toDocument(JsonUtil.parse(url.substring(5)));
        }

        // Anything without a known prefix is treated as a location and read by XmlUtil.read.
        return XmlUtil.read(url);
    }

    /**
     * 解析XML文本，不加载外部实体和外部DTD
     */
    private static Document parseXml(String text) throws DocumentException {
        // Parses through the reader from XmlUtil.createSAXReader; parse errors reach the callers
        // as DocumentException.
        return XmlUtil.createSAXReader().read(new StringReader(text));
    }
    
    private static Document toDocument(Map map) {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("obj");
        
        fillElement(root, map);  
        
        return doc;
    }

    /**
     * Adds one child element per map key, named after the key. Nested maps recurse, and a list
     * becomes an element holding one same-named child per Map item, so {a:[{x:1},{x:2}]} gives
     * <a><a><x>1</x></a><a><x>2</x></a></a>. List items that are not maps add nothing, null values
     * leave an empty element, and other values become text via toString.
     */
    private static String fillElement(Element root, Map map) {
        Iterator<String> keys = map.keySet().iterator(); 
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = map.get(key);
            Element child = root.addElement(key);
            if (value instanceof Map) {
                fillElement(child, (Map)value);
            } else if (value instanceof List) {
                List items = (List)value;
                for (int i = 0; i < items.size(); i++) {
                    Object item = items.get(i);
                    if (item instanceof Map) {
                        Element item1 = child.addElement(key);
                        fillElement(item1, (Map)item);
                    }
                }
            } else if (value != null) {
                child.setText(value.toString());
            }
        }
        return null;
    }

    /**
     * The error document has a single DocumentException root. Its class attribute holds the Class
     * toString form, e.g. class java.lang.Exception, and its message attribute holds the exception
     * message.
     */
    private static Document errorDocument(Throwable e) {
        Document doc = DocumentHelper.createDocument();
        Element err = doc.addElement("DocumentException");
        err.addAttribute("class", e.getClass().toString());
        err.addAttribute("message", e.getMessage());
        return doc;
    }

    /**
     * Textures narrower or shorter than 48 pixels are enlarged only for FreeHEP SWF graphics,
     * matched by exact class name; for any other graphics object the paint is returned unchanged.
     */
    public static TexturePaint fixPaint(Graphics2D g, TexturePaint sp) {
        if (g.getClass().getName().equals(
                "org.freehep.graphicsio.swf.SWFGraphics2D")) {
            int imageMin = 48; 
            if ((sp.getImage().getWidth() < imageMin) || (sp.getImage().getHeight() < imageMin)) {
                // Each side is scaled by its own whole-number factor, just large enough to reach
                // 48. A 10 by 30 image gets factors 5 and 2 and becomes 50 by 60, and a side
                // already at least 48 gets a factor of 1.
                int ratioW = (int) Math.ceil((double) imageMin / sp.getImage().getWidth());
                int ratioH = (int) Math.ceil((double) imageMin / sp.getImage().getHeight());
                
                BufferedImage img = new BufferedImage(
                    sp.getImage().getWidth() * ratioW, sp.getImage().getHeight()
                        * ratioH, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = (Graphics2D) img.getGraphics();
                // The original image is stretched over the whole new image.
                g2d.drawImage(sp.getImage(), 0, 0, img.getWidth(), img
                    .getHeight(), null);
                g2d.dispose();
                // The original anchor rectangle is kept, so each tile covers the same area as
                // before but with more pixels.
                sp = new TexturePaint(img, sp.getAnchorRect());
            }
        }
        return sp;
    }

}
