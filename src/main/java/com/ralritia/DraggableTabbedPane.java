/*
 * Tabbed pane whose tabs can be reordered by dragging. The pane is its own drag source, gesture
 * listener and drop target. A recognized gesture records the selected tab's index, dragging over a
 * tab selects it, and the drop moves the recorded tab to the selected position and clears the
 * record. The drop acts only while this pane's own index is set.
 */
package com.ralritia;

import com.hg.swing.DragTransferable;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * 一个可以拖动交换tab的窗口面板container
 */
public class DraggableTabbedPane extends JTabbedPane implements DropTargetListener, DragSourceListener, DragGestureListener {

    /**
     * Index of the tab being dragged, or -1 while no drag started by this pane is in progress; the
     * drop handlers ignore events while it is negative.
     */
    private int dragSourceIndex = -1;

    public DraggableTabbedPane() {
        // Registering the pane as both drop target and gesture source lets a tab be dragged and
        // dropped within the same component, with move as the only action.
        new DropTarget(this, this);
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
    }

    /**
     * 拖放进入
     */
    public void dragEnter(DropTargetDragEvent e) {
    }

    /**
     * 拖放过程
     */
    public void dragOver(DropTargetDragEvent e) {
        // While a tab drag is active, the tab under the pointer becomes selected; the drop later
        // reads this selection as the target position.
        if (dragSourceIndex >= 0) {
            for (int i = 0; i < this.getTabCount(); i++) {
                if (getBoundsAt(i).contains(e.getLocation())) {
                    setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    /**
     * 拖放动作改变
     */
    public void dropActionChanged(DropTargetDragEvent e) {
    }

    /**
     * 拖放离开
     */
    public void dragExit(DropTargetEvent e) {
    }

    /**
     * 拖放释放
     */
    public void drop(DropTargetDropEvent e) {
        if (dragSourceIndex >= 0) {
            Component draggingTabComponent = null;
            try {
                // Reflection carries over a custom tab component, if there is one; if the method
                // cannot be found or invoked, the exception is ignored and only the title, icon
                // and content move.
                draggingTabComponent = (Component) this.getClass().getMethod("getTabComponentAt", new Class[] { int.class }).invoke(this, new Object[] { new Integer(dragSourceIndex) });
            } catch (Exception e0) {
            }
            String label = this.getTitleAt(dragSourceIndex);
            Icon icon = this.getIconAt(dragSourceIndex);
            Component draggingTab = this.getComponentAt(dragSourceIndex);
            // Title, icon and content are captured before removal because removeTabAt discards the
            // tab; the index selected after removal becomes the insertion point.
            this.removeTabAt(dragSourceIndex);
            int selectedIndex = this.getSelectedIndex();
            // The tab is inserted without an icon or tooltip; the icon and the custom tab
            // component are restored at the new index just below.
            this.insertTab(label, null, draggingTab, null, this.getSelectedIndex());
            this.setSelectedIndex(selectedIndex);
            if (draggingTabComponent != null) {
                try {
                    this.getClass().getMethod("setTabComponentAt", new Class[] { int.class, Component.class }).invoke(this, new Object[] { new Integer(selectedIndex), draggingTabComponent });
                } catch (Exception e0) {
                }
            }
            this.setIconAt(selectedIndex, icon);
            dragSourceIndex = -1;
        }
    }

    /**
     * 被拖放
     */
    public void dragEnter(DragSourceDragEvent e) {
    }

    public void dragOver(DragSourceDragEvent e) {
    }

    public void dropActionChanged(DragSourceDragEvent e) {
    }

    public void dragExit(DragSourceEvent e) {
    }

    public void dragDropEnd(DragSourceDropEvent e) {
    }

    /**
     * 开始拖动
     */
    public void dragGestureRecognized(DragGestureEvent e) {
        // A lone tab has nothing to swap with, so no drag starts; otherwise the selected tab is
        // taken as the dragged one.
        if (this.getTabCount() > 1) {
            this.dragSourceIndex = getSelectedIndex();
            e.startDrag(DragSource.DefaultMoveDrop, new DragTransferable());
        }
    }
}
