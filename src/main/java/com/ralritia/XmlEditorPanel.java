/*
 * Shows the reference XML of an XDoc (doc.xdata) as a tree in a vertical split, with an address
 * bar on top and the tree, an editing toolbar and a drag-type toolbar below. Toolbar actions
 * import, export, add, edit and delete nodes by changing the dom4j document in place, then reload
 * the affected tree nodes so the view matches it. The lock toggle gates the editing actions and
 * the tree's own editing. createComponent turns a dragged token into a report component, picked by
 * the token's prefix and the chosen drag type. doc must be set by setDocument or createComponent
 * before any editing call, since each one reads doc.xdata.
 */
package com.ralritia;

import com.hg.sql.SqlColumn;
import com.hg.swing.Dialogs;
import com.hg.swing.ExtensionFilter;
import com.hg.swing.QueryDialog;
import com.hg.swing.Resource;
import com.hg.swing.xmltree.AttributeItem;
import com.hg.swing.xmltree.ElementItem;
import com.hg.swing.xmltree.TreePanel;
import com.hg.swing.xmltree.XmlFieldExtractor;
import com.hg.swing.xmltree.XmlLeafNode;
import com.hg.swing.xmltree.XmlTree;
import com.hg.swing.xmltree.XmlTreeListener;
import com.hg.swing.xmltree.XmlTreeNode;
import com.hg.util.LibraryLoader;
import com.hg.util.NumberUtil;
import com.hg.util.StringUtil;
import com.hg.util.UrlUtil;
import com.hg.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * XML编辑器面板
 */

public class XmlEditorPanel extends JSplitPane implements XmlTreeListener {

    public TreePanel treePanel;
    /**
     * One toggle per drag type, all in one ButtonGroup so at most one is selected; each button's
     * name holds the type key that getSelectedType returns.
     */
    private JToggleButton[] typeButtons;
    private DocDesigner owner;
    private JToggleButton rectButton;
    private JToggleButton lockButton;
    /**
     * These keys are both the ActionMap keys and each XmlAction's NAME value, which
     * XmlAction.actionPerformed compares to decide what to run.
     */
    private static final String IMPORT = "imp";
    private static final String EXPORT = "exp";
    private static final String LOCK = "lock";
    private static final String ADD_ELEMENT = "addEle";
    private static final String ADD_ATTRIBUTE = "addAtt";
    private static final String EDIT = "edit";
    private static final String DELETE = "delete";
    /**
     * Created lazily by getAddressBar, so getAddress and setAddress work only after that method
     * has run; the constructor runs it.
     */
    private javax.swing.JTextArea addressField;
    /**
     * Holds only the address bar; the constructor's local toolbars share this name and shadow it,
     * so this stays null until getAddressBar fills it.
     */
    private JToolBar toolBar;
    /**
     * When true, choosing an address also asks whether to import it; resetAddressBar turns it back
     * on.
     */
    private boolean promptImport = true;
    /**
     * Last export path, also used as the file chooser's starting location for the next export.
     */
    private String xmlPath;
    /**
     * One dialog is reused for creating, adding and editing both elements and attributes; its
     * confirmed, saved and value fields are read right after each show call.
     */
    private NodeEditDialog elementDialog;
    public XDoc doc;
    private XmlSelectDialog referenceDialog;

    public String getAddress() {
        return addressField.getText();
    }

    public void setAddress(String address) {
        this.addressField.setText(address);
    }

    public boolean isEditable() {
        return !lockButton.isSelected();
    }

    /**
     * Only the four editing actions are switched; import, export and lock stay usable so a locked
     * panel can still load data and be unlocked.
     */
    public void setEditable(boolean editable) {
        // The lock button is selected when editing is off, so its state is always the inverse of
        // editable.
        lockButton.setSelected(!editable);
        String[] actions = {ADD_ELEMENT, ADD_ATTRIBUTE, EDIT, DELETE};
        ActionMap am = getActionMap();
        for (int i = 0; i < actions.length; i++) {
            Action a = am.get(actions[i]);
            a.setEnabled(editable);
        }
        treePanel.setEditable(editable);
    }

    /**
     * Builds the actions first, because the toolbars and the lock button get their buttons from
     * the ActionMap; ends locked through setEditable(false).
     */
    public XmlEditorPanel(DocDesigner owner) {
        super(JSplitPane.VERTICAL_SPLIT);
        this.owner = owner;
        setBorder(BorderFactory.createEmptyBorder());
        setOneTouchExpandable(true);

        // Each row is key, tooltip text and icon name, in that order, matching the XmlAction
        // constructor's arguments.
        String actions[][] = {{IMPORT, "导入参考", "imp"}, {EXPORT, "导出参考", "exp"}, {LOCK, "锁定编辑", "lock"},
                              {ADD_ELEMENT, "添加元素...", "xmlele"}, {ADD_ATTRIBUTE, "添加属性...", "xmlatt"}, {EDIT, "编辑...", "edit"},
                              {DELETE, "删除", "delete"}};
        ActionMap am = getActionMap();
        for (int i = 0; i < actions.length; i++) {
            am.put(actions[i][0], new XmlAction(this, actions[i][0], actions[i][1], actions[i][2]));
        }

        NamedToolBar toolBar = new NamedToolBar("XML工具条");
        toolBar.add(am.get(IMPORT));
        toolBar.add(am.get(EXPORT));
        toolBar.addSeparator();
        // A JToggleButton built straight from an Action shows the Action's NAME, which here is the
        // short key, so the text is cleared to show the icon alone.
        lockButton = new JToggleButton(am.get(LOCK));
        lockButton.setText("");
        toolBar.add(lockButton);
        toolBar.add(am.get(ADD_ELEMENT));
        toolBar.add(am.get(ADD_ATTRIBUTE));
        toolBar.add(am.get(EDIT));
        toolBar.add(am.get(DELETE));

        JPanel p = new JPanel(new BorderLayout());
        p.add(toolBar, BorderLayout.NORTH);
        treePanel = new TreePanel();
        treePanel.setEditable(true);
        treePanel.listener = this;
        p.add(treePanel, BorderLayout.CENTER);

        // Rows with three entries get an icon plus tooltip; two-entry rows (the aggregate types)
        // get a text label instead, as the loop below checks by length.
        String[][] types = {{"guide", "向导", "guide"}, {"list", "列表", "table"}, {"txt", "值", "xval"}, {"name", "名称", "xname"},
                            {"ml", "HTML/XDOC标记语言", "html"}, {"barcode", "条形码", "barcode"}, {"stxt", "图形文本", "text"},
                            {"input", "输入项", "textfield"}, {"count", "计数"}, {"discount", "唯一计数"}, {"sum", "求和"}, {"avg", "平均"},
                            {"max", "最大"}, {"min", "最小"}, {"strsum", "合并串"}, {"disstrsum", "合并唯一串"}};
        toolBar = new NamedToolBar("拖拽类型");
        // Rect mode starts from the stored "xdataInRect" preference, false if unset.
        rectButton = new JToggleButton(Resource.getIcon("rectangle"), ConfigStore.getBoolean("xdataInRect", false));
        rectButton.setToolTipText("放入方框，对值、名称和统计项有效");
        toolBar.add(rectButton);
        toolBar.addSeparator();
        ButtonGroup bg = new ButtonGroup();
        typeButtons = new JToggleButton[types.length];
        for (int i = 0; i < types.length; i++) {
            JToggleButton button = new JToggleButton();
            typeButtons[i] = button;
            if (types[i].length == 3) {
                button.setIcon(Resource.getIcon(types[i][2]));
                button.setToolTipText(types[i][1]);
            } else {
                button.setText(types[i][1]);
            }
            // Index 2 is "txt", so plain value is the default drag type.
            button.setSelected(i == 2);
            button.setName(types[i][0]);
            bg.add(button);
            toolBar.add(button);
        }
        p.add(toolBar, BorderLayout.SOUTH);

        setTopComponent(getAddressBar());
        setBottomComponent(p);
        setEditable(false);
    }

    public boolean isRectMode() {
        return rectButton.isSelected();
    }

    /**
     * getAddressBar returns the cached bar, so this puts the same bar and text field back on top
     * rather than building new ones.
     */
    public void resetAddressBar() {
        setTopComponent(getAddressBar());
        promptImport = true;
    }

    /**
     * Falls back to "list" when no button is selected; in normal use the ButtonGroup always has
     * one selected, starting with "txt".
     */
    public String getSelectedType() {
        for (int i = 0; i < typeButtons.length; i++) {
            if (typeButtons[i].isSelected()) {
                return typeButtons[i].getName();
            }
        }
        return "list";
    }

    public void setPromptImport(boolean promptImport) {
        this.promptImport = promptImport;
    }

    public JToolBar getAddressBar() {
        if (toolBar == null) {
            toolBar = new JToolBar();
            toolBar.setRollover(true);
            toolBar.setFloatable(false);
            toolBar.setLayout(new BorderLayout());
            toolBar.add(new JLabel("地址:"), BorderLayout.WEST);
            addressField = new javax.swing.JTextArea();
            addressField.setLineWrap(true);
            JScrollPane sp = new JScrollPane(addressField);
            toolBar.add(sp, BorderLayout.CENTER);
            JButton impButton = new JButton(Resource.getIcon("open"));
            impButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    importXml();
                }
            });
            toolBar.add(impButton, BorderLayout.EAST);
        }
        return toolBar;
    }

    /**
     * Does nothing when askText returns null; otherwise the address is stored first, so the
     * importer can read it from the field.
     */
    protected void importXml() {
        String url = askText();
        if (url != null) {
            addressField.setText(url);
            // With promptImport off, only the address is updated and no import runs.
            if (promptImport && JOptionPane.showConfirmDialog(this, "是否导入参考XML?", "导入", JOptionPane.YES_NO_OPTION)
                    == JOptionPane.YES_OPTION) {
                XdocImporter.importFile(this);
            }
        }
    }

    /**
     * hasData shows a "no data" message and stops the export when there is no document.
     */
    protected void exportXml() {
        if (hasData()) {
            // 输出文件的扩展名为xml
            JFileChooser fc = new JFileChooser(xmlPath);            
            fc.setDialogTitle("导出参考XML");            
            FileFilter[] ff = new ExtensionFilter[]{new ExtensionFilter("xml", "xml")};
            fc.setFileFilter(ff[0]);
            int val = fc.showSaveDialog(this);
            if (val == JFileChooser.APPROVE_OPTION) {
                xmlPath = fc.getSelectedFile().getPath();
                // A name typed without the extension, such as "ref", is saved as "ref.xml"; the
                // check ignores case, so "REF.XML" is kept as is.
                if(!xmlPath.toLowerCase().endsWith(".xml")) {
                	xmlPath += ".xml";
                }
                OutputStream os = null;
                try {
                    OutputFormat format = OutputFormat.createPrettyPrint();
                    // not trim
                    format.setTrimText(false);
                    os = new FileOutputStream(xmlPath);
                    XMLWriter writer = new XMLWriter(os, format); 
                    // The root element is passed to XmlUtil.trimText before writing, so this runs
                    // on the live document and not on a copy.
                    XmlUtil.trimText(doc.xdata.getRootElement());
                    writer.write(doc.xdata);
                    writer.close();
                } catch (Exception e) {
                    Dialogs.showError(e);
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts a new empty document in doc.xdata before asking for the root, and sets it back to null
     * on cancel, so a cancelled dialog leaves no empty document behind and hasData stays false.
     */
    private Element createDocument() {
        doc.xdata = DocumentHelper.createDocument();
        getElementDialog().showDialog("元素", false);
        if (getElementDialog().confirmed) {
            Element e = doc.xdata.addElement(getElementDialog().getValue("name"));
            String value = getElementDialog().getValue("value");
            // An empty value adds no text node, so a root entered with a name only has no text.
            if (value.length() > 0) {
                e.setText(value);
            }
            refreshTree();
            // Row 0 is the new root, so selecting it makes it the parent for the next add.
            treePanel.tree.setSelectionRow(0);
            return doc.xdata.getRootElement();
        } else {
            doc.xdata = null;
            return null;
        }
    }

    private NodeEditDialog getElementDialog() {
        if (elementDialog == null) {
            elementDialog = new NodeEditDialog();
            elementDialog.setLocationRelativeTo(this);
        }
        return elementDialog;
    }

    /**
     * With no document the first element becomes the root and no loop runs; otherwise children go
     * under the selected element, or under the owner of a selected attribute.
     */
    protected void addElement() {
        if (doc.xdata == null) {
            createDocument();
        } else {
            Element parent = getSelectedElement();
            if (parent != null) {
                boolean b = true;
                // b forces one pass; later passes run only while the dialog's saved flag is set,
                // so several children can be added in one go, and the loop ends when a pass leaves
                // saved false.
                while (b || getElementDialog().saved) {
                    b = false;
                    getElementDialog().showNew("元素");
                    if (getElementDialog().confirmed) {
                        Element e = parent.addElement(getElementDialog().getValue("name"));
                        String value = getElementDialog().getValue("value");
                        if (value.length() > 0) {
                            e.setText(value);
                        }
                    }
                }
            }
            // Runs even when no parent was found, so the tree is refreshed after the dialog either
            // way.
            refreshSelected();
        }
    }

    private void refreshSelected() {
        if (treePanel.tree.getSelectionPath() != null) {
            TreePath selection = treePanel.tree.getSelectionPath();
            Object obj = selection.getLastPathComponent();
            // A leaf node cannot hold new children, so its parent path is reloaded and expanded
            // instead; for example, after adding beside a selected attribute, its owning element
            // is reloaded.
            if (obj instanceof XmlLeafNode) {
                selection = selection.getParentPath();
                obj = selection.getLastPathComponent();
            }
            try {
                XmlTreeNode node = (XmlTreeNode) obj;
                node.reload();
                treePanel.tree.expandPath(selection);
                treePanel.tree.updateUI();
            } catch (Exception e) {
                Dialogs.showError(e);
            }
        }
    }

    /**
     * With no document, the root is created first and attributes go on it; if that is cancelled,
     * parent is null and nothing more happens.
     */
    protected void addAttribute() {
        Element parent;
        if (doc.xdata == null) {
            parent = createDocument();
        } else {
            parent = getSelectedElement();
        }
        if (parent != null) {
            boolean b = true;
            while (b || getElementDialog().saved) {
                b = false;
                getElementDialog().showNew("属性");
                if (getElementDialog().confirmed) {
                    // Added through dom4j's addAttribute on the parent element, with the dialog's
                    // name and value.
                    parent.addAttribute(getElementDialog().getValue("name"), getElementDialog().getValue("value"));
                }
            }
            refreshSelected();
        }
    }

    private boolean hasData() {
        if (doc.xdata == null) {
            Dialogs.showMessage(this, "没有数据");
            return false;
        }
        return true;
    }

    /**
     * Paths are handled in selection order; if one of them is the root (no parent path), the whole
     * document is dropped and the method returns, with any removals already done kept in the
     * discarded document.
     */
    protected void deleteSelected() {
        if (hasData()) {
            TreePath[] selections = treePanel.tree.getSelectionPaths();
            if (selections != null && selections.length > 0) {
                if (JOptionPane.showConfirmDialog(this, "确实要删除吗?", "删除", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    if (selections != null) {
                        try {
                            for (int i = 0; i < selections.length; i++) {
                                TreePath parentPath = selections[i].getParentPath();
                                if (parentPath == null) {
                                    doc.xdata = null;
                                    refreshTree();
                                    return;
                                }
                                XmlTreeNode node = (XmlTreeNode) selections[i].getLastPathComponent();
                                Object userObject = node.getUserObject();
                                // Any user object that is not an ElementItem is taken as an
                                // AttributeItem and removed from its owning element.
                                if (userObject instanceof ElementItem) {
                                    ((ElementItem) userObject).element.getParent().remove(((ElementItem) userObject).element);
                                } else {
                                    ((AttributeItem) userObject).attribute.getParent().remove(((AttributeItem) userObject).attribute);
                                }
                                XmlTreeNode parent = (XmlTreeNode) parentPath.getLastPathComponent();
                                // The parent tree node is reloaded after each removal so its child
                                // list no longer has the deleted node.
                                parent.reload();
                            }
                        } catch (Exception e) {
                            Dialogs.showError(this, e);
                        }
                        treePanel.tree.updateUI();
                    }
                }
            }
        }
    }

    /**
     * With no selection this edits the root's item, as getSelectedUserObject falls back to it.
     */
    protected void editSelected() {
        if (hasData()) {
            Object userObject = getSelectedUserObject();
            if (userObject instanceof ElementItem) {
                getElementDialog().editNode(((ElementItem) userObject).element);
            } else {
                getElementDialog().editNode(((AttributeItem) userObject).attribute);
            }
            // The tree is reloaded only when the edit was confirmed; a cancelled edit leaves the
            // view as it was.
            if (getElementDialog().confirmed) {
                refreshSelected();
            }
        }
    }

    /**
     * Falls back to the model root's user object when nothing is selected, so callers always get
     * an item.
     */
    private Object getSelectedUserObject() {
        TreePath selection = treePanel.tree.getSelectionPath();
        Object userObject;
        if (selection == null) {
            userObject = ((XmlTreeNode) treePanel.tree.getModel().getRoot()).getUserObject();
        } else {
            XmlTreeNode node = (XmlTreeNode) selection.getLastPathComponent();
            userObject = node.getUserObject();
        }
        return userObject;
    }

    private Element getSelectedElement() {
        Object userObject = getSelectedUserObject();
        Element parent;
        if (userObject instanceof ElementItem) {
            parent = ((ElementItem) userObject).element;
        } else {
            TreePath selection = treePanel.tree.getSelectionPath();
            // Reads the selection path again, which holds here because the fallback with no
            // selection returns the root's item.
            XmlTreeNode node = (XmlTreeNode) selection.getPathComponent(selection.getPathCount() - 2);
            Object o = node.getUserObject();
            parent = ((ElementItem) o).element;
        }
        return parent;
    }

    /**
     * True only when rect mode is off and the type is "txt", "name" or one of the aggregate types
     * (count through disstrsum).
     */
    public boolean isPlainValue() {
        String type = getSelectedType();
        return !rectButton.isSelected() && !type.equals("guide") && !type.equals("list") && !type.equals("ml")
                && !type.equals("barcode") && !type.equals("input") && !type.equals("stxt");
    }

    /**
     * Only the first node the XPath matches is checked; a pair of single quotes in the XPath is
     * turned into one quote for the lookup, while the unchanged XPath goes into the href
     * expression.
     */
    private static void applyLinkBinding(ElementPanel panel, String xpath) {
        List<Node> nodes;
        if (xpath.indexOf("''") >= 0) {
            nodes = panel.model.document.xdata.selectNodes(StringUtil.replace(xpath, "''", "'"));
        } else {
            nodes = panel.model.document.xdata.selectNodes(xpath);
        }
        if (nodes.size() > 0) {
            Node node = nodes.get(0);
            // An <a> element gets an href made of its own href's base prefix and an expression
            // reading /@href at render time.
            if (node instanceof Element && ((Element) node).getName().equals("a")) {
                panel.model.setAttribute("href", resolveUrlPrefix(((Element) node).attributeValue("href", ""),
                        panel.model.document.xdataUrl)
                        + "{%xv('" + xpath + "/@href')%}");
            }
            String text = node.getText();
            // Runs after the <a> check, so when the node's text is also a URL, this href replaces
            // the one set above.
            if (StringUtil.isUrl(text)) {
                panel.model.setAttribute("href", resolveUrlPrefix(text, panel.model.document.xdataUrl)
                        + "{%xv('" + xpath + "')%}");
            }
        }
    }

    /**
     * The prefix checks run in a fixed order and each branch returns, so a token is matched by the
     * first prefix it starts with; anything left becomes a plain ElementPanel.
     */
    public ElementPanel createComponent(XDoc doc, String token, Point p) {
        this.doc = doc;
        // A token starting with "from " is kept as SQL for a data source with empty url and
        // driver, shown as a list whose text is the current row's value.
        if (token.startsWith("from ")) {
            // 数据源
            DataSource ds = new DataSource(doc);
            ds.url = "";
            ds.driver = "";
            ds.sql = token;
            ListEditor editor = new ListEditor(owner, ds);
            editor.setText("{%xv()%}");
            return editor;
        }
        if (token.startsWith("stxt:")) {
            // 图形文本
            ElementPanel panel;
            panel = new ShapeTextEle(owner, doc);
            // After "stxt:" the token is a full "{%xv('...')%}" expression; substring(6, length -
            // 4) cuts the "{%xv('" head and the "')%}" tail, so "{%xv('/a/b')%}" gives "/a/b".
            String xpath = token.substring(5);
            ((ShapeTextData) panel.model).text = xpath;
            applyLinkBinding(panel, xpath.substring(6, xpath.length() - 4));
            return panel;
        }
        if (token.startsWith("barcode:")) {
            BarcodeEle panel = new BarcodeEle(owner, doc);
            String xpath = token.substring(8);
            // The symbology depends on whether the "zxing" library is available, QRCode if so and
            // Code128 if not.
            panel.setProperty("type", LibraryLoader.isAvailable("zxing") ? "QRCode" : "Code128");
            panel.setProperty("value", xpath);
            applyLinkBinding(panel, xpath.substring(6, xpath.length() - 4));
            return panel;
        }
        if (token.startsWith("input:")) {
            ControlElement ce = new ControlElement(doc);
            ce.id = token.substring(6);
            FormFieldPanel panel = new FormFieldPanel(owner, ce);
            return panel;
        }
        // Opens a query dialog and then the document wizard, and returns null, so the caller gets
        // no component for a guide token.
        if (token.startsWith("guide:")) {
            String xpath = token.substring(6);
            // HTML table paths are pointed at their rows: ".../table" gets "/tbody/tr" and
            // ".../table/tbody" gets "/tr", so those paths no longer end in "/table".
            if (xpath.startsWith("/html")) {
                if (xpath.endsWith("/table")) {
                    xpath += "/tbody/tr";
                } else if (xpath.endsWith("/table/tbody")) {
                    xpath += "/tr";
                }
            }

            ArrayList fields = null;
            String sql;
            QueryDialog dlg = new QueryDialog(null);
            // Cells of an /xdoc table carry a col attribute; the highest one sets the column
            // count, starting at 1, and col values that are not numbers count as 0.
            if (xpath.startsWith("/xdoc") && xpath.endsWith("/table")) {
                List colNodes = doc.xdata.selectNodes(xpath + "/*/@col");
                int maxCol = 1;
                for (int i = 0; i < colNodes.size(); i++) {
                    if (NumberUtil.toInt(((Node) colNodes.get(i)).getText(), 0) > maxCol) {
                        maxCol = NumberUtil.toInt(((Node) colNodes.get(i)).getText(), 0);
                    }
                }
                // crosstab
                StringBuffer sb = new StringBuffer("(select ");
                fields = new ArrayList();
                for (int i = 0; i < maxCol; i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    // For maxCol 2 this builds c1 and c2, each the max over a row of the cell text
                    // whose col is 1 or 2, with a missing col taken as 1.
                    sb.append("max(decode(nvl(xv('./@col'),1),").append(i + 1).append(",trim(xv()))) c").append(i + 1);
                    fields.add(new com.hg.data.Field("c" + (i + 1)));
                }
                // Rows are grouped by the cells' row attribute and ordered by it as a number, so
                // row "10" sorts after row "2".
                sb.append(" from xs('").append(xpath).append("/*') group by xv('./@row') order by to_int(xv('./@row')))");
                sql = sb.toString();
                dlg.setQuery(sql, fields);
            } else {
                sql = "xs('" + xpath + "')";
                // For any other path, the query reads the matched nodes and the fields come from
                // the first node the path selects.
                dlg.setQuery(sql, XmlFieldExtractor.fieldsOf(doc.xdata.selectSingleNode(xpath)));
            }
            dlg.criterionPanel.setVisible(false);
            dlg.setVisible(true);
            if (dlg.confirmed) {
                String text = dlg.getResult();
                new DocWizardDialog(owner).showForComponent(this.doc, text, p);
            }
            return null;
        }
        ElementPanel panel = new ElementPanel(owner, doc);
        panel.setText(token);
        // "{%xv" tokens are XPath bindings; the checks below may swap the plain panel for an HTML
        // or image element.
        if (token.startsWith("{%xv")) {
            // xpath
            if (token.endsWith("true)%}")) {
                // raw html
                panel = new HtmlEle(owner, doc);
                String format = "html";
                // Paths under /xdoc are marked as xdoc markup, all others as html.
                if (token.startsWith("{%xv('/xdoc")) { // 是否以/xdoc开头
                    format = "xdoc";
                }
                ((ElementData) panel.model).format = format;
                ((ElementData) panel.model).kind = "content";
                panel.setText("");
                ((ElementData) panel.model).expression = token;
            } else {
                // Same cut as for stxt, so "{%xv('/r/a')%}" gives "/r/a".
                String xpath = token.substring(6, token.length() - 4);
                List<Node> nodes;
                if (xpath.indexOf("''") >= 0) {
                    // filter condition, as place holder of '
                    nodes = doc.xdata.selectNodes(StringUtil.replace(xpath, "''", "'"));
                } else {
                    nodes = doc.xdata.selectNodes(xpath);
                }
                if (nodes.size() > 0) {
                    Node node = nodes.get(0);
                    // Element names are checked before the text; an <img> replaces the panel, and
                    // a relative src gets the XML's base path only for /html paths.
                    if (node instanceof Element) {
                        String nodeName = ((Element) node).getName();
                        if (nodeName.equals("a")) {
                            panel.model.setAttribute("href", resolveUrlPrefix(((Element) node).attributeValue("href",
                                    ""), doc.xdataUrl) + "{%xv('" + xpath + "/@href')%}");
                        } else if (nodeName.equals("img")) {
                            panel = new ImgEle(owner, doc);
                            panel.model.setAttribute("src", (xpath.startsWith("/html") ? resolveUrlPrefix(((Element) node)
                                    .attributeValue("src", ""), doc.xdataUrl) : "") + "{%xv('" + xpath + "/@src')%}");
                        }
                    }
                    // This text check runs last and can replace the panel again, dropping an href
                    // set above, when the text looks like an image URL.
                    String text = node.getText();
                    if (StringUtil.isImageUrl(text)) {
                        panel = new ImgEle(owner, doc);
                        panel.model.setAttribute("src", (xpath.startsWith("/html") ? resolveUrlPrefix(text, doc.xdataUrl) : "")
                                + "{%xv('" + xpath + "')%}");
                    } else if (StringUtil.isUrl(text)) {
                        // A plain URL in the text binds href directly, with no base-path prefix.
                        panel.model.setAttribute("href", "{%xv('" + xpath + "')%}");
                    }
                }
            }
        }
        return panel;
    }

    // relative links get the base of the xml address as prefix
    private static String resolveUrlPrefix(String url, String baseUrl) {
        // Returns only the base of the XML address for a relative url, and an empty string for any
        // url starting with "http"; callers then add the xv expression after it.
        return !url.startsWith("http") ? UrlUtil.basePath(baseUrl) : "";
    }

    public void setDocument(XDoc xdoc) {
        this.doc = xdoc;
        // The address field shows the document's data address, replacing anything typed there.
        addressField.setText(xdoc.xdataUrl);
        refreshTree();
    }

    protected void refreshTree() {
        Action a = getActionMap().get(EXPORT);
        // Export is enabled only while a document exists.
        a.setEnabled(doc.xdata != null);
        if (doc.xdata != null) {
            treePanel.setRoot(doc.xdata.getRootElement());
            TreeHelper.install(treePanel.tree);
            // Delete is bound on the tree too, so pressing Delete in the tree runs the same action
            // as the toolbar button.
            treePanel.tree.getActionMap().put(DELETE, getActionMap().get(DELETE));
            treePanel.tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), DELETE);
            treePanel.tree.setDragEnabled(true);
            // Dragging tree nodes goes through XmlTransferHandler, which is how nodes reach the
            // document as the tokens createComponent reads.
            treePanel.tree.setTransferHandler(new XmlTransferHandler());
            treePanel.tree.addMouseListener(new MouseListener() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A left double-click edits only when the panel is unlocked and the click hits
                    // a node, not empty tree space.
                    if (e.getButton() == 1 && e.getClickCount() == 2 && isEditable()) {
                        TreePath tp = treePanel.tree.getPathForLocation(e.getX(), e.getY());
                        if (tp != null) {
                            editSelected();
                        }
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                }

                @Override
                public void mouseExited(MouseEvent e) {
                }

                @Override
                public void mousePressed(MouseEvent e) {
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                }
            });
        } else {
            treePanel.setRoot((Element) null);
        }
        // The tree becomes editable only when there is a document and the lock is off.
        treePanel.setEditable(doc.xdata != null && isEditable());
    }

    /**
     * Builds one column per attribute and child element of the first node the XPath matches; the
     * result is empty if there is no document or no match.
     */
    public ArrayList collectFields(String xpath) {
        ArrayList list = new ArrayList();
        if (doc.xdata != null) {
            Node node = doc.xdata.selectSingleNode(xpath);
            if (node != null) {
                if (node instanceof Element) {
                    Element e = (Element) node;
                    String s = "";
                    List as = e.attributes();
                    for (int i = 0; i < as.size(); i++) {
                        String attName = ((Attribute) as.get(i)).getName();
                        // Attribute columns use "/@name" as the path and the bare name as the
                        // "ALISE" property.
                        SqlColumn n = new SqlColumn("/@" + attName, 12);
                        n.properties.put("ALISE", attName);
                        list.add(n);
                    }
                    List el = e.elements();
                    int id = 0;
                    int seq = 0;
                    for (int i = 0; i < el.size(); i++) {
                        String nodeName = ((Element) el.get(i)).getName();
                        boolean multi = false;
                        int count = 0;
                        // Stops counting at the second match, since it only needs to know whether
                        // the child name repeats.
                        for (int j = 0; j < el.size(); j++) {
                            if (((Element) el.get(j)).getName().equals(nodeName)) {
                                count++;
                                if (count > 1) {
                                    multi = true;
                                    break;
                                }
                            }
                        }
                        int subIdx = 0;
                        if (multi) {
                            subIdx = 1;
                            // Repeated names get a one-based index by order; children a, b, a give
                            // "/a[1]" as a_1, "/b" as b, and "/a[2]" as a_2.
                            for (int j = 0; j < i; j++) {
                                if (((Element) el.get(j)).getName().equals(nodeName)) {
                                    subIdx++;
                                }
                            }
                        }
                        SqlColumn n = new SqlColumn("/" + (subIdx > 0 ? nodeName + "[" + subIdx + "]" : nodeName),
                                12);
                        n.properties.put("ALISE", subIdx > 0 ? nodeName + "_" + subIdx : nodeName);
                        list.add(n);
                    }
                }
                // A node with no attributes or child elements, or one that is not an element, gets
                // a single "/" column named after the node.
                if (list.size() == 0) {
                    SqlColumn n = new SqlColumn("/", 12);
                    n.properties.put("ALISE", node.getName());
                    list.add(n);
                }
            }
        }
        return list;
    }

    /**
     * The dialog is made once and reused; it is placed relative to the address bar field, so
     * getAddressBar must have run first.
     */
    public String askText() {
        if (referenceDialog == null) {
            referenceDialog = new XmlSelectDialog(owner);
        }
        referenceDialog.setLocationRelativeTo(toolBar);
        return referenceDialog.chooseResult();
    }

    /**
     * Writes the text straight into the selected element or attribute and does nothing if nothing
     * is selected; the tree is not reloaded here.
     */
    public void setSelectedText(XmlTree tree, String statement) {
        TreePath selection = tree.getSelectionPath();
        if (selection != null) {
            XmlTreeNode node = (XmlTreeNode) selection.getLastPathComponent();
            Object userObject = node.getUserObject();
            if (userObject instanceof ElementItem) {
                ((ElementItem) userObject).element.setText(statement);
            } else {
                ((AttributeItem) userObject).attribute.setText(statement);
            }
        }
    }

    /**
     * Holds a direct link to its panel so it can reach the panel's protected and private members.
     */
    static class XmlAction extends AbstractAction {

        final XmlEditorPanel outer;

        public XmlAction(XmlEditorPanel owner, String name, String desc, String iconName) {
            // NAME holds the short key, which actionPerformed reads back; the readable label goes
            // into the tooltip.
            super(name, Resource.getIcon(iconName));
            this.outer = owner;
            putValue(Action.SHORT_DESCRIPTION, desc);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String token = (String) getValue(Action.NAME);
            if (token.equals(IMPORT)) {
                XdocImporter.importFile(outer);
            } else if (token.equals(EXPORT)) {
                outer.exportXml();
            } else if (token.equals(LOCK)) {
                // A toggle button changes its selected state before firing, so the new state is
                // read here and turned into the editable flag.
                outer.setEditable(!outer.lockButton.isSelected());
            } else if (token.equals(ADD_ELEMENT)) {
                outer.addElement();
            } else if (token.equals(ADD_ATTRIBUTE)) {
                outer.addAttribute();
            } else if (token.equals(EDIT)) {
                outer.editSelected();
            } else if (token.equals(DELETE)) {
                outer.deleteSelected();
            }
        }
    }

}
