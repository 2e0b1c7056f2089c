/*
 * Modal dialog that creates or edits one ParamDef (name, caption, input type, default value,
 * options) held in currentAttr. prepareCreate or prepareEdit sets the mode and shows the dialog.
 * confirm passes the name through DocUtils.toSafeName, then writes the form into a new ParamDef in
 * mode 0 or into the existing one in mode 1, and then hands off to the parent confirm. In create
 * mode an extra button runs confirm and records in saved whether it produced a new ParamDef.
 */
package com.ralritia;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;

/**
 * 新建或修改自定义属性的对话框
 */
public class AttributeDialog extends DocDialog {
    public AttributeDialog(DocDesigner docf) {
        this.host = docf;
        buildUI();
        setModal(true);
    }

    public void buildUI() {
        fields.add(new com.hg.swing.FormField("name", "名称", new com.hg.swing.TextField()));
        fields.add(new com.hg.swing.FormField("caption", "标题", new com.hg.swing.TextField()));

        // -----------------------------------------------下拉框
        com.hg.swing.ComboBox clb;
        clb = new com.hg.swing.ComboBox();
        clb.addItem(new com.hg.swing.ComboItem("text", "文本框"));
        clb.addItem(new com.hg.swing.ComboItem("textarea", "大文本"));
        clb.addItem(new com.hg.swing.ComboItem("date", "日期"));
        clb.addItem(new com.hg.swing.ComboItem("password", "密码框"));
        clb.addItem(new com.hg.swing.ComboItem("combo", "组合框"));
        clb.addItem(new com.hg.swing.ComboItem("select", "下拉框"));
        clb.addItem(new com.hg.swing.ComboItem("list", "列表"));
        clb.addItem(new com.hg.swing.ComboItem("radio", "单选框"));
        clb.addItem(new com.hg.swing.ComboItem("check", "复选框"));
        clb.addItem(new com.hg.swing.ComboItem("image", "图片"));
        clb.addItem(new com.hg.swing.ComboItem("file", "文件"));
        clb.addItem(new com.hg.swing.ComboItem("color", "颜色"));
        clb.addItem(new com.hg.swing.ComboItem("shape", "图形"));
        clb.addItem(new com.hg.swing.ComboItem("hidden", "隐藏"));
        // The first string of each item is the input-type code that ends up in ParamDef.kind, and
        // the second is the label shown to the user.
        fields.add(new com.hg.swing.FormField("inputType", "输入类型", clb));

        com.hg.swing.FormField fd = new com.hg.swing.FormField("value", "缺省值", new com.hg.swing.TextArea());
        fd.height = 50;
        fields.add(fd);
        fd = new com.hg.swing.FormField("option", "可选值", new com.hg.swing.TextArea());
        fd.height = 100;
        fields.add(fd);
        getContentPane().add(createFormPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(350, 220);
        layoutDialog();
    }

    /**
     * Create mode (mode 0): confirm builds a new ParamDef. The saved flag is reset so the caller can
     * tell whether "保存新建" was pressed during this showing.
     */
    public void prepareCreate() {
        mode = 0;
        ((com.hg.swing.TextField) getField("name").component).setEditable(true);
        setTitle("创建参数");
        saveButton.setVisible(true);
        saved = false;
        setVisible(true);
    }

    /**
     * currentAttr must be set before this call, since every field is filled from it. The name
     * field's editable state is left as it was.
     */
    public void prepareEdit() {
        mode = 1;
        setTitle("编辑参数");
        saveButton.setVisible(false);
        setValue("name", currentAttr.key);
        setValue("caption", currentAttr.caption);
        setValue("value", currentAttr.value);
        setValue("option", currentAttr.note);
        setValue("inputType", currentAttr.kind);
        setVisible(true);
    }

    /**
     * Holds the dialog's result. Create mode replaces it with a new object, while edit mode
     * changes it in place, so callers holding the old reference see the edits.
     */
    public ParamDef currentAttr;

    protected ArrayList createButtons() {
        ArrayList buttons = super.createButtons();
        // 只有新建时显示，保存并新建按钮
        saveButton = new JButton("保存新建");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Comparing references works because confirm assigns currentAttr only after the
                // name passes both checks. For example, before is null and a valid name yields a
                // new ParamDef, so saved becomes true; a later press with an empty name leaves
                // currentAttr unchanged, and |= keeps saved true.
                ParamDef before = currentAttr;
                confirm();
                saved |= currentAttr != before;
            }
        });
        // Index 0 puts this button ahead of those supplied by the parent class.
        buttons.add(0, saveButton);
        return buttons;
    }

    public boolean saved = false;
    private JButton saveButton; // 保存新建

    //保存属性
    public void confirm() {
        // A true result means the required name is missing, so confirm stops with currentAttr
        // unchanged.
        if (checkRequired("name")) {
            return;
        }
        try {
            // The name is replaced by DocUtils.toSafeName. If that throws, nothing is stored and
            // super.confirm is not reached.
            setValue("name", DocUtils.toSafeName(host, getValue("name")));
        } catch (Exception ex) {
            return;
        }
        if (mode == 0) {
            currentAttr = new ParamDef(getValue("name"), getValue("value"));
        } else {
            // Edit mode keeps the same object identity, so references held elsewhere see the new
            // key and value.
            currentAttr.key = getValue("name");
            currentAttr.value = getValue("value");
        }
        currentAttr.kind = getValue("inputType");
        currentAttr.note = getValue("option");
        currentAttr.caption = getValue("caption");

        super.confirm();
    }

    private DocDesigner host;
}
