/*
 * Collects a server URL, user name and password, logs the shared client in, and saves the three
 * values in ConfigStore for the next run. The URL default comes from ConfigStore, else from the
 * serverUrl system property with a path suffix appended. A register button opens UserInfoDialog
 * for the entered URL; on success, its name and password are copied back and login runs at once.
 */
package com.hg.doc.dialog;

import com.ralritia.ConfigStore;
import com.ralritia.DocContext;
import com.ralritia.XdocServerClient;
import com.hg.swing.BaseDialog;
import com.hg.swing.Dialogs;
import com.hg.swing.FormField;
import com.hg.swing.Resource;
import com.hg.swing.TextField;
import com.hg.util.HgException;
import com.hg.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.ConnectException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPasswordField;

public class LoginDialog extends BaseDialog{
	private XdocServerClient client;
	
	public LoginDialog(DocContext docContext){
		// init() runs before client is assigned, so nothing called from it can use the client.
		init();
		client=docContext.client;
		setModal(true);
	}
	
	public void init(){
		fields.add(new FormField("url","服务器",
				new TextField(ConfigStore.get("docClient.url",
						SysMgr.getProperty("serverUrl","http://localhost:8080/xdoc")+"/xdoc"))));
		fields.add(new FormField("user","用户名",
				new TextField(ConfigStore.get("docClient.user",""))));
		fields.add(new FormField("password","口令",
				new JPasswordField(ConfigStore.get("docClient.password",""))));
		
		getContentPane().add(createFormPanel(),BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);
		
		setSize(320,160);
		setTitle("登录");
		layoutDialog();
	}
	
	/**
	 * Relabels the first base button as the login button and inserts the register button right
	 * after it, at index 1.
	 */
	protected ArrayList createButtons(){
		ArrayList buttons=super.createButtons();
		((JButton)buttons.get(0)).setText("登录");
		((JButton)buttons.get(0)).setIcon(Resource.getIcon("privilege"));
		JButton registerButton=new JButton("注册");
		registerButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				register();
			}
		});
		buttons.add(1,registerButton);
		return buttons;
	}
	
	protected void register(){
		UserInfoDialog d=new UserInfoDialog(client,getValue("url"));
		d.setVisible(true);
		if(d.confirmed){
			setValue("user",d.getValue("name"));
			setValue("password",d.getValue("password"));
			confirm();//注册成功后，直接登录
		}
	}
	
	protected void confirm(){
		try{
			// If login throws, neither super.confirm() nor the ConfigStore writes run, so the
			// dialog stays open and the failed values are not saved.
			client.login(getValue("url"),getValue("user"),getValue("password"));
			super.confirm();
			ConfigStore.put("docClient.url",getValue("url"));
			ConfigStore.put("docClient.user",getValue("user"));
			ConfigStore.put("docClient.password",getValue("password"));
		}catch(ConnectException e){
			Dialogs.showError(this,new HgException("与服务器连接失败，请检查服务器URL是否正确。",e));
		}catch(Exception e){
			Dialogs.showError(this,e);
		}
	}

}
