/*
 * Shows the properties of the selected element, or the current document's metadata when nothing is
 * selected, as a grid of labelled FormFields rebuilt by show on each selection. applyProperties
 * writes changed values back to the element or document, while commitValue and applyProperty write
 * a single value at once. The toolbar actions reach the editor through the package-visible
 * selected, panels and panelIndex fields. PropertyHolderPanel keeps the current panel's preferred
 * width at zero. Elements registered through registerElement send move and resize events here,
 * which refresh the shown x, y, width and height of the selected element.
 */
package com.ralritia;

import com.hg.swing.ComboBox;
import com.hg.swing.ComboItem;
import com.hg.swing.FormField;
import com.hg.swing.Resource;
import com.hg.swing.TextField;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * 属性编辑器：显示并修改选定元素的属性，未选定元素时为文档属性。
 * 修改在“应用”时写入元素；元素移动或改变大小时位置和尺寸随之刷新。
 * 它的动作类和编辑控件各在自己的文件中,如OpenSourceAction、FontStyleField。
 */
public class PropertyEditor extends JPanel implements ComponentListener {
	/** 格式:{格式} 或 {格式, 标题} */
	public static final String[][] NUMBER_FORMATS = { { "#,##0" }, { "#,##0.00" }, { "0.00" }, { "0%" }, { "0.00%" },
			{ "¥#,##0.00" } };
	public static final String[][] DATE_FORMATS = { { "yyyy-MM-dd" }, { "yyyy年M月d日" }, { "yyyy-MM-dd HH:mm:ss" },
			{ "HH:mm:ss" } };
	public static final String[][] TEXT_FORMATS = { { "upper", "大写" }, { "lower", "小写" }, { "trim", "去除空格" } };

	/** 属性的标题及显示次序，未列出的属性以属性名为标题排在后面 */
	static final String[][] LABELS = { { "name", "名称" }, { "class", "样式类" }, { "x", "X" }, { "y", "Y" },
			{ "width", "宽度" }, { "height", "高度" }, { "sizeType", "尺寸" }, { "text", "文字" }, { "fontName", "字体" },
			{ "fontSize", "字号" }, { "fontStyle", "字形" }, { "fontColor", "字体色" }, { "backColor", "背景色" },
			{ "color", "线条颜色" }, { "weight", "线宽" }, { "dashStyle", "线型" }, { "line", "边框" },
			{ "strokeImg", "线条图片" }, { "fillColor", "填充色" }, { "fillColor2", "渐变色" }, { "gradual", "渐变" },
			{ "fillImg", "填充图片" }, { "src", "图片" }, { "url", "地址" }, { "format", "格式" }, { "param", "参数" },
			{ "targetType", "目标" }, { "dataRef", "数据" }, { "seriesName", "系列" }, { "labelName", "标签" },
			{ "data", "数据内容" }, { "align", "水平对齐" }, { "valign", "垂直对齐" }, { "layoutFlow", "排版方向" },
			{ "padding", "内边距" }, { "column", "栏数" }, { "rotate", "旋转" }, { "srotate", "形状旋转" },
			{ "arc", "圆角" }, { "bias", "偏移" }, { "zPosition", "层次" }, { "visible", "可见" }, { "href", "链接" },
			{ "hatt", "链接属性" }, { "filter", "滤镜" }, { "filterParam", "滤镜参数" }, { "title", "提示" },
			{ "content", "内容" }, { "drawCode", "绘制脚本" }, { "enabled", "可用" }, { "run", "运行" } };

	/** 文档属性 */
	static final String[][] DOC_LABELS = { { "title", "标题" }, { "author", "作者" }, { "organization", "单位" },
			{ "description", "描述" } };

	DocDesigner editor;
	/** 选定的元素，null为文档 */
	Object selected;
	/** 0:元素属性，1:文档属性 */
	JComponent[] panels = new JComponent[2];
	/**
	 * Index into panels of the panel now shown, kept in step with selected by show.
	 */
	int panelIndex;
	private JPanel holder = new PropertyHolderPanel(this);
	/** 属性名到FormField */
	private HashMap fields = new HashMap();
	/**
	 * Property names in display order; applyProperties walks this list, and its size gives each
	 * new field's grid row.
	 */
	private ArrayList keys = new ArrayList();
	private JButton openButton;
	private JButton dataButton;
	private JButton previewButton;
	private JButton embedButton;

	public PropertyEditor(DocDesigner editor) {
		super(new BorderLayout());
		this.editor = editor;
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		JButton button = new JButton(Resource.getIcon("ok"));
		button.setToolTipText("应用");
		button.addActionListener(new ApplyPropertiesAction(this, button));
		toolBar.add(button);
		openButton = new JButton(Resource.getIcon("open"));
		openButton.setToolTipText("打开");
		openButton.addActionListener(new OpenSourceAction(this, openButton));
		toolBar.add(openButton);
		dataButton = new JButton(Resource.getIcon("wiz"));
		dataButton.setToolTipText("数据");
		dataButton.addActionListener(new DataSettingsAction(this, dataButton));
		toolBar.add(dataButton);
		previewButton = new JButton(Resource.getIcon("query"));
		previewButton.setToolTipText("预览数据");
		previewButton.addActionListener(new PreviewDataAction(this, previewButton));
		toolBar.add(previewButton);
		embedButton = new JButton(Resource.getIcon("inbox"));
		embedButton.setToolTipText("转为内置");
		embedButton.addActionListener(new EmbedContentAction(this, embedButton));
		toolBar.add(embedButton);
		add(toolBar, BorderLayout.NORTH);
		holder.setLayout(new BorderLayout());
		add(new JScrollPane(holder), BorderLayout.CENTER);
		// Starts with the document view, which also sets the initial enabled state of the buttons.
		show((ElementPanel) null);
	}

	/**
	 * 元素的属性:每项为{属性名, 标题}
	 */
	public ArrayList getProperties(ElementPanel element) {
		// Each matched name is removed from m, so whatever is left after the loop is the set of
		// properties not listed in LABELS.
		HashMap m = element.model.getAttMap();
		ArrayList result = new ArrayList();
		for (int i = 0; i < LABELS.length; i++) {
			if (m.containsKey(LABELS[i][0])) {
				result.add(new String[] { LABELS[i][0], LABELS[i][1] });
				m.remove(LABELS[i][0]);
			}
		}
		// Unlisted properties are sorted by name and use their name as caption; e.g. attributes
		// width, name, zz and aa give name, width, aa, zz in that order.
		Object[] rest = m.keySet().toArray();
		Arrays.sort(rest);
		for (int i = 0; i < rest.length; i++) {
			result.add(new String[] { (String) rest[i], (String) rest[i] });
		}
		return result;
	}

	/**
	 * 显示元素的属性，null为当前文档的属性
	 */
	public void show(ElementPanel element) {
		selected = element;
		panelIndex = element == null ? 1 : 0;
		// Both maps are cleared first, so fields from the previous selection cannot leak into
		// getValue or applyProperties.
		fields.clear();
		keys.clear();
		JPanel panel = new JPanel(new GridBagLayout());
		if (element == null) {
			XDoc doc = getDocument();
			for (int i = 0; i < DOC_LABELS.length; i++) {
				addField(panel, DOC_LABELS[i][0], DOC_LABELS[i][1], new TextField(""),
						doc == null ? "" : doc.getMeta(DOC_LABELS[i][0], ""));
			}
		} else {
			HashMap m = element.model.getAttMap();
			ArrayList props = getProperties(element);
			for (int i = 0; i < props.size(); i++) {
				String[] prop = (String[]) props.get(i);
				Object value = m.get(prop[0]);
				// A missing attribute is shown as an empty string, not as "null".
				addField(panel, prop[0], prop[1], createEditor(prop[0], m), value == null ? "" : value.toString());
			}
		}
		panels[panelIndex] = panel;
		holder.removeAll();
		holder.add(panel, BorderLayout.NORTH);
		// Buttons are enabled by the element's panel type; instanceof on null is false, so in the
		// document view only the apply button stays usable.
		openButton.setEnabled(element instanceof XDocView || element instanceof ChartEditor);
		dataButton.setEnabled(element != null);
		previewButton.setEnabled(element instanceof ListEditor || element instanceof ChartEditor
				|| element instanceof ContainerView);
		embedButton.setEnabled(element instanceof ImgEle || element instanceof XDocView);
		holder.revalidate();
		holder.repaint();
	}

	private JComponent createEditor(String key, HashMap m) {
		if (key.equals("fontStyle")) {
			return new FontStyleField(this);
		}
		// Text gets the dialog editor only when the element also has a fontName attribute;
		// otherwise it uses a plain text field.
		if (key.equals("text") && m.containsKey("fontName")) {
			return new TextDialogField(this);
		}
		if (key.equals("fillImg") || key.equals("src")) {
			return new ImageEditPanel(editor);
		}
		return new TextField("");
	}

	private void addField(JPanel panel, String key, String label, JComponent component, String value) {
		FormField field = new FormField(key, label, component);
		field.setValue(value);
		fields.put(key, field);
		keys.add(key);
		GridBagConstraints c = new GridBagConstraints();
		// Rows go down in the order fields are added: the label goes in column 0 and the editor
		// goes in column 1, which takes all extra width.
		c.gridy = keys.size() - 1;
		c.insets = new Insets(1, 2, 1, 2);
		c.anchor = GridBagConstraints.WEST;
		panel.add(new JLabel(label), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(component, c);
	}

	private XDoc getDocument() {
		if (editor.getCurrentPane() == null) {
			return null;
		}
		return editor.getCurrentPane().getDocument();
	}

	public void selectElement(ElementPanel element) {
		show(element);
	}

	/**
	 * 新建的元素:移动或改变大小时刷新显示的位置和尺寸
	 */
	public void registerElement(ElementPanel element) {
		// Removing first keeps the editor from being registered twice, which would refresh the
		// bounds twice per event.
		element.removeComponentListener(this);
		element.addComponentListener(this);
	}

	/**
	 * 放入文档的新元素，登记并选定
	 */
	public void addElement(ElementPanel element) {
		registerElement(element);
		show(element);
	}

	public FormField getProperty(String key) {
		return (FormField) fields.get(key);
	}

	/**
	 * 显示的属性值，没有此属性时为空串
	 */
	public String getValue(String key) {
		FormField field = getProperty(key);
		return field == null ? "" : field.getValue();
	}

	public void setValue(String key, String value) {
		FormField field = getProperty(key);
		if (field != null) {
			field.setValue(value);
		}
	}

	/**
	 * 立即写入一项属性
	 */
	public void commitValue(String key, String value) {
		if (selected instanceof ElementPanel) {
			ElementPanel element = (ElementPanel) selected;
			element.setProperty(key, value);
			// Each single commit also triggers a full element update, unlike applyProperties,
			// which updates once after all fields.
			editor.updateElement(element, true);
		} else if (getDocument() != null) {
			getDocument().metaMap.put(key, value);
		}
	}

	/**
	 * 由其它控件(如字体工具栏)设置选定元素的属性，名称前的“:”表示作用于整个元素
	 */
	public void applyProperty(String key, Object value) {
		// A leading colon is dropped, so ":x" and "x" set the same property; nothing happens when
		// a document rather than an element is selected.
		if (key.startsWith(":")) {
			key = key.substring(1);
		}
		if (selected instanceof ElementPanel) {
			String s = value == null ? "" : value.toString();
			setValue(key, s);
			commitValue(key, s);
		}
	}

	/**
	 * 将显示的各属性写入元素或文档，名称先转为合法名称
	 */
	public void applyProperties() throws HgException {
		if (selected instanceof ElementPanel) {
			ElementPanel element = (ElementPanel) selected;
			HashMap old = element.model.getAttMap();
			for (int i = 0; i < keys.size(); i++) {
				String key = (String) keys.get(i);
				String value = getValue(key);
				if (key.equals("name")) {
					// The name is replaced by a legal one before comparison, and the field is
					// updated to show what will be stored.
					value = DocUtils.toSafeName(editor, value);
					setValue(key, value);
				}
				// Only values that differ from the element's current text are written; an absent
				// attribute compares as "null", so an empty field for a missing attribute still
				// counts as a change and is written as "".
				if (!value.equals(String.valueOf(old.get(key)))) {
					element.setProperty(key, value);
				}
			}
			editor.updateElement(element, true);
		} else if (getDocument() != null) {
			for (int i = 0; i < keys.size(); i++) {
				String key = (String) keys.get(i);
				// In the document view every shown field is written to metadata, unchanged ones
				// included.
				getDocument().metaMap.put(key, getValue(key));
			}
		}
	}

	/**
	 * 文本格式的下拉框:空项及各数字、日期、文字格式
	 */
	public static ComboBox createLineSpacingBox() {
		// The box is editable so a custom pattern can be typed. The first item is empty, meaning
		// no format.
		ComboBox box = new ComboBox();
		box.setEditable(true);
		box.addItem("");
		String[][][] lists = { NUMBER_FORMATS, DATE_FORMATS, TEXT_FORMATS };
		for (int i = 0; i < lists.length; i++) {
			for (int j = 0; j < lists[i].length; j++) {
				// Entries with a caption become ComboItems, so the caption is shown for the stored
				// key, e.g. "upper" shows as 大写; entries without a caption appear as the pattern
				// itself.
				if (lists[i][j].length > 1) {
					box.addItem(new ComboItem(lists[i][j][0], lists[i][j][1]));
				} else {
					box.addItem(lists[i][j][0]);
				}
			}
		}
		return box;
	}

	private void reloadBounds(ElementPanel element) {
		// Values come from the model rather than the component, so the shown numbers are in
		// document units.
		setValue("x", String.valueOf(element.model.x));
		setValue("y", String.valueOf(element.model.y));
		setValue("width", String.valueOf(element.model.width));
		setValue("height", String.valueOf(element.model.height));
	}

	public void componentMoved(ComponentEvent e) {
		// Events from registered elements other than the selected one are ignored.
		if (e.getComponent() == selected) {
			reloadBounds((ElementPanel) selected);
		}
	}

	public void componentResized(ComponentEvent e) {
		if (e.getComponent() == selected) {
			reloadBounds((ElementPanel) selected);
		}
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}
}
