/*
 * Design-time element whose shape and painting are delegated to an ExtEle implementation chosen by
 * its xname attribute. Definitions are parsed once into the static extDefs list, either from the
 * doc.sextele property as an XML string or from the extele.xml configuration. Each definition
 * carries a name, caption, class name, parameter defaults and optional script. loadExtEle resolves
 * a name to a matching definition's class or script, then to a class of that name implementing
 * ExtEle, and otherwise to an ErrorEle. getAttMap overlays the element's own attributes on the
 * definition defaults.
 */
package com.ralritia;

import com.hg.util.HgConfig;
import com.hg.util.HgException;
import com.hg.util.SysMgr;
import com.hg.xdoc.ExtEle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.io.SAXReader;

/**
 * 扩展元件的设计对象代表
 */
public class ExtEleElement extends Block {
    /**
     * Loads with an empty name on first use. That can still leave null, because the class-name
     * fallback is skipped for an empty name, which is why autoSize checks the result.
     */
    public ExtEle getExtEle() {
        if (extEle == null)
            loadExtEle("");
        return extEle;
    }

    /**
     * Both copy paths use getAttMap, so a copy carries the definition defaults merged with this
     * element's own attributes.
     */
    protected DocElement createCopy(XDoc wd) {
        return new ExtEleElement(wd, getAttMap());
    }

    public Object clone() {
        return new ExtEleElement(document, getAttMap());
    }

    public ExtEleElement(XDoc wd, HashMap attr) {
        super(wd, attr);
    }

    public ExtEleElement(XDoc wd) {
        super(wd);
    }

    protected void init() {
        super.init();
        label = "xele";
    }

    public HashMap getAttMap() {
        if (defaultAttrs == null) {
            initDefaults();
        }

        // Own attributes are applied last and win. For example, a definition default color=red and
        // an element setting color=blue give blue.
        HashMap hsh = (HashMap) defaultAttrs.clone();
        hsh.putAll(super.getAttMap());
        return hsh;
    }

    public void setAttMap(HashMap attr) {
        // loadExtEle may rebuild defaultAttrs from a new definition, so the incoming attributes
        // are put back afterwards to survive the switch.
        super.setAttMap(attr);
        if (attr.containsKey("xname")) {
            loadExtEle(com.hg.util.MapUtil.getString(attr, "xname", ""));
        }
        if (defaultAttrs == null)
            initDefaults();
        defaultAttrs.putAll(attr);
    }

    private void initDefaults() {
        defaultAttrs = new HashMap();
        if (extDef != null) {
            for (int i = 0; i < extDef.params.size(); i++) {
                com.ralritia.ParamDef o = (ParamDef) extDef.params.get(i);
                defaultAttrs.put(o.key, o.value);
            }
            defaultAttrs.put("xname", extDef.name);
        }
    }

    // 扩展元件定义中的缺省属性及已设置的属性
    private HashMap defaultAttrs;

    public static ArrayList extDefs;

    private void loadExtEle(String ext) {
        // A name equal to the current definition's name keeps both the definition and the
        // implementation without reloading.
        if (extDef == null || !extDef.name.equals(ext)) {
            // a name without a definition drops the previous one and its implementation
            extDef = null;
            extEle = null;
            try {
                getExtDefs();
            } catch (HgException hex) {
                //扩展元件的定义加载不成功时记录错误
                com.hg.util.LogUtil.error(HgException.getStackTraceMsg(hex));
            }

            for (int i = 0; i < extDefs.size(); i++) {
                ExtEleDef d = (ExtEleDef) extDefs.get(i);
                if (d.toString().equals(ext)) {
                    extDef = d;
                    initDefaults();
                    // Any failure to load or construct the class becomes an ErrorEle carrying the
                    // message, so painting shows the error instead of throwing.
                    if (extDef.className.length() > 0) { // 有实现类时实例化,否则使用脚本
                        try {
                            extEle = (ExtEle) Class.forName(extDef.className).newInstance();
                            extEle.setEle(this);
                            break;
                        } catch (Throwable ex) {
                            extEle = new ErrorEle(ext + "实现类[" + extDef.className + "]实例化失败:" + ex.getMessage());
                            break;
                        }
                    } else {
                        extEle = new EleScript(extDef.script);
                        extEle.setEle(this);
                        break;
                    }

                }
            }

        }
        //如果没有找到定义
        if (extEle == null && ext.length() > 0) {
            try {
                // The class is loaded without initialising it and is checked against ExtEle before
                // instantiation. A class of another type therefore falls into the catch and yields
                // an ErrorEle.
                Class cls = Class.forName(ext, false, ExtEleElement.class.getClassLoader());
                if (!ExtEle.class.isAssignableFrom(cls)) {
                    throw new ClassCastException(ext);
                }
                extEle = (ExtEle) cls.newInstance();
                extEle.setEle(this);
            } catch (Throwable ex) {
                extEle = new ErrorEle("扩展元素[" + ext + "]不可识别");
            }
        }
    }

    protected Shape computeShape(Graphics2D g) { // 调用绘制对象的图形获取接口
        try {
            Shape sp = getExtEle().getShape(g);
            // The shape is enlarged so the padded inner area fills the whole element. For example,
            // width 100 with padding 10 scales x by 100/80 = 1.25, with scaling about the origin.
            if (sp != null && padding != 0) {
                AffineTransform at = new AffineTransform();
                at.scale(width / (double) (width - 2 * padding), height / (double) (height - 2 * padding));
                sp = at.createTransformedShape(sp);
            }
            // A null shape, or any throwable from the implementation, falls back to the block's
            // own shape.
            return sp == null ? super.computeShape(g) : sp;
        } catch (Throwable th) {
            return super.computeShape(g);
        }
    }

    protected void paintContent(Graphics2D g, Shape s) { // 调用绘制对象的绘制接口
        try {
            // The shared default stroke is set first so a stroke left by earlier painting does not
            // carry into the extension's drawing.
            g.setStroke(defaultStroke);
            getExtEle().paint(g);
        } catch (Throwable th) {
            //如果有错误,显示在图上;
            if (th.getMessage() != null) {
                g.setColor(Color.red);
                g.setFont(FontCache.getFont("", 0, 10.0F));
                g.drawString(th.getMessage(), 2, 12);
            }
        }
    }

    // 当前选定的扩展元件的实现对象和定义
    private ExtEle extEle;
    private ExtEleDef extDef;

    /**
     * Shared by every instance and reset on the graphics before each extension paints.
     */
    public static BasicStroke defaultStroke = new BasicStroke();

    public static ArrayList getExtDefs()
            throws HgException {
        if (extDefs == null) {
            loadExtDefs();
        }
        return extDefs;
    }

    /**
     * If the property string cannot be converted to bytes, conf stays null and parsing falls back
     * to the configuration file.
     */
    public static void loadExtDefs() {
        InputStream conf = null;
        if (SysMgr.getProperty("doc.sextele", "").length() > 0)
            try {
                //将xml字符串书写到stream中
                conf = new ByteArrayInputStream(com.hg.util.StringUtil.toBytes(SysMgr.getProperty("doc.sextele", "")));
            } catch (Exception ex) {
            }
        parseExtDefs(conf);
    }

    public static void parseExtDefs(InputStream extStream) {
        // The list is replaced before parsing. A read error therefore leaves it empty, or holding
        // only the definitions read before the error.
        extDefs = new ArrayList();
        SAXReader reader = new SAXReader();
        org.dom4j.Document doc;
        try {
            // 不解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = reader.read(extStream != null ? extStream : HgConfig.getConfIn("doc.extele", "extele.xml"));
            List eles = doc.getRootElement().selectNodes("extele");
            for (int i = 0; i < eles.size(); i++) {
                org.dom4j.Element vnode = (org.dom4j.Element) eles.get(i);
                ExtEleDef v = new ExtEleDef();
                v.name = vnode.attributeValue("name", "");
                // Caption defaults to the name, class to an empty string (meaning use the script),
                // and each attribute's inputType to text.
                v.caption = vnode.attributeValue("caption", v.name);
                v.className = vnode.attributeValue("class", "");
                v.params = new ArrayList();

                List atts = vnode.selectNodes("attribute");
                for (int j = 0; j < atts.size(); j++) {
                    HashMap att = ShapeParser.readAttributes(((org.dom4j.Element) atts.get(j)));
                    ParamDef att1 = new ParamDef();
                    att1.key = com.hg.util.MapUtil.getString(att, "name", "");
                    att1.caption = com.hg.util.MapUtil.getString(att, "caption", "");
                    att1.value = com.hg.util.MapUtil.getString(att, "value", "");
                    att1.kind = com.hg.util.MapUtil.getString(att, "inputType", "text");
                    att1.note = com.hg.util.MapUtil.getString(att, "option", "");
                    v.params.add(att1);
                }

                org.dom4j.Node scptn = vnode.selectSingleNode("script");
                if (scptn != null) {
                    v.script = scptn.getText();
                }
                extDefs.add(v);
            }
        } catch (Exception ex) {
            com.hg.util.LogUtil.error("读取扩展元件配置文件错误:" + ex.getMessage());
        }

    }

    //没有容器子元素且扩展元件给出首选尺寸时,按首选尺寸设定大小
    public void autoSize() {
        // Only ContainerElement children block auto sizing; other children do not count.
        boolean child = false;
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof ContainerElement) {
                child = true;
                break;
            }
        }
        if (getExtEle() != null) {
            Dimension dim = getExtEle().getPreferredSize();
            // The preferred size applies only when at least one dimension is non-zero, sizeMode is
            // autosize and the element is not fixed. A preferred 0×0 goes to the block's own
            // sizing.
            if (!child && (dim.width != 0 || dim.height != 0) && sizeMode.equals("autosize") && !isFixedSize(this)) {
                width = dim.width;
                height = dim.height;
            } else {
                super.autoSize();
            }
        } else
            super.autoSize();
    }

    public void printText(Graphics2D g, Rectangle2D r, String text) {
        // The rectangle is mapped through the current graphics transform so the tooltip area lines
        // up with where the text was drawn.
        document.print.toolTips.add(new com.hg.swing.ToolTipArea(text, g.getTransform().createTransformedShape(r)));
    }

}
