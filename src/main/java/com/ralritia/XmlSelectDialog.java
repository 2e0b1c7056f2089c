/*
 * Dialog that picks a data source and encodes it as one string. The tabs are, in order, a file
 * chooser, an XDOC path with format, XML, JSON, SQL and BSH text panes, then any selectors named
 * in the doc.xDataSelector property. confirm reads the selected tab and builds a prefixed string,
 * such as "xml:" plus the pane text, or takes the selector's own value. It closes the dialog only
 * when that string is non-null, and chooseResult returns it.
 */
package com.ralritia;

import com.hg.swing.ComboBox;
import com.hg.swing.Dialogs;
import com.hg.pdfviewer.ExtensionFilter;
import com.hg.swing.Resource;
import com.hg.util.SysMgr;
import com.hg.xdoc.XDataSelector;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * XML选择
 */
public class XmlSelectDialog extends DocDialog
{
	private ScriptEditPanel sqlPane; 
	private ScriptEditPanel bshPane; 
	private ScriptEditPanel xmlPane; 
	private ScriptEditPanel urlPane; 
	/**
	 * Positions match the selector tabs after the six fixed tabs; it stays null when the property
	 * is empty.
	 */
	private ArrayList selectors; 
	private JFileChooser fileChooser;
	private JTabbedPane tabs; 
	private ComboBox formatBox; 
	private ScriptEditPanel jsonPane;
	
	private DocDesigner owner;
	private String result=null;
	
	public XmlSelectDialog(DocDesigner owner)
	{
		setTitle("XML选择");
		this.owner=owner;
		tabs=new JTabbedPane();
		fileChooser=new JFileChooser();
		fileChooser.setSelectedFile(new File(owner.getCurrentDir()));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.addChoosableFileFilter(new ExtensionFilter(
			new String[]{"xml","xsd","html","htm","txt","xls","xdoc"}));
		fileChooser.setControlButtonsAreShown(false);
		fileChooser.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					confirm();
				}
			});
		tabs.addTab("文件",fileChooser);
		//SQL
		sqlPane=new ScriptEditPanel(owner);
		//BSH
		bshPane=new ScriptEditPanel(owner);
		//XML
		xmlPane=new ScriptEditPanel(owner); 
		jsonPane=new ScriptEditPanel(owner);
		//URL
		urlPane=new ScriptEditPanel(owner);
		formatBox=new ComboBox();
		formatBox.setToolTipText("格式");
		// With the empty first item, an XDOC result can carry no format name.
		formatBox.addItem("");
		String[] fms=DocFormats.getFormatNames();
		for (int i=0;i<fms.length;i++)
			formatBox.addItem(fms[i]);
		//xdoc
		JPanel xdocPane=new JPanel(new BorderLayout());
		urlPane.setToolTipText("URL地址");
		JButton openButton=new JButton(Resource.getIcon("open"));
		tabs.addTab("XDOC",xdocPane);
		// Fills the URL pane with the path picked from files filtered by the known document
		// formats.
		openButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					JFileChooser fileChooser=new JFileChooser();
					fileChooser.setSelectedFile(new File(XmlSelectDialog.this
							.owner.getCurrentDir()));
					fileChooser.setDialogTitle("打开");
					fileChooser.setFileFilter(new ExtensionFilter(DocFormats.getFormatNames()));
					if (fileChooser.showOpenDialog(XmlSelectDialog.this)==JFileChooser
							.APPROVE_OPTION)
						urlPane.setText(fileChooser.getSelectedFile().getPath());
				}
			});
		xdocPane.add(openButton,BorderLayout.NORTH);
		xdocPane.add(urlPane,BorderLayout.CENTER);
		xdocPane.add(formatBox,BorderLayout.SOUTH);
		//xml文本
		tabs.addTab("XML文本",xmlPane);
		//json文本
		tabs.addTab("JSON文本",jsonPane);
		//sql文本
		tabs.addTab("SQL脚本",sqlPane);
		//bsh文本
		tabs.addTab("Java脚本(BSH)",bshPane);
		// Comma-separated class names, each instantiated by reflection and given its own tab.
		String cs=SysMgr.getProperty("doc.xDataSelector","");
		if (cs.length()>0)
		{
			selectors=new ArrayList();
			String[] acs=cs.split(",");
			for (int i=0;i<acs.length;i++)
			{
				try
				{
					XDataSelector selector=(XDataSelector)Class.forName(acs[i])
							.newInstance();
					// A failing class shows an error and gets no tab; the selector is stored only
					// after its tab is added, so tab and list positions stay aligned.
					tabs.addTab(selector.getName(),selector.getViewComp());
					selectors.add(selector);
				}
				catch (Throwable ex)
				{
					Dialogs.showError(ex);
				}
			}
		}
		getContentPane().add(tabs,BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);
		setSize(600,400);
	}
	
	public String chooseResult()
	{
		// Clears the earlier value; the return is whatever confirm stored by the time setVisible
		// returns, otherwise null.
		result=null;
		setVisible(true);
		return result;
	}
	
	public void confirm()
	{
		// Each branch compares ind and then increments it, walking tabs 1 to 5; at the final else
		// ind is 6, so tab 6 maps to selectors.get(0).
		int ind=1;
		int index=tabs.getSelectedIndex();
		if (index==0)
		{
			// Without a regular file only a message is shown; result is not set here, and the null
			// check below keeps the dialog open.
			if ((fileChooser.getSelectedFile()==null)
				||(!fileChooser.getSelectedFile().isFile()))
				Dialogs.showMessage(null, "请选择文件");
			else
				result=fileChooser.getSelectedFile().getPath();
		}
		else if (index==ind++)
			//xdoc格式
			result="xdoc:"+formatBox.getSelectedItem()+","+urlPane.getText();
		else if (index==ind++)
			//xml文本
			result="xml:"+xmlPane.getText();
		else if (index==ind++)
			//json文本
			result="json:"+jsonPane.getText();
		else if (index==ind++)
			//sql文本
			result="sql:"+sqlPane.getText();
		else if (index==ind++)
			//bsh文本
			result="bsh:"+bshPane.getText();
		else
			//其他选择器
			result=((XDataSelector)selectors.get(index-ind)).getSelect();
		// A selector returning null from getSelect also leaves the dialog open.
		if (result==null)
			return;
		super.confirm();
	}
}
