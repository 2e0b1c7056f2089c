/*
 * Toolbar for editing a polygon in the designer. Every button acts on the owner's active
 * selection, which must be a DrawView. Two toggles set the view's drawMode and clearMode and
 * switch each other off. Four buttons call moveBy with steps of 8, two call scale with 1.25 or
 * 0.75, and the first button opens a dialog that sets the vertex count. The toolbar starts hidden.
 */
package com.ralritia;

import com.hg.swing.ComboBox;
import com.hg.swing.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * 绘制多边形工具条
 */
public class PolygonToolBar extends JToolBar{
	/**
	 * The active selection is read from the owner on every click, so the buttons always act on
	 * whatever is selected at that moment.
	 */
	private DocDesigner owner;
	/**
	 * Kept as a field, together with clearToggle, so each toggle's listener can deselect the
	 * other.
	 */
	private JToggleButton drawToggle;
	private JToggleButton clearToggle;
	public PolygonToolBar(DocDesigner owner){
		super("多边形");
		this.owner = owner;
		setRollover(true);
		setVisible(false);
		JButton btn = new JButton(Resource.getIcon("polygon"));
		btn.setToolTipText("设置点数");
		btn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				setPointCount();
			}
		});
		add(btn);
		drawToggle = new JToggleButton(Resource.getIcon("edit"));
		drawToggle.setToolTipText("绘制");
		drawToggle.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				DrawView p = getCurrentView();
                // drawMode follows the toggle's new state. Turning it on also clears the clear
                // toggle and the view's clearMode, so this toolbar never leaves both modes on.
                p.drawMode = ((JToggleButton)e.getSource()).isSelected();
				if(drawToggle.isSelected()){
					clearToggle.setSelected(false);
                    p.clearMode = false;
				}
			}
		});
		add(drawToggle);
		clearToggle = new JToggleButton(Resource.getIcon("clear"));
		clearToggle.setToolTipText("清除");
		clearToggle.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				DrawView p = getCurrentView();
                // Mirrors the draw toggle: turning clear on drops both the draw toggle and the
                // view's drawMode.
                p.clearMode = ((JToggleButton)e.getSource()).isSelected();
				if(clearToggle.isSelected()){
					drawToggle.setSelected(false);
                    p.drawMode = false;
				}
			}
		});
		add(clearToggle);
		btn = new JButton(Resource.getIcon("up"));
		btn.setToolTipText("上移");
		btn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				DrawView p = getCurrentView();
                // Negative y with 0 for x asks moveBy for a shift of 8 units up; the next three
                // buttons use 8 down, 8 left and 8 right.
                p.moveBy(0, -8);
			}
		});
		add(btn);
		btn = new JButton(Resource.getIcon("down"));
		btn.setToolTipText("下移");
		btn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				DrawView p = getCurrentView();
                p.moveBy(0, 8);
			}
		});
		add(btn);
		btn = new JButton(Resource.getIcon("left"));
		btn.setToolTipText("左移");
		btn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				DrawView p = getCurrentView();
                p.moveBy(-8, 0);
			}
		});
		add(btn);
		btn = new JButton(Resource.getIcon("right"));
		btn.setToolTipText("右移");
		btn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				DrawView p = getCurrentView();
                p.moveBy(8, 0);
			}
		});
		add(btn);
		btn = new JButton(Resource.getIcon("zoomout"));
		btn.setToolTipText("放大");
		btn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				DrawView p = getCurrentView();
                // Passes the factor 1.25 to scale; the next button passes 0.75.
                p.scale(1.25);
			}
		});
		add(btn);
		btn = new JButton(Resource.getIcon("zoomin"));
		btn.setToolTipText("缩小");
		btn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				DrawView p = getCurrentView();
                p.scale(0.75);
			}
		});
		add(btn);
	}
	/**
	 * Toolbar entry point. The dialog logic is static so it can run for any DrawView.
	 */
	protected void setPointCount(){
		DrawView p = getCurrentView();
        showPointCountDialog(p);
	}
    /**
     * Reads the current count from the model, lets the user pick or type a new one, and applies it
     * through setVertexCount. Cancelling or closing the dialog leaves the view unchanged.
     */
    protected static void showPointCountDialog(DrawView p){
        // The view's model must be a SheetModel, whose pointsText holds either a bare count or a
        // list of points.
        SheetModel ss = (SheetModel)p.model;
        // Starts at 3 and is then replaced. A bare value such as "5" is parsed as the count with 3
        // as the default, while a point list such as "0,0 10,0 5,8" contains a comma, so it is
        // trimmed and split on whitespace, giving 3.
        int cnt = 3;
        // 未列出具体点时按点数解析，否则取已有点的个数
        if(ss.pointsText.indexOf(",") < 0)
            cnt = com.hg.util.NumberUtil.toInt(ss.pointsText, 3);
        else
            cnt = ss.pointsText.trim().split("\\s+").length;
        ComboBox box = new ComboBox();
        box.setEditable(true);
        // Offers 3 to 9 in the list, but the box is editable, so a typed value also reaches the
        // parsing below.
        for(int i = 3; i < 10; i++)
            box.addItem(String.valueOf(i));
        box.setSelectedItem(String.valueOf(cnt));
        Object[] message = new Object[]{box};
        String[] options = new String[]{"确定", "取消"};
        int opt = JOptionPane.showOptionDialog(null, message, "多边形点数", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null,  options, options[0]);
        // OK_OPTION is 0, the index of the first option, so only that button continues. The second
        // button returns 1, and closing the window returns CLOSED_OPTION.
        if(opt != JOptionPane.OK_OPTION) return;
        String s = ((ComboBox)message[0]).getSelectedItem().toString();
        if(s == null) return;
        int countValue = com.hg.util.NumberUtil.toInt(s);
        // Values below 3 are raised to 3, so a typed 2 becomes 3.
        if(countValue < 3) countValue = 3;
        p.setVertexCount(countValue);
    }
	/**
	 * The cast throws ClassCastException if the selection is not a DrawView, and a null selection
	 * makes each caller fail on first use.
	 */
	private DrawView getCurrentView(){
		return (DrawView)owner.getActiveSelection();
	}
}
