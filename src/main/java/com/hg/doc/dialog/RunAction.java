/*
 * Button action that calls its RunDialog owner's confirm(), running the document and saving the
 * output.
 */
package com.hg.doc.dialog;

import com.hg.swing.ActionBase;

import java.awt.event.ActionEvent;

final class RunAction extends ActionBase{
	final RunDialog owner;
	RunAction(RunDialog owner,Object sl){
		super(sl);
		this.owner=owner;
	}
	
	public void actionPerformed(ActionEvent e){
		owner.confirm();
	}
}
