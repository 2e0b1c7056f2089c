/*
 * Holds a document's runtime state: meta settings, parameters, connection definitions, named
 * queries, element lists and an optional XML data document. Lookups resolve through layered
 * fallbacks. Parameters come from explicit values, then the registry, then the root attributes or
 * children of xdata. Elements are searched in paragraphs, then shapes, then the back and front
 * blocks. Connections come from the cache, then definitions, then the registry, then a JDBC
 * string. XPath queries run relative to the top of xpathStack when the path lies beneath that
 * node. readXdoc must run before xdata lookups can find anything, and closeConn releases cached
 * connections and query caches.
 */
package com.ralritia;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.ConnectionConfig;
import com.hg.util.DbUtil;
import com.hg.util.HgException;
import com.hg.util.JdbcConnector;
import com.hg.util.MapUtil;
import com.hg.util.XmlUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 文档数据
 */
public class XDoc
{
	//视图
	public static final String VIEW_TEXT="text";
	public static final String VIEW_TABLE="table";
	public static final String VIEW_SLIDE="slide";
	public static final String VIEW_WEB="web";
	
	public DocPrintable print;
	
	public String url; //文档地址
	/**
	 * Factor used by intScale and unintScale.
	 */
	public double scale=1; //缩放比例
	public int column; //栏数
	public int excursion;  //偏移 
	public String layoutFlow="h"; //布局流向
	public String sizeType="normal"; //页面标准 
	
	/**
	 * Read for the keys view, pageno, pagecount and heading, which override the matching fields.
	 */
	public HashMap metaMap=new HashMap(); //附加信息Map<String,String>
	/**
	 * Connection name to ConnectionConfig, consulted by getConn before the registry.
	 */
	public HashMap connMap=new HashMap(); 
	/**
	 * ParamDef list whose values serve as defaults in setParamVals.
	 */
	public ArrayList params=new ArrayList(); 
	public HashMap paramVals=new HashMap(); 
	/**
	 * Name to QueryDef, checked first by getRowSet and cleared by closeConn.
	 */
	public HashMap rowSetMap=new HashMap();
	public ArrayList paraList=new ArrayList();
	public ArrayList shapeList=new ArrayList();
	/**
	 * The last entry is the XPath of the current context node used by findNodes.
	 */
	public ArrayList xpathStack=new ArrayList(); 
	
	public String xdataUrl=""; //XData路径
	public Document xdata;
	private TranslationStore language; 
	
	public Block backRect;  
	public Block frontRect; 
	private PaperSettings paper;
	
	/**
	 * Connections opened by getConn, keyed by the requested name.
	 */
	private HashMap connCache=new HashMap(); 
	public int pageCount=1; 
	public int pageNo=1; 
	public String heading; 
	public ArrayList heads=new ArrayList(); 
	
	public Date createTime; 
	protected ElementList ctx; 
	public boolean runHead=false; 
	public boolean runInput=false; 
	
	public XDoc()
	{
		this("");
	}
	
	public XDoc(String s)
	{
		ctx=new ElementList(this);
		url=s; 
		paper=new PaperSettings(this);
		backRect=new Block(this);
		backRect.document=null;
		frontRect=new Block(this);
		frontRect.document=null;
	}
	
	public String getView()
	{
		String s=getMeta("view");
		// A missing or empty view meta value means the text view.
		return s.length()==0?VIEW_TEXT:s;
	}
	
	public void setView(String s)
	{
		metaMap.put("view",s);
	}
	
	//缩放
	public int intScale(int i) 	 
	{
		// Truncates toward zero: with scale 1.5, 7 becomes 10, and unintScale(10) gives 6, so a
		// round trip can lose a unit.
		return (int)(i*scale); 
	}
	
	//反缩放
	public int unintScale(int i)  
	{
		return (int)(i/scale); 
	}
	
	public TranslationStore getLanguage() 	
	{
		return language;
	}
	
	public PaperSettings getPaper() 	
	{
		return paper;
	}
	
	public void setPaper(PaperSettings pp) 
	{
		// Copies into the existing instance, so the object returned by getPaper stays the same.
		paper.copyFrom(pp);
	}
	
	/**
	 * 将字符串翻译成_language参数指定的语言,先查文档翻译集,再查缺省翻译集
	 * @param dc 用于求取_language参数
	 * @param s 原文
	 */
	public String translate(DbConnection dc,String s) throws HgException 
	{
		String t=null;
		String lang=getParam("_language","",dc);
		// With no _language parameter the text is returned untranslated.
		if (lang.length()>0)
		{
			if (language!=null)
				t=language.lookup(lang,s);
			if ((t==null)&&(TranslationStore.shared!=null))
				t=TranslationStore.shared.lookup(lang,s);
		}
		// An empty translation counts as missing, so the original text is kept.
		return (t==null)||(t.length()==0)?s:t;
	}
	
	/**
	 * 获取元素属性
	 * @param s1 元素名称
	 * @param s2 属性
	 * @param s 默认值
	 */
	public Object getObjAtt(String s1,String s2,String s) 
	{
		DocElement e=getElement(s1);
		Object o=null;
		if (e!=null)
			o=e.getResolved(s2);
		// A missing element or a null attribute yields the default.
		return o==null?s:o;
	}
	
	/**
	 * 获取元素求值结果
	 * @param n 元素名称
	 * @param e 表达式,为空则获取当前值
	 * @param s 默认值
	 */
	public Object getObjVal(DbConnection dc,String n,String e,String s) 
	{
		DocElement ee=getElement(n);
		Object o=null;
		if (ee!=null)
		{
			// e must not be null; an empty expression returns the element's string form instead of
			// evaluating.
			if (e.length()>0) 	 
				o=ee.evaluate(dc,e);
			else		
				o=ee.toString();
		}
		return o==null?s:o;
	}
	
	/**
	 * 获得参数值
	 * @return 如果没有指定的参数,那么返回默认值的求值结果
	 */
	public String getParam(String key,String def,DbConnection dc) throws HgException  
	{
		String s=(String)paramVals.get(key);
		// Explicit values win, then the registry, then xdata's root attribute, then its child
		// element text, then def; the chosen value always passes through formatText.
		if ((s==null)&&(XmlUtils.registry.get(key)!=null))
			s=XmlUtils.registry.get(key).toString();
		if ((s==null)&&(xdata!=null)) 
		{
			Element re=xdata.getRootElement();
			if (re!=null) 
			{
				if (re.attribute(key)!=null)
					s=re.attributeValue(key);
				else if (re.element(key)!=null)
					s=re.elementText(key);
			}
		}
		if (s==null)
			s=def;
		return XmlUtils.formatText(dc,s);
	}
	
	/**
	 * 获得元素
	 * @return 如果没有指定的元素,那么返回null
	 */
	public DocElement getElement(String name)  
	{
		DocElement e=null;
		// Returns the first match in paragraph order; shapes and the two blocks are searched only
		// if no paragraph has it.
		for (int i=0;i<paraList.size();i++)
		{
			e=((DocElement)paraList.get(i)).findByName(name);
			if (e!=null)
				break;
		}	
		if (e==null)
		{
			for (int i=0;i<shapeList.size();i++)
			{
				e=((DocElement)shapeList.get(i)).findByName(name);
				if (e!=null)
					break;
			}	
		}
		if (e==null)
			e=backRect.findByName(name);
		if (e==null)
			e=frontRect.findByName(name); 
		return e;
	}
	
	public DocConnection getConn(DbConnection dc,String n) throws HgException 	
	{
		// An empty name means no connection and returns null, which callers treat as a script
		// query.
		if (n.length()>0)
		{
			DocConnection c=(DocConnection)connCache.get(n);
			//连接失效重连接
			if ((c!=null)&&c.isStale())
			{
				connCache.remove(n);
				c=null;
			}
			if (c==null)
			{
				ConnectionConfig cfg=(ConnectionConfig)connMap.get(n);
				Connection conn=null;
				if (cfg!=null)
					c=new DocConnection(openConnection(dc,cfg));
				else
					c=ConnectionRegistry.find(n); //xdoc中没有该连接,尝试注册表获得
				if (c==null)
				{
					// Any failure of the JDBC attempt is swallowed, so an unknown name ends in the
					// HgException below.
					try
					{
						conn=JdbcConnector.connect(n); //注册表没有则尝试JDBC连接串
						c=new DocConnection(conn);
					}
					catch (Exception ex)
					{
					} 
				}
			}
			if (c!=null)
			{
				// Connections from any source are cached until closeConn.
				connCache.put(n,c); 
				return c;
			}
			throw new HgException("数据库连接"+n+"不存在");
		}
		else
			return null;
	}
	
	private Connection openConnection(DbConnection dc,ConnectionConfig cfg) throws HgException  
	{
		// Each connection setting is run through formatText with dc before connecting.
		return DbUtil.getConnection(XmlUtils.formatText(dc,cfg.driver),XmlUtils.formatText(dc,cfg.url),
				  XmlUtils.formatText(dc,cfg.user),XmlUtils.formatText(dc,cfg.password));
	}
	
	/**
	 * 获得RowSet
	 * @param n 结果集名称或数据源名称
	 */
	public RowSet getRowSet(DbConnection dc,String n,boolean p) throws HgException   
	{
		// Named queries take precedence over elements of the same name; an element of any other
		// type gives null.
		QueryDef q=(QueryDef)rowSetMap.get(n);
		if (q!=null)
			return q.getRowSet(dc,p);
		DocElement e=getElement(n);
		if (e instanceof DataSource)
			return ((DataSource)e).openRowSet(dc,p);
		else if (e instanceof ChartData)
			return ((ChartData)e).getRowSet(dc,p);
		else if (e instanceof TableCell2)
			return ((TableCell2)e).getRowSet(dc);
		else
			return null;
	}
	
	/**
	 * @param dc 同getRowSet
	 * @param cn 连接名称
	 * @param ql 查询语句或者是查询名
	 * @return 如果给出的连接名称为空则直接执行脚本,否则返回该连接上的查询结果
	 */
	public RowSet getRowSet(DbConnection dc,String cn,String ql) throws HgException 
	{
		// A null or empty query returns an empty RowSet without touching any connection.
		if ((ql!=null)&&(ql.length()>0))
		{
			// If the formatted connection name is empty, getConn returns null and the text runs as
			// a limited script instead.
			DocConnection c=getConn(dc,XmlUtils.formatText(dc,cn));
			if (c!=null)
				return c.query(XmlUtils.formatText(dc,ql));
			else //脚本
				return XmlUtils.queryLimited(dc,XmlUtils.formatText(dc,ql));
		}
		else
			return new RowSet();
	}
	
	/**
	 * 结合上面方法
	 * @param dc 同getRowSet
	 * @param n 数据源或查询名
	 * @param c 连接名称
	 * @param ql 查询语句或者是查询名
	 * @param p 同getRowSet
	 */
	public RowSet getRowSet(DbConnection dc,String n,String c,String ql,boolean p) throws HgException  
	{
		RowSet rs=getRowSet(dc,n,p);
		// The connection-and-query form is used only when the name resolves to nothing.
		if (rs==null)
			rs=getRowSet(dc,c,ql);
		return rs;
	}
	
	/**
	 * 获得xdata文档中的值
	 * @param m 路径
	 * @param d 默认值
	 * @param i true-获得xml
	 */
	public String getXVal(String m,String d,boolean i) throws HgException 
	{
		List l=findNodes(m);
		String s;
		if ((l!=null)&&(l.size()>0))
		{
			// Only the first match is used; results that are not nodes fall back to toString.
			Object o=l.get(0);
			if (o instanceof Node)
			{
				if (i)
					s=((Node)l.get(0)).asXML();
				else
					s=XmlUtil.getFullText((Node)l.get(0));
			}
			else
				s=o.toString();
		}
		else
			s=d;
		return s;
	}
	
	/**
	 * 结果中返回xdata文档中匹配节点的路径
	 * @param m 路径
	 * @return 包含一个字段 $XPATH
	 */
	public RowSet getXSet(String m) throws HgException
	{
		ArrayList fl=new ArrayList();
		fl.add(new Field("$XPATH"));
		RowSet rs=new RowSet(fl);
		List l=findNodes(m);
		if (l!=null)
		{
			// One row per matched node, holding its unique path in the $XPATH field.
			for (int i=0;i<l.size();i++)
				rs.add().set(0,((Node)l.get(i)).getUniquePath());
		}
		return rs;
	}
	
	private List findNodes(String m) 
	{
		if (xdata!=null)
		{ 
			// An empty path means the current context node, or an empty list when there is none.
			if (m.length()>0)
			{
				if (xpathStack.size()>0)
				{
					//获取当前路径
					String xp=(String)xpathStack.get(xpathStack.size()-1);
					Node n=xdata.selectSingleNode(xp);
					// With context /root/item and m=/root/item/name, the match succeeds and "name"
					// is selected under the context node; m equal to the context path returns that
					// node alone.
					if ((n!=null)&&pathMatches(n.getPath(),m))
					{
						String p=relativePath(n.getPath(),m);
						if (p.length()>0)
							return n.selectNodes(p);
						else
						{
							List l=new ArrayList();
							l.add(n);
							return l;
						}
					}
					else
						return xdata.selectNodes(m); 
				}
				else
					return xdata.selectNodes(m);
			}
			else
			{
				ArrayList l=new ArrayList();
				if (xpathStack.size()>0)
				{
					String xp=(String)xpathStack.get(xpathStack.size()-1);
					Node n=xdata.selectSingleNode(xp);
					if (n!=null)
						l.add(n);
				}
				return l;
			}
		}
		else
			return new ArrayList();
	}
	
	/**
	 * 检查路径x是否位于节点路径p之下
	 * @param p 节点的绝对路径
	 * @param x 要检查的路径
	 */
	private static boolean pathMatches(String p,String x)  
	{
		// A relative x always matches.
		boolean b=true;
		if (!x.startsWith("/")) 
			return true;
		String[] a1=p.split("/");
		String[] a2=x.split("/");
		for (int i=0;i<a1.length;i++)
		{
			if (i>=a2.length)
			{
				b=false;
				break;
			}
			// Predicates are stripped before comparing: p=/root/item against x=/root/item[2]/name
			// compares "", root, item pairwise and matches, while an x shorter than p fails.
			if (a1[i].indexOf("[")>0)
				a1[i]=a1[i].substring(0,a1[i].indexOf("["));
			if (a2[i].indexOf("[")>0)
				a2[i]=a2[i].substring(0,a2[i].indexOf("["));
			if (!a2[i].equals(a1[i]))
			{
				b=false;
				break;
			}
		}
		return b;
	}
	
	/**
	 * 获得相对于节点的相对路径
	 * @param p 绝对路径
	 * @param x 可能的子路径
	 */
	private static String relativePath(String p,String x)  
	{
		if (!x.startsWith("/")) 
			return x;
		String[] a1=p.split("/");
		String[] a2=x.split("/");
		StringBuffer buf=new StringBuffer();
		// Keeps x's segments beyond p's count: p=/root/item and x=/root/item/name gives "name",
		// and an x of equal depth gives "".
		for (int i=a1.length;i<a2.length;i++)
		{
			if (i>a1.length)
				buf.append("/");
			buf.append(a2[i]);
		}
		return buf.toString();
	}
	
	public void readXdoc(DbConnection dc) throws HgException 
	{
		// An empty xdataUrl leaves xdata unchanged.
		if (xdataUrl.length()>0)
			xdata=XmlUtils.parseSource(dc,XmlUtils.formatText(dc,xdataUrl));
	}
	
	public void closeConn() 
	{
		Iterator it=connCache.keySet().iterator();
		while (it.hasNext())
		{
			DocConnection c=(DocConnection)connCache.get(it.next());
			c.close();
		}
		connCache.clear();
		it=rowSetMap.keySet().iterator();
		while (it.hasNext())
		{
			QueryDef q=(QueryDef)rowSetMap.get(it.next());
			q.clearCache();
		}
	}
	
	protected void finalize() throws Throwable 
	{
		closeConn();
	}
	
	public String getMeta(String name,String def) 
	{
		return MapUtil.getString(metaMap,name,def);
	}
	
	public String getMeta(String name) 
	{
		return getMeta(name,"");
	}
	
	public void setParamVals(Map m) 
	{
		// Defaults from params are loaded first, so entries in m override them.
		paramVals.clear();
		for (int i=0;i<params.size();i++)
		{
			ParamDef d=(ParamDef)params.get(i);
			paramVals.put(d.key,d.value);
		}
		paramVals.putAll(m);
	}
	
	public String getXName(String xpath) 
	{
		List l=findNodes(xpath);
		String name=null;
		if ((l!=null)&&(l.size()>0)&&(l.get(0) instanceof Node))
			name=((Node)l.get(0)).getName();
		return (name==null)?"":name;
	}

	public void setLanguage(TranslationStore ts) 
	{
		language=ts;
	}
	
	public int getViewPageNo() 
	{
		// A pageno meta value overrides the field; pagecount and heading below work the same way.
		return MapUtil.getInt(metaMap,"pageno",pageNo);
	}
	
	public int getViewPageCount() 
	{
		return MapUtil.getInt(metaMap,"pagecount",pageCount);
	}
	
	public String getViewHeading() 
	{
		return MapUtil.getString(metaMap,"heading",heading);
	}
}
