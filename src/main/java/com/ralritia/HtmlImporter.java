/*
 * Converts an HTML document into an XDoc of paragraphs and shapes. HtmlCleaner repairs the markup,
 * the result becomes a dom4j tree, and the body is walked recursively by parseElement,
 * buildElement and parseChildren. A stack of per-element attribute maps, one map per open
 * ancestor, is shared along that walk; each builder merges it so inherited styles reach text runs,
 * paragraphs and blocks. After the walk, tables are shrunk to the paper width, the top-level
 * children are sorted into paragraphs and shapes, and the head title is stored as metadata.
 */
package com.ralritia;

import java.awt.Color;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.DOMReader;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;

import com.hg.util.ColorUtil;
import com.hg.util.FileOutput;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.StreamUtil;
import com.hg.util.StringUtil;

public class HtmlImporter {
    /**
     * Elements whose names appear here are dropped with their whole subtree by isVisibleTag.
     */
    private static final String[] SKIP_TAGS = {"script","style"};
    /**
     * Tag names that become their own Paragraph2 in buildElement, unless isBlockElement already
     * turned the element into a Block.
     */
    private static final String[] BLOCK_TAGS = {"div","p","hr","br","li","ul","h1","h2","h3","h4","h5","h6"};
    /**
     * Entity name to replacement text, filled on the first entity that decodeEntities meets and
     * reused after that.
     */
    private static Map ENTITIES;


    /**
     * Uses the file name itself as the base for resolving relative links; parse cuts it back to
     * its directory part.
     */
    public static XDoc parseFile(String fileName) throws Exception {
        Reader reader = StreamUtil.openReader(new FileOutput(fileName).getInputStream());//编码
        try {
            return parse(reader,fileName);
        }
        finally {
            reader.close();
        }
    }

    public static XDoc parse(Reader reader) throws Exception {
        return parse(reader,"");
    }

    public static XDoc parse(Reader reader,String baseUrl)   throws Exception {
        if(baseUrl.length()>0 && !baseUrl.endsWith("/")){
            if(baseUrl.lastIndexOf("/")>7 )//http:/
            {
                if(baseUrl.indexOf("/")>0)
                    baseUrl = baseUrl.substring(0,baseUrl.lastIndexOf("/")+1);
            }
            else{
                baseUrl = new StringBuffer().append(baseUrl).append("/").toString();
            }
        }
        XDoc doc = new XDoc();
        HtmlCleaner cleaner = new HtmlCleaner();
        cleaner.getProperties().setNamespacesAware(false); // XHTML such as EPUB chapters
        TagNode node = cleaner.clean(reader);
        // Goes through a W3C DOM only to obtain a dom4j tree, which gives the XPath selectNodes
        // calls used below.
        Document document = new DomSerializer(cleaner.getProperties()).createDOM(node);
        DOMReader xmlReader = new DOMReader();
        org.dom4j.Document xdoc = xmlReader.read(document);
        // A missing body yields a document with no content; only the title may still be filled.
        Element body = (Element)xdoc.getRootElement().selectSingleNode("body");
        if(body!=null) {
            // The body is a block element, so parseElement returns a DocElement here and not a
            // list; the stack starts empty and holds exactly one map per open element during the
            // walk.
            DocElement root = (DocElement)parseElement(doc,body,new ArrayList(),baseUrl);
            // Must run before the children are split up, since it rewrites table column widths in
            // place.
            scaleToWidth(root,doc.getPaper().width);
            // Paragraphs, including the ones that wrap tables, go to paraList; any other direct
            // child of the body goes to shapeList.
            for(int i=0;i<root.children.size();i++) {
                if(root.children.get(i) instanceof Paragraph2) {
                    doc.paraList.add(root.children.get(i));
                }
                else
                    doc.shapeList.add(root.children.get(i));
            }
        }
        Element head = (Element)xdoc.getRootElement().selectSingleNode("head/title");
        if(head!=null) {
            doc.metaMap.put("title",head.getTextTrim());
        }
        return doc;
    }

    /**
     * Walks the tree down to each table; below a table the recursion continues only through its
     * cells, with the cell's own column width as the new limit.
     */
    private static void scaleToWidth(DocElement el,int width)  {
        if(el instanceof Table2) {
            Table2 table = (Table2)el;
            String[] cols = table.colWidths.split(",");
            int[] colWidths = new int[cols.length];
            StringBuffer buf = new StringBuffer();
            for(int i=0;i<colWidths.length;i++) {
                colWidths[i] = NumberUtil.toInt(cols[i]);
                // Proportional shrink only when the table is wider than the limit: with table
                // width 1000 and limit 500, a 300 column becomes 150; narrower tables keep their
                // widths.
                if(table.width>width) {
                    colWidths[i] = (int)(colWidths[i]*((double)width/table.width));
                }
                if(i>0)
                    buf.append(",");
                buf.append(colWidths[i]);
            }
            // Children that are Blocks are cast to TableCell2; cells get the width of their
            // starting column minus padding on both sides.
            for(int i=0;i<table.children.size();i++) {
                if(table.children.get(i) instanceof Block) {
                    TableCell2 block = (TableCell2)table.children.get(i);
                    if(block.col<colWidths.length) {
                        scaleToWidth((DocElement)table.children.get(i),colWidths[block.col]-block.padding*2);
                    }
                }
            }
            // The scaled widths are written back only after the cells have been handled, so both
            // use the same numbers.
            if(table.width>width) {
                table.colWidths = buf.toString();
                table.width = width;
            }
            // After autoSize, the table and its cells are switched to normal size mode so later
            // layout keeps the sizes computed here.
            table.autoSize();
            for(int i=0;i<table.children.size();i++) {
                if(table.children.get(i) instanceof Block) {
                    ((Block)table.children.get(i)).sizeMode = "normal";
                }
            }
            table.sizeMode = "normal";
            return;
        }
        for(int i=0;i<el.children.size();i++) {
            scaleToWidth((DocElement)el.children.get(i),width);
        }
    }

    /**
     * Expects a base ending in "/" as parse produces; a one-letter prefix such as a drive letter
     * does not match the scheme pattern, since it needs two or more characters before the colon.
     */
    private static String resolveUrl(String url,String baseUrl) {
        // Empty values and values with a scheme ("http:", "https:", "data:", "mailto:", ...) pass
        // through unchanged; other values are resolved against the base.
        if(url.length()>0 &&
                !url.matches("[A-Za-z][A-Za-z0-9+.-]+:.*")) {
            if(!url.startsWith("/")) {
                url = new StringBuffer().append(baseUrl).append(url).toString();
            }
            else {
                if(baseUrl.length()>9)  {//http://
                    url = new StringBuffer().append(baseUrl.substring(0,baseUrl.indexOf("/",9))).append(url).toString();
                }
            }
        }
        return url;
    }

    /**
     * Because && binds tighter than ||, the element qualifies if it has positive width and height,
     * or if it is the body.
     */
    private static boolean isBlockElement(Element element)  {
        HashMap attMap = collectAttributes(element);
        if( MapUtil.getInt(attMap,"width",0)>0 &&
                MapUtil.getInt(attMap,"height",0)>0 ||
                element.getName().equals("body")) {
            return true;
        }
        return false;
    }

    /**
     * Converts legacy attributes and inline CSS into one map of lower-case CSS-like keys;
     * attributes are applied in document order, so a later one overwrites an earlier key.
     */
    private static HashMap collectAttributes(Element element)  {
        HashMap attMap = new HashMap();
        List attList = element.attributes();
        Attribute attr;
        for(int i=0;i<attList.size();i++) {
            attr = (Attribute)attList.get(i);
            if(attr.getName().equals("bgcolor") || attr.getName().equals("background"))
                attMap.put("background-color",attr.getValue());
            else if(attr.getName().equals("text"))
                attMap.put("color",attr.getValue());
            else if(attr.getName().equals("style"))  {
                // Each declaration needs a colon after its first character; only the text between
                // the first and second colon is used as the value.
                String[] atts = attr.getValue().split(";");
                for(int j=0;j<atts.length;j++) {
                    if(atts[j].indexOf(":")>0) {
                        String[] sub = atts[j].split(":");
                        if(sub.length>1) {
                            sub[0] = sub[0].trim();
                            sub[1] = sub[1].trim();
                            if(sub[0].equals("background"))
                                attMap.put("background-color",sub[1]);
                            else if(sub[0].equals("border"))   {
                                // The border shorthand is split on spaces and each token is
                                // sorted: a parseable color becomes border-color,
                                // solid/dotted/dashed become border-style, anything else becomes
                                // border-width, so "1px solid red" fills all three.
                                String[] subBorder = sub[1].split(" ");//width,style,color
                                for(int k=0;k<subBorder.length;k++) {
                                    if(ColorUtil.parse(subBorder[k],null)!=null)
                                        attMap.put("border-color",subBorder[k]);
                                    else if(subBorder[k].equals("solid") ||
                                            subBorder[k].equals("dotted") ||
                                            subBorder[k].equals("dashed"))
                                        attMap.put("border-style",subBorder[k]);
                                    else
                                        attMap.put("border-width",subBorder[k]);
                                }
                            }
                            else   {
                                attMap.put(sub[0].toLowerCase(),sub[1]);
                            }
                        }
                    }
                }
            }
            else
                attMap.put(attr.getName().toLowerCase(),attr.getValue());
        }
        return attMap;
    }

    /**
     * Stack entries are ordered from outermost to innermost, so nearer ancestors overwrite farther
     * ones; an empty stack yields an empty map.
     */
    private static HashMap mergeAttributes(ArrayList stack)  {
        HashMap attMap = new HashMap();
        for(int j=0;j<stack.size()-1;j++) {
            attMap.putAll((HashMap)stack.get(j));
        }
        //table cell width/height的优先级不支持merge
        attMap.remove("width");
        attMap.remove("height");

        // The innermost map is applied last so its own width and height, and all its other keys,
        // take precedence.
        if(stack.size()>0)
            attMap.putAll((HashMap)stack.get(stack.size()-1));     //最后一个优先
        return attMap;
    }

    /**
     * The merged map is a fresh copy, so the image size written into it below does not reach the
     * shared stack.
     */
    private static void applyElementAttributes(Block e,ArrayList stack,String baseUrl) {
        HashMap attMap = mergeAttributes(stack),
            elementMap = new HashMap();
        if(e instanceof ImageBox)  {
            ImageBox img = (ImageBox)e;
            img.sizeMode = "autosize";
            String url = MapUtil.getString(attMap,"src","");
            // Inline image data is measured directly; for other sources measuring depends on
            // GraphicsSetup.available, otherwise the image stays in autosize mode with its
            // attribute or default size.
            if(url.startsWith("data:image")) {
                img.src = url;
                img.autoSize();
                attMap.put("width",String.valueOf(img.width));
                attMap.put("height",String.valueOf(img.height));
                img.sizeMode = "normal";
            }
            else {
                img.src = resolveUrl(url,baseUrl);
                if(GraphicsSetup.available) {
                    img.autoSize();//自动读取大小
                    attMap.put("width",String.valueOf(img.width));
                    attMap.put("height",String.valueOf(img.height));
                    img.sizeMode = "normal";
                }
            }
        }
        else if(e instanceof TableCell2) {
            ((TableCell2)e).colSpan = MapUtil.getInt(attMap,"colspan",1);
            ((TableCell2)e).rowSpan = MapUtil.getInt(attMap,"rowspan",1);
        }
        else if(e instanceof ControlElement)  {
            // Normalizes HTML input types to the control names used here: checkbox becomes check,
            // submit and reset become button, others are kept lower-cased.
            ControlElement control = (ControlElement)e;
            control.controlType = MapUtil.getString(attMap,"type","").toLowerCase();
            if(control.controlType.equals("checkbox"))
                control.controlType = "check";
            else if(control.controlType.equals("submit") || control.controlType.equals("reset"))
                control.controlType = "button";
            control.value = MapUtil.getString(attMap,"value","");
        }

        // Table cells get no weight entry; every other element has a border width default of 0.5.
        if(!(e instanceof TableCell2))
            elementMap.put("weight",toLength(e.document,attMap,"border-width","0.5"));
        elementMap.put("color",MapUtil.getObject(attMap,"border-color",(e instanceof ImageBox)?"#ffffff":"#000000"));
        // The dash pattern is set only when a border style was given: dotted maps to "1", dashed
        // to "1,5", any other style to "0".
        if(attMap.containsKey("border-style")) {
            String style = MapUtil.getString(attMap,"border-style","0");
            if(style.equals("dotted"))
                style = "1";
            else if(style.equals("dashed"))
                style = "1,5";
            else
                style = "0";
            elementMap.put("dashStyle",style);
        }
        if(MapUtil.getObject(attMap,"layout-flow","").equals("vertical-ideographic"))  {
            elementMap.put("layoutFlow","v");
        }
        elementMap.put("fillColor",MapUtil.getObject(attMap,"background-color",""));

        // Missing sizes fall back to 80 by 20; since mergeAttributes drops inherited width and
        // height, these come only from the element itself or from an image's measured size.
        elementMap.put("width",toLength(e.document,attMap,"width","80"));
        elementMap.put("height",toLength(e.document,attMap,"height","20"));
        elementMap.put("name",MapUtil.getObject(attMap,"name",e.id));

        e.setAttMap(elementMap);
        // Assigned after setAttMap, so images end with a white fill whatever background was
        // computed above.
        if (e instanceof ImageBox)
            e.fillColor = Color.WHITE;
    }

    /**
     * Values starting with "#" are used as they are; other values are looked up in
     * ColorUtil.NAMES, and when absent or not found the default is returned.
     */
    private static String resolveColor(HashMap attMap,String name,String defaultColor)  {
        String color = (String)attMap.get(name);
        if(color!=null && !color.startsWith("#"))  {
            color = (String)ColorUtil.NAMES.get(color);
        }
        return color!=null?color:defaultColor;
    }

    private static void applyParagraphAttributes(Paragraph2 paragraph,ArrayList stack)  {
        HashMap attMap = mergeAttributes(stack);
        HashMap paraMap = new HashMap();
        paraMap.put("align",MapUtil.getObject(attMap,"align","left"));
        // text-align takes precedence over the align attribute; left is used when neither is
        // present.
        paraMap.put("align",MapUtil.getObject(attMap,"text-align",paraMap.get("align")));
        // margin-left wins over padding-left; both go through toLength, so "10pt" gives an indent
        // of "14.0".
        paraMap.put("indent",toLength(paragraph.document,attMap,"margin-left",toLength(paragraph.document,attMap,"padding-left","0")));
        // A heading level set on an h1 to h6 element's map overrides the paragraph's own
        // headingLevel.
        paraMap.put("heading",MapUtil.getObject(attMap,"heading",String.valueOf(paragraph.headingLevel)));
        paragraph.setAttMap(paraMap);
    }

    private static void applyTextAttributes(TextRun2 textRun,ArrayList stack,String baseUrl)  {
        HashMap attMap = mergeAttributes(stack);
        HashMap textMap = new HashMap();
        textMap.put("fontName",MapUtil.getObject(attMap,"font-family","").toString().trim());
        // Sizes below 10 are raised to 10, which also catches h6 headings (8) and small legacy
        // font sizes.
        int size = NumberUtil.toInt(toLength(textRun.document,attMap,"font-size",String.valueOf(14))) ;
        if(size<10)
            size = 10;
        textMap.put("fontSize",String.valueOf(size));
        textMap.put("backColor",resolveColor(attMap,"background-color",""));

        textMap.put("href",resolveUrl(MapUtil.getString(attMap,"href",""),baseUrl));
        // Links default to blue text and, below, are always underlined; plain text defaults to
        // black.
        textMap.put("fontColor",resolveColor(attMap,"color",(textMap.get("href").toString().length() > 0)?"#0000ff":"#000000"));

        textMap.put("valign",MapUtil.getObject(attMap,"vertical-align","bottom"));
        StringBuffer styles = new StringBuffer();
        if(MapUtil.getObject(attMap,"font-weight","").equals("bold")) {
            styles.append("bold");
        }
        // The text-italic, text-underline and text-strick keys are markers set by buildElement for
        // i, u and s tags; only their presence matters.
        if(MapUtil.getObject(attMap,"font-style","").equals("italic") || attMap.containsKey("text-italic")) {
            if(styles.length()>0) styles.append(",");
            styles.append("italic");
        }
        if(MapUtil.getObject(attMap,"text-decoration","").equals("underline") ||
           textMap.get("href").toString().length()>0 || attMap.containsKey("text-underline")) {
            if(styles.length()>0) styles.append(",");
            styles.append("underline");
        }
        if(MapUtil.getObject(attMap,"text-decoration","").equals("line-through") || attMap.containsKey("text-strick")) {
            if(styles.length()>0) styles.append(",");
            styles.append("throughline");
        }
        textMap.put("fontStyle",styles.toString());
        textRun.setAttMap(textMap);
    }

    private static String toLength(XDoc doc,HashMap attMap,String fieldName,String defaultValue)  {
        return toLength(doc,MapUtil.getString(attMap,fieldName,defaultValue));
    }

    /**
     * Returns the number as a double string: "12px" gives "12.0", "10pt" gives 14.0 through the
     * 1.4 point ratio, and "50%" of a 600-wide paper gives 50*600/100 = 300, hence "300.0".
     */
    private static String toLength(XDoc doc,String lengthStr)  {
        double ratio = 1;
        if(lengthStr.endsWith("pt")) //point
            ratio = 1.4D;
        // The percentage is converted with integer arithmetic first, so fractions of a unit are
        // dropped before the unit stripping below.
        if(lengthStr.endsWith("%"))
            lengthStr = String.valueOf(NumberUtil.toInt(lengthStr.substring(0,lengthStr.length()-1)) * doc.getPaper().width / 100);
        return String.valueOf(NumberUtil.toDouble(StringUtil.replaceEach(lengthStr,
                new String[]{"px","pt","%"},new String[]{"","",""}))*ratio);//px
    }

    //返回DocElement或List
    private static Object parseElement(XDoc doc,Element element,ArrayList stack,String baseUrl)
     {
        // Pushes this element's own attributes so builders see the full ancestor chain, then pops
        // it; changes buildElement makes to this map reach descendants only and are dropped with
        // it.
        HashMap attMap = collectAttributes(element);
        stack.add(attMap);
        Object node = buildElement(doc,element,stack,baseUrl);
        stack.remove(stack.size()-1);
        return node;
    }

    //返回DocElement或List
    private static Object buildElement(XDoc doc,Element element,ArrayList stack,String baseUrl) {
        // The top of the stack belongs to this element; tags such as b or h1 add keys to it so
        // that the children built later inherit them.
        HashMap attMap = (HashMap)stack.get(stack.size()-1);
        DocElement el = null;
        String tag = element.getName();
        if(tag.equals("img")) {
            ImageBox img = new ImageBox(doc);
            img.content = null;
            applyElementAttributes(img,stack,baseUrl);
            el = img;
        }
        else if(tag.equals("input"))   {
            ControlElement control = new ControlElement(doc);
            applyElementAttributes(control,stack,baseUrl);
            el = control;
        }
        else if(tag.equals("td") || tag.equals("th")) {
            TableCell2 cell = new TableCell2(doc);
            applyElementAttributes(cell,stack,baseUrl);
            el = cell;
        }
        else if(tag.equals("table")) {
            Table2 table = new Table2(doc);
            // Rows are taken from direct tr children, or from tbody rows when there are none;
            // other row groups are not read.
            List tr = element.selectNodes("tr");   //child
            if(tr.size()==0)
                tr = element.selectNodes("tbody/tr");
            int maxRow = tr.size(),
                maxCol = 0,r = 0,c = 0,i = 0;
            int[] rowHeights = new int[maxRow];
            int[] colWidths = new int[maxCol];
            List td;
            //明细行，计算行高、列宽
            TableCell2 cell;
            int[] newColWidths;
            // A cell's column index is the sum of the colSpans of the cells before it in the same
            // row, so a cell after a colspan=2 cell gets column 2.
            for(r=0;r<maxRow;r++) {
                td = ((Element)tr.get(r)).selectNodes("td|th");
                c = 0;
                for(i=0;i<td.size();i++) {
                    cell = (TableCell2)parseElement(doc,(Element)td.get(i),stack,baseUrl);
                    cell.sizeMode = "autoheight";
                    cell.row = r;
                    cell.col = c;
                    c += cell.colSpan;
                    table.children.add(cell);
                }
                // The column array grows to the widest row, with earlier maxima carried over.
                if(c>colWidths.length) {
                    newColWidths = new int[c];
                    System.arraycopy(colWidths,0,newColWidths,0,colWidths.length);
                    colWidths = newColWidths;
                }
            }
            // Each column takes the widest cell that starts in it and each row the tallest cell in
            // it; spanned cells count only for their first column.
            for(i=0;i<table.children.size();i++) {
                cell = (TableCell2)table.children.get(i);
                if(cell.col<colWidths.length && cell.width>colWidths[cell.col]) {
                    colWidths[cell.col] = cell.width;
                }
                if(cell.row<rowHeights.length && cell.height>rowHeights[cell.row]) {
                    rowHeights[cell.row] = cell.height;
                }
            }
            table.width = 0;
            applyElementAttributes(table,stack,baseUrl);
            table.fillColor = null;
            table.height = 0;
            StringBuffer heightBuf = new StringBuffer();
            for(r=0;r<rowHeights.length;r++) {
                if(r>0)  heightBuf.append(",");
                // Rows with no cell height default to 20 and columns with no width to 80; the
                // table height is the sum of its row heights.
                if(rowHeights[r] == 0) rowHeights[r] = 20;    //default
                heightBuf.append(rowHeights[r]);
                table.height += rowHeights[r];
            }
            table.rowHeights = heightBuf.toString();
            heightBuf.setLength(0);
            boolean isSame = true;
            // isSame remains true only when every column is exactly 80 or defaulted to 80, which
            // is treated as no widths given.
            for(c=0;c<colWidths.length;c++) {
                if(c>0) heightBuf.append(",");
                if(colWidths[c] == 0) colWidths[c] = 80;   //default
                else if(colWidths[c] != 80) isSame = false;
                heightBuf.append(colWidths[c]);
                table.width += colWidths[c];
            }
            // A table with no cells is given a single column.
            if(colWidths.length==0) {
                colWidths = new int[]{80};
                table.width = 80;
            }
            // Without given widths the paper width is shared equally with integer division: 600
            // over 3 columns gives "200,200,200".
            if(isSame) {  //set default width
                table.width = table.document.getPaper().width;
                int _colWidth = table.width / colWidths.length;
                heightBuf.setLength(0);
                for(c=0;c<colWidths.length;c++) {
                    if(c>0) heightBuf.append(",");
                    heightBuf.append(_colWidth);
                }
            }
            table.colWidths = heightBuf.toString();
            //table放入paragraph作为子集，从而与其他element区分开来
            Paragraph2 para = new Paragraph2(doc);
            // The table is wrapped in its own paragraph so parseChildren and parse treat it as a
            // paragraph and not as an inline shape.
            para.kind = 4;
            para.children.add(table);
            table.sizeMode = "autosize";
            table.autoSize();
            return para;
        }
        else if(isBlockElement(element))  {
            // An element with positive width and height becomes a fixed block; its children are
            // added after parseChildren below.
            Block block = new Block(doc);
            applyElementAttributes(block,stack,baseUrl);
            el = block;
        }
        else if(isBlockTag(element.getName()))         {
            Paragraph2 para = new Paragraph2(doc);
            para.kind = 4;
            // List items and lists get a bullet prefix; hr becomes a light gray bar as wide as the
            // paper and 4 high.
            if(tag.equals("li") || tag.equals("ul"))    {
                para.prefix = "\u25cf  ";
            }
            else if(tag.equals("hr"))   {
                Block block = new Block(doc);
                block.width = block.document.getPaper().width;
                block.height = 4;
                block.content = null;
                block.fillColor = Color.LIGHT_GRAY;
                para.children.add(block);
            }
            else if(tag.startsWith("h")) {
                // Heading sizes fall by 4 per level: h1 gives 28, h3 20 and h6 8; the level is
                // also stored so applyParagraphAttributes marks the paragraph.
                int level = NumberUtil.toInt(tag.substring(1),0);
                if(level>0) {
                    attMap.put("heading",String.valueOf(level));
                    attMap.put("font-size",String.valueOf(28-(level-1)*4));
                    attMap.put("font-weight","bold");
                }
            }
            el = para;
            applyParagraphAttributes(para,stack);
        }
        // Inline formatting tags create no element; they only add keys to this element's map,
        // which the text runs built in parseChildren pick up.
        if(tag.equals("strong") || tag.equals("b"))   {
            attMap.put("font-weight","bold");
        }
        else if(tag.equals("center")) {
            attMap.put("text-align","center");
        }
        else if(tag.equals("i") || tag.equals("em") || tag.equals("var")) {
            attMap.put("text-italic","");
        }
        else if(tag.equals("u")) {
            attMap.put("text-underline","");
        }
        else if(tag.equals("s")) {
            attMap.put("text-strick","");
        }
        else if(tag.equals("font")) {
            if(attMap.containsKey("size")) {
                String size = (String)attMap.get("size");
                // Only absolute sizes are used, taken as pixels: size="3" becomes 3.0 and is later
                // raised to 10; sizes with a sign are ignored.
                if(!size.startsWith("-") && !size.startsWith("+"))//relative
                    attMap.put("font-size",toLength(doc,attMap,"size","14"));
            }
            if(attMap.containsKey("face")) {
                attMap.put("font-family",MapUtil.getObject(attMap,"face",""));
            }
        }

        ArrayList elements = parseChildren(doc,element,stack,baseUrl);

        if(el!=null) {
            // A paragraph whose content is one single paragraph takes that paragraph's children
            // directly, so p in p does not nest.
            if(el instanceof Paragraph2 && elements.size()==1 && elements.get(0) instanceof Paragraph2) {   //p包含p，去除p
                el.children.addAll(((Paragraph2)elements.get(0)).children);
            }
            else
                el.children.addAll(elements);      //为有效block，添加children
            return el;
        }
        else  { //非block element，返回parse children的结果
            // A non-block element passes its content up: several paragraphs as the list, one
            // paragraph as its children list, nothing as null.
            if(elements.size()>1)
                return elements;
            else if(elements.size()==1)
                return ((Paragraph2)elements.get(0)).children;//避免多重paragraph
            else
                return null;
        }
    }

    /**
     * Turns raw text into display text: newlines become spaces, text from "<!" to the next ">" is
     * dropped, and entities are replaced.
     */
    private static String decodeEntities(String s)
     {

        StringBuffer sb = new StringBuffer();
        int iMax = s.length(),iEnd;
        char c = '\0';
        for (int i = 0; i < iMax;i++) {
            c = s.charAt(i);
            // Newlines become spaces.
            if( c=='\n' )
                sb.append(' ');
            else if(c=='<' && i+1<s.length() && s.charAt(i+1)=='!') {
                // With no closing ">" the "<" is skipped and the "!" and the rest of the text are
                // kept.
                iEnd = s.indexOf('>',i);
                if(iEnd>0)
                    i = iEnd;
            }
            else if(c=='&') {
                // The entity runs to the next ";" anywhere later, so "AT&T said; ok" reads "T
                // said" as a name, finds nothing and keeps the text unchanged.
                iEnd = s.indexOf(';',i);
                if(iEnd>0) {
                    String _entity = s.substring(i+1,iEnd);
                    if(ENTITIES==null) {
                        ENTITIES = new HashMap();
                        ENTITIES.put("lt", "<");
                        ENTITIES.put("gt", ">");
                        ENTITIES.put("nbsp",  " ");  //0x20
                        ENTITIES.put("quot", "\"");
                        ENTITIES.put("apos", "'");
                        ENTITIES.put("amp",  "&");
                        ENTITIES.put("copy",  "\u00a9");
                        ENTITIES.put("reg", "\u00ae");
                        ENTITIES.put("bull", "\u2022 ");
                    }
                    String entity = (String)ENTITIES.get(_entity);
                    // Numeric references become code points: "#65" and "#x41" both give "A"; named
                    // entities use the map, and unknown names are kept with their "&" and ";".
                    if(_entity.matches("#[0-9]+|#[xX][0-9a-fA-F]+"))
                        sb.appendCodePoint(_entity.charAt(1)=='x' || _entity.charAt(1)=='X' ?
                                Integer.parseInt(_entity.substring(2),16) : Integer.parseInt(_entity.substring(1)));
                    else if(entity!=null)
                        sb.append(entity);
                    else sb.append("&").append(_entity).append(";");
                    // Skips past the ";" so the entity text is not copied again.
                    i = iEnd;
                }
                else
                    sb.append("&");
            }
            else
                sb.append(c);
        }
        return sb.toString();

    }

    //每个子项一个paragraph，textrun为paragraph的一部分（子项）
    private static ArrayList parseChildren(XDoc doc,Element element,ArrayList stack,String baseUrl)
     {
        // Builds a list of paragraphs: inline content collects in the current paragraph, and each
        // nested paragraph closes it and starts a new one, keeping the document order.
        ArrayList elements = new ArrayList();
        Paragraph2 para = new Paragraph2(doc);
        para.kind = 4;
        elements.add(para);
        Node child;
        Object node;
        TextRun2 textRun;
        int i;
        for(Iterator it=element.nodeIterator();it.hasNext();) {
            child = (Node)it.next();
            if(child instanceof Text) {
                // Whitespace-only text nodes are dropped, and kept text is trimmed, so spaces
                // between adjacent inline elements are lost.
                if(child.getText().trim().length()>0) {
                    textRun = new TextRun2(doc);
                    textRun.text = decodeEntities(child.getText().trim());
                    applyTextAttributes(textRun,stack,baseUrl);
                    para.children.add(textRun);
                }
            }
            else if(child instanceof Element) {
                Element el = (Element)child;
                // Script and style elements are skipped with their whole content.
                if(!isVisibleTag(el)) //skip js or style
                   continue;
                node = parseElement(doc,el,stack,baseUrl);
                if(node!=null)
                {
                    if(node instanceof Paragraph2)  {
                        Paragraph2 childPara = (Paragraph2)node;
                        elements.add(node);
                        // Paragraphs nested inside the child paragraph are moved out into the flat
                        // list after it; i is stepped back because remove shifts the following
                        // items.
                        for(i=0;i<childPara.children.size();i++) {//p放入child paragraph集合中
                            if(childPara.children.get(i) instanceof Paragraph2)  {
                                elements.add(childPara.children.remove(i));
                                i--;
                            }
                        }
                        // Content after a block-level child goes into a fresh paragraph so it is
                        // not merged into the text before it.
                        para = new Paragraph2(doc);
                        para.kind = 4;
                        elements.add(para);
                    }
                    else if(node instanceof ArrayList) {
                        ArrayList subElements = (ArrayList)node;
                        if(subElements.size()>0)      {
                            // A list from a non-block child either holds paragraphs, which are
                            // appended as they are, or inline runs and blocks, which join the
                            // current paragraph.
                            if(subElements.get(0) instanceof Paragraph2)  {
                                elements.addAll(subElements);   //paragraph
                                para = new Paragraph2(doc);
                                para.kind = 4;
                                elements.add(para);
                            }
                            else
                                para.children.addAll(subElements);
                        }
                    }
                    else if(node instanceof Block)
                        para.children.add(node);   //block
                }
            }
        }
        // Empty paragraphs, such as the placeholders opened after each nested paragraph, are
        // removed; i is stepped back after each removal.
        for(i=0;i<elements.size();i++)  {
            if( ((Paragraph2)elements.get(i)).children.size()==0) {
                elements.remove(i);
                i--;
            }
        }
       // Every paragraph kept is given the attributes merged from the stack at this level, which
       // overwrites any set earlier by buildElement.
       for(i=0;i<elements.size();i++)  {
            applyParagraphAttributes((Paragraph2)elements.get(i),stack);
        }
        return elements;
    }

    /**
     * Compares the exact element name, so a name in another case is not skipped.
     */
    private static boolean isVisibleTag(Element element) {
        for(int i=0;i<SKIP_TAGS.length;i++) {
            if(element.getName().equals(SKIP_TAGS[i]))
                return false;
        }
        return true;
    }

    /**
     * Exact, case-sensitive match against BLOCK_TAGS.
     */
    private static boolean isBlockTag(String tag)
    {
        for(int i=0;i<BLOCK_TAGS.length;i++)
        {
            if(tag.equals(BLOCK_TAGS[i]))
                return true;
        }
        return false;
    }
}
