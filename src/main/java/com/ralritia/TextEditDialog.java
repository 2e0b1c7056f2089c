package com.ralritia;

import java.awt.BorderLayout;

public class TextEditDialog extends DocDialog{
    public ScriptEditPanel editPanel;
	public com.hg.swing.FormField target;
    public TextEditDialog(DocDesigner frame) {
        editPanel = new ScriptEditPanel(frame);
		getContentPane().add(editPanel, BorderLayout.CENTER);

		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(400, 300);

		layoutDialog();
		setTitle("编辑文本");		
		setModal(true);
    }
	protected void confirm(){
		target.setValue(editPanel.getText());
		super.confirm();
	}
    /**
     * Loads the field's value and shows the modal dialog. setVisible blocks until the dialog
     * closes, and confirm() writes the edited text back to this same field.
     */
    public void open(com.hg.swing.FormField field){
		target = field;
		editPanel.setText(target.getValue());
		editPanel.textArea.setCaretPosition(0);
		setLocationRelativeTo(target.component);
		setVisible(true);
	}
}
