/*
 * A Swing action that forwards a button press to RunDialog.generateUrl().
 */
package com.hg.doc.dialog;

import com.hg.swing.ActionBase;

import java.awt.event.ActionEvent;

final class UrlAction extends ActionBase{
	final RunDialog owner;
	UrlAction(RunDialog owner,Object sl){
		super(sl);
		this.owner=owner;
	}
	
	public void actionPerformed(ActionEvent e){
		owner.generateUrl();
	}
}
