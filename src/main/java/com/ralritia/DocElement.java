/*
 * Models one node of a document tree whose attribute values may hold template expressions, and
 * produces rendered copies of that tree. render creates a copy in the result document and resolves
 * the copy's expressions with applyParams. appendChildren then renders each child and places the
 * result into the copy, merging, flattening or converting it according to the child's type.
 * setAttMap keeps only expression-bearing values, while id and className live in fields that
 * getAttMap returns under "name" and "class". copyTree duplicates a whole tree into another
 * document reflectively, and expandRepeats replaces data-source children in place with their
 * rendered blocks.
 */
package com.ralritia;

import com.hg.data.Row;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DocElement implements Cloneable
{
  /**
   * Shared by every instance; nextId is synchronized so elements created on different threads
   * never receive the same number.
   */
  private static int idCounter = 0;
  private static synchronized int nextId() {
    return idCounter++;
  }

  /******* properties ********/
  public XDoc document;
  /**
   * Serves as the element's name: getAttMap returns it under "name", setAttMap reads it back from
   * there, and findByName matches against it.
   */
  public String id;
  public String className;

  /**
   * Items in this element
   */
  public ArrayList children = new ArrayList();
  public String label;

  /****** attributes *******/
  protected HashMap attributes = new HashMap();

  /** The parent element */
  protected DocElement parent;
  /**
   * Filled by applyParams on the source element, not on the copy, and read by getResolved; it
   * stays null until applyParams has run.
   */
  protected HashMap resolvedAttributes;

  /**
   * The new element first draws a fresh id, but getAttMap always supplies "name" and "class", so
   * the clone ends up with this element's id and class; its children list starts empty.
   */
  public Object clone() {
    return new DocElement(document, getAttMap());
  }

  public DocElement(XDoc doc) {
    document = doc;
    init();
  }

  public DocElement(XDoc doc, HashMap m) {
    this(doc);
    setAttMap(m);
  }

  /**
   * Runs from the constructor, so a subclass override executes before that subclass's own field
   * initializers; ids come out as e0, e1, e2 in creation order.
   */
  protected void init()
  {
    className = "";
    id = new StringBuffer("e").append(nextId()).toString();
  }

  /**
   * 将本元素及所有子元素的Document指向新的Document
   */
  public void setDocument(XDoc newDoc)
  {
    document = newDoc;
    // Recurses so every descendant moves to the new document along with this element.
    for (int i = 0 ; i < children.size(); i++) {
      ((DocElement)children.get(i)).setDocument(newDoc);
    }
  }

  /************* new impl *****************/
  /**
   * Return a new instance which has expanded all the text, Subclasses
   * should only do is override the createCopy function.
   */
  public DocElement render(DbConnection conn) throws HgException {
    // Attributes are resolved on the copy before any child is rendered into it, and every child
    // renders into the same result document obtained from conn.
    DocElement inst = createCopy(XmlUtils.getResultDoc(conn));
    //里面的模板表达式应该在这里解释了
    applyParams(conn, inst);
    appendChildren(conn, inst);

    return inst;
  }

  /**
   * Subclasses override this to create a new instance of created
   * document.  This makes sure the fields are copied, and other
   * necessary transfering
   */
  protected DocElement createCopy(XDoc creatingDoc) {
    return new DocElement(creatingDoc, getAttMap());
  }

  /**
   * Replaces each DataSource child with the children of its rendered Block and recurses into every
   * other child. When the source has positionType 3, its children are merged through
   * appendContent. Otherwise each child is shifted by the block's x and y, so a child at x=5
   * inside a block at x=20 lands at x=25. Added blocks sit past the current index, so the loop
   * visits them later as well.
   */
  public void expandRepeats(DbConnection conn) throws HgException {
    for (int i =0 ; i < children.size(); i++) {
      DocElement child = (DocElement)children.get(i);
      if (child instanceof DataSource) {
        Block b = ((Block) child.render(conn));

        //remove the data source
        children.remove(i--);
        // The data source was removed with i stepped back, so the next pass lands on the element
        // that slid into its slot.
        for (int j = 0; j< b.children.size(); j++) {
          Block child1 = (Block) b.children.get(j);
          if (((BaseElement)child).positionType == 3) {
            appendContent(this, child1);
          }
          else {
            //add the offsets of the rendered block
            child1.x += b.x;
            child1.y += b.y;
            children.add(child1);
          }
        }
      }
      else {
        child.expandRepeats(conn);
      }
    }

  }

  /**
   * Renders every child and places the result into target, with placement chosen by the child's
   * type, the rendered type and this element's type. A null render adds nothing. The first
   * matching rule below wins, and each branch ends the handling of that child.
   */
  public void appendChildren(DbConnection conn, DocElement target)
      throws HgException
  {
    for (int i =0 ; i < children.size(); i++) {
      DocElement child = (DocElement)children.get(i);
      DocElement block = child.render(conn);
      if (block == null) continue;
      // Inside a Block or Paragraph2, a BaseElement child whose render is not a DataSource is
      // dissolved into target. Its offsets come from the unrendered child, which must be a Block
      // because it is cast as one. Afterwards only a Block parent autosizes target.
      if ((child instanceof BaseElement) && !(block instanceof DataSource)
          && ((this instanceof Block) || (this instanceof Paragraph2))) {
        // merge the children of the rendered block into the target

        Block ele = (Block) child;
        for (int j = 0; j< block.children.size(); j++) {
          Block child1 = (Block) block.children.get(j);
          if ((child instanceof BaseElement) && (((BaseElement)child).positionType == 3)) {
            appendContent(target, child1);
          }
          else {
            //add the offsets of the original block
            child1.x += ele.x;
            child1.y += ele.y;
            target.children.add(child1);
          }
        }
        // update block height if target is block itself
        if (this instanceof Block) ((Block)target).autoSize();

        continue;
      }

      //如果是运行模式，将ControlElement转换为普通元素
      if (document.runInput && (block instanceof ControlElement)) {
        // In run mode a ControlElement becomes a plain element; for "file" and "html" controls the
        // plain element's children are spliced in directly unless it came back as an ImageBox.
        boolean wload = (((ControlElement)block).controlType.equals("file") ||
                         ((ControlElement)block).controlType.equals("html"));

        DocElement ele = ControlElement.toPlainElement(document, (ControlElement)block,
                                (target instanceof ContainerElement));
        if (wload && !(ele instanceof ImageBox)){
          target.children.addAll(ele.children);
        }
        else {
          target.children.add(ele);
        }
        continue;
      }


      // EmbedDocShape and ElementData share one rule: a "content" or "text" target type merges the
      // rendered block's children, "gshape" wraps the block in a GroupShape, and any other type
      // adds the block itself.
      if ((child instanceof EmbedDocShape)) {

        EmbedDocShape eds = ((EmbedDocShape)child);
        if (isContentTag(eds.targetType)) {
          appendContent(target, (Block)block);
        }
        else {
          if (eds.targetType.equals("gshape")) {
            target.children.add(toShape(((Block)block)));
          }
          else {
            target.children.add(block);
          }
        }
      }
      else if (child instanceof ElementData) {
        ElementData ed = ((ElementData)child);
        if (isContentTag(ed.targetType)) {
          appendContent(target, (Block)block);
        }
        else {
          if (ed.targetType.equals("gshape")) {
            target.children.add(toShape(((Block)block)));
          }
          else {
            target.children.add(block);
          }
        }
      }
      else if (child instanceof IfEle) {
        // IfEle has no "gshape" case, so only content and text types merge, and every other type
        // adds the block.
        IfEle ie = ((IfEle)child);
        if (isContentTag(ie.targetType)) {
          appendContent(target, (Block)block);
        }
        else {
          target.children.add(block);
        }
      }
      else if (child instanceof Paragraph2) {
        // A rendered Paragraph2 may contain nested paragraphs, which flattenInto lifts up to
        // target level.
        flattenInto(target.children, (Paragraph2)block);
      }
      else {
        target.children.add(block);
      }
    }
  }

  /**
   * Builds a GroupShape that carries the block's attributes and its XML form. The block is
   * switched to autosize so the serialized XML reflects fitted dimensions, then set back to
   * "normal"; the block passed in is therefore modified by this call.
   */
  public static GroupShape toShape(Block block) {
      GroupShape gs = new GroupShape(block.document, block.getAttMap());
      block.sizeMode = "autosize";
      block.autoSize();
      block.sizeMode = "normal";
      gs.groupName = DocLoader.toXmlElement(block).asXML();
      return gs;
  }

  private static boolean isContentTag(String targetType) {
    return (targetType.equals("content") ||
            targetType.equals("text"));
  }
  /**
   * 将新生成的Block的子元素放入target。
   */
  private void appendContent(DocElement target, Block b)
  {
    //b中的第一个Paragraph2的子元素直接并入target
    if (this instanceof Paragraph2 && children.size() > 1) {
      // When this element is a Paragraph2 with more than one child, only the first Paragraph2
      // found in b is unwrapped into target, and later paragraphs and other elements are added
      // whole; otherwise all of b's children are appended unchanged.
      boolean p2 = true;
      for (int i = 0; i < b.children.size(); i++) {
        DocElement ele = (DocElement)b.children.get(i);
        if (p2 && ele instanceof Paragraph2) {
          target.children.addAll(ele.children);
          p2 = false;
        }
        else {
          target.children.add(ele);
        }
      }
    }
    else {
      target.children.addAll(b.children);
    }
  }


  /**
   * Splits a paragraph that contains nested paragraphs. Nested ones are added as they are, and
   * each run of other elements between them is wrapped in a new Paragraph2 with pr's attributes.
   * For example, children [t1, P, t2, t3] become [P'(t1), P, P''(t2, t3)]. A paragraph with no
   * nested paragraph is added unchanged.
   */
  private static void flattenInto(ArrayList ret, Paragraph2 pr) {
    boolean hasPar = false;
    for (int i = 0; i < pr.children.size(); i++) {
      if (pr.children.get(i) instanceof Paragraph2) {
        hasPar = true;
        break;
      }
    }

    if (hasPar) {
      HashMap attrs = pr.getAttMap();
      Paragraph2 p2 = null;
      for (int i = 0; i < pr.children.size(); i++) {
        DocElement ele = (DocElement)pr.children.get(i);
        if (ele instanceof Paragraph2) {
          if (p2 != null) { ret.add(p2);p2 = null;}
          ret.add(ele);
        }
        else {
          if (p2 == null) p2 = new Paragraph2(pr.document, attrs);
          p2.children.add(ele);
        }
      }

      if (p2 != null) ret.add(p2);
    }
    else {
      ret.add(pr);
    }
  }

  /**
   * Resolve the expressions in the attributes of the copy, and keep
   * the merged original and resolved attributes.
   * @param conn
   * @param copy
   * @throws HgException
   */
  protected void applyParams(DbConnection conn, DocElement copy)
      throws HgException
  {
    // Works on a clone of the copy's expression-bearing attributes; replacing values of keys that
    // already exist does not change the map's structure, so the key iterator stays valid.
    HashMap params = (HashMap) copy.attributes.clone();
    Iterator iter = params.keySet().iterator();

    String key;
    String val;
    while (iter.hasNext()) {
      key = (String)iter.next();
      val = (String)params.get(key);
      // A "param" value is a packed list: each parsed entry is resolved and attribute-encoded,
      // then rejoined as one key=value line per entry in the parsed map's iteration order.
      if (key.equals("param")) {
        HashMap h = new HashMap();
        EmbedDocShape.parseParams(h, val);
        Iterator iter1 = h.keySet().iterator();
        StringBuffer sb = new StringBuffer();
        while (iter1.hasNext()) {
          String key1 = (String) iter1.next();
          if (sb.length() > 0) sb.append("\n");
          sb.append(key1).append("=")
              .append(XmlUtil.attEncode(XmlUtils.formatTemplate(conn, (String)h.get(key1), false)));
        }
        //重新组合参数，重新组合的参数是一个解释过的状态
        params.put(key, sb.toString());
      }
      else {
        // Values under TEXT or text are formatted with the flag set to true, and every other key
        // with false.
        boolean ttext = key.equals(TEXT_NAME) ||
            key.equals("text");
        params.put(key, XmlUtils.formatTemplate(conn, val, ttext));
      }
    }
    copy.setAttMap(params);

    //keep the original and resolved attributes for getResolved

    if (resolvedAttributes == null)
      resolvedAttributes = new HashMap();
    else resolvedAttributes.clear();
    // Resolved values override this element's own map, so getResolved yields the expanded form for
    // expression keys and the plain name and class otherwise.
    resolvedAttributes.putAll(getAttMap());
    resolvedAttributes.putAll(params);
  }

  /*************** new imp ******************/
  protected void setAttribute(String name, Object val) {
    // Goes through setAttMap, so a value without an expression removes the attribute instead of
    // storing it.
    HashMap hm = new HashMap();
    hm.put(name, val);
    setAttMap(hm);
  }

  public HashMap getAttMap() {
    // name and class go in first, so an expression-bearing attribute under either key replaces
    // them in the result; a new map is built on every call.
    HashMap ret = new HashMap();
    ret.put("name", id);
    ret.put("class", className);
    ret.putAll(attributes);
    return ret;
  }

  /**
   * Set the properties of this element.
   * @param p HashMap
   */
  public void setAttMap(HashMap p) {
    // attributes ends up holding only values that contain both "{%" and "%}". For example, "{%x%}"
    // is kept, while "plain" or "{% x" removes any earlier value under that key.
    Iterator iter = p.keySet().iterator();
    String k, v;
    while (iter.hasNext()) {
      k = (String)iter.next();
      //only values that contain expressions are kept
      v= MapUtil.getString(p, k, "");
      int i = v.indexOf("{%");
      int j = v.indexOf("%}");
      if (i >= 0 && j >= 0) {
        attributes.put(k, v);
      }
      else {
        attributes.remove(k);
      }
    }
    //keep the current name and class if they are not in the map
    id = MapUtil.getString(p, "name", id);
    className = MapUtil.getString(p, "class", className);

  }

  /**
   * Find a document element by name among this element and its
   * descendants.
   * @param name String
   * @return DocElement
   */
  public DocElement findByName(String name) {
    // Pre-order depth-first search: this element is checked before its children, and the first
    // match in child order wins.
    DocElement ael = null;
    if (!id.equals(name)) {
      for (int i = 0; i < children.size(); i++) {
        DocElement ael0 = (DocElement)children.get(i);
        ael = ael0.findByName(name);
        if (ael != null)
          break;
      }
    }
    else {
      ael =  this;
    }
    return ael;
  }

  /**
   * Evaluate an expression in current context.
   * @return the evaluate result of the expression.
   */
  public Object evaluate(DbConnection conn, String vxpath) {return null;}
  /**
   * An empty path returns the row's first column. A path starting with "." is made relative to the
   * row's $XPATH value and looked up in the document, so $XPATH "/a/b" with vp "./c" queries
   * "/a/b/c". Any other path is read as a column name.
   */
  protected Object getRowValue(Row r, String vp) throws HgException {
    if (vp == null || vp.length() == 0) return r.get(0);
    if (vp.startsWith(".")) {
      String path =new StringBuffer(String.valueOf(r.getString("$XPATH", ""))).append(vp.substring(1)).toString();
      return document.getXVal(path, null, false);
    }
    else {
      return r.get(vp);
    }
  }

  /**
   * Return the value of the given attribute.  The attribute map is
   * generated on each call.
   * @return Object
   */
  public Object getAttribute(String key) {
    return getAttMap().get(key);
  }

  protected Object getAttributeOr(String attribute, Object def) {
    Object ret = getAttMap().get(attribute);
    if (ret != null) return ret;
    return def;
  }

  public String toString() {
    return id;
  }

  static Class xdocClass, hashMapClass;
  /**
   * Copies om and all its descendants into doc by calling each class's public (XDoc, HashMap)
   * constructor, so every subclass copied this way must declare one. The Class objects are looked
   * up once and cached in the static fields, and any failure, including a missing constructor,
   * surfaces as HgException.
   */
  public static DocElement copyTree(XDoc doc, DocElement om)
      throws HgException
  {
    //recursively clone the children.
    try {
      Class cls = om.getClass();
      Class cls2 = xdocClass;
      if (cls2 == null) {
        try {
          cls2 = Class.forName("com.ralritia.XDoc");
        }
        catch (ClassNotFoundException ex) {
          throw new NoClassDefFoundError(ex.getMessage());
        }
        xdocClass = cls2;
      }
      Class cls3 = hashMapClass;
      if (cls3 == null) {
        try {
          cls3 = Class.forName("java.util.HashMap");
        }
        catch (ClassNotFoundException ex) {
          throw new NoClassDefFoundError(ex.getMessage());
        }
        hashMapClass = cls3;
      }
      Class con[] = {cls2, cls3};

      DocElement target = (DocElement)cls.getConstructor(con)
          .newInstance(new Object[]{doc, om.getAttMap()});

      for (int i = 0; i < om.children.size(); i++) {
        DocElement child = (DocElement)om.children.get(i);
        DocElement d = copyTree(doc, child);
        target.children.add(d);
      }
      return target;

    }
    catch (Exception ex) {
      throw new HgException(ex);
    }
  }


  /**
   * Before applyParams has run the map is null, and the resulting exception falls back to the
   * plain attribute map.
   */
  protected Object getResolved(String key) {
    try {
      return resolvedAttributes.get(key);
    }
    catch (Exception e) {
      return getAttribute(key);
    }
  }

  /*************** constant strings *****************/

  public final static String TEXT_NAME = "TEXT";
}
