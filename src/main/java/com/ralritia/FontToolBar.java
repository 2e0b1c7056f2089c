/*
 * Builds a text-formatting toolbar whose controls send style changes to the editor's active
 * selection, and which can be loaded from a shape or written back to one. Each control's listener
 * leads into applyStyle, which passes a style key and value to the selection and refreshes the
 * editor, except while the updating flag is set. setStyle raises that flag while it copies a
 * shape's font, decorations, colours, format and vertical alignment into the controls, so those
 * programmatic changes are not sent back as edits. writeStyle works the other way, copying the
 * current control states onto a shape as properties.
 */
package com.ralritia;

import com.hg.swing.ComboItem;
import com.hg.swing.Dialogs;
import com.hg.swing.Resource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to the two colour buttons through ChangeListener; the other controls use their own
 * anonymous ActionListeners.
 */
public class FontToolBar extends NamedToolBar implements ChangeListener {
	public com.hg.swing.ComboBox fontNameBox;
	public com.hg.swing.ComboBox fontSizeBox;
	public com.hg.swing.ColorButton fontColorButton;
	public com.hg.swing.ColorButton backColorButton;
	public JToggleButton boldButton;
	public JToggleButton italicButton;
	public JToggleButton underlineButton;
	public JToggleButton throughlineButton;
	public JToggleButton shadowButton;
	public JToggleButton circleButton;
	public JToggleButton stressButton;
	public JToggleButton outlineButton;
	public PopupButton formatMenuButton;
	private com.hg.swing.ComboBox valignBox;
	private DocDesigner editor;
	private PopupButton otherStylesButton;
	/**
	 * Static, so every FontToolBar shares it and each new instance's constructor replaces it; the
	 * constructor creates it but does not place it on this toolbar.
	 */
	public static com.hg.swing.ComboBox lineSpacingBox;
	/**
	 * True while setStyle copies a shape into the controls; applyStyle and onFontNameChanged
	 * ignore control events while it is set.
	 */
	private boolean updating=false;
	/**
	 * Class name taken from the last shape passed to setStyle and written back as :class by
	 * writeStyle.
	 */
	private String styleClass="";
	/**
	 * Format string of the last shape passed to setStyle, used as the starting text when the
	 * custom format dialog opens.
	 */
	private String formatString="";

	public FontToolBar(final DocDesigner editor) {
		super("文字");
		this.editor = editor;
		setRollover(true);
		// Shared icon size, used as the preferred height of the combo boxes below.
		int h = com.hg.swing.WindowIcons.getIconSize();
		fontNameBox=new com.hg.swing.ComboBox();
		fontNameBox.setToolTipText("字体");
		fontNameBox.setEditable(true);
		reloadFontNames();
		// The saved font name is selected before the listener is attached, so restoring it during
		// construction does not apply a style to the selection.
		fontNameBox.setSelectedItem(ConfigStore.get("fontName", ""));
		fontNameBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onFontNameChanged();
			}
		});
		fontNameBox.setPreferredSize(new Dimension(100, h));
		fontNameBox.setMaximumSize(fontNameBox.getPreferredSize());
		add(fontNameBox);
		// Font sizes are kept as strings; the initial selection comes from the stored fontSize,
		// falling back to 14, and is made before the listener is added.
		fontSizeBox = com.hg.swing.ComboBox.ofItems(new String[] {
				"6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36",
				"48",	"72" }, ConfigStore.get("fontSize", String.valueOf(14)));
		fontSizeBox.setToolTipText("字号");
		fontSizeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyStyle("fontSize", fontSizeBox.getSelectedItem());
			}
		});
		fontSizeBox.setPreferredSize(new Dimension(50, h));
		fontSizeBox.setMaximumSize(fontSizeBox.getPreferredSize());
		add(fontSizeBox);
		
		// The grow and shrink buttons send a relative zoom step of 2 or -2 as a string; how that
		// step changes the size is decided by the selection's applyStyle.
		JButton button = new JButton(Resource.getIcon("plus"));
		button.setToolTipText("增大字体");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyStyle("zoom", "2");
			}
		});
		add(button);
		button = new JButton(Resource.getIcon("minus"));
		button.setToolTipText("缩小字体");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyStyle("zoom", "-2");
			}
		});
		add(button);		
		// Each toggle sends its new selected state as the string "true" or "false" under its font
		// property key.
		boldButton = new JToggleButton(Resource.getIcon("bold"));
		boldButton.setToolTipText("粗体");
		boldButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyStyle("fontBold", String.valueOf(boldButton.isSelected()));
			}
		});
		add(boldButton);
		italicButton = new JToggleButton(Resource.getIcon("italic"));
		italicButton.setToolTipText("斜体");
		italicButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyStyle("fontItalic", String.valueOf(italicButton.isSelected()));
			}
		});
		add(italicButton);
		underlineButton = new JToggleButton(Resource.getIcon("underline"));
		underlineButton.setToolTipText("下划线");
		underlineButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyStyle("fontUnderline", String.valueOf(underlineButton.isSelected()));
			}
		});
		add(underlineButton);
		// The next five toggles are not added to the toolbar itself; they go into the other-styles
		// popup below.
		throughlineButton = new JToggleButton(Resource.getIcon("through"));
		throughlineButton.setToolTipText("删除线");
		throughlineButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyStyle("fontThroughline", String.valueOf(throughlineButton.isSelected()));
			}
		});
		shadowButton = new JToggleButton(Resource.getIcon("shadow"));
		shadowButton.setToolTipText("阴影");
		shadowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyStyle("fontShadow", String.valueOf(shadowButton.isSelected()));
			}
		});
		outlineButton = new JToggleButton(Resource.getIcon("outline"));
		outlineButton.setToolTipText("描边");
		outlineButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyStyle("fontOutline", String.valueOf(outlineButton.isSelected()));
			}
		});
		stressButton = new JToggleButton(Resource.getIcon("stress"));
		stressButton.setToolTipText("着重号");
		stressButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyStyle("fontStress", String.valueOf(stressButton.isSelected()));
			}
		});
		circleButton = new JToggleButton(Resource.getIcon("circle"));
		circleButton.setToolTipText("带圈字符");
		circleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyStyle("fontCircle", String.valueOf(circleButton.isSelected()));
			}
		});
		otherStylesButton = new PopupButton("其它样式");
		add(otherStylesButton);
		JPopupMenu popup = otherStylesButton.getPopupMenu();
		popup.add(throughlineButton);
		popup.add(shadowButton);
		popup.add(outlineButton);
		popup.add(stressButton);
		popup.add(circleButton);
		formatMenuButton = new PopupButton("文本格式化");
		formatMenuButton.setIcon(Resource.getIcon("percent"));
		popup = formatMenuButton.getPopupMenu();
		// Each format menu item keeps its format string in its component name, so one listener
		// serves every item.
		ActionListener formatListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyStyle(":format", ((JMenuItem)e.getSource()).getName());
			}
		};
		addFormatItems(popup, "数字", PropertyEditor.NUMBER_FORMATS, formatListener);
		addFormatItems(popup, "日期", PropertyEditor.DATE_FORMATS, formatListener);
		addFormatItems(popup, "文字", PropertyEditor.TEXT_FORMATS, formatListener);
		// The clear item has an empty name, so choosing it applies an empty format.
		JMenuItem menuItem=popup.add(new JMenuItem("清除"));
		menuItem.setName("");
		menuItem.addActionListener(formatListener);
		menuItem=popup.add(new JMenuItem("其它"));
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog starts from the format of the last shape loaded by setStyle; a null
				// result means the dialog was cancelled, and nothing is applied.
				String s=Dialogs.promptEdit((Component) e.getSource(), "文本格式", formatString);
				if (s!=null) applyStyle(":format",s);
			}			
		});
		add(formatMenuButton);
		fontColorButton = new com.hg.swing.ColorButton(Color.BLACK);
		// The colour buttons report through this toolbar's stateChanged, and their component names
		// also serve as the style keys fontColor and backColor.
		fontColorButton.listener=this;
		fontColorButton.setName("fontColor");
		fontColorButton.setToolTipText("字体色");
		fontColorButton.setIcon(Resource.getIcon("cfont"));
		add(fontColorButton);
		// Starts with no background colour, while the font colour starts black.
		backColorButton = new com.hg.swing.ColorButton(null);
		backColorButton.listener=this;
		backColorButton.setName("backColor");
		backColorButton.setToolTipText("字体背景色");
		backColorButton.setIcon(Resource.getIcon("cfontb"));
		add(backColorButton);
		valignBox = new com.hg.swing.ComboBox();
		valignBox.setToolTipText("垂直对齐");
		// Each item pairs the stored value with its displayed label; applyStyle and writeStyle use
		// the value.
		valignBox.addItem(new ComboItem("bottom", "底部"));
		valignBox.addItem(new ComboItem("center", "中间"));
		valignBox.addItem(new ComboItem("top", "顶部"));
		valignBox.addItem(new ComboItem("embed", "嵌入"));
		valignBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyStyle("valign", ((ComboItem) valignBox.getSelectedItem()).value);
			}
		});		
		valignBox.setRenderer(new ComboItemRenderer());
		valignBox.setPreferredSize(new Dimension(60, h));
		valignBox.setMaximumSize(valignBox.getPreferredSize());		
		add(valignBox);
		lineSpacingBox=PropertyEditor.createLineSpacingBox();		
	}

	/**
	 * Adds a submenu named by group with one item per row of list. Row element 0 is the format
	 * string, kept as the item name, and element 1, when present, is shown as the label instead.
	 * For example, a row {"0.00", "Two decimals"} shows "Two decimals" and applies 0.00.
	 */
	private void addFormatItems(JPopupMenu popup, String group,String[][] list,ActionListener listener) {
		JMenu sub=new JMenu(group);
		for (int i=0;i<list.length;i++){
			JMenuItem item;
			if (list[i].length>1) item=new JMenuItem(list[i][1]);
			else item=new JMenuItem(list[i][0]);
			item.setName(list[i][0]);
			item.addActionListener(listener);
			sub.add(item);
		}
		popup.add(sub);
	}

	
	/**
	 * A text element with no child elements gets its font name through the property editor as the
	 * :fontName property, guarded by updating here. Any other selection takes the normal
	 * applyStyle path, which has its own guard.
	 */
	protected void onFontNameChanged() {
		if (editor.getActiveSelection() instanceof ShapeTextEle && !editor.getActiveSelection().hasElements()) {
			if(!updating) editor.propertyEditor.applyProperty(":fontName", fontNameBox.getSelectedItem());
		} else
			applyStyle("fontName", fontNameBox.getSelectedItem());
	}

	/**
	 * Sends one style key and value to the editor's active selection, then refreshes the editor;
	 * does nothing while setStyle is filling the controls.
	 */
	protected void applyStyle(String str, Object value) {
		if(!updating) {
			editor.getActiveSelection().applyStyle(str, value);
			editor.refreshCurrent();
		}
	}

	/**
	 * Reads the selected size text as an int, passing 14 to NumberUtil.toInt as the fallback.
	 */
	public int getFontSize() {
		return com.hg.util.NumberUtil.toInt(String.valueOf(fontSizeBox.getSelectedItem()), 14);
	}

	/**
	 * Keeps updating set for the whole body: the combo box selections below fire their action
	 * listeners, and the flag stops those events from being applied back to the selection.
	 */
	public void setStyle(ShapeNode shape) {
		Font f = shape.getFont();
		updating=true;
		styleClass=shape.run.className;
		fontNameBox.setSelectedItem(f.getName());
		fontSizeBox.setSelectedItem(String.valueOf(f.getSize()));
		boldButton.setSelected(f.isBold());
		italicButton.setSelected(f.isItalic());
		underlineButton.setSelected(shape.isUnderline());
		throughlineButton.setSelected(shape.isThroughline());
		shadowButton.setSelected(shape.run.shadow);
		outlineButton.setSelected(shape.run.outline);
		circleButton.setSelected(shape.run.circle);
		stressButton.setSelected(shape.run.stress);
		// null is passed as the default to ColorUtil.parse, so a colour it cannot parse clears the
		// button's colour.
		backColorButton.setColor(com.hg.util.ColorUtil.parse(shape.getBackColor(), null));
		fontColorButton.setColor(com.hg.util.ColorUtil.parse(shape.getFontColor(), null));
		formatString=shape.run.format;
		// Selects the valign item whose value equals the shape's valign; if none matches, the
		// previous selection stays.
		for(int i=0;i<valignBox.getItemCount();i++){
			if (((ComboItem) valignBox.getItemAt(i)).value.equals(shape.run.valign)){
				valignBox.setSelectedIndex(i);
				break;
			}
		}
		// Looks up the run's format in the shared lineSpacingBox, comparing a ComboItem's value or
		// a plain item by equality. A value with no match is set as the selected item directly,
		// and an empty format selects the empty string.
		if (shape.run.format.length()>0){
			boolean found=false;
			for(int i=0;i<lineSpacingBox.getItemCount();i++){
				if (lineSpacingBox.getItemAt(i) instanceof ComboItem){
					if (((ComboItem) lineSpacingBox.getItemAt(i)).value.equals(shape.run.format)){
						lineSpacingBox.setSelectedIndex(i);
						found=true;
						break;
					}
				}else if (lineSpacingBox.getItemAt(i).equals(shape.run.format)){
					lineSpacingBox.setSelectedIndex(i);
					found=true;
					break;
				}
			}
			if (!found) {
				lineSpacingBox.setSelectedItem(shape.run.format);
			}
		}else lineSpacingBox.setSelectedItem("");
		// The status bar then shows the text of whatever lineSpacingBox ended up selecting.
		editor.statusBar.setText(lineSpacingBox.getSelectedItem().toString());
		updating=false;
	}

	/**
	 * Copies the controls onto shape as properties: colours as hex strings via ColorUtil.toHex,
	 * toggles as "true" or "false", and the class from the last setStyle call under :class. It
	 * neither checks the updating flag nor refreshes the editor.
	 */
	public void writeStyle(ShapeNode shape) {
		shape.setProperty("fontColor", com.hg.util.ColorUtil.toHex(fontColorButton.getColor(), false));
		shape.setProperty("backColor", com.hg.util.ColorUtil.toHex(backColorButton.getColor(), false));
		shape.setProperty("fontName", fontNameBox.getSelectedItem());
		shape.setProperty("fontSize", fontSizeBox.getSelectedItem());
		shape.setProperty("fontUnderline", String.valueOf(underlineButton.isSelected()));
		shape.setProperty("fontThroughline", String.valueOf(throughlineButton.isSelected()));
		shape.setProperty("fontShadow", String.valueOf(shadowButton.isSelected()));
		shape.setProperty("fontOutline", String.valueOf(outlineButton.isSelected()));
		shape.setProperty("fontCircle", String.valueOf(circleButton.isSelected()));
		shape.setProperty("fontStress", String.valueOf(stressButton.isSelected()));
		shape.setProperty("fontBold", String.valueOf(boldButton.isSelected()));
		shape.setProperty("fontItalic", String.valueOf(italicButton.isSelected()));
		shape.setProperty("valign", ((ComboItem) valignBox.getSelectedItem()).value);
		shape.setProperty(":class", styleClass);
	}

	/**
	 * Handles both colour buttons: the source's component name is the style key, and its value is
	 * the new colour.
	 */
	public void stateChanged(ChangeEvent e) {
		com.hg.swing.ColorButton src = (com.hg.swing.ColorButton) e.getSource();
		applyStyle(src.getName(), src.getValue());
	}

	/**
	 * Rebuilds the font list with an empty first entry followed by every name from FontCache; the
	 * previous selection is not selected again afterwards.
	 */
	public void reloadFontNames() {
		String[] fnames = FontCache.getFontNames();
		fontNameBox.removeAllItems();
		fontNameBox.addItem("");
		for (int i = 0; i < fnames.length; i++)
			fontNameBox.addItem(fnames[i]);
	}
}
