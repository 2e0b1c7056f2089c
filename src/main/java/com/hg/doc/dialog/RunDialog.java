/*
 * Builds a form from the parameter list the server returns for a document, runs the document with
 * the entered values, and saves the output, opening it afterwards if asked. The constructor maps
 * each parameter's INPUT_TYPE to an input component, then adds three fields whose names start with
 * $$: save path, format and scale. Those $$ fields are left out of the values sent to the server
 * and instead pick the file, format and scale. The run and URL buttons reach confirm() and
 * generateUrl() through RunAction and UrlAction.
 */
package com.hg.doc.dialog;

import com.ralritia.DocContext;
import com.ralritia.XdocServerClient;
import com.hg.pdfviewer.DateField;
import com.hg.pdfviewer.JpdFrame;
import com.hg.swing.ComboBox;
import com.hg.swing.ComboItem;
import com.hg.swing.BaseDialog;
import com.hg.swing.Dialogs;
import com.hg.swing.FileField;
import com.hg.swing.FormField;
import com.hg.swing.OptionField;
import com.hg.swing.Resource;
import com.hg.swing.TaskRunner;
import com.hg.swing.TextArea;
import com.hg.swing.TextField;
import com.hg.util.FileLauncher;
import com.hg.util.FileOutput;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RunDialog extends BaseDialog{
	private XdocServerClient client;
	private String docName;
	public boolean done=false;
	private JCheckBox openAfter,zip;
	
	public RunDialog(DocContext docContext,String docName)throws Exception{
		this.client=docContext.client;
		this.docName=docName;
		List params=client.listParams(docName);
		// Counts extra rows for the size estimate: five base rows, plus one for each textarea
		// parameter.
		int height=5;
		ComboBox scaleBox=new ComboBox();
		scaleBox.setEditable(true);
		scaleBox.addItem("500");
		scaleBox.addItem("200");
		scaleBox.addItem("150");
		scaleBox.addItem("125");
		scaleBox.addItem("100");
		scaleBox.addItem("75");
		scaleBox.addItem("50");
		scaleBox.addItem("25");
		scaleBox.addItem("10");
		// Editable, so any whole percent can be typed; the value is divided by 100 when the
		// document runs.
		scaleBox.setSelectedItem("100");
		
		ComboBox formatBox=new ComboBox();
		formatBox.addItem(new ComboItem("xdoc","XDOC文档"));
		formatBox.addItem(new ComboItem("zip","压缩XDOC文档"));
		formatBox.addItem(new ComboItem("jar","jar文档"));
		formatBox.addItem(new ComboItem("jpd","jpd文档(无查看器jar)"));
		formatBox.addItem(new ComboItem("pdf","pdf文档"));
		formatBox.addItem(new ComboItem("docx","docx文档(MS Office2007)"));
		formatBox.addItem(new ComboItem("rtf","Rtf文档"));
		formatBox.addItem(new ComboItem("xls","Excel文档"));
		formatBox.addItem(new ComboItem("ppt","PPT文档"));
		formatBox.addItem(new ComboItem("csv","CSV文本"));
		formatBox.addItem(new ComboItem("txt","纯文本"));
		formatBox.addItem(new ComboItem("html","HTML文档"));
		formatBox.addItem(new ComboItem("mht","Mht文档"));
		formatBox.addItem(new ComboItem("swf","swf文档(Flash)"));
		formatBox.addItem(new ComboItem("emf","emf文档(增强型图元文件)"));
		formatBox.addItem(new ComboItem("svg","svg文档(可缩放矢量图形)"));
		formatBox.addItem(new ComboItem("ps","ps文档(PostScript)"));
		formatBox.addItem(new ComboItem("gif","gif文档"));
		formatBox.addItem(new ComboItem("jpg","jpg文档"));
		formatBox.addItem(new ComboItem("png","png文档"));
		formatBox.addItem(new ComboItem("xaml","XAML(SilverLight)"));
		formatBox.setSelectedItem(new ComboItem("jpd",""));
		
		for(int i=0;i<params.size();i++){
			// Each parameter is a map read for NAME, CAPTION, VALUE, INPUT_TYPE and, for choice
			// inputs, OPTION; a missing INPUT_TYPE gives a plain text field.
			HashMap<String,String> param=(HashMap)params.get(i);
			String inputType=MapUtil.getString(param,"INPUT_TYPE","text");
			JComponent component;
			if(inputType.equals("textarea")){
				component=new TextArea();
				height++;
			}else if(inputType.equals("list")||inputType.equals("radio")
						||inputType.equals("combo")||inputType.equals("select")
						||inputType.equals("check")){
				// list, combo and select share option type 1; radio uses 2 and check uses 3.
				int optionType=1;
				if(inputType.equals("check"))
					optionType=3;
				else if(inputType.equals("radio"))
					optionType=2;
				component=new OptionField(optionType,MapUtil.getString(param,"OPTION",""));
			}else if(inputType.equals("password"))
				component=new JPasswordField();
			else if(inputType.equals("hidden")){
				// A hidden parameter still gets a field, so its preset VALUE is sent with the run.
				component=new TextField();
				component.setVisible(false);
			}else if(inputType.equals("file"))
				component=new FileField(0);
			else if(inputType.equals("date"))
				component=new DateField();
			else
				component=new TextField();
			FormField field=new FormField(MapUtil.getString(param,"NAME",""),
					MapUtil.getString(param,"CAPTION",""),component);
			field.setValue(MapUtil.getString(param,"VALUE",""));
			// Zero preferred width with the original height leaves each input's width to the form
			// layout.
			component.setPreferredSize(new Dimension(0,component.getPreferredSize().height));
			if(inputType.equals("textarea"))
				field.height=100;
			fields.add(field);
		}
		FileField fieldFileName=new FileField(0);
		// Fires when the chosen path changes, so the format follows the file's extension.
		fieldFileName.listener=new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				updateFormat();
			}
		};
		fields.add(new FormField("$$filePath","保存到",fieldFileName));
		fields.add(new FormField("$$format",
				"格式",formatBox));
		fields.add(new FormField("$$scale","比例",scaleBox));
		// Example: three parameters, one of them a textarea, with a 20-pixel row give (3+6)*20+40
		// = 220 pixels; taller results are capped at 600.
		int dialogHeight=(params.size()+height)*(new TextField()).getPreferredSize().height+40;
		if(dialogHeight>600)
			dialogHeight=600;
		setSize(400,dialogHeight);
		
		setTitle("运行:"+docName);
		getContentPane().add(new JScrollPane(createFormPanel()),BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);
		layoutDialog();
		setModal(true);
	}
	
	/**
	 * Takes the text after the last dot as the format, so /tmp/report.PDF gives pdf. A path with
	 * no dot, or whose first dot is at position 0, leaves the format unchanged.
	 */
	protected void updateFormat(){
		String filePath=getValue("$$filePath");
		if(filePath.indexOf('.')>0){
			String format=filePath.substring(filePath.lastIndexOf(".")+1).toLowerCase();
			setValue("$$format",format);
		}
	}
	
	/**
	 * openAfter and zip are assigned here, during the constructor's call, before any button can
	 * fire and before confirm() or generateUrl() reads them.
	 */
	protected JPanel createButtonPanel(){
		openAfter=new JCheckBox("直接打开",true);
		zip=new JCheckBox("压缩",false);
		JPanel panel=new JPanel();
		panel.add(openAfter);
		panel.add(zip);
		JButton runButton=new JButton("运行",Resource.getIcon("run"));
		runButton.addActionListener(new RunAction(this,this));
		panel.add(runButton);
		panel.add(createCancelButton());
		JButton urlButton=new JButton("URL");
		urlButton.addActionListener(new UrlAction(this,this));
		panel.add(urlButton);
		return panel;
	}
	
	/**
	 * Gathers the same values and options as confirm(), has the client build a run URL for them,
	 * and passes that URL to TaskRunner instead of writing a file.
	 */
	protected void generateUrl(){
		try{
			HashMap values=new HashMap();
			for(int fieldIndex=0;fieldIndex<fields.size();fieldIndex++){
				FormField field=(FormField)fields.get(fieldIndex);
				if(field.name.startsWith("$$"))
					continue;
				values.put(field.name,getValue(field.name));
			}
			String filePath=getValue("$$filePath");
			String format=getValue("$$format");
			if(zip.isSelected())
				format+=".zip";
			// The percent is divided by 100, so 150 gives 1.5; 100 is passed to NumberUtil.toInt
			// as the default, which gives 1.0.
			double scale=NumberUtil.toInt(getValue("$$scale"),100)/100.0;
			
			if(filePath.length()==0)
				filePath=SysMgr.getTmpPath()+"tmp."+format;
			String url=client.buildRunUrl(docName,values,format,scale);
			TaskRunner.run(url);
		}catch(Exception e){
			Dialogs.showError(this,e);
		}
	}
	
	public void confirm(){
		try{
			HashMap values=new HashMap();
			for(int fieldIndex=0;fieldIndex<fields.size();fieldIndex++){
				FormField field=(FormField)fields.get(fieldIndex);
				if(field.name.startsWith("$$"))
					continue;
				values.put(field.name,getValue(field.name));
			}
			String filePath=getValue("$$filePath");
			boolean open=openAfter.isSelected();
			String format=getValue("$$format");
			// With zip checked, pdf becomes pdf.zip, and that string is also used in the temporary
			// file name.
			if(zip.isSelected())
				format+=".zip";
			double scale=NumberUtil.toInt(getValue("$$scale"),100)/100.0;
			
			if(filePath.length()==0)
				filePath=SysMgr.getTmpPath()+"tmp."+format;
			
			OutputStream ostream=new FileOutput(filePath).open();
			// The stream is closed even when the run throws, before the error reaches the error
			// dialog.
			try{
				client.runReport(docName,values,format,scale,ostream);
			}finally{
				ostream.close();
			}
			if(open){
				// Only plain jpd output opens in the built-in viewer frame. Zipped jpd becomes
				// jpd.zip, which fails this test, so it and every other format go to FileLauncher.
				if(format.equals("jpd")){
					JpdFrame jpdFrame=new JpdFrame();
					jpdFrame.setVisible(true);
					jpdFrame.setBounds(0,0,800,600);
					jpdFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
					jpdFrame.viewer.open(filePath);
				}else
					FileLauncher.open(filePath);
			}
		}catch(Exception e){
			Dialogs.showError(this,e);
		}
	}
}
