/*
 * Modal image picker whose tabs are a local file chooser, preset texture, pattern and icon lists,
 * one list per image library, and a last tab of XDOC text. confirm turns the current tab's
 * selection into the shared result string, and the clear and server buttons set result directly.
 * choose shows the dialog, then resolves a server pick through a second file chooser. A checked
 * pattern box prefixes "$" to any value that goes through confirm.
 */
package com.ralritia;

import com.hg.swing.ActionBase;
import com.hg.swing.Dialogs;
import com.hg.swing.ExtensionFilter;
import com.hg.swing.ImagePreview;
import com.hg.swing.Resource;
import com.hg.util.HgException;
import com.hg.xdoc.XImgLib;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ImageChooser extends DocDialog implements ChoiceListener
{
	/**
	 * Last server path chosen in choose(); it is passed to DocUtils.chooseFile as the starting
	 * value for the next server pick.
	 */
	private String lastValue=""; 
	/**
	 * Reset to null by choose(); set to a file path, XDOC text or "?"-marked list entry by
	 * confirm, "" by the clear button or "?" by the server button.
	 */
	public String result=null; 
	private JCheckBox patternBox;
	private JTabbedPane tabs;
	private DocDesigner owner;
	/**
	 * One DocList per list tab, in tab order; tab i maps to listPanes.get(i-1) because tab 0 is
	 * the file chooser.
	 */
	private ArrayList listPanes=new ArrayList();
	protected JTextArea textArea=new JTextArea();
	public JButton serverButton;
	private DocFileChooser fileChooser;
	
	/**
	 * 选定指定页后显示对话框
	 * @return 返回用户选定的值
	 */
	public String chooseTab(int index)
	{
		// Index follows the tab order built in buildUi; for example 2 opens the pattern tab, and
		// the change listener then checks the pattern box.
		tabs.setSelectedIndex(index);
		return choose();
	}
	
	public String choose()
	{
		result=null;
		setVisible(true);
		// The server button leaves exactly "?", and choose() then replaces it with a server file
		// converted by ImageUtil.toImagePath.
		if ((!cancelled)&&(result!=null)&&(result.equals("?")))
		{ //选择服务器文件
			result=DocUtils.chooseFile(owner,new String[]{"$img"},lastValue);
			result=ImageUtil.toImagePath(result);
			lastValue=result;
		}
		return result;
	}
	
	public ImageChooser(DocDesigner owner)
	{
		this.owner=owner;
		buildUi();
		setModal(true);
	}
	
	public void buildUi()
	{
		setTitle("图片选择");
		tabs=new JTabbedPane();
		//文件
		fileChooser=new DocFileChooser();
		fileChooser.setSelectedFile(new File(owner.getCurrentDir()));
		fileChooser.setFileSelectionMode(DocFileChooser.FILES_ONLY);
		ImagePreview fileView=new ImagePreview(fileChooser);
		fileChooser.addPropertyChangeListener(fileView);
		fileChooser.setAccessory(fileView);
		fileChooser.setFileFilter(new com.hg.pdfviewer.ExtensionFilter(new String[]{"jpg","png","gif"}));
		fileChooser.setControlButtonsAreShown(false); 
		// The chooser hides its own buttons, so its approve action is routed to confirm instead.
		fileChooser.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					confirm();
				}
			});
		tabs.add("文件",fileChooser);
		//预置纹理
		addTextTab(tabs,"纹理","t");
		//预置图案
		addTextTab(tabs,"图案","p");
		//预置图标
		addTextTab(tabs,"列表","l");
		//XImgLib图片库
		List libs=ImageUtil.getLibraries();
		// Each library entry is built as "x" + library + "_" + image, e.g. library flags with
		// image cn.png gives "xflags_cn.png".
		for (int i=0;i<libs.size();i++)
		{
			XImgLib lib=(XImgLib)libs.get(i);
			String[] ims=lib.getImgs();
			ArrayList im=new ArrayList();
			for (int j=0;j<ims.length;j++)
				im.add(new StringBuffer("x").append(lib.getName()).append("_").append(ims[j]).toString());
			addListTab(tabs,lib.getName(),im,true);
		}
		//XDOC文本
		textArea.setLineWrap(true);
		tabs.addTab("XDOC文本",new JScrollPane(textArea));
		//Tab
		tabs.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					//页面切换时自动选定图案框
					patternBox.setSelected(tabs.getSelectedIndex()==2); 
				}
			});
		getContentPane().add(tabs,BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);
		setSize(580,400);
		layoutDialog();
	}
	
	private void addTextTab(JTabbedPane mTab,String title,String prefix)
	{
		// Keeps only preset names starting with the prefix; only the "l" tab is built with the
		// icon flag.
		String[] its=ImageUtil.getImageNames();
		ArrayList items=new ArrayList();
		for (int i=0;i<its.length;i++)
		{
			if (its[i].startsWith(prefix))
				items.add(its[i]);
		}
		addListTab(mTab,title,items,prefix.equals("l"));
	}
	
	private void addListTab(JTabbedPane mTab,String title,List items,boolean isIcon)
	{
		DocList li=new DocList(isIcon,this);
		li.setListData(items.toArray());
		li.addMouseListener(new MouseListener()
			{
				public void mouseClicked(MouseEvent e)
				{
					if (e.getClickCount()==2)
					{
						confirm();
					}
				}
				public void mousePressed(MouseEvent e)
				{
				}
				public void mouseReleased(MouseEvent e)
				{
				}
				public void mouseEntered(MouseEvent e)
				{
				}
				public void mouseExited(MouseEvent e)
				{
				}
			});
		// Stored in the same order as the list tabs, which keeps confirm's index-1 lookup aligned.
		listPanes.add(li);
		mTab.addTab(title,new JScrollPane(li));
	}
	
	public void confirm()
	{
		// The file tab needs an existing regular file; no selection or a directory only warns and
		// keeps the dialog open.
		if (tabs.getSelectedIndex()==0)
		{
			File f=fileChooser.getSelectedFile();
			if ((f==null)||(!f.isFile()))
			{
				Dialogs.showWarning(this,"请选择文件");
				return ;
			}
			else
				result=f.getPath();
		}
		else if (tabs.getSelectedIndex()==tabs.getTabCount()-1)
		{
			// The text is only accepted if it parses into an XDoc.
			XDoc parsed=null;
			try
			{
				parsed=DocFormats.parseXdoc(textArea.getText());
			}
			catch (HgException ex)
			{
			}
			// A thrown HgException also leaves parsed null, so a parse failure and a null parse
			// give the same warning.
			if (parsed==null)
			{
				Dialogs.showWarning(this,"请输入正确的XDOC文本");
				return ;
			}
			else
				result=textArea.getText();
		}
		else
		{
			// Every middle tab is a list; for example tab 2 (patterns) reads listPanes.get(1), and
			// the chosen entry is marked with a leading "?".
			Object sel=((DocList)listPanes.get(tabs.getSelectedIndex()-1)).getSelectedValue();
			if (sel==null)
			{
				Dialogs.showWarning(this,"请选择图片");
				return ;
			}
			result="?"+sel;
		}
		// Applies on top of any confirmed value, e.g. pattern entry p01 becomes "$?p01".
		if (patternBox.isSelected())
			result="$"+result;
		super.confirm();
	}
	
	protected JPanel createButtonPanel()
	{
		JPanel panel=new JPanel();
		patternBox=new JCheckBox("图案",false);
		panel.add(patternBox);
		JButton button=new JButton(Resource.getIcon("clear"));
		button.setToolTipText("清除"); 
		button.addActionListener(new ActionBase(this)
			{
				public void actionPerformed(ActionEvent e)
				{
					// The clear result bypasses confirm, so it never gets the "$" prefix.
					ImageChooser.this.result="";
					ImageChooser.this.finish();
				}
			});
		panel.add(button);
		serverButton=new JButton(Resource.getIcon("server"));
		serverButton.setToolTipText("从服务器中选择..."); 
		serverButton.addActionListener(new ActionBase(this)
			{
				public void actionPerformed(ActionEvent e)
				{
					// This "?" marker also bypasses confirm; choose() resolves it after the dialog
					// closes.
					ImageChooser.this.result="?";
					ImageChooser.this.finish();
				}
			});
		panel.add(serverButton);
		// The server button is shown only when the designer reports a server connection.
		serverButton.setVisible(owner.hasServerConnection());
		JButton okButton=new JButton("确定");
		okButton.addActionListener(new ActionBase(this)
			{
				public void actionPerformed(ActionEvent e)
				{
					ImageChooser.this.confirm();
				}
			});
		panel.add(okButton);
		panel.add(createCancelButton());
		return panel;
	}
	
	/**
	 * ChoiceListener callback that loads the image named by the value's string form through
	 * GraphicsSetup.
	 */
	public BufferedImage getImage(Object val)
	{
		return GraphicsSetup.loadImage(null,null,val.toString(),null,null,true);
	}
}
