/*
 * Collects a user ID, password and email and either registers them with the server at the given
 * URL or, after edit(), sends them through setUserInfo. Registration is the default mode; edit()
 * fills the fields from a map, disables the ID field, switches the mode and shows the dialog.
 */
package com.hg.doc.dialog;

import com.ralritia.XdocServerClient;
import com.hg.swing.BaseDialog;
import com.hg.swing.Dialogs;
import com.hg.swing.FormField;
import com.hg.swing.TextField;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.net.ConnectException;
import java.util.Map;

import javax.swing.JPasswordField;

public class UserInfoDialog extends BaseDialog{
	private XdocServerClient client;
	private String url;
	private boolean editing=false;
	public UserInfoDialog(XdocServerClient client,String url){
		init();
		this.url=url;
		this.client=client;
		setModal(true);
	}
	
	public void init(){
		fields.add(new FormField("name","用户ID",new TextField()));
		fields.add(new FormField("password","口令",new JPasswordField()));
		fields.add(new FormField("mail","邮箱",new TextField()));
		
		getContentPane().add(createFormPanel(),BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);
		
		setSize(320,160);
		setTitle("注册");
		layoutDialog();
	}
	
	/**
	 * Each key of the map must name an existing field and map to a String value.
	 */
	public void edit(Map user){
		setTitle("修改用户信息");
		getField("name").component.setEnabled(false);
		for(Object name:user.keySet()){
			setValue((String)name,(String)user.get(name));
		}
		editing=true;
		setVisible(true);
	}
	
	/**
	 * super.confirm() runs only after the server call succeeds, so LoginDialog sees confirmed only
	 * after a completed registration.
	 */
	protected void confirm(){
		try{
			if(editing)
				client.setUserInfo(getValues());
			else
				client.register(url,getValues());
			super.confirm();
		}catch(ConnectException e){
			Dialogs.showError(this,new HgException("与服务器连接失败",e));
		}catch(Exception e){
			Dialogs.showError(this,e);
		}
	}

}
