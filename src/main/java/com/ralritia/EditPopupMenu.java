/*
 * Builds the document designer's edit actions once and offers them as this popup's items and as a
 * toolbar. The actions cover the clipboard, delete, undo/redo, grouping, inline/float toggling,
 * text boxes and format clearing. Each action reads the editor's active selection only when it
 * fires, so the menu, the toolbar and any other caller of getActions share the same action
 * objects. Several actions fall back to the parent DocCanvas when the active item is an
 * ElementPanel with nothing selected inside it. Grouping stores the selected shapes as an XML
 * string on a GroupShape model, and ungrouping parses that string back into panels.
 */
package com.ralritia;

import com.hg.swing.Dialogs;
import com.hg.swing.FormField;
import com.hg.swing.NamedAction;
import com.hg.swing.Resource;

import java.awt.Component;
import java.awt.Event;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.dom4j.DocumentHelper;

public class EditPopupMenu extends JPopupMenu {

	/**
	 * Source of the active selection, the current pane and the refresh calls; every action reads
	 * it at the moment it runs.
	 */
	DocDesigner editor;
	/**
	 * Filled lazily by getActions and keyed by the names that createMenuItems and createToolBar
	 * look up; a misspelled key yields null.
	 */
	private HashMap actions;

	public EditPopupMenu(DocDesigner editor) {
		this.editor = editor;
		// Must come after the editor is stored, because building the items calls getActions, whose
		// actions capture this menu and use editor.
		ArrayList items = createMenuItems();
		for (int i = 0; i < items.size(); i++) {
			add((JMenuItem) items.get(i));
		}
	}

	// Returns the canvas the copy actions work on, selecting the current element if nothing is selected.
	final DocCanvas getTargetItem() {
		// Something is selected inside the active canvas, so it is the target as is.
		if (editor.getActiveSelection().hasSelection()) {
			return editor.getActiveSelection();
		} else if (editor.getActiveSelection() instanceof ElementPanel
				&& editor.getActiveSelection().getParent() instanceof DocCanvas) {
			return (DocCanvas) editor.getActiveSelection().getParent();
		} else {
			// Nothing is selected, so the current element is marked first and copy has content: a
			// ShapeNode is handled by collectRun(true), and anything else is flagged selected as a
			// panel.
			DocCanvas canvas = editor.getActiveSelection();
			if (canvas.getCurrentElement() instanceof ShapeNode) {
				canvas.collectRun(true);
			} else {
				((ElementPanel) canvas.getCurrentElement()).selected = true;
			}
			return canvas;
		}
	}

	public HashMap getActions() {

		// Built on the first call only; later calls return the same map, so menu items and toolbar
		// buttons share these action objects.
		if (actions == null) {
			actions = new HashMap();

			actions.put("cut", new NamedAction("\u526a\u5207", Resource.getIcon("cut")) {

				public void actionPerformed(ActionEvent e) {
					// A selection inside the active canvas is cut there; otherwise a panel sitting
					// in another canvas is cut through that parent; any other case does nothing.
					if (editor.getActiveSelection().hasSelection()) {
						editor.getActiveSelection().cut();
					} else if (editor.getActiveSelection() instanceof ElementPanel
							&& editor.getActiveSelection().getParent() instanceof DocCanvas) {
						((DocCanvas) editor.getActiveSelection().getParent()).cut();
					}
				}
			});

			actions.put("copy", new NamedAction("\u590d\u5236", Resource.getIcon("copy")) {

				public void actionPerformed(ActionEvent e) {
					getTargetItem().copy();
				}
			});
			// The copy-as actions differ only in the format key given to copyAs: "xml", "svg",
			// "txt", "img" or "imguri".
			actions.put("copyXml", new NamedAction("XDOC\u6587\u672c", Resource.getIcon("xml")) {

				public void actionPerformed(ActionEvent e) {
					getTargetItem().copyAs("xml");
				}
			});
			actions.put("copySvg", new NamedAction("SVG\u6587\u672c", Resource.getIcon("svg")) {

				public void actionPerformed(ActionEvent e) {
					getTargetItem().copyAs("svg");
				}
			});
			actions.put("copyTxt", new NamedAction("\u7eaf\u6587\u672c", Resource.getIcon("txt")) {

				public void actionPerformed(ActionEvent e) {
					getTargetItem().copyAs("txt");
				}
			});
			actions.put("copyImg", new NamedAction("\u56fe\u7247", Resource.getIcon("img")) {

				public void actionPerformed(ActionEvent e) {
					getTargetItem().copyAs("img");
				}
			});
			actions.put("copyImgUri", new NamedAction("\u56fe\u7247(DataURI)", Resource.getIcon("img")) {

				public void actionPerformed(ActionEvent e) {
					getTargetItem().copyAs("imguri");
				}
			});

			actions.put("paste", new NamedAction("\u7c98\u8d34", Resource.getIcon("paste")) {

				public void actionPerformed(ActionEvent e) {
					// Paste has no parent fallback and always goes to the active selection.
					editor.getActiveSelection().paste();
				}
			});

			actions.put("delete", new NamedAction("\u5220\u9664", Resource.getIcon("delete")) {

				public void actionPerformed(ActionEvent e) {
					if (editor.getActiveSelection().hasSelection()) {
						editor.getActiveSelection().deleteSelection();
					} else if (editor.getActiveSelection() instanceof ElementPanel
							&& editor.getActiveSelection().getParent() instanceof DocCanvas) {
						// The panel is deleted through its parent, and the parent then becomes the
						// active item because the deleted panel can no longer be.
						DocCanvas parent = (DocCanvas) editor.getActiveSelection().getParent();
						parent.deleteSelection();
						editor.setActiveItem(parent);
					}
				}
			});
			actions.put("search", new NamedAction("\u67e5\u627e\u66ff\u6362", Resource.getIcon("query")) {

				public void actionPerformed(ActionEvent e) {
					editor.navPanel.showFindReplace();
				}
			});

			actions.put("selectAll", new NamedAction("\u5168\u9009", Resource.getIcon("selectall")) {

				public void actionPerformed(ActionEvent e) {
					editor.getActiveSelection().selectAll();
				}
			});

			actions.put("undo", new NamedAction("\u64a4\u9500", Resource.getIcon("undo")) {

				public void actionPerformed(ActionEvent e) {
					// Undo and redo work on the current pane's undo manager, not on the active
					// canvas.
					editor.getCurrentPane().undoManager.undo();
				}
			});

			actions.put("redo", new NamedAction("\u91cd\u505a", Resource.getIcon("redo")) {

				public void actionPerformed(ActionEvent e) {
					editor.getCurrentPane().undoManager.redo();
				}
			});

			actions.put("inout", new NamedAction("\u6d6e\u52a8<->\u5d4c\u5165", Resource.getIcon("inout")) {

				public void actionPerformed(ActionEvent e) {
					// A Selection is excluded even when it has a selection, so it falls through to
					// the parent branch.
					if (editor.getActiveSelection().hasSelection()
							&& !(editor.getActiveSelection() instanceof Selection)) {
						editor.getActiveSelection().toggleInline();
					} else if (editor.getActiveSelection() instanceof ElementPanel
							&& editor.getActiveSelection().getParent() instanceof DocCanvas) {
						((DocCanvas) editor.getActiveSelection().getParent()).toggleInline();
					}
				}
			});
			actions.put("edit", new NamedAction("\u7f16\u8f91\u6587\u672c", Resource.getIcon("edit")) {

				public void actionPerformed(ActionEvent e) {
					// A focused text component is edited directly; otherwise the active canvas is
					// handed to the dialog.
					Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					if (focus instanceof JTextComponent) {
						new TextEditDialog(editor).open(new FormField("", "", (JTextComponent) focus));
					} else {
						new TextEditDialog(editor).open(new FormField("", "", editor.getActiveSelection()));
					}
				}
			});
			actions.put("group", new NamedAction("\u7ec4\u5408", Resource.getIcon("g")) {

				public void actionPerformed(ActionEvent e) {
					group();
				}
			});
			actions.put("ungroup", new NamedAction("\u53d6\u6d88\u7ec4\u5408", Resource.getIcon("ug")) {

				public void actionPerformed(ActionEvent e) {
					ungroup();
				}
			});
			actions.put("inbox", new NamedAction("\u5165\u6846", Resource.getIcon("inbox")) {

				public void actionPerformed(ActionEvent e) {
					addTextBox();
				}
			});
			actions.put("outbox", new NamedAction("\u51fa\u6846", Resource.getIcon("outbox")) {

				public void actionPerformed(ActionEvent e) {
					moveOut();
				}
			});
		}
		return actions;
	}

	final void group() {
		DocCanvas canvas = editor.getActiveSelection();
		// Pinned canvases cannot be grouped; the user gets a warning instead.
		if (!canvas.isPinned()) {
			Rectangle region = canvas.getSelectedBounds();
			// A positive width means shapes are selected; that selection becomes one group.
			if (region.width > 0) {
				ElementPanel group = canvas.copySelection(false, true);
				int h = editor.getStepUnit();
				// Pads the region by one step unit on each side; with a step of 5, region
				// (100,50,200,80) becomes (95,45,210,90).
				region.setBounds(region.x - h, region.y - h, region.width + h * 2, region.height + h * 2);
				// The copied panel sits at the origin, one pixel larger than the padded region, so
				// 211 by 91 in the example above.
				group.setBounds(0, 0, region.width + 1, region.height + 1);
				GroupShape model = new GroupShape(canvas.getDocument());
				model.parent = null;
				// The copy's model is serialized as XML into groupName; ungroup parses this string
				// to restore the members.
				model.groupName = DocLoader.toXmlElement(group.syncModel()).asXML();
				TextShape2 page = new TextShape2(editor, model);
				page.setBounds(region);
				// The originals are removed before the group shape is added, so they are replaced
				// rather than duplicated.
				canvas.removeSelectedShapes();
				canvas.addShape(page);
				page.selected = true;
				page.requestFocus();
				editor.refreshCurrent();
			} else if (canvas instanceof ElementPanel) {
				DocCanvas parent = (DocCanvas) canvas.getParent();
				// Grouping is skipped when the parent is a Selection, or a DocPane whose shapes
				// list does not contain this panel.
				if (parent instanceof Selection || (parent instanceof DocPane && !parent.shapes.contains(canvas))) {
					return;
				}

				GroupShape model = new GroupShape(canvas.getDocument());
				model.groupName = DocLoader.toXmlElement(((ElementPanel) canvas).syncModel()).asXML();
				TextShape2 page = new TextShape2(editor, model);
				page.setBounds(((ElementPanel) canvas).getBounds());
				parent.removeShape((ElementPanel) canvas);
				parent.addShape(page);
				page.selected = true;
				parent.requestFocus();
				editor.refreshCurrent();
			} else {
				Dialogs.showWarning(editor, "\u8bf7\u9009\u62e9\u56fe\u5f62");
			}
		} else {
			Dialogs.showWarning(editor, "\u6bb5\u843d\u4e2d\u56fe\u5f62\u4e0d\u80fd\u7ec4\u5408");
		}
	}

	final void ungroup() {
		DocCanvas canvas = editor.getActiveSelection();
		if (!canvas.isPinned()) {
			// Only a TextShape2 is treated as a group; its model is read as a GroupShape.
			if (canvas instanceof TextShape2) {
				String groupName = ((GroupShape) ((TextShape2) canvas).model).groupName;
				// Only a groupName that looks like XML is parsed; any other value leaves the shape
				// untouched with no message.
				if (groupName.startsWith("<")) {
					try {
						DocElement element = DocLoader.parseElement(canvas.getDocument(),
								DocumentHelper.parseText(groupName).getRootElement());
						DocCanvas parent = (DocCanvas) canvas.getParent();
						// A parsed element that is not a Block is ignored, and the group stays in
						// place.
						if (element instanceof Block) {
							// an unnamed group: place each member relative to the group's location
							if (element.id.equals("__blank")) {
								ArrayList list = ((Block) element).getShapes();
								for (int i = 0; i < list.size(); i++) {
									ElementPanel panel = ElementPanel.createElement(editor, (ContainerElement) list.get(i));
									// Member offsets are relative to the group, so a member at
									// (10,15) inside a group at (300,200) lands at (310,215).
									panel.setBounds(canvas.getLocation().x + panel.getLocation().x,
											canvas.getLocation().y + panel.getLocation().y, panel.getWidth(), panel.getHeight());
									panel.selected = true;
									parent.addShape(panel);
								}
								// Content the group shape holds itself is kept as an extra panel
								// built from a new Block with the same attributes and children.
								if (canvas.hasElements()) {
									Block block = (Block) ((TextShape2) canvas).syncModel();
									Block block1 = new Block(block.document, block.getAttMap());
									block1.children.addAll(block.children);
									parent.addShape(new ElementPanel(editor, block1));
								}
							} else {
								// A named block comes back as one panel placed at the group's
								// location.
								ElementPanel panel = ElementPanel.createElement(editor, (ContainerElement) element);
								panel.setLocation(((ElementPanel) canvas).getLocation());
								parent.addShape(panel);
								if (canvas.hasElements()) {
									Block block = (Block) ((TextShape2) canvas).syncModel();
									Block block1 = new Block(block.document, block.getAttMap());
									block1.children.addAll(block.children);
									parent.addShape(new ElementPanel(editor, block1));
								}
							}
							// The group is removed only after its members are added, so a failure
							// during parsing or building leaves it in place.
							parent.removeShape((ElementPanel) canvas);
							parent.requestFocus();
							editor.refreshCurrent();
						}
					} catch (Exception e) {
						// Parse errors and cast errors both end here as an error dialog.
						Dialogs.showError(editor, e);
					}
				}
			} else {
				Dialogs.showWarning(editor, "\u8bf7\u9009\u62e9\u7ec4\u5408\u56fe\u5f62");
			}
		} else {
			Dialogs.showWarning(editor, "\u6bb5\u843d\u4e2d\u56fe\u5f62\u4e0d\u80fd\u53d6\u6d88\u7ec4\u5408");
		}
	}

	public ArrayList createMenuItems() {
		// The list order is the popup order; undo and redo appear only on the toolbar.
		ArrayList list = new ArrayList();
		HashMap actions = this.getActions();
		JMenuItem item = new JMenuItem((NamedAction) actions.get("cut"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK));
		list.add(item);
		item = new JMenuItem((NamedAction) actions.get("copy"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
		list.add(item);
		// The copy-as formats form a submenu with no accelerators.
		JMenu menu = new JMenu("\u590d\u5236\u4e3a");
		menu.setIcon(Resource.getIcon("copy"));
		menu.add(new JMenuItem((NamedAction) actions.get("copyXml")));
		menu.add(new JMenuItem((NamedAction) actions.get("copySvg")));
		menu.add(new JMenuItem((NamedAction) actions.get("copyTxt")));
		menu.add(new JMenuItem((NamedAction) actions.get("copyImg")));
		menu.add(new JMenuItem((NamedAction) actions.get("copyImgUri")));
		list.add(menu);
		item = new JMenuItem((NamedAction) actions.get("paste"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Event.CTRL_MASK));
		list.add(item);
		item = new JMenuItem((NamedAction) actions.get("delete"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		list.add(item);
		item = new JMenuItem((NamedAction) actions.get("selectAll"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Event.CTRL_MASK));
		list.add(item);
		item = new JMenuItem((NamedAction) actions.get("edit"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Event.CTRL_MASK));
		list.add(item);
		item = new JMenuItem((NamedAction) actions.get("inout"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Event.CTRL_MASK));
		list.add(item);
		item = new JMenuItem((NamedAction) actions.get("group"));
		// G and B come in pairs: Ctrl alone groups or boxes, and Ctrl+Shift ungroups or moves out.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Event.CTRL_MASK));
		list.add(item);
		item = new JMenuItem((NamedAction) actions.get("ungroup"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Event.CTRL_MASK + InputEvent.SHIFT_DOWN_MASK));
		list.add(item);
		item = new JMenuItem((NamedAction) actions.get("inbox"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Event.CTRL_MASK));
		list.add(item);
		item = new JMenuItem((NamedAction) actions.get("outbox"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Event.CTRL_MASK + InputEvent.SHIFT_DOWN_MASK));
		list.add(item);
		item = new JMenuItem((NamedAction) actions.get("search"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Event.CTRL_MASK));
		list.add(item);
		return list;
	}

	public JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar("\u7f16\u8f91");
		toolBar.setRollover(true);

		HashMap actions = this.getActions();
		// The toolbar shows this subset of actions in this order.
		String[] keys = { "undo", "redo", "cut", "copy", "paste", "delete", "selectAll", "inout", "search" };
		for (int i = 0; i < keys.length; i++) {
			toolBar.add((NamedAction) actions.get(keys[i]));
		}
		// The clear-format button is not in the action map, so it exists only on the toolbar.
		JButton clear = new JButton(Resource.getIcon("clear"));
		clear.setToolTipText("\u6e05\u9664\u683c\u5f0f");
		clear.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				clearFormat();
			}
		});
		toolBar.add(clear);
		// A Swing component has only one parent, so adding toolPanel here takes it out of any
		// container it was in before.
		toolBar.add(editor.toolPanel);
		return toolBar;
	}

	private void clearFormat() {
		// Defaults come from a fresh Block, minus the name, position, size and table-cell keys, so
		// clearing keeps the element's place and size.
		HashMap<String, Object> map = new Block(null).getAttMap();
		map.remove("name");
		map.remove("x");
		map.remove("y");
		map.remove("width");
		map.remove("height");
		map.remove("row");
		map.remove("col");
		map.remove("rowSpan");
		map.remove("colSpan");
		Iterator it = map.keySet().iterator();
		DocCanvas item = editor.getActiveSelection();
		if (item instanceof ImgEle || item instanceof XDocView || item instanceof HtmlEle
				|| item instanceof ChartEditor || item instanceof BarcodeEle) {
			// These element kinds get an empty color added to the defaults being applied.
			map.put("color", "");
		}
		while (it.hasNext()) {
			String key = (String) it.next();
			// Each key is given with a leading ":" to the selection's property setter.
			item.applyPropertyToSelection(":" + key, map.get(key));
		}

		// Text-run defaults leave out TEXT so that content is restyled, not replaced.
		map = new TextRun2(null).getAttMap();
		map.remove("name");
		map.remove("TEXT");
		for (String key : map.keySet()) {
			item.applyStyle(":" + key, map.get(key));
		}
		// Paragraph defaults go to the selected range of paragraphs.
		map = new Paragraph2(null).getAttMap();
		map.remove("name");
		for (String key : map.keySet()) {
			item.applyPropertyToRange(":" + key, map.get(key));
		}
		editor.refreshCurrent();
		// The item is set active again with a refresh so editors show the cleared values.
		editor.setActiveItemRefresh(item, true);
	}

	/**
	 * This only runs when canvas.selection.hasRange() returns true.
	 */
	public void addTextBox() {
		DocCanvas canvas = editor.getActiveSelection();
		if (canvas.selection.hasRange()) {
			// The selected range is copied into a new panel in the same document.
			ElementPanel r = canvas.copySelectionTo(canvas.getDocument(), true, false);
			r.syncModel();
			// The id is cleared so the copy does not carry over an identifier from its source.
			r.model.id = "";
			r.model.sizeMode = "autosize";
			r.model.autoSize();
			// Autosize first; if the box is wider than the layout, for example 700 against 500, it
			// switches to autoheight at width 500 so text wraps and height grows.
			if (r.model.width > canvas.getLayoutWidth()) {
				r.model.sizeMode = "autoheight";
				r.model.width = canvas.getLayoutWidth();
				r.model.autoSize();
			}
			// Back to normal mode so later edits do not resize the box by themselves.
			r.model.sizeMode = "normal";
			r.updateBounds();

			// The anchor's point is taken before the text is deleted, because deletion shifts
			// positions; the cursor is then found again from that point.
			Point location = canvas.getPointAt(canvas.anchor);
			canvas.deleteSelectedText();
			canvas.cursor = canvas.getPositionAt(location);
			canvas.insertElementAtCursor(r);
			r.requestFocus();
			// The new box is registered with the property editor.
			editor.propertyEditor.addElement(r);
		}
	}

	public void moveOut() {
		DocCanvas canvas = editor.getActiveSelection();
		// Only a pinned panel, one placed inline in its parent's text, can be moved out; other
		// cases do nothing.
		if (canvas instanceof ElementPanel && ((ElementPanel) canvas).isPinned()) {
			DocCanvas parent = (DocCanvas) canvas.getParent();
			parent.selectComponentAt(canvas);
			// The panel's place in the text is selected, and the caret point there becomes its new
			// floating location.
			Point location = parent.getCaretPoint();
			parent.deleteSelectedText(); // DELETE SOURCE
			parent.cursor = parent.getPositionAt(location); // START LOCATION
			// The panel keeps its on-screen spot as a floating shape instead of jumping to the
			// origin.
			canvas.setLocation(location);
			parent.addShape((ElementPanel) canvas);

		}
	}
}
