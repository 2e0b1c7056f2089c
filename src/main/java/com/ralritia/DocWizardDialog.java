/*
 * Runs a modal, card-based wizard that builds a new document element from a chosen data source and
 * places it on the active canvas. currentStep holds the key of the shown card; goNext and goBack
 * pick the next key from the selected radio buttons, and updateStep syncs the title and buttons.
 * Moving from "compType" to "layout" creates currentEditor, writes the data-source settings into
 * it and hosts a section panel or the chart property editor. applyFinish places or merges the
 * element and applies that section, while cancel only hides; both restore the XML address bar.
 * Open it through showForDoc or showForComponent, which set doc first.
 */
package com.ralritia;

import com.hg.swing.ActionBase;
import com.hg.swing.ChartTypeList;
import com.hg.swing.ComboBox;
import com.hg.swing.ComboItem;
import com.hg.swing.FormField;
import com.hg.swing.JdbcDataSource;
import com.hg.swing.PropertyEditor;
import com.hg.swing.QueryDialog;
import com.hg.swing.Dialogs;
import com.hg.swing.TextField;
import com.hg.swing.WindowIcons;
import com.hg.swing.Resource;

import com.hg.jdbc.JdbcWrapper;
import com.hg.sql.SqlNames;
import com.hg.util.DomTransformer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.dom4j.Document;
import org.dom4j.Element;

public class DocWizardDialog extends JDialog{

	private JPanel cardPanel;
	
	private JPanel dsTypePanel;
	
	private JPanel xmlUrlPanel;
	
	private JPanel connPanel; 
	
	private JPanel sqlPanel;
	
	private JPanel compTypePanel;
		
	private JPanel layoutPanel;
		
	private PropertyEditor propertyEditor;
	
	private JRadioButton dbRadio, xmlRadio, rowSetRadio;

	private JRadioButton listRadio;

	private JRadioButton groupDetailRadio;

	private JRadioButton crossTabRadio;

	private JRadioButton chartRadio;
	
	private JRadioButton pagedListRadio;
	
	private JRadioButton listTableRadio;

	private JRadioButton groupDetailTableRadio;

	private JRadioButton crossTabTableRadio;
	
	private CardLayout cardLayout;

	private ComboBox connectionCombo;

	private ScriptEditPanel sqlEditor;
	
	private JComboBox rowSetCombo;
	
	/**
	 * Maps each card key to the title text that updateStep puts into titleLabel.
	 */
	private HashMap stepTitles = new HashMap();
	
	private XDoc doc;
	
	private DocDesigner app;
	
	/**
	 * Top-left point at which applyParams places the new element; it is not the dialog's own
	 * screen position.
	 */
	private Point dialogLocation = new Point(0,0);
	
	private JLabel titleLabel;

	private JButton prevButton;

	private JButton nextButton;

	public JCheckBox showOnNewCheck;
	
	/**
	 * Key of the card now shown; it must be one of the six keys registered in buildSteps, because
	 * updateStep and both navigation methods compare against those strings.
	 */
	private String currentStep = "dsType";
	
	/**
	 * Element built when leaving the "compType" card and finished by applyFinish; it is replaced
	 * by a new one each time that card is passed again.
	 */
	private ElementPanel currentEditor;
	
	/**
	 * Set to true only by applyFinish and to false by cancel, so callers read it after the modal
	 * show call returns.
	 */
	public boolean confirmed = false;
	
	
	/** 
	 * 建立向导各步骤面板
	 */
	private void buildSteps()
    {
		cardPanel.setBorder(BorderFactory.createEtchedBorder());

		// Three choices in a 2x2 grid: the XML and database radios fill the first row, and the
		// row-set radio shares the third cell with its combo.
		dsTypePanel = new JPanel(new GridLayout(2,2));
        
        ButtonGroup dsTypeGroup = new ButtonGroup();
        dbRadio = new JRadioButton("数据库");
        xmlRadio = new JRadioButton("XML数据(xml,html,xls,txt...)");
        rowSetRadio = new JRadioButton("数据集");

		dsTypeGroup.add(dbRadio);
		dsTypeGroup.add(xmlRadio);
		dsTypeGroup.add(rowSetRadio);
		dsTypePanel.add(xmlRadio);
		xmlRadio.setSelected(true);
		dsTypePanel.add(dbRadio);
		rowSetCombo = new JComboBox();
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        panel.setPreferredSize(new Dimension(0,24));
        panel.add(rowSetRadio);
        panel.add(rowSetCombo);
        // Focusing the row-set combo selects its radio, so picking a row set also picks that
        // source type.
        rowSetCombo.addFocusListener(new FocusListener(){

			public void focusGained(FocusEvent e) {
				rowSetRadio.setSelected(true);
				
			}

			public void focusLost(FocusEvent e) {
				
			}});
        
        dsTypePanel.add(panel);            
		
		cardPanel.add(dsTypePanel,"dsType");
		
		xmlUrlPanel = new JPanel(new BorderLayout());
		cardPanel.add(xmlUrlPanel,"xmlUrl");
		
		connPanel = new JPanel(new BorderLayout());
		JToolBar toolBar = new JToolBar();
		toolBar.setLayout(new BorderLayout());
		toolBar.setFloatable(false);
		connectionCombo = new ComboBox();
		// The blank first entry stands for no chosen connection; openQueryDesigner then falls back
		// to a connection created without a document.
		connectionCombo.addItem("");
		JButton addConnButton = new JButton(Resource.getIcon("add"));
		addConnButton.setToolTipText("新建连接...");
		addConnButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				NewConnectionDialog newConn = new NewConnectionDialog();
				newConn.showDialog();
				if (newConn.confirmed)
				{
					// Connection names must be unique in doc.connMap: a duplicate only shows a
					// message and adds nothing.
					if (doc.connMap.get(newConn.connInfo.name) != null)
					{
						JOptionPane.showMessageDialog(null,
						new StringBuffer("数据库连接")
						.append(newConn.connInfo.name).append("已经存在").toString());
					}
					else
					{
						doc.connMap.put(newConn.connInfo.name,newConn.connInfo);
						// Rebuild the combo before selecting, so the new name is already one of
						// its items.
						refreshConnections();
						connectionCombo.setSelectedItem(newConn.connInfo.name);
						app.dataTree.refresh();
					}
				}
			}
		
			
		});
		
		toolBar.add(connectionCombo,BorderLayout.CENTER);
		toolBar.add(addConnButton,BorderLayout.EAST);
		
		connPanel.add(toolBar,BorderLayout.NORTH);
		cardPanel.add(connPanel,"conn");
		
		sqlPanel = new JPanel(new BorderLayout());
		sqlEditor = new ScriptEditPanel(app);
		JButton qryDesignButton = new JButton("设计查询",Resource.getIcon("qrybld"));
		qryDesignButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				openQueryDesigner();
			}
		});
		sqlPanel.add(sqlEditor,BorderLayout.CENTER);
		sqlPanel.add(qryDesignButton,BorderLayout.SOUTH);
        cardPanel.add(sqlPanel,"sql");
	      
        // With a nonzero row count GridLayout ignores the column count, so the eight radios fill
        // four rows of two in add order: list beside list table, group detail beside its table
        // form, cross tab beside its table form, paged list beside chart.
        compTypePanel = new JPanel(new GridLayout(4,1));
        ButtonGroup compTypeGroup = new ButtonGroup();
        listRadio = new JRadioButton("卡片/普通列表");
        listTableRadio = new JRadioButton("列表(表格)");
        pagedListRadio = new JRadioButton("分页列表");
        groupDetailRadio = new JRadioButton("分组明细表");
        groupDetailTableRadio = new JRadioButton("分组明细表(表格)");
        crossTabRadio = new JRadioButton("交叉表");
        crossTabTableRadio = new JRadioButton("交叉表(表格)");
        chartRadio = new JRadioButton("图表");
        listRadio.setSelected(true);
        compTypeGroup.add(listRadio);
        compTypeGroup.add(groupDetailRadio);
        compTypeGroup.add(crossTabRadio);
        compTypeGroup.add(chartRadio);
        compTypeGroup.add(listTableRadio);
        compTypeGroup.add(groupDetailTableRadio);
        compTypeGroup.add(crossTabTableRadio);
        compTypeGroup.add(pagedListRadio);
        compTypePanel.add(listRadio);
        compTypePanel.add(listTableRadio);
        compTypePanel.add(groupDetailRadio);
        compTypePanel.add(groupDetailTableRadio);
        compTypePanel.add(crossTabRadio);
        compTypePanel.add(crossTabTableRadio);
        compTypePanel.add(pagedListRadio);
        compTypePanel.add(chartRadio);
        cardPanel.add(compTypePanel,"compType");
    
        layoutPanel = new JPanel(new BorderLayout());
        cardPanel.add(layoutPanel,"layout");
     
        // The empty value is the automatic legend choice.
        ComboBox legendCombo = new ComboBox();
        legendCombo.addItem(new ComboItem("","自动"));
        legendCombo.addItem(new ComboItem("visible","显示"));
        legendCombo.addItem(new ComboItem("hidden","隐藏"));
        
		// Chart settings under the keys type, title, labelX, labelY and legend; applyFinish copies
		// its values into the chart model when the chart radio is chosen.
		propertyEditor = new PropertyEditor();
        propertyEditor.addField(new FormField(
        	"type","类型",ChartTypeList.create()));
		propertyEditor.addField(new FormField(
			"title","标题",new TextField("图表")));
        propertyEditor.addField(new FormField(
            "labelX","X轴标签",new TextField()));
        propertyEditor.addField(new FormField(
            "labelY","Y轴标签",new TextField()));
        propertyEditor.addField(new FormField(
            "legend","图例",legendCombo));
            
        propertyEditor.build();
       
		stepTitles.put("dsType","数据源类型");
		stepTitles.put("xmlUrl","XML/HTML URL地址");
		stepTitles.put("conn","数据库连接");
		stepTitles.put("sql","选择数据");
		stepTitles.put("compType","显示方式");
		stepTitles.put("layout","布局选项");
		
		cardLayout.show(cardPanel,"dsType");
		updateStep();
    }
    
	
	public void showForDoc(XDoc doc)
	{
		this.doc = doc;
		try
		{
			// The new element goes at the active canvas's caret; any failure to read it falls back
			// to the fixed point (116,116).
			dialogLocation  = app.getActiveSelection().getCaretPoint();
		}
		catch (Exception ex)
		{
			dialogLocation = new Point(116,116);
		}
		app.xmlPanel.setPromptImport(false);
		// The XML URL panel is moved into this dialog; both applyFinish and cancel call
		// xmlPanel.resetAddressBar.
		xmlUrlPanel.add(app.xmlPanel.getAddressBar(),BorderLayout.CENTER);
		// Rebuild both lists from this doc, since its connections and row sets may differ from the
		// last showing.
		refreshConnections();
		currentStep = "dsType";
		cardLayout.show(cardPanel,currentStep);
		updateStep();
		// The dialog is modal, so this call blocks until applyFinish or cancel hides it.
		this.setVisible(true);		
	}
	
	
	/**
	 * Reopens the wizard at the "compType" card with the given SQL in the editor and the element
	 * placed at loc; the data-source radios keep the state they last had, and goBack follows that
	 * state.
	 */
	public void showForComponent(XDoc doc, String sql, Point loc)
	{
		this.doc = doc;
		refreshConnections();
		this.dialogLocation = loc;
		sqlEditor.setText(sql);
		app.xmlPanel.setPromptImport(false);
		xmlUrlPanel.add(app.xmlPanel.getAddressBar(),BorderLayout.CENTER);		
		currentStep = "compType";
		cardLayout.show(cardPanel,currentStep);
		updateStep();		
		this.setVisible(true);
	}

	private void refreshConnections()
	{
		// Remember both selections so they can be restored after the lists are rebuilt.
		Object selectedConn = connectionCombo.getSelectedItem();
		Object selectedRowSet = rowSetCombo.getSelectedItem();
		connectionCombo.removeAllItems();
		connectionCombo.addItem("");
		// Union of the document's own connections and the global registry; only the names are
		// used, sorted into natural order, so a name present in both appears once.
		HashMap connMap = new HashMap();
		connMap.putAll(doc.connMap);
		connMap.putAll(ConnectionRegistry.getConnections());
		Iterator iter = connMap.keySet().iterator();
		ArrayList connList = new ArrayList();
		while (iter.hasNext())
			connList.add(iter.next());
		Collections.sort(connList);
		for (int i = 0; i < connList.size() ; i++)
		{
			connectionCombo.addItem(connList.get(i));
		}
		connectionCombo.setSelectedItem(selectedConn);
		
		rowSetCombo.removeAllItems();
		iter = doc.rowSetMap.keySet().iterator();
		while (iter.hasNext())
		{
			rowSetCombo.addItem(iter.next());
		}
		
		if (selectedRowSet != null)
		{
			rowSetCombo.setSelectedItem(selectedRowSet);
		}
		
		// With no row sets the row-set choice is disabled, and a selected row-set radio falls back
		// to XML so goNext never takes the row-set path with an empty combo.
		rowSetCombo.setEnabled(rowSetCombo.getItemCount() > 0);
		rowSetRadio.setEnabled(rowSetCombo.isEnabled());
		if (rowSetRadio.isSelected() && !rowSetRadio.isEnabled())
		{
			xmlRadio.setSelected(true);
		}
	}


	public DocWizardDialog(DocDesigner app)
	{
		super(app.frame);

		if (WindowIcons.icon != null) 
		{
			try 					
			{
				// setIconImage is looked up and invoked reflectively; any failure, including the
				// method not existing, is swallowed and the default icon remains.
				this.getClass().getMethod("setIconImage", new Class[] {Image.class}).invoke(this, new Object[]{WindowIcons.icon});
			}
			catch (Throwable t){}
		}
		this.app = app;
		addWindowListener(new WindowListener(){

			public void windowOpened(WindowEvent e) {
				
			}

			public void windowClosing(WindowEvent e) {
				// Closing the window counts as cancel, so confirmed is false and the address bar
				// is restored.
				cancel();
			}

			public void windowClosed(WindowEvent e) {
				
			}

			public void windowIconified(WindowEvent e) {
				
			}

			public void windowDeiconified(WindowEvent e) {
				
			}

			public void windowActivated(WindowEvent e) {
				
			}

			public void windowDeactivated(WindowEvent e) {
				
			}});
		
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		
		
		// The title and button panels must exist before buildSteps, because it ends with
		// updateStep, which touches titleLabel, prevButton and nextButton.
		contentPane.add(createTitlePanel(), BorderLayout.NORTH);
		contentPane.add(createButtonPanel(),BorderLayout.SOUTH);
		cardPanel = new JPanel();
		// The 50-pixel gaps inset each step card from the etched border set in buildSteps.
		cardLayout = new CardLayout(50,50);
		cardPanel.setLayout(cardLayout);
		contentPane.add(cardPanel,BorderLayout.CENTER);
		buildSteps();	
		
		this.setSize(640,480);
		this.setTitle("XDOC向导");
		centerOnScreen();		
		this.setModal(true);		
	}

	
	public void updateStep()
	{
		// Back is disabled only on the first card; on "layout" the next button becomes the finish
		// button, since goNext calls applyFinish from there.
		prevButton.setEnabled(!currentStep.equals("dsType"));
		if (currentStep.equals("layout"))
			nextButton.setText("完成");
		else
			nextButton.setText("下一步");
		titleLabel.setText((String)stepTitles.get(this.currentStep));
	}

	
	private Component createTitlePanel() {
		JPanel top = new JPanel();
		top.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
		top.setBackground(Color.WHITE);
		
		titleLabel = new JLabel("向导");
		titleLabel.setIcon(Resource.getIcon("wiz"));
		Font f = titleLabel.getFont();
		titleLabel.setFont(FontCache.getFont(f.getName(),f.getStyle(),26));
		top.add(titleLabel);
		
		return top;
	}

    
 
    public void showMessage(String message)
    {
        JOptionPane.showMessageDialog(this,message);
    }
    
    public void showError(Exception ex)
    {
    	Dialogs.showError(this,ex);
    }



	public void centerOnScreen() 
	{
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		// For example a 1920x1080 screen and the 640x480 size set in the constructor give location
		// (640,300); the size must be set before this call.
		this.setLocation((screenSize.width - this.getWidth()) / 2,
			(screenSize.height - this.getHeight()) / 2);
	}	

    
    
    protected JPanel createButtonPanel()
    {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,5,5));
		showOnNewCheck = new JCheckBox("新建文档时显示");

		buttonPanel.add(showOnNewCheck);
		buttonPanel.add(new JLabel("          "));
		
		prevButton = new JButton("上一步",Resource.getIcon("undo"));
		prevButton.addActionListener(new ActionBase(this){
			public void actionPerformed(ActionEvent e) {
			   goBack();	
			}});
        buttonPanel.add(prevButton);

		nextButton = new JButton("下一步",Resource.getIcon("redo"));
		nextButton.addActionListener(new ActionBase(this){
			public void actionPerformed(ActionEvent e) {
			   goNext();	
			}});
		buttonPanel.add(nextButton);

		buttonPanel.add(createCancelButton());
		
		buttonPanel.add(new JLabel("     "));
        return buttonPanel;
    }


	/**
	 * 返回上一步
	 *
	 */
	protected void goBack()
	{
		// Mirrors goNext: the database path is dsType, conn, sql, compType, layout; the XML path
		// swaps conn for xmlUrl; the row-set path goes straight from dsType to compType. Going
		// back from "dsType" changes nothing.
		if (currentStep.equals("conn") 
			|| currentStep.equals("xmlUrl")
		)
		{
			currentStep = "dsType";
		}
		else if (currentStep.equals("sql"))
		{
			if (dbRadio.isSelected())
			{
				currentStep = "conn";
			}
			else
			{
				currentStep = "xmlUrl";
			}
		}
		else if (currentStep.equals("compType"))
		{
			// A row set skips the URL, connection and SQL cards, so back returns straight to the
			// source type.
			if (rowSetRadio.isSelected())
			{
				currentStep = "dsType";				
			}
			else
			{
				currentStep = "sql";
			}
		}
		else if (currentStep.equals("layout"))
		{			
			currentStep = "compType";
		}
			
		updateStep();
		cardLayout.show(cardPanel,currentStep);
	}

	/**
	 * 将数据源设置写入当前元素
	 */
	private void  applyParams()
	{
		// For a database source the url property is the connection name, and the final else branch
		// also sets the SQL from the editor.
		if (dbRadio.isSelected())
		{
			currentEditor.setProperty("url", 
			connectionCombo.getSelectedItem());
		}
		if (rowSetRadio.isSelected())
		{
			currentEditor.setProperty("url","");
			// A ContainerView gets the row set as query text, from s(name) with the name quoted by
			// SqlNames; other editors reference it through the rowset property.
			if( currentEditor instanceof ContainerView)
			{
				currentEditor.setProperty("sql",new StringBuffer()
					.append("from s(")
					.append(SqlNames.quote(rowSetCombo.getSelectedItem().toString()))						  
					.append(")").toString());
			}
			else
			{
				currentEditor.setProperty("rowset",
					rowSetCombo.getSelectedItem().toString());			
			}
		}
		else
		{
			currentEditor.setProperty("sql",sqlEditor.getText());			
		}
		// Every new element starts at dialogLocation with a 400x300 size.
		currentEditor.setBounds(dialogLocation.x,
			dialogLocation.y, 400, 300);			
			
	}
		
	protected void goNext()
	{
		if (currentStep.equals("dsType"))
		{
			if (dbRadio.isSelected())
			{
				currentStep = "conn";			
			}
			else if (rowSetRadio.isSelected())
			{
				currentStep = "compType";			
			}
			else 
			{
				currentStep = "xmlUrl";
			}
		}
		else if (currentStep.equals("conn") 
			|| currentStep.equals("xmlUrl")
		)
		{
			// An empty XML address blocks the step with a message and leaves currentStep
			// unchanged.
			if (currentStep.equals("xmlUrl") && (app.xmlPanel.getAddress().length() == 0))
			{
				JOptionPane.showMessageDialog(this,"请输入XML地址");
				return;
			}
			currentStep = "sql";
		}
		else if (currentStep.equals("sql"))
		{
			// Empty SQL also stays on this card, and the query designer is opened so the user can
			// build a query.
			if (sqlEditor.getText().length() == 0)
			{
				JOptionPane.showMessageDialog(this,"请输入查询SQL");
				openQueryDesigner();
				return ;
			}
			currentStep = "compType";
		}
		else if (currentStep.equals("compType"))
		{
			currentStep = "layout";			
			// Clear the previous layout content, so stepping back and forward again shows only the
			// newly created editor.
			layoutPanel.removeAll();
			// Each display choice pairs with a fixed section index in app: list 0, group detail 1,
			// cross tab 2, paged list 3, list table 4, group detail table 5, cross tab table 6;
			// applyFinish applies the same index.
			if (listRadio.isSelected())
			{
				currentEditor = new ListEditor(app,doc);			
				applyParams();
				app.getSectionAt(0).setEditor(currentEditor);
				layoutPanel.add(app.getSectionAt(0).getPanel(), 
					BorderLayout.CENTER);
			}
			else if (pagedListRadio.isSelected())
			{
				currentEditor = new PagedListEditor(app,doc);			
				applyParams();
				app.getSectionAt(3).setEditor(currentEditor);
				layoutPanel.add(app.getSectionAt(3).getPanel(), 
					BorderLayout.CENTER);
			}
			else if (groupDetailRadio.isSelected())
			{
				currentEditor = new GroupNode(app,doc);			
				applyParams();			
				app.getSectionAt(1).setEditor(currentEditor);
				layoutPanel.add(app.getSectionAt(1).getPanel(), 
					BorderLayout.CENTER);
			}
			else if (crossTabRadio.isSelected())
			{
				currentEditor = new CrossTableView(app,doc);			
				applyParams();			
				app.getSectionAt(2).setEditor(currentEditor);
				layoutPanel.add(app.getSectionAt(2).getPanel(), 
					BorderLayout.CENTER);
			}
			else if (listTableRadio.isSelected())
			{
				// A 2x2 table whose cell at [1][0] carries the connection name and SQL; a
				// ContainerView on that cell is what section 4 edits, linked back to the table
				// through selection2.
				Table2 table = new Table2(this.doc);
				table.sizeMode = "autosize";
				table.initCells(2,2);
				Selection selection = new Selection(app, table);
				currentEditor = selection;
				selection.selectedCell = new Point(1,0);
				TableCell2 cell = selection.cells[1][0];
				
				cell.connName = (String)connectionCombo.getSelectedItem();
				cell.sql = sqlEditor.getText();
				
				applyParams();
				ContainerView listView = new ContainerView(app,cell);
				listView.selection2 = selection;
				app.getSectionAt(4).setEditor(listView);
				layoutPanel.add(app.getSectionAt(4).getPanel(), 
					BorderLayout.CENTER);
			}
			else if (crossTabTableRadio.isSelected())
			{
				createRowSet(6);
			}
			else if (groupDetailTableRadio.isSelected())
			{
				createRowSet(5);
			}
			else if (chartRadio.isSelected())
			{
				// The chart uses no section; its settings come from propertyEditor and are written
				// to the model in applyFinish.
				currentEditor = new ChartEditor(app,doc);
				applyParams();
				layoutPanel.add(propertyEditor, BorderLayout.CENTER);				
			}
		}
		else if (currentStep.equals("layout"))
		{
			// Finishing returns at once: the dialog is hidden, so there is no card left to show.
			applyFinish();			
			return ;
		}
		updateStep();
		cardLayout.show(cardPanel,currentStep);
		// On reaching the SQL card with no text, open the designer right away.
		if (currentStep.equals("sql")
			&& sqlEditor.getText().length() == 0)
		{
			openQueryDesigner();
		}
	}	

	/**
	 * Builds a candidate row-set name from a fixed prefix followed by the index; createRowSet
	 * tries indexes from 0 upward.
	 */
	private String rowSetName(int index)
	{
		return new StringBuffer("数据集")
			.append(index).toString(); 
	}

	private void createRowSet(int secIndex)
	{
		Table2 table = new Table2(this.doc);
		table.sizeMode = "autosize";
		// A 1x1 table serves as the element; the row set it shows is bound by name through the
		// section, not stored in a cell.
		table.initCells(1,1);
		currentEditor = new Selection(app, table);			
		applyParams();
		
		// Find the first free suffix: if names with indexes 0 and 1 already exist, the proposal
		// uses 2.
		int index = 0;
		while (doc.rowSetMap.containsKey(rowSetName(index))) index ++;
		
		TextField nameField 
		= new TextField(rowSetName(index));
	
		JOptionPane.showMessageDialog(app,nameField,
			"数据集名称",
			JOptionPane.INFORMATION_MESSAGE);
			
		// The name dialog is shown again until nameField holds a name that is not an existing key,
		// so an existing row set is never overwritten.
		while (doc.rowSetMap.containsKey(nameField.getText()))
		{
			JOptionPane.showMessageDialog(app, nameField,
				"数据集已经存在，请重新输入",JOptionPane.INFORMATION_MESSAGE);
		}
		
		// The new row set stores the selected connection name and the editor's SQL under the
		// chosen name.
		doc.rowSetMap.put(nameField.getText(),
			new QueryDef(doc,nameField.getText(),
				(String)connectionCombo.getSelectedItem(),
				sqlEditor.getText()));
		
		app.dataTree.refresh();		
		// Section secIndex edits the table bound to that row set: 5 for the group detail table, 6
		// for the cross tab table.
		app.getSectionAt(secIndex).bindEditor(currentEditor,nameField.getText());			
		layoutPanel.add(app.getSectionAt(secIndex).getPanel(), 
			BorderLayout.CENTER);
	}

	private void openQueryDesigner()
	{
		QueryDialog qry =  null;
		JdbcDataSource source = null;

		try
		{
			// Database source: with a named connection the designer runs against that connection
			// from doc; with the blank entry it uses a connection created without a document.
			if (dbRadio.isSelected())
			{
				String connName = (String)connectionCombo.getSelectedItem();
				if (connName != null && connName.length() > 0)
				{
					Connection conn = doc.getConn(null,connName).getConnection();
					source = new JdbcDataSource(conn);
					qry = new QueryDialog(source);
				}
				else
				{
					source = new JdbcDataSource(
						new JdbcWrapper(XmlUtils.createConnection((XDoc)null)));
					qry = new QueryDialog(source);
				}
					
			}
			else
			{
				// Other sources get a designer with no JDBC source, fed the root element of the
				// XML at the entered address when one is given.
				qry =  new QueryDialog(null);
				
				if (app.xmlPanel.getAddress().length() > 0)
				{
					Document xmlDoc = XmlUtils.parseSource(XmlUtils.createConnection(doc),
						app.xmlPanel.getAddress());
					Element root = xmlDoc.getRootElement();
					// A root named xs:schema or xsd:schema suggests an XML Schema; on yes,
					// DomTransformer turns it into plain XML and the new root is used.
					if (root.getQualifiedName().equals("xs:schema")
						|| (root.getQualifiedName().equals("xsd:schema")))
					{
						if (JOptionPane.showConfirmDialog(this,
							"该XML可能是XML Schema，是否转换为普通XML?","导入",JOptionPane.YES_NO_OPTION) 
							== JOptionPane.YES_OPTION)
						{
							xmlDoc = new DomTransformer(xmlDoc).transform();
							root = xmlDoc.getRootElement();
						}
					}
					qry.setRoot(root);
				}
				
			}
			qry.setVisible(true);
			// Only a confirmed designer replaces the SQL text; cancelling it keeps what was there.
			if ( qry.confirmed)
			{
				sqlEditor.setText(qry.getSql());
			}		 
		}	 
		catch (Exception ex)
		{
			// Any failure, such as a connection or parse error, is shown and the SQL text is left
			// as it was.
			showError(ex);
		}
		 
	}


	
	protected JButton createCancelButton()
	{
		final String cancelCmd = "cancel";
        JButton cancelButton = new JButton("取消",Resource.getIcon("cancel"));
        cancelButton.addActionListener(new ActionListener(){  
            public void actionPerformed(ActionEvent e) {  
            	cancel();    
            }
		});
		AbstractAction cancelAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		};
        // Escape is bound in the WHEN_IN_FOCUSED_WINDOW map, so pressing it anywhere in the dialog
        // cancels, the same as the button or closing the window.
        KeyStroke cancelKey = KeyStroke.getKeyStroke('\u001b');
		InputMap inputMap = cancelButton.getInputMap(
            JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = cancelButton.getActionMap();
		if (inputMap != null && actionMap != null) {
			inputMap.put(cancelKey,cancelCmd);		
			actionMap.put(cancelCmd, cancelAction);
		}
		return cancelButton;
	}

	
	protected void applyFinish()
	{
		DocCanvas canvas = app.getActiveSelection();
		
		if (currentEditor instanceof Selection)
		{
			Selection table = (Selection)currentEditor;
			// Table elements are sized to fit their grid plus two step units: with 80x20 cells,
			// two columns, two rows and a step unit of 10, the size is 180x60.
			Dimension p = app.getCellSize();
			currentEditor.setSize(new Dimension(0,0));
			currentEditor.setSize(new Dimension(
				p.width * table.cols.length + app.getStepUnit() * 2,
				p.height * table.rows.length + app.getStepUnit() * 2));
		}
	
		// A table dropped onto a table or report canvas is not placed here; it is merged or added
		// further down instead. Every other element is placed on the canvas.
		if (currentEditor instanceof Selection
			&& (
				(canvas instanceof Selection)
				|| (canvas instanceof ReportView)
			)
		)			
		{
		}
		else
		{
			canvas.placeElement(currentEditor);
		}
		
			// Apply the section that hosted the layout step, using the same index chosen in
			// goNext.
			if (listRadio.isSelected())
			{
				app.getSectionAt(0).apply();				
			}
			else if (pagedListRadio.isSelected())
			{
				app.getSectionAt(3).apply();				
			}
			else if (groupDetailRadio.isSelected())
			{
				app.getSectionAt(1).apply();				
			}
			else if (crossTabRadio.isSelected())
			{
				app.getSectionAt(2).apply();
			}
			else if (crossTabTableRadio.isSelected())
			{
				app.getSectionAt(6).apply();
			}
			else if (groupDetailTableRadio.isSelected())
			{
				app.getSectionAt(5).apply();
			}
			else if (listTableRadio.isSelected())
			{
				app.getSectionAt(4).apply();
			}
		if (chartRadio.isSelected())
        {
			// The chart's attributes are replaced by the property editor's values.
			currentEditor.model.setAttMap(
				propertyEditor.getValues());				
		}
		
		// Merging and adding happen only after the section has applied its layout to the table.
		if (currentEditor instanceof Selection
			&& (canvas instanceof 	Selection)
		)
		{
			((Selection)canvas).mergeTable((Selection)currentEditor);
		}
		else if (currentEditor instanceof Selection
			&& (canvas instanceof 	ReportView)
		)
		{
			((ReportView)canvas).addTable((Selection)currentEditor);
		}
		
		// Mark success after all changes are made; the address bar moved into this dialog goes
		// back to the XML panel.
		confirmed = true;
		this.app.xmlPanel.resetAddressBar();
		this.setVisible(false);
	}


	protected void cancel()
	{
		// Only hides the dialog: the element is not placed, though connections or row sets added
		// during earlier steps stay in doc.
		this.confirmed = false;
		this.app.xmlPanel.resetAddressBar();
		this.setVisible(false);
	}
	
	

	
	
}
