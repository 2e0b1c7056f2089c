/*
 * Editable canvas that holds flowing text with inline element panels and floating shapes.
 * Paragraphs in blocks are laid out into Step lines, and a cursor, an anchor and a Selection
 * address those lines by line, element and offset. Edits change line elements and then call
 * syncBlocks, layout or rebuildBlocks to bring paragraphs and lines back in step. Mouse, keyboard,
 * clipboard and drag-and-drop handlers all end up in these same edit methods, and initListeners
 * must run once before use to create the first paragraph, the selection box and the listeners.
 */
package com.ralritia;

import com.hg.swing.Dialogs;
import com.hg.swing.ImageTransferable;
import com.hg.swing.TextHolder;
import com.hg.util.CharsetDetector;
import com.hg.util.HgException;
import com.hg.util.LibraryLoader;
import com.hg.util.NumberUtil;
import com.hg.util.RowSetFormatter;
import com.hg.util.SysMgr;
import com.hg.util.FileOutput;
import com.hg.util.XmlUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.dom4j.io.SAXReader;

/**
 * The base class keeps the text model and the editing logic. getDocument, the margins, page width,
 * vertical alignment, editability and the mouse, key and paste hooks are meant to be overridden;
 * the base versions return null, 0, -1, "top" or true, or do nothing. Element panels are DocCanvas
 * instances themselves, so the same editing code runs inside a panel, and a panel placed inline in
 * a parent canvas is called pinned.
 */
public class DocCanvas extends JComponent implements DropTargetListener, DragSourceListener, DragGestureListener, TextHolder {
   
   /**
    * The designer supplies the step unit, scale, insert state, shared caret panel and every panel
    * used here.
    */
   protected DocDesigner editor;
   
   /**
    * Element type codes. createElement receives them from the designer's insert state or from a
    * compTypeFlavor transfer, which carries the code as text. Each code is matched against the
    * branches of createElement, and a code with no branch produces no element.
    */
   public final static int TYPE_ELLIPSE=0;
   public final static int TYPE_RECTANGLE=1;
   public final static int TYPE_POLYGON=2;
   public final static int TYPE_PATH=3;
   public final static int TYPE_TEXT=4;
   public final static int TYPE_IF=5;
   public final static int TYPE_FOR=6;
   public final static int TYPE_WHILE=7;
   public final static int TYPE_TABLE=8;
   public final static int TYPE_COLUMN=9;
   public final static int TYPE_PAGESET=10;
   public final static int TYPE_CROSSTABLE=11;
   public final static int TYPE_GROUP=12;
   public final static int TYPE_TABLE2=13;
   public final static int TYPE_IMG=14;
   public final static int TYPE_CHART=15;
   public final static int TYPE_XDOC=16;
   public final static int TYPE_EXTELE=17;
   public final static int TYPE_GSHAPE=18;
   public final static int TYPE_HTML=19;
   public final static int TYPE_TEXTFIELD=20;
   public final static int TYPE_CROSS=21;
   public final static int TYPE_BARCODE=22;

   /**
    * blocks holds the paragraphs in document order and lines their laid-out Step lines, each
    * pointing back to its paragraph through para. Editing mostly changes line elements and then
    * rebuilds blocks or re-lays a paragraph. shapes are floating element panels placed freely,
    * while overlays are panels that also sit as inline elements inside lines and are positioned by
    * relayout.
    */
   public ArrayList blocks=new ArrayList();
   public ArrayList shapes=new ArrayList();
   protected ArrayList overlays=new ArrayList();
   public ArrayList lines=new ArrayList();

   /**
    * pressPoint is where a press, box selection or drag began and releasePoint the latest drag or
    * release point, both in this component's coordinates.
    */
   protected Point pressPoint;
   protected Point releasePoint;
   
   /**
    * cursor is the caret. anchor is the fixed end that Shift-extension measures from, and plain
    * moves and clicks reset it to the caret. selection holds the current range in order;
    * setSelection copies positions into it, so later changes to cursor or anchor do not move the
    * stored range.
    */
   protected Selection selection=new Selection();
   protected TextPosition cursor=new TextPosition();
   protected TextPosition anchor=new TextPosition();
   /**
    * Rubber-band box used for box selection, for drawing a new element in insert mode and as drop
    * feedback. It is created in initListeners and is null before that.
    */
   public SelectionBox selectionBox;

   /**
    * For an element panel this is its shape-selection flag, toggled by box selection and drawn by
    * the panel. A press or click calls selectComponent only while it is false, and dragEnter sets
    * it.
    */
   public boolean selected=false;
   /**
    * The editor's single shared caret panel while this canvas holds it, null after focus is lost.
    * updateCaret moves it only when it is set.
    */
   protected CaretView caretView;
   /**
    * Set by a left press that lands inside the current text range. While it is true, mouse drags
    * leave the range alone and dragGestureRecognized starts a text drag instead; the flag is reset
    * at the end of every gesture.
    */
   protected boolean pressedInSelection=false;
   /** text moved by a drag from this canvas and where it stood, put back when no target takes it */
   private Transferable movedText;
   private TextPosition movedFrom;

   /**
    * Direction codes passed to onArrowKey when Ctrl is held with an arrow key.
    */
   protected static int DIR_LEFT=0, DIR_RIGHT=1, DIR_UP=2, DIR_DOWN=3, DIR_HOME=4, DIR_END=5;

   /**
    * Brackets pair by index, so CLOSE_BRACKETS.charAt(i) closes OPEN_BRACKETS.charAt(i). Both
    * strings must keep the same length and order.
    */
   public final static String OPEN_BRACKETS="#%'\"<{([\u3016\u3010\u300a\uff08";
   public final static String CLOSE_BRACKETS="#%'\">})]\u3017\u3011\u300b\uff09";

   protected ArrayList pageBreaks=new ArrayList();
   private static int lastPasteChoice=0;
   /**
    * True from dragEnter until dragExit or drop.
    */
   protected boolean dragInside=false;
   /**
    * The last pointer location handled by dragOver for a text drop; repeated events at the same
    * point are skipped by comparing with it.
    */
   private Point lastDragPoint=new Point(0, 0);
   // element type names, indexed as used by convertElement
   protected static String[] typeNames={"ellipse", "rectangle", "polygon", "path", "text", "if", "for", "while", "table",
         "column", "pageset", "crosstable", "group", "table2", "img", "chart", "xdoc", "extele", "gshape", "html",
         "textfield", "cross", "barcode", "line"};

   /**
    * Hook for unpaged layout. layoutPages shifts all lines down only for "center" or "bottom", and
    * only while the text ends above the component's height; "top", the base value, and any other
    * string leave the lines where they are.
    */
   protected String getVerticalAlign() {
      return "top";
   }
   
   /**
    * A new shape is appended to shapes and made a child, and reorderShapes then rebuilds the child
    * order, so the newest shape is frontmost.
    */
   public void addShape(ElementPanel shape) {
      shapes.add(shape);
      add(shape);
      reorderShapes();
   }

   /**
    * Swing paints the child with the lowest index last, so it sits on top and gets mouse events
    * first. Removing every shape and re-adding them from the end of the list backwards makes the
    * last entry of shapes the frontmost. bringToFront, sendToBack, bringForward and sendBackward
    * all rely on this, treating the end of the list as the front.
    */
   private void reorderShapes() {
      for (int i=0;i<shapes.size();i++) {
         remove((Component)shapes.get(i));
      }
      for (int i=shapes.size()-1;i>=0;i--) {
         add((Component)shapes.get(i));
      }
      repaint();
   }

   /**
    * An overlay becomes a child without taking part in the z-order of shapes. Its location comes
    * from relayout, which calls placeAt for each inline panel, so it is placed only once it is
    * also an element of some line.
    */
   public void addOverlay(ElementPanel shape) {
      overlays.add(shape);
      add(shape);
      repaint();
   }
   
   /**
    * The shape leaves both the list and the child components; the others keep their order.
    */
   public void removeShape(ElementPanel shape) {
      shapes.remove(shape);
      remove(shape);
      repaint();
   }

   public void removeOverlay(ElementPanel shape) {
      overlays.remove(shape);
      remove(shape);
      repaint();
   }
   
   /**
    * Width and height may be negative while dragging past the start point. For example, x=100 and
    * w=-30 becomes x=70 and w=30. LineElement receives the signs before they are dropped, and
    * all four values are then rounded to the editor's step.
    */
   public void moveBounds(ShapeBounds rect, int x, int y, int w, int h) {
      if (rect.shape instanceof LineElement) {
         ((LineElement)rect.shape).setDirection(w, h);
      }
      if (w<0) {
         w=Math.abs(w);
         x-=w;
      }
      if (h<0) {
         h=Math.abs(h);
         y-=h;
      }
      rect.set(
         (int)(Math.round(x/editor.getStepUnit())*editor.getStepUnit()),
         (int)(Math.round(y/editor.getStepUnit())*editor.getStepUnit()),
         (int)(Math.round(w/editor.getStepUnit())*editor.getStepUnit()),
         (int)(Math.round(h/editor.getStepUnit())*editor.getStepUnit())
      );
   }

   /**
    * Only the editor is stored. initListeners builds the starting paragraph, the selection box and
    * the listeners, and is called once the subclass can return its document.
    */
   public DocCanvas(DocDesigner editor) {
      super();
      this.editor=editor;
   }

   protected void initListeners() {

      // With a null layout manager, shapes, overlays and the caret panel keep exactly the bounds
      // that this class and relayout give them.
      setLayout(null);
      // Empty traversal key sets keep Tab and Shift+Tab from moving focus, so they reach
      // handleKeyTyped for indenting.
      setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new HashSet());
      setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, new HashSet());

      // An empty document gets one paragraph with one empty text node. Many methods index
      // lines.get(0) or getCurrentLine() and need at least one line.
      if (blocks.size()==0) {
         Paragraph3 para=new Paragraph3(editor, getDocument());
         ShapeNode shape=new ShapeNode(para, getDocument());
         para.items.add(shape);
         blocks.add(para);
      }
      // relayout returns early while the width is below 40, so for a canvas not yet sized, lines
      // may still be empty after this call; handleKeyTyped checks for that case.
      relayout();
      // The selection box exists only from here on, after the first layout; createElement and
      // dragExit test it for null before use.
      selectionBox=new SelectionBox(this, false);

      addKeyListener(new KeyListener() {
         public void keyTyped(KeyEvent e) {
            handleKeyTyped(e);
         }
         public void keyPressed(KeyEvent e) {
            handleKeyPressed(e);
         }
         public void keyReleased(KeyEvent e) {}
      });

      // Focusable so that it receives the key and focus events registered here.
      setFocusable(true);

      addFocusListener(new FocusListener() {
         public void focusGained(FocusEvent evt) {
            // The caret panel belongs to the editor and is shared. Adding it here removes it from
            // the view that had it before, because a Swing component has only one parent.
            caretView=editor.getOptionsPanel();
            add(caretView);
            updateCaret();
            repaint();
            // The focused canvas becomes the editor's active item. For an element panel, the
            // property editor also selects that panel and the editor's revealElement is called for
            // it, so focusing a panel alone is enough to select it for editing.
            editor.setActiveItem((DocCanvas)evt.getSource());
            if (DocCanvas.this instanceof ElementPanel) {
               editor.propertyEditor.selectElement((ElementPanel)DocCanvas.this);
               editor.revealElement((ElementPanel)DocCanvas.this);
            }
         }
         // caretView is cleared before the shared panel is removed, so updateCaret on this canvas
         // stops moving the caret while another canvas holds it.
         public void focusLost(FocusEvent evt) {
            repaint();
            caretView=null;
            remove(editor.getOptionsPanel());
         }
      });

      addMouseListener(new MouseListener() {
         public void mouseClicked(MouseEvent evt) {
            // A single click first makes the canvas active if it is not selected. The right button
            // then opens the context menu, and any other button goes to onClick. A double click
            // goes to onDoubleClick, and higher click counts do nothing.
            if (evt.getClickCount()==1) {
               if (!selected) {
                  selectComponent(evt);
               } 
               if (evt.getButton()==MouseEvent.BUTTON3) {
                  showContextMenu(evt);
               } else {
                  onClick(evt.getX(), evt.getY(), evt);
               }
            } else if (evt.getClickCount()==2) {
               onDoubleClick(evt);
            }
         }

         public void mousePressed(MouseEvent evt) {
            // Right-button presses and releases are ignored, so a context-menu click neither moves
            // the caret nor starts a box selection.
            if (evt.getButton()!=MouseEvent.BUTTON3) {
               onMousePressed(evt.getX(), evt.getY(), evt);
            }
         }

         public void mouseReleased(MouseEvent evt) {
            if (evt.getButton()!=MouseEvent.BUTTON3) {
               onMouseReleased(evt.getX(), evt.getY(), evt);
            }
         }

         public void mouseEntered(MouseEvent evt) {
            onMouseEnter(evt);
         }

         public void mouseExited(MouseEvent evt) {
            onMouseExit(evt);
         }
      });

      addMouseMotionListener(new MouseMotionListener() {
         public void mouseDragged(MouseEvent evt) {
            onMouseDrag(evt.getX(), evt.getY(), evt);
         }
         public void mouseMoved(MouseEvent evt) {
            // pressPoint also follows plain mouse moves. A press always overwrites it again before
            // a drag or release reads it.
            pressPoint=new Point(evt.getX(), evt.getY());
            updateCursor(evt);
         }
      });

      // The DropTarget makes this canvas its own drop listener, and the default recognizer reports
      // copy or move drag gestures to dragGestureRecognized.
      new DropTarget(this, this);
      DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
   }

   /**
    * Empty hooks for clicks and for the pointer entering or leaving; subclasses override them.
    */
   protected void onClick(int x, int y, MouseEvent evt) {
   }

   protected void onMouseEnter(MouseEvent evt) {
   }

   protected void onMouseExit(MouseEvent evt) {
   }

   /**
    * The editor's shared menu factory shows the menu at the click point with this canvas as the
    * invoker.
    */
   protected void showContextMenu(MouseEvent evt) {
      editor.menuFactory.show(this, evt.getX(), evt.getY());
   }

   protected void updateCaret() {
      try {
         // Any failure, such as a cursor line outside lines, is swallowed. The caret then simply
         // keeps its old place.
         Step line=(Step)lines.get(cursor.line);
         if (caretView!=null) {
            caretView.setBounds(line.getCaretBounds(cursor.element, cursor.offset));
            // A line's caret bounds do not include the left margin, so it is added here to reach
            // this component's coordinates, as locatePosition also does.
            caretView.setLocation(caretView.getX()+getLeftMargin(), caretView.getY());
            Object curShape=getCurrentElement();
            if (curShape instanceof ShapeNode) {
               // A node that still has no text is registered with the header panel, and one with
               // text is updated.
               if (((ShapeNode)curShape).getText().length()>0) {
                  editor.headerPanel.setStyle((ShapeNode)curShape);
               } else {
                  editor.headerPanel.writeStyle((ShapeNode)curShape);
               }
            }
            // The navigation panel is told which paragraph holds the caret line.
            editor.navPanel.selectBlock(line.para);
         }
      } catch (Exception ex) {}
   }

   /**
    * A double click on text selects the run of neighbouring nodes that can merge with the caret's
    * node and, when the caret is inside a {% ... %} expression of that run, only that expression.
    * A double click on a panel does nothing here.
    */
   protected void onDoubleClick(MouseEvent evt) {
      if (getCurrentElement() instanceof ShapeNode) {
         collectRun(true);
      }
   }

   protected void onMousePressed(int x, int y, MouseEvent evt) {
      if (evt.getButton()==MouseEvent.BUTTON1) {
         // Insert state 0 is plain editing. Any other value means an element is being drawn, so
         // the press only starts a zero-size selection box that the drag stretches and the release
         // turns into the new element.
         int insertState=editor.getInsertState();

         pressPoint=new Point(x, y);
         if (!selected) {
            selectComponent(evt);
         } 

         if (insertState==0) {

            // A pinned panel also selects itself in the parent's text as a one-element range, so
            // the parent's caret and selection follow the click.
            if (isPinned()) {
               ((DocCanvas)getParent()).selectComponentAt(this);
            }
            requestFocus();
            // The caret panel is attached here directly when focusGained has not attached it yet,
            // so the caret can be placed during the same press.
            if (caretView==null) {
               caretView=editor.getOptionsPanel();
               add(editor.getOptionsPanel());
            }

            if (isEditable()) {
               pressedInSelection=false;
               // A press inside the current text selection keeps it, so a drag can move or copy it
               // through dragGestureRecognized.
               if (selection.hasRange()) {
                  TextPosition target=getPositionAt(evt.getPoint());
                  if (target!=null) {
                     if (target.compareTo(selection.start)>=0 && target.compareTo(selection.end)<=0) {
                        pressedInSelection=true;
                     }
                  }
               }
               // Outside the selection, the old text range is dropped and a zero-size box
               // selection starts at the press point; the loop below then deselects shapes and
               // overlays.
               if (!pressedInSelection) {
                  clearSelection();

                  selectionBox.setBounds(x, y, 0, 0);
                  selectionBox.setActive(true);

                  ElementPanel panel;
                  // Shapes and overlays are walked as one index range: indexes below shapes.size()
                  // read shapes and the rest read overlays. With 2 shapes and 3 overlays, i runs
                  // from 0 to 4 and i=3 reads overlays.get(1).
                  for (int i=0;i<(shapes.size()+overlays.size());i++) {
                     if (i<shapes.size()) {
                        panel=(ElementPanel)shapes.get(i);
                     } else {
                        panel=(ElementPanel)overlays.get(i-shapes.size());
                     }
                     // Holding Shift keeps shapes that are already selected.
                     if (!evt.isShiftDown() && panel.selected) {
                        panel.selected=false;
                        panel.repaint();
                     }
                  }
               } 
            }
         } else {

            selectionBox.setBounds(x, y, 0, 0);
            selectionBox.setActive(true);

         }

         // In both modes the caret moves to the position under the press. getPositionAt gives null
         // only when there are no lines, and then caret and anchor stay as they were.
         TextPosition point=getPositionAt(pressPoint);
         if (point!=null) {
            cursor=point;

            // Shift extends the selection from the fixed anchor. A plain click moves the anchor to
            // the new caret.
            if (evt.isShiftDown()) {
               setSelection(cursor, anchor);
            } else {
               anchor.copyFrom(cursor);
            } 
            updateCaret();
         }
         
         repaint();
      }
   }

   /**
    * This selects the child panel as a single inline element, from offset 0 to 1 on its line.
    */
   protected void selectComponentAt(DocCanvas component) {
      Step line;
      // The first line whose elements contain the panel is used; if no line holds it, the
      // selection and caret are left unchanged.
      for (int i=0;i<lines.size();i++) {
         line=(Step)lines.get(i);
         if (line.elements.contains(component)) {
            TextPosition start=new TextPosition();
            TextPosition end=new TextPosition();

            start.line=i;
            start.element=line.elements.indexOf(component);
            start.offset=0;
            end.line=i;
            end.element=line.elements.indexOf(component);
            end.offset=1;
            cursor=start;
            setSelection(start, end);
            break;
         }
      }
   }

   /**
    * The insert state is read once and reset straight away, so one press, drag and release draws a
    * single element, and the next press edits again.
    */
   protected ElementPanel createNewElement() {
      ElementPanel element;
      element=createElement(editor.getInsertState());
      editor.resetInsertMode();
      return element;
   }

   /**
    * Builds a panel for a type code, sizes it to the selection box, registers and focuses it, and
    * then runs the setup for that type. A code with no branch leaves the result null, all the
    * setup below is skipped and null is returned.
    */
   protected ElementPanel createElement(int eleType) {
      ElementPanel element=null;
      // Most branches create a panel with a fresh model in this canvas's document. The table
      // branch builds its Table2 model first, and the form-field and external branches set one
      // attribute through setAttMap so the model's own parsing applies.
      if (eleType==TYPE_PATH) {
         element=new ElementPanel(editor, getDocument());
      } else if (eleType==TYPE_TEXT) {
         element=new DrawView(editor, getDocument());
         ((DrawView)element).setVertexCount(3);
      } else if (eleType==TYPE_RECTANGLE) {
         element=new LineElement(editor, getDocument());
      } else if (eleType==TYPE_POLYGON) {
         element=new DocCellShape(editor, getDocument());
      } else if (eleType==TYPE_WHILE) {
         element=new IfPanel(editor, getDocument());
      } else if (eleType==TYPE_TABLE) {
         element=new ForLoopPanel(editor, getDocument());
      } else if (eleType==TYPE_COLUMN) {
         element=new WhileEle(editor, getDocument());
      } else if (eleType==TYPE_IMG) {
         element=new GroupNode(editor, getDocument());
      } else if (eleType==TYPE_TABLE2) {
         element=new CrossTableView(editor, getDocument());
      } else if (eleType==TYPE_GROUP) {
         element=new PagedListEditor(editor, getDocument());
      } else if (eleType==TYPE_PAGESET) {
         element=new ListEditor(editor, getDocument());
      } else if (eleType==TYPE_CROSSTABLE) {
         element=new ColumnView(editor, getDocument());
      } else if (eleType==TYPE_CHART) {
         Table2 table=new Table2(getDocument());
         table.sizeMode="autosize";
         if (selectionBox!=null) {
            // The selection box is split evenly over the grid, with at least 10 per cell. For
            // example, a 200x60 box with grid {3,4} gives 60/3=20 and 200/4=50.
            table.setGrid(InsertPanel.gridSize[0], InsertPanel.gridSize[1], Math.max(selectionBox.height/InsertPanel.gridSize[0], 10), Math.max(selectionBox.width/InsertPanel.gridSize[1], 10));
         } else {
            table.setGrid(InsertPanel.gridSize[0], InsertPanel.gridSize[1], 24, 80);
         }
         element=new TableEditor(editor, table);
      } else if (eleType==TYPE_XDOC) {
         element=new ImgEle(editor, getDocument());
      } else if (eleType==TYPE_FOR) {
         element=new ShapeTextEle(editor, getDocument());
      } else if (eleType==TYPE_IF) {
         element=new PathElement(editor, getDocument());
      } else if (eleType==TYPE_EXTELE) {
         element=new ChartEditor(editor, getDocument());
      } else if (eleType==TYPE_GSHAPE) {
         element=new XDocView(editor, getDocument());
         ((EmbedDocShape)element.model).targetType="content";
      } else if (eleType==TYPE_HTML) {
         element=new HtmlEle(editor, getDocument());
         ((ElementData)element.model).targetType="content";
      } else if (eleType==TYPE_TEXTFIELD) {
         element=new FormFieldPanel(editor, getDocument());
         HashMap map=new HashMap();
         // The control type comes from the editor's insert options.
         map.put("controlType", editor.insertOptions.componentType);
         element.model.setAttMap(map);
      } else if (eleType==TYPE_CROSS) {
         element=new ExternalElement(editor, getDocument());
         HashMap map=new HashMap();
         // The external element's xname also comes from the insert options.
         map.put("xname", editor.insertOptions.componentName);
         element.model.setAttMap(map);
      } else if (eleType==TYPE_BARCODE) {
         element=new BarcodeEle(editor, getDocument());
         // QRCode is the default only when LibraryLoader reports zxing as available; otherwise the
         // type is Code128.
         element.model.setAttribute("type", LibraryLoader.isAvailable("zxing")?"QRCode":"Code128");
      }
      if (element!=null) {
         editor.propertyEditor.registerElement(element);

         // Table and line panels start with an empty fill colour, set through the usual property
         // path.
         if (element instanceof TableEditor || element instanceof LineElement) {
            element.setProperty("fillColor", "");
         }

         if (selectionBox!=null) {

            Rectangle r=selectionBox.getBounds();
            // A box of zero size, as from a click without dragging, takes the editor's cell size
            // and keeps the press point as its top-left corner.
            if (r.width==0 && r.height==0) {
               r.setSize(editor.getCellSize());
            }
            element.setBounds(r);
         }

         // Element panels are one step unit larger than their content on every side. Their outer
         // size is content plus 2*stepUnit, which is why widths elsewhere subtract
         // getStepUnit()*2. For example, with step unit 4, a 100-wide content gets a 108-wide
         // panel.
         moveBounds(new ShapeBounds(element), 
            element.getX()-editor.getStepUnit(), 
            element.getY()-editor.getStepUnit(), 
            element.getWidth()+editor.getStepUnit()*2, 
            element.getHeight()+editor.getStepUnit()*2
         );

         // Only the new panel's first paragraph is registered with the navigation panel.
         if (element.blocks.size()>0) {
            editor.navPanel.addBlock((Paragraph3)element.blocks.get(0));
         }
         // The new panel becomes the active item and asks for focus before any setup dialog opens.
         editor.setActiveItem((DocCanvas)element);
         element.requestFocus();

         // The setup depends on the type: a path from the editor's first menu text, a chosen image
         // file stored as a path, chart data typed into DataSourceDialog, a chosen document with
         // its format, a point count, a font and a text formula, or a button label. A cancelled
         // chooser or prompt leaves that property unset.
         if (eleType==TYPE_IF) {
            String path=editor.getMenuText(0);
            if (path!=null) {
               element.setProperty("path", path);
            }
         } else if (eleType==TYPE_XDOC) {
            String url=DocUtils.chooseFile(editor, new String[] {"$img"}, "");
            if (url!=null) {
               element.setProperty("url", DocUtils.toPath(url));
            }
         } else if (eleType==TYPE_CHART) { 
            element.setProperty("title", "图表");
            // The shared data dialog opens empty. Its rows are stored as XML in "data" only when
            // confirmed, and a conversion failure is shown to the user while the element keeps its
            // title.
            DataSourceDialog.getInstance().open("");
            if (DataSourceDialog.getInstance().confirmed) {
               try {
                  element.setProperty("data", RowSetFormatter.toXml(DataSourceDialog.getInstance().getResult()));
               } catch (Exception ex) {
                  Dialogs.showError(editor, ex);
               }
            }
         } else if (eleType==TYPE_GSHAPE) {
            String url=DocUtils.chooseFile(editor, DocFormats.getExtensions(), "");
            if (url!=null) {
               element.setProperty("url", url);
               element.setProperty("format", DocumentIO.formatFromName(url));
            }
         } else if (eleType==TYPE_TEXT) {
            PolygonToolBar.showPointCountDialog((DrawView)element);
         } else if (eleType==TYPE_FOR) { 
            element.setProperty("fontName", editor.headerPanel.fontNameBox.getSelectedItem());
            String formula=Dialogs.promptEdit(null, "文本", "XDOC");
            if (formula!=null) {
               element.setProperty("text", formula);
            } 
         } else if (eleType==TYPE_TEXTFIELD && editor.insertOptions.componentType.equals("button")) { 
            // For a button, the property editor is shown for the new panel, and the label then
            // follows the model's href: an href starting with "open" or "print" gets its own
            // label, and any other href keeps the first one.
            editor.propertyEditor.show(element);
            String eventName=((ControlElement)element.model).href;
            String buttonText="保存";
            if (eventName.startsWith("open")) {
               buttonText="打开";
            } else if (eventName.startsWith("print")) {
               buttonText="打印";
            }
            ((ControlElement)element.model).value=buttonText;
         }
      }
      return element;
   }

   protected void onMouseReleased(int x, int y, MouseEvent evt) {
      // The shared caret panel is re-attached if another canvas took it since the press.
      if (editor.getOptionsPanel().getParent()!=this) {
         add(editor.getOptionsPanel());
      }
      releasePoint=new Point(x, y);
      // In edit mode the release finishes a box selection. In insert mode it creates the element
      // for the box drawn since the press, places it and makes it the active element.
      if (editor.getInsertState()==0) {
         // A release with Ctrl, on a read-only canvas, or on a canvas without content goes to
         // onBlankClick instead, followed by a refresh.
         if (isEditable() && !evt.isControlDown() && hasElements()) {
            boolean first=true;
            for (int i=0;i<shapes.size();i++) {
               ElementPanel shape=(ElementPanel)shapes.get(i);
               // Only shapes lying fully inside the box toggle. The first one newly selected is
               // reported to the footer panel.
               if (selectionBox.getBounds().contains(shape.getBounds())) {
                  if (first && !shape.selected) {
                     editor.propertyEditor.selectElement(shape);
                     first=false;
                  }
                  shape.selected=!shape.selected;
                  shape.repaint();
               } else if (!evt.isShiftDown() && shape.selected) {
                  shape.selected=false;
                  shape.repaint();
               }
            }
            selectionBox.setActive(false);
            // A release at the press point without Shift is a plain click and drops the text
            // selection.
            if (pressPoint.equals(releasePoint) && !evt.isShiftDown()) {
               clearSelection();
            }
         } else {
            onBlankClick(false, evt.isControlDown());
            editor.refreshCurrent();
         }
         // formatPanel.applyIfSelected runs after every edit-mode release, whichever branch was
         // taken.
         editor.formatPanel.applyIfSelected();
      } else {
         ElementPanel element=createNewElement();
         placeElement(element);
         editor.activateElement(element, true);
         editor.refreshCurrent();
      }
      // The box is hidden in both modes once the release has been handled.
      selectionBox.setActive(false);
      repaint();
   }

   protected void placeElement(ElementPanel element) {
      // A template embed is opened as a document rather than placed. A "__blank" container is
      // pasted at the caret. Otherwise the view mode decides between a floating shape and an
      // inline element.
      if (element instanceof XDocView && ((EmbedDocShape)element.model).param.equals("__template")) {
         EmbedDocShape model=(EmbedDocShape)element.model;
         // A url takes priority over an in-memory srcDoc; a template with neither is dropped
         // without being placed.
         if (model.url.length()>0) {
            editor.loadPath(model.url, model.format, true);
         } else if (model.srcDoc!=null) {
            editor.openDoc(model.srcDoc);
         }
      } else {
         // The "__blank" test comes before the mode test, so a clipboard container is pasted at
         // the caret in either mode. Otherwise, outside diagram mode the panel floats as a shape,
         // and in diagram mode it is inserted inline at the caret.
         if (element.getName().equals("__blank")) {
            pasteElement(element, getCaretPoint());
         } else if (!editor.isDiagramMode()) {
            addShape(element);
         } else {
            insertElementAtCursor(element);
         }
      }
   }

   // keeps the cursor from landing inside a {...} expression
   private void adjustCursorForBraces(ShapeNode viewNode) {
      // For "a{b}c" with the cursor at 2, the next "}" is at 3 and no "{" comes before it, so the
      // cursor moves to 4, just past the expression.
      String data=viewNode.run.text; 
      int openCloseSimple=data.indexOf("{", cursor.offset);
      int closeSimple=data.indexOf("}", cursor.offset);
      // closeSimple>0 rather than >=0, so a "}" at index 0 is ignored.
      if (closeSimple>0 && (openCloseSimple<0 || openCloseSimple>closeSimple)) {
         cursor.offset=closeSimple+1;
      } 
      // The second check pulls a cursor that follows an unclosed "{" back onto it: in "a{bc" with
      // the cursor at 3, the last "{" is at 1 and no "}" comes after it, so the cursor moves to 1.
      if (cursor.offset>0) {
         String leftPart=data.substring(0, cursor.offset);
         int open=leftPart.lastIndexOf("{");
         int close=leftPart.lastIndexOf("}");
         if (open>=0 && (close<0 || close<open)) {
            cursor.offset=open;
         }
      }
   }

   /**
    * Inside text, the node is split at the cursor and the panel goes between the two halves. Next
    * to a panel, offset 0 or 1 places the new panel before or after it.
    */
   public void insertElementAtCursor(ElementPanel panel) {
      // Adding the panel as an overlay first lets the relayout triggered by syncBlocks place it at
      // its inline position.
      addOverlay(panel);     
      ShapeNode node=null;
      Object curShape=getCurrentLine().elements.get(cursor.element);
      if (curShape instanceof ElementPanel) {
         getCurrentLine().elements.add(cursor.element+cursor.offset, panel);
      } else {
         // The copy keeps the node's format. After the brace adjustment, the original keeps the
         // text before the cursor and the copy the rest, so "abcd" at offset 2 becomes "ab", the
         // panel, then "cd".
         node=new ShapeNode((ShapeNode)curShape);
         adjustCursorForBraces(node);
         ((ShapeNode)curShape).setText(node.getText().substring(0, cursor.offset));
         node.setText(node.getText().substring(cursor.offset));
         getCurrentLine().elements.add(cursor.element+1, panel);
         getCurrentLine().elements.add(cursor.element+2, node);
      }
      // syncBlocks re-lays only the current line's paragraph, which now contains the panel.
      syncBlocks();
   }

   /**
    * A view is pinned when it is an inline overlay of a parent DocCanvas.
    */
   protected boolean isPinned() {
      boolean pinned=false;
      if (getParent() instanceof DocCanvas) {
         pinned=((DocCanvas)getParent()).overlays.contains(this);
      }
      return pinned;
   }

   protected void onMouseDrag(int x, int y, MouseEvent evt) {
      int insertState=editor.getInsertState();

      releasePoint=new Point(x, y);

      if (insertState==0) {
         if (isEditable() && !evt.isControlDown() && hasElements()) {
            // While a press that landed inside the selection is pending, drags leave the range
            // alone, so the drag gesture can carry the selected text.
            if (!pressedInSelection) {
               TextPosition pt=getPositionAt(releasePoint);
               // getPositionAt gives null only when there are no lines, and then the drag is
               // ignored.
               if (pt==null) {
                  return;
               }
               // The box is normalised so that dragging up or left still gives a positive width
               // and height.
               selectionBox.setBounds(
                  pressPoint.x<x?pressPoint.x:x,
                  pressPoint.y<y?pressPoint.y:y,
                  Math.abs(pressPoint.x-x),
                  Math.abs(pressPoint.y-y)
               );
               // The range runs from the press position to the current drag position in either
               // direction, and the caret follows the pointer.
               setSelection(getPositionAt(pressPoint), pt);
               cursor=pt;
               updateCaret();
               repaint();
            }
         } else {
            // Drags with Ctrl, on a read-only canvas, or on an empty one go to onBlankClick with
            // dragging set.
            onBlankClick(true, evt.isControlDown());
         }
      } else {
         // In insert mode the drag only stretches the box that the release turns into the new
         // element's bounds.
         if (selectionBox!=null) {
            selectionBox.setBounds(
               pressPoint.x<x?pressPoint.x:x,
               pressPoint.y<y?pressPoint.y:y,
               Math.abs(pressPoint.x-x),
               Math.abs(pressPoint.y-y)
            );
         }
         repaint();
      }
   }

   /**
    * The pointer shows, in this order of priority, the format-brush cursor, a move cursor with a
    * copy or move hint over selected text, a crosshair with a drawing hint in insert mode, and
    * otherwise a text cursor. The status text is set on every move and is empty when no hint
    * applies.
    */
   protected void updateCursor(MouseEvent evt) {
      String status="";
      Cursor cursor=Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
      if (editor.formatPanel.brushButton.isSelected()) {
         cursor=editor.formatPanel.brushCursor;
      } else if (selection.hasRange()) {
         TextPosition pt=getPositionAt(evt.getPoint());
         if (pt!=null) {
            if (pt.compareTo(selection.start)>=0 && pt.compareTo(selection.end)<=0) {
               cursor=Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
               if (evt.isControlDown()) {
                  status="拖拽复制选中内容";
               } else {
                  status="拖拽选中内容";
               }
            }
         }
      } else if (editor.getInsertState()!=0) {
         cursor=Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
         status="绘图";
      }
      editor.setStatusText(status);
      setCursor(cursor);
   }

   /**
    * Here selecting a canvas only makes it the editor's active item.
    */
   protected void selectComponent(MouseEvent evt) {
      editor.setActiveItem(this);
   }

   /**
    * Hook for Ctrl with an arrow key, receiving a direction code and whether Shift is held; the
    * base ignores it.
    */
   protected void onArrowKey(int type, boolean isShiftDown) {
   }

   protected void handleKeyPressed(KeyEvent evt) {
      int keyCode=evt.getKeyCode();
      // Ctrl+1 opens the function completion popup under the caret panel, so caretView must be set
      // at that point.
      if (evt.isControlDown() && keyCode==KeyEvent.VK_1) {
         CompletionPopup p=new CompletionPopup(editor);
         p.show(DocCanvas.this, ".", caretView.getX(), caretView.getY()+caretView.getHeight());
         return;
      }
      // Escape turns the format brush off if it is on; inside a table editor it also ends cell
      // editing and hands focus back to the table.
      if (keyCode==KeyEvent.VK_ESCAPE) {
         if (editor.formatPanel.brushButton.isSelected()) {
            editor.formatPanel.brushButton.doClick();
         }
         if (getParent() instanceof TableEditor) {
            TableEditor tableEditor=(TableEditor)getParent();
            tableEditor.stopEditing();
            tableEditor.requestFocus();
            tableEditor.repaint();
         }
      } else if (keyCode==KeyEvent.VK_LEFT || keyCode==KeyEvent.VK_RIGHT || keyCode==KeyEvent.VK_UP || keyCode==KeyEvent.VK_DOWN || keyCode==KeyEvent.VK_HOME || keyCode==KeyEvent.VK_END) {

         // Navigation keys first drop the text range. After the move, Shift rebuilds it from the
         // anchor, and a plain move resets the anchor to the caret.
         clearSelection();

         // A cursor one past the last line wraps to the document start before moving.
         if (cursor.line==lines.size()) {
            cursor.line=0;
            cursor.element=0;
            cursor.offset=0;
         }
         Step line=(Step)lines.get(cursor.line);
         if (keyCode==KeyEvent.VK_LEFT) {
            // Ctrl with an arrow goes to onArrowKey and returns at once, without touching the
            // anchor, the caret panel or the repaint.
            if (evt.isControlDown()) {
               onArrowKey(DIR_LEFT, evt.isShiftDown());
               return;
            } else {
               moveCursorLeft();
            }
         } else if (keyCode==KeyEvent.VK_RIGHT) {
            if (evt.isControlDown()) {
               onArrowKey(DIR_RIGHT, evt.isShiftDown());
               return;
            } else {
               moveCursorRight();
            }
         } else if (keyCode==KeyEvent.VK_UP) { 
            if (evt.isControlDown()) {
               onArrowKey(DIR_UP, evt.isShiftDown());
               evt.consume();
               return;
            } else if (cursor.line>0) {
               cursor.line--;
               clampCursor();
            }
         } else if (keyCode==KeyEvent.VK_DOWN) {
            if (evt.isControlDown()) {
               onArrowKey(DIR_DOWN, evt.isShiftDown());
               return;
            } else if (cursor.line<(lines.size()-1)) {
               cursor.line++;
               clampCursor();
            }
         } else if (keyCode==KeyEvent.VK_HOME) {
            // Home goes to the start of the visual line, not of the paragraph.
            cursor.element=0;
            cursor.offset=0;
         } else if (keyCode==KeyEvent.VK_END) {
            // End goes after the last element of the visual line: offset 1 for a panel, or the
            // text length for a node.
            cursor.element=line.elements.size()-1;
            Object curShape=line.elements.get(line.elements.size()-1);
            if (curShape instanceof ElementPanel) {
               cursor.offset=1;
            } else {
               cursor.offset=((ShapeNode)curShape).getText().length();
            }
         }
         if (evt.isShiftDown()) {
            setSelection(cursor, anchor);
         } else {
            anchor.copyFrom(cursor);
         }
         updateCaret();
         repaint();
         evt.consume();
      } else if (keyCode==KeyEvent.VK_BACK_SPACE) {

         // Without a range, backspace first builds one: a bracket pair around the caret, a whole
         // expression, or one step to the left. The shared code below then deletes whatever is
         // selected.
         if (!selection.hasRange()) {
            anchor.copyFrom(cursor);
            boolean removesBraces=false; 
            Object curShape=getCurrentElement();
            if (curShape instanceof ShapeNode) {
               ShapeNode node=(ShapeNode)curShape;
               // backspace between an empty bracket pair removes both brackets
               if (cursor.offset>0 && cursor.offset<node.run.text.length() && CLOSE_BRACKETS.indexOf(node.run.text.charAt(cursor.offset))>=0 && CLOSE_BRACKETS.indexOf(node.run.text.charAt(cursor.offset))==OPEN_BRACKETS.indexOf(node.run.text.charAt(cursor.offset-1))) {
                  // When the character before the cursor opens a pair and the one at the cursor
                  // closes the same pair, both are selected so that a single backspace removes
                  // them. For example, "(|)" becomes "|". '#', '%', quote and double quote close
                  // with themselves.
                  anchor=new TextPosition(cursor.line, cursor.element, cursor.offset-1);
                  cursor=new TextPosition(cursor.line, cursor.element, cursor.offset+1);
                  setSelection(cursor, anchor);
                  removesBraces=true;
               }
               // When the two characters before the cursor are "%}", the cursor steps back inside
               // and collectRun selects the whole {% ... %} expression, so it is deleted as a
               // unit. The offset must exceed 3.
               if (!removesBraces && cursor.offset>3 && node.run.text.substring(cursor.offset-2, cursor.offset).equals("%}")) {
                  cursor.offset--;
                  collectRun(true);
                  removesBraces=true;
               }
            }
            // One step left from the anchor covers the single character or panel to delete. At the
            // very start of the text the caret cannot move, the range stays empty and nothing is
            // deleted.
            if (!removesBraces) {
               moveCursorLeft();
               setSelection(cursor, anchor);
            }
         }

         // The caret goes to the range start before deletion, which is also where
         // deleteSelectedText leaves it.
         cursor.copyFrom(selection.start);
         deleteSelectedText();

         // After a deletion the cursor may point past the last line or element. It is pulled back
         // to the end of the last valid element, with offset 1 for a panel.
         if (cursor.line>=lines.size()) {
            cursor.line=lines.size()-1;
            cursor.element=getCurrentLine().elements.size()-1;
            Object curShape=getCurrentElement();
            if (curShape instanceof ShapeNode) {
               cursor.offset=((ShapeNode)curShape).getText().length();
            }
         }

         if (cursor.element>=getCurrentLine().elements.size()) {
            cursor.element=getCurrentLine().elements.size()-1;
            Object curShape=getCurrentElement();
            if (curShape instanceof ShapeNode) {
               cursor.offset=((ShapeNode)curShape).getText().length();
            } else {
               cursor.offset=1;
            }
         } else {
            Object curShape=getCurrentElement();
            if (curShape instanceof ShapeNode) {
               if (((ShapeNode)curShape).getText().length()<cursor.offset) {
                  cursor.offset=((ShapeNode)curShape).getText().length();
               }
            } else {
               cursor.offset=1;
            }
         }

         updateCaret();
         repaint();
         evt.consume();

      } else if (keyCode==KeyEvent.VK_DELETE) {
         // A pinned child forwards Delete to its parent when Ctrl is held or when it has no
         // content.
         if (getParent() instanceof DocCanvas && (evt.isControlDown() || !hasElements())) {
            ((DocCanvas)getParent()).deleteForward();
         } else {
            deleteForward();
         }
         evt.consume();
      } else if (keyCode==KeyEvent.VK_MINUS && evt.isControlDown()) {
         // Ctrl+minus and Ctrl+equals apply a "zoom" style of -2 or 2 through applyStyle, so they
         // affect the selected text, the selected shapes or the run at the caret.
         applyStyle("zoom", "-2");
         evt.consume();
      } else if (keyCode==KeyEvent.VK_EQUALS && evt.isControlDown()) {
         applyStyle("zoom", "2");
         evt.consume();
      } else if (keyCode==KeyEvent.VK_PAGE_UP) {
         // Page Up and Page Down go to hooks that do nothing in the base class.
         onKeyUp(evt);
         evt.consume();
      } else if (keyCode==KeyEvent.VK_PAGE_DOWN) {
         onKeyDown(evt);
         evt.consume();
      }
   }

   /**
    * Cursor values are clamped into range after moving up or down. A text offset at or past the
    * end becomes length-1, an empty node gives 0, and a panel's offset is at most 1.
    */
   private void clampCursor() {
      Step line;
      line=(Step)lines.get(cursor.line);
      if (cursor.element>=line.elements.size()) {
         cursor.element=line.elements.size()-1;
      }
      if (cursor.element<0) {
         cursor.element=0;
      }
      if (line.elements.get(cursor.element) instanceof ShapeNode) {
         ShapeNode shp=(ShapeNode)line.elements.get(cursor.element);
         // For "abc" and offset 5 the offset becomes 2, before the last character; an empty node
         // first gives -1, which the check below turns into 0.
         if (cursor.offset>=shp.run.text.length()) {
            cursor.offset=shp.run.text.length()-1;
         }
      } else if (cursor.offset>1) {
         cursor.offset=1;
      }
      if (cursor.offset<0) {
         cursor.offset=0;
      }
   }
   
   protected void onKeyDown(KeyEvent evt) {
   }

   protected void onKeyUp(KeyEvent evt) {
   }

   /**
    * Delete with neither a text range nor a selected shape first selects one step to the right of
    * the caret, or a whole {% ... %} expression. deleteSelection then removes the text range and
    * every selected floating shape, and the editor refreshes.
    */
   protected void deleteForward() {
      boolean shapeSelected=false;
      for (int i=0;i<shapes.size();i++) {
         if (((ElementPanel)shapes.get(i)).selected) {
            shapeSelected=true;
            break;
         }
      }
      if (!selection.hasRange() && !shapeSelected) {
         anchor.copyFrom(cursor);
         boolean removesBraces=false;
         Object curShape=getCurrentElement();
         if (curShape instanceof ShapeNode) {
            ShapeNode node=(ShapeNode)curShape;
            // This mirrors backspace. With at least three characters left and "{%" right at the
            // cursor, the whole expression is selected for deletion.
            if (node.run.text.length()-cursor.offset>2 && node.run.text.substring(cursor.offset, cursor.offset+2).equals("{%")) {
               cursor.offset++;
               collectRun(true);
               removesBraces=true;
            }
         }
         // At the end of the text moveCursorRight does not move, so the range stays empty and
         // nothing is deleted.
         if (!removesBraces) {
            moveCursorRight();
            setSelection(cursor, anchor);
         }
      }
      cursor.copyFrom(selection.start);
      deleteSelection();
      editor.refreshCurrent();
      updateCaret();
      repaint();
   }
   
   protected void handleKeyTyped(KeyEvent evt) {
      // Typing is ignored while no layout has produced lines, as for a canvas still under 40
      // pixels wide.
      if (lines.size()==0) {
         return;
      }
      ShapeNode node;
      char key=evt.getKeyChar();
      // Enter splits the caret line into a new paragraph placed after the current one; the split
      // point is first moved out of any {...} expression.
      if (key=='\n') {
         Step line=getCurrentLine();
         Step newLine;
         Paragraph3 para3=new Paragraph3(editor, getDocument());
         Paragraph3 para3order=line.para;
         // The new paragraph is placed right after the current one and copies its attributes.
         // Wrapped lines of the old paragraph that follow the cursor line move to it as well.
         blocks.add(blocks.indexOf(para3order)+1, para3);

         para3.copyAttributes(para3order);
         newLine=new Step(para3);
         Object curShape=getCurrentElement();
         if (curShape instanceof ShapeNode) {
            adjustCursorForBraces((ShapeNode)curShape);
         }
         newLine.elements=line.splitAt(cursor.element, cursor.offset);
         // When the caret stands before a panel (offset 0), the element at the caret index is also
         // removed from the current line after the split.
         if (curShape instanceof ElementPanel && cursor.offset==0) {
            getCurrentLine().elements.remove(cursor.element);
         }

         lines.add(line.index+1, newLine);

         for (int i=line.index+2;i<lines.size();i++) {
            Step tmpLine=(Step)lines.get(i);
            if (!tmpLine.para.equals(para3order)) {
               break;
            }
            tmpLine.para=para3;
         }

         // Both paragraphs are laid out afresh; layout relies on each of them still owning at
         // least one line.
         layout(para3order);
         layout(para3);

         editor.refreshCurrent();

         repaint();
         // The caret then moves to the start of the next line.
         cursor.line++;
         cursor.element=0;
         cursor.offset=0;
      } else if (key=='\t' && selection.hasRange()) {

         // Selection ends are saved as (paragraph index, character offset) because re-laying the
         // paragraphs replaces the Step objects and line numbers. getPositionAtPoint maps them
         // back afterwards.
         Point start=getCellPoint(selection.start);
         Point end=getCellPoint(selection.end);

         // Tab with a selection indents each paragraph touched by the range by 10, and Shift+Tab
         // by -10. The set changes a paragraph wrapped over several lines only once, so an indent
         // of 20 becomes 30, not 40.
         int indentBy=0;
         if (evt.isShiftDown()) {
             indentBy=-10;
         } else {
            indentBy=10; 
         }

         HashSet groups=new HashSet();
         for (int i=selection.start.line;i<=selection.end.line;i++) {
            if (!groups.contains(((Step)lines.get(i)).para)) {
               Paragraph3 para=((Step)lines.get(i)).para;
               para.setIndent(para.getIndent()+indentBy);
               groups.add(para);
            }
         }
         Iterator it=groups.iterator();
         while (it.hasNext()) {
            layout((Paragraph3)it.next());
         }
         groups.clear();

         setSelection(getPositionAtPoint(start), getPositionAtPoint(end));
         cursor.copyFrom(selection.start);
         repaint();

      } else if (!evt.isControlDown() && !evt.isAltDown() && key!=27 && key!='\b' && key!=127) {
         // Other characters typed without Ctrl or Alt, other than Escape, backspace or delete,
         // first replace any selected text.
         deleteSelectedText();

         Object curShape=getCurrentElement();
         if (curShape instanceof ShapeNode) {
            node=(ShapeNode)curShape;
            // An opening bracket inserts the whole pair, so typing "(" into "ab" at offset 1 gives
            // "a()b", and the single caret step below leaves the caret between the two.
            if (OPEN_BRACKETS.indexOf(key)>=0) {
               // an opening bracket is typed together with its closing one
               node.insertText(cursor.offset, String.valueOf(key)+CLOSE_BRACKETS.charAt(OPEN_BRACKETS.indexOf(key)));

               // Typing "#" also opens the completion popup under the caret once its pair has been
               // inserted.
               if (key=='#') {
                  CompletionPopup p=new CompletionPopup(editor);
                  p.show(DocCanvas.this, "#", caretView.getX(), caretView.getY()+caretView.getHeight());
               }
            } else if (key=='.') {
               // The completion popup gets the text before the cursor, captured before the dot is
               // inserted.
               CompletionPopup p=new CompletionPopup(editor);
               p.show(DocCanvas.this, node.getText().substring(0, cursor.offset), caretView.getX(), caretView.getY()+caretView.getHeight());
               node.insertText(cursor.offset, ".");
            } else {
               node.insertChar(cursor.offset, key);
            }
            syncBlocks();
            editor.refreshCurrent();
            moveCursorRight();
         } else {
            // With a panel at the caret, the character starts its own text node in the caret's
            // paragraph, and the caret ends inside that node after the character.
            Step line=getCurrentLine();
            node=new ShapeNode(line.para, getDocument());
            node.insertChar(0, evt.getKeyChar());

            // Next to a panel, offset 1 means the new text goes after it.
            if (cursor.offset==1) {
               line.elements.add(cursor.element+1, node);
               cursor.element++;
            } else {
               line.elements.add(cursor.element, node);
            } 
            cursor.offset=1;
            syncBlocks();
            editor.refreshCurrent();
         }
         // The anchor follows the caret, so the next Shift move starts from here.
         anchor.copyFrom(cursor);
         repaint();
      }
      updateCaret();
   }

   /**
    * Consecutive lines with the same paragraph are merged back into that paragraph's items.
    */
   protected void rebuildBlocks() {
      blocks.clear();

      Step tmpLine;
      Paragraph3 para=null;
      for (int i=0;i<lines.size();i++) {
         tmpLine=(Step)lines.get(i);
         if (para==null || !para.equals(tmpLine.para)) {
            para=tmpLine.para;
            // Each paragraph's items are replaced by the elements of its lines, so the lines are
            // the source of truth here, and a paragraph that owns no line drops out of blocks.
            para.items.clear();
            para.items.addAll(tmpLine.elements);
            blocks.add(para);
         } else {
            para.items.addAll(tmpLine.elements);
         }
      }
      // Adjacent texts are merged before the full relayout.
      refreshBlocks();
      relayout();
   }

   /**
    * -1 marks the canvas as unpaged. A positive value turns on page breaking in layoutPages and
    * keeps relayout from positioning inline panels itself.
    */
   protected int getPageWidth() {
      return -1;
   }

   /**
    * A paragraph missing from blocks is inserted after the block of the nearest earlier line with
    * a different paragraph, or at 0 if there is none.
    */
   protected void syncBlocks() {
      Step line=getCurrentLine();

      if (blocks.indexOf(line.para)<0) {
         int start=0;
         for (int i=cursor.line-1;i>=0;i--) {
            if (((Step)lines.get(i)).para!=line.para) {
               start=blocks.indexOf(((Step)lines.get(i)).para);
               start++;
               break;
            }
         }
         blocks.add(start, line.para);
      }

      // Only the caret line's paragraph is re-laid out, whether or not it had to be inserted into
      // blocks.
      layout(getCurrentLine().para);
   }

   /**
    * The paragraph's lines must sit next to each other in lines. The loop stops at the first
    * foreign line after the first match and re-inserts the new layout at that position. If the
    * paragraph owns no line, start stays -1 and addAll throws.
    */
   protected void layout(Paragraph3 para) {
      para.items.clear();
      int start=-1;
      Step tmpLine;
      for (int i=0;i<lines.size();i++) {
         tmpLine=(Step)lines.get(i);
         if (tmpLine.para==para) {
            if (start==-1) {
               start=i;
            }
            // Matched lines are removed with i stepped back, so the loop stays on the following
            // line. With lines A0 B0 B1 C0 and para B, start is 1, B0 and B1 are removed, the loop
            // stops at C0, and B's new lines are inserted at index 1.
            para.items.addAll(tmpLine.elements);
            lines.remove(i);
            i--;
         } else {
            if (start!=-1) {
               break;
            }
         }
      }
      // Texts are merged before laying out at the current layout width, and layoutPages then
      // recomputes y and index for every line.
      para.mergeTexts();
      lines.addAll(start, para.layout(getLayoutWidth()));
      layoutPages();    
   }

   protected void relayout() {
      // Below 40 pixels the view is treated as not shown yet and keeps its old lines.
      if (getWidth()<40) {
         // not visible yet
         return;
      }
      // Every line is rebuilt from blocks, so Step objects and line numbers held elsewhere, such
      // as in positions, may no longer match afterwards.
      lines.clear();
      int top=getTopMargin();
      Step line;
      int xaddl;

      // Lines are stacked from the top margin, and index records each line's place in lines.
      for (int i=0;i<blocks.size();i++) {
         ArrayList blockLines=((Paragraph3)blocks.get(i)).layout(getLayoutWidth());
         for (int j=0;j<blockLines.size();j++) {
            line=(Step)blockLines.get(j);
            line.index=lines.size();
            line.y=top;
            top+=line.height;
            lines.add(line);
            // Inline panels are positioned only when unpaged. Each one advances x by its content
            // width without the border.
            if (getPageWidth()<0) {
               xaddl=line.x+getLeftMargin();
               for (int k=0;k<line.elements.size();k++) { 
                  Object elem=line.elements.get(k);
                  if (elem instanceof ElementPanel) {
                     ((ElementPanel)elem).placeAt(xaddl, top-line.height, line.height);
                     xaddl+=(((ElementPanel)elem).getWidth()-editor.getStepUnit()*2);
                  } else if (elem instanceof ShapeNode) {
                     xaddl=(int)(xaddl+((ShapeNode)elem).getWidth());
                  }
               }
            } 
         }
      }
      // layoutPages then sets y and index again for every line, in paged and unpaged mode alike.
      layoutPages();
   }
  
   private void layoutPages() { 
      Step line;
      Paragraph3 tmpPara=null;
      Point point;
      // Paged mode puts each line on the current page or starts a new one; after the last line of
      // a paragraph marked as a break, the next line starts a new page at 0.
      if (getPageWidth()>0) {
         int dy=getTopMargin();
         pageBreaks.clear();
         
         point=new Point(0, 0);
         pageBreaks.add(point);
         for (int i=0;i<lines.size();i++) {
            line=(Step)lines.get(i);
            line.index=i;
            if (tmpPara!=null && line.para!=tmpPara && tmpPara.isBreak()) {
               dy=0;
               // pageBreaks holds one Point per page: x is the index of the first line on that
               // page and y the index of the last. The y of the open page is only filled in when
               // the next page starts, or after the loop ends.
               point.y=i-1; 
               if (i<lines.size()) {
                  point=new Point(i, 0);
                  pageBreaks.add(point);
               }
            }
            // getPageWidth() is the length each page's lines must fit into. A line taller than the
            // whole page is given a negative y so that its bottom meets the page end. Any other
            // overflowing line starts the next page at 0.
            if (dy+line.height>getPageWidth()) {
               if (line.height>getPageWidth()) {
                  line.y=getPageWidth()-line.height;
               } else {
                  line.y=0;
               }
               dy=line.height;

               point.y=i-1;
               point=new Point(i, 0);
               pageBreaks.add(point);
            } else {
               line.y=dy;
               dy+=line.height;
            }
            tmpPara=line.para;
         }
         point.y=lines.size()-1; 
      } else {
         // Unpaged mode keeps a single page entry, (0, size-1), and places the lines one after
         // another from the top margin.
         pageBreaks.clear();
         point=new Point(0, lines.size()-1);
         pageBreaks.add(point);

         int y=getTopMargin();
         for (int i=0;i<lines.size();i++) {
            line=(Step)lines.get(i);
            line.index=i;
            line.y=y;
            y+=line.height;
         }
         // In unpaged mode the whole text block can be shifted down. For example, with height 300,
         // text ending at 200, bottom margin 20 and step unit 4, "center" adds (300-200-20)/2-4 =
         // 36 and "bottom" adds 300-200-4-20 = 76.
         if (!getVerticalAlign().equals("top") && y<getHeight()) {
            int adjust=0;
            if (getVerticalAlign().equals("center")) {
               adjust=(getHeight()-y-getBottomMargin())/2-editor.getStepUnit();
            } else if (getVerticalAlign().equals("bottom")) {
               adjust=(getHeight()-y-editor.getStepUnit()-getBottomMargin());
            }
            for (int i=0;i<lines.size();i++) {
               line=(Step)lines.get(i);
               line.y+=adjust; 
            }
         }
      }
   }

   /**
    * Margin hook; the base uses none.
    */
   protected int getBottomMargin() {
      return 0;
   }

   /**
    * Calls mergeTexts on every paragraph; no lines are rebuilt.
    */
   private void refreshBlocks() {
      for (int i=0;i<blocks.size();i++) {
         ((Paragraph3)blocks.get(i)).mergeTexts();
      }
   }

   /**
    * Selected overlays and shapes get the property. With nothing selected, it goes to this element
    * or the pane's element instead.
    */
   public void applyPropertyToSelection(String name, Object value) {
      ElementPanel element;
      boolean itemsSelected=false;
      for (int i=0;i<overlays.size();i++) {
         element=(ElementPanel)overlays.get(i);
         if (element.selected) {
            itemsSelected=true;
            applyShapeProperty(element, name, value);
         } 
      }
      for (int i=0;i<shapes.size();i++) {
         element=(ElementPanel)shapes.get(i);
         if (element.selected) {
            itemsSelected=true;
            applyShapeProperty(element, name, value);
         }
      }
      // With nothing selected, a canvas that is neither an element panel nor a pane changes
      // nothing.
      if (!itemsSelected) {  
         if (this instanceof ElementPanel) {
            applyShapeProperty((ElementPanel)this, name, value);
         } else if (this instanceof DocPane) {
            applyShapeProperty(((DocPane)this).paneElement, name, value);
         }
      }
      repaint();
   }

   /**
    * Maps a property name to a setter on the panel or a field of its model. Names starting with
    * ":" set a raw model attribute under the name without the colon, and other unknown names are
    * ignored. The value's type must match the name: a Color for the colours, and a string for
    * dashStyle, lineWeight, sizeType, align and line.
    */
   protected static void applyShapeProperty(ElementPanel element, String name, Object value) {
      if (name.equals("color")) {
         element.setColor((Color)value);
      } else if (name.equals("fillColor")) {
         // A fill colour starting with "$" is kept while setFillColor runs, and any other value is
         // cleared first.
         if (!String.valueOf(element.model.getAttribute("fillColor")).startsWith("$")) {
            element.model.fillColor=null;
         }
         element.setFillColor((Color)value);
      } else if (name.equals("fillColor2")) {
         // Setting a second fill colour turns on gradient mode 1 if it is off.
         element.setFillColor2((Color)value);
         if (element.getGradual()==0) {
            applyShapeProperty(element, "gradual", "1");
         }
      } else if (name.equals("dashStyle")) {
         element.setDashStyle((String)value);
      } else if (name.equals("lineWeight")) {
         // lineWeight arrives as a decimal string; one that is not a number throws
         // NumberFormatException.
         element.setWeight(Double.parseDouble((String)value));
      } else if (name.equals("sizeType")) {
         element.setSizeType((String)value);
      } else if (name.equals("align")) {
         element.setAlign((String)value);
         // A new alignment changes the layout, so the panel's paragraphs are rebuilt from its
         // lines.
         element.rebuildBlocks();
      } else if (name.equals("gradual")) {
         int grad=NumberUtil.toInt(value);
         element.setGradual(grad);
         // A gradient with no fill colour starts from light gray.
         if (grad>0 && element.getFillColor()==null) {
            element.setFillColor(Color.LIGHT_GRAY);
         }
      } else if (name.equals("line")) {
         element.setLine((String)value);
      } else if (name.equals("strokeImg")) {
         element.model.strokeImg=(String)value;
      } else if (name.equals("fillImg")) {
         element.setProperty("fillImg", value);
      } else if (name.equals("filter")) {
         element.model.filter=(String)value;
      } else if (name.equals("filterParam")) {
         element.model.filterParam=(String)value;
      } else if (name.equals("column")) {
         element.model.column=NumberUtil.toInt(value);
      } else if (name.equals("rotate")) {
         element.model.rotate=NumberUtil.toInt(value);
      } else if (name.equals("arc")) {
         element.model.arc=NumberUtil.toInt(value);
      } else if (name.startsWith(":")) {
         element.model.setAttribute(name.substring(1), value);
      }
   }

   /**
    * Every line's paragraph gets the property, so a wrapped paragraph is set once per line. Blocks
    * are then rebuilt from the lines.
    */
   public void applyProperty(String name, Object value) {
      Step tmpLine;
      for (int i=0;i<lines.size();i++) {
         tmpLine=(Step)lines.get(i);
         applyBlockProperty(tmpLine.para, name, value);
      }
      rebuildBlocks();
      repaint();
   }

   /**
    * Paragraph counterpart of applyShapeProperty. lineSpacing and indent arrive as strings and are
    * parsed as ints, breakPage is true only for a value whose string is "true" in any letter case,
    * and names starting with ":" become raw attributes of the paragraph's block.
    */
   protected void applyBlockProperty(Paragraph3 para, String name, Object value) {
      if (name.equals("lineSpacing")) {
         para.setLineSpacing(NumberUtil.toInt((String)value));
      } else if (name.equals("indent")) {
         para.setIndent(NumberUtil.toInt((String)value));
      } else if (name.equals("align")) {
         para.setAlign((String)value);
      } else if (name.equals("breakPage")) {
         para.setBreak(Boolean.valueOf(value.toString()).booleanValue());
      } else if (name.equals("heading")) {
         para.block.headingLevel=NumberUtil.toInt(value);
      } else if (name.equals("prefix")) {
         para.block.prefix=value.toString();
      } else if (name.equals("backColor")) {
         para.block.backColor=(Color)value;
      } else if (name.startsWith(":")) {
         para.block.setAttribute(name.substring(1), value);
      }
   }
   
   /**
    * Applies a text style to the selected range by splitting text nodes at the range ends and
    * setting the property on the pieces inside. Selected shapes get it through applyPropertyToAll,
    * and with neither a range nor a selected shape it goes to the run around the caret or to the
    * panel there. The range is saved as paragraph offsets before splitting and restored
    * afterwards, because splitting and layout renumber lines and elements.
    */
   public void applyStyle(String name, Object value) {
      ElementPanel shape;
      ShapeNode node, newNode, lastNode;
      Step line;
      Point topLeft, bottomRight;
      boolean itemsSelected=false;

      if (selection.hasRange()) {
         itemsSelected=true;
         // widen the selection so that it does not split a {...} expression
         line=(Step)lines.get(selection.start.line);
         if (line.elements.get(selection.start.element) instanceof ShapeNode) {
            String text=((ShapeNode)line.elements.get(selection.start.element)).run.text;
            int simpleOpen=text.indexOf("{", selection.start.offset);
            int simpleClose=text.indexOf("}", selection.start.offset);
            // The start is pulled back to the last "{" before it only when it sits inside braces,
            // meaning a "}" comes before any "{" after it and some "{" exists before it. For
            // "x{ab}y" with the start at 3, it moves to 1.
            if (simpleClose>0 && (simpleOpen<0 || simpleOpen>simpleClose) && text.substring(0, selection.start.offset).indexOf("{")>=0) {
               selection.start.offset=text.substring(0, selection.start.offset).lastIndexOf("{");
            }
         }
         line=(Step)lines.get(selection.end.line);
         if (line.elements.get(selection.end.element) instanceof ShapeNode) {
            node=(ShapeNode)line.elements.get(selection.end.element);
            String text=node.run.text;
            int simpleOpen=text.indexOf("{", selection.end.offset);
            int simpleClose=text.indexOf("}", selection.end.offset);
            // The end moves past a "}" when the end falls inside braces. The start moves back onto
            // the opening "{" in the same case.
            if (simpleClose>0 && (simpleOpen<0 || simpleOpen>simpleClose)) {
               // For "x{ab}y" with the end at 3, the end moves to 5, just past "}".
               selection.end.offset=node.run.text.indexOf("}", selection.end.offset)+1;
            }
         }
         topLeft=getCellPoint(selection.start);
         bottomRight=getCellPoint(selection.end);

         // Across lines, the start node is split and its tail styled, followed by everything after
         // it on the start line, everything before the end element on the end line, and every line
         // in between; the end node is split with its head styled.
         if (selection.start.line!=selection.end.line) {
            line=(Step)lines.get(selection.start.line);
            if (line.elements.get(selection.start.element) instanceof ShapeNode) {
               ShapeNode oldNode=(ShapeNode)line.elements.get(selection.start.element);
               newNode=new ShapeNode(oldNode);
               newNode.setText(oldNode.getText().substring(selection.start.offset));
               line.elements.add(selection.start.element+1, newNode);

               newNode.setProperty(name, value);

               oldNode.setText(oldNode.getText().substring(0, selection.start.offset));
               oldNode.refresh();
            }
            // Index start.element+1 holds the styled tail just inserted, so this loop begins after
            // it.
            for (int i=selection.start.element+2;i<line.elements.size();i++) {
               Object item=line.elements.get(i);
               if (item instanceof ElementPanel) {
                  ((ElementPanel)item).setProperty(name, value);
               } else {
                  ((ShapeNode)item).setProperty(name, value);
               }
            }

            line=(Step)lines.get(selection.end.line);
            if (line.elements.get(selection.end.element) instanceof ShapeNode) {
               ShapeNode oldNode=(ShapeNode)line.elements.get(selection.end.element);
               lastNode=new ShapeNode(oldNode);
               lastNode.setText(oldNode.getText().substring(0, selection.end.offset));
               
               lastNode.setProperty(name, value);
               
               // The styled head goes in before the remaining node, so the loop below, which stops
               // before end.element, styles only the elements that came before it.
               line.elements.add(selection.end.element, lastNode);
               oldNode.setText(oldNode.getText().substring(selection.end.offset));
            }
            for (int i=0;i<selection.end.element;i++) {
               Object item=line.elements.get(i);
               if (item instanceof ElementPanel) {
                  ((ElementPanel)item).setProperty(name, value);
               } else {
                  ((ShapeNode)item).setProperty(name, value);
               }
            }
            for (int i=selection.start.line+1;i<selection.end.line;i++) {
               line=(Step)lines.get(i);
               for (int j=0;j<line.elements.size();j++) {
                  Object item=line.elements.get(j);
                  if (item instanceof ElementPanel) {
                     ((ElementPanel)item).setProperty(name, value);
                  } else {
                     ((ShapeNode)item).setProperty(name, value);
                  }
               }
            }
            // Each paragraph touched by the range is laid out once.
            HashSet layerLines=new HashSet();
            for (int i=selection.start.line;i<=selection.end.line && i<lines.size();i++) {
               line=(Step)lines.get(i);
               if (!layerLines.contains(line.para)) {
                  layerLines.add(line.para);
               }
            }
            Iterator it=layerLines.iterator();
            while (it.hasNext()) {
               layout((Paragraph3)it.next());
            }
            layerLines.clear();
         } else {
            line=(Step)lines.get(selection.start.line);
            // Within one line but across elements, the start node's tail is split off and styled
            // first.
            if (selection.start.element!=selection.end.element) {
               if (line.elements.get(selection.start.element) instanceof ShapeNode) {
                  ShapeNode oldNode=(ShapeNode)line.elements.get(selection.start.element);
                  newNode=new ShapeNode(oldNode);
                  newNode.setText(oldNode.getText().substring(selection.start.offset));
                  newNode.setProperty(name, value);
                  oldNode.setText(oldNode.getText().substring(0, selection.start.offset));
                  line.elements.add(selection.start.element+1, newNode);
                  oldNode.refresh();
               } else if (line.elements.get(selection.start.element) instanceof ElementPanel) {
                  ElementPanel elm=(ElementPanel)line.elements.get(selection.start.element);
                  elm.setProperty(name, value);
               }
               // The start split adds one element, so the original end element now sits at index
               // end.element+1.
               if (selection.end.element+1<line.elements.size()) {
                  if (line.elements.get(selection.end.element+1) instanceof ShapeNode) {
                     ShapeNode oldNode=(ShapeNode)line.elements.get(selection.end.element+1);
                     lastNode=new ShapeNode(oldNode);
                     lastNode.setText(oldNode.getText().substring(0, selection.end.offset));
                     lastNode.setProperty(name, value);
                     oldNode.setText(oldNode.getText().substring(selection.end.offset));
                     line.elements.add(selection.end.element+1, lastNode);
                     oldNode.refresh();
                  } else if (line.elements.get(selection.end.element+1) instanceof ElementPanel) {
                     ElementPanel elm=(ElementPanel)line.elements.get(selection.end.element+1);
                     elm.setProperty(name, value);
                  }
               }
               // The elements between the two split points, now at start.element+2 up to
               // end.element, get the style as well.
               for (int i=selection.start.element+2;i<selection.end.element+1;i++) {
                  Object item=line.elements.get(i);
                  if (item instanceof ElementPanel) {
                     ((ElementPanel)item).setProperty(name, value);
                  } else {
                     ((ShapeNode)item).setProperty(name, value);
                  }
               }
            } else { 
               // Within one node the text becomes three nodes: before the range, a styled middle
               // and after the range. For "abcdef" with the range from 2 to 4 they hold "ab", "cd"
               // and "ef".
               if (line.elements.get(selection.start.element) instanceof ShapeNode) {
                  ShapeNode oldNode=(ShapeNode)line.elements.get(selection.start.element);
                  newNode=new ShapeNode(oldNode);
                  newNode.setText(oldNode.getText().substring(selection.start.offset, selection.end.offset));
                  newNode.setProperty(name, value);
                  lastNode=new ShapeNode(oldNode);
                  lastNode.setText(oldNode.getText().substring(selection.end.offset));
                  oldNode.setText(oldNode.getText().substring(0, selection.start.offset));
                  line.elements.add(selection.start.element+1, newNode);
                  line.elements.add(selection.start.element+2, lastNode);
                  oldNode.refresh();
                  cursor.element++;
                  // The cursor is moved into the new middle node, offset by the anchor.
                  cursor.offset=cursor.offset-anchor.offset;
               } 
            }
            syncBlocks();
         }
         // The range is restored from paragraph offsets, so it covers the same characters across
         // the new node boundaries.
         setSelection(getPositionAtPoint(topLeft), getPositionAtPoint(bottomRight));
         cursor.copyFrom(selection.start);
      }
      // Selected floating shapes take the style on all their content, whether or not text was
      // selected.
      for (int i=0;i<shapes.size();i++) {
         shape=(ElementPanel)shapes.get(i);
         if (shape.selected) {
            itemsSelected=true;
            shape.applyPropertyToAll(name, value);
         }
      }

      // With nothing selected, a text caret styles the whole run around it and then clears the
      // selection that collectRun set; a panel at the caret gets the property directly.
      if (!itemsSelected) {
         Object curShape=getCurrentElement();

         if (curShape instanceof ShapeNode) {  

            ArrayList result=getSelectedElements();

            for (int i=0;i<result.size();i++) {
               node=(ShapeNode)result.get(i);
               node.setProperty(name, value);
            }
            syncBlocks();
            clearSelection();
         } else if (curShape instanceof ElementPanel) {
            ((ElementPanel)curShape).setProperty(name, value);
         }
      }
      repaint();
   }

   /**
    * Returns the caret's run of mergeable nodes without looking for an expression; collectRun
    * still marks that run as the selection.
    */
   protected ArrayList getSelectedElements() {
      return collectRun(false);
   } 

   // collects the adjacent text nodes of the paragraph that share the current node's format
   protected ArrayList collectRun(boolean doSelect) {
      // Precondition: the current element is a ShapeNode, because it is cast without a check. The
      // run extends into neighbouring lines of the same paragraph only when the cursor is on the
      // first or last element of its line. It stops at the first element that cannot merge with
      // the current node.
      Step line;
      
      ShapeNode node=(ShapeNode)getCurrentElement();

      TextPosition imaginarySelection=new TextPosition();
      imaginarySelection.copyFrom(cursor);
      TextPosition extSel=new TextPosition();
      extSel.copyFrom(cursor);

      // The starting selection covers the whole current node, from offset 0 to its length.
      imaginarySelection.offset=0;
      extSel.offset=node.run.text.length();
      setSelection(imaginarySelection, extSel);
      repaint();

      Paragraph3 para=getCurrentLine().para;

      ArrayList result=new ArrayList();

      // Walking back starts only from the first element of the line. Matched nodes are put at the
      // front so result stays in document order, and with doSelect the selection start moves to
      // each one.
      if (cursor.element==0 && cursor.line>0) {
         boolean mismatch=false;
         for (int i=cursor.line-1;i>=0;i--) {
            line=((Step)lines.get(i));
            if (line.para!=para || line.elements.size()<=0) {
               break;
            }
            for (int j=line.elements.size()-1;j>=0;j--) {
               if ((line.elements.get(j)) instanceof ShapeNode && ((ShapeNode)line.elements.get(j)).canMerge(node)) {
                  if (doSelect) {
                     imaginarySelection.line=i;
                     imaginarySelection.element=j;
                     imaginarySelection.offset=0;
                  }
                  result.add(0, line.elements.get(j));
               } else {
                  mismatch=true;
                  break;
               }
            }
            if (mismatch) {
               break;
            }
         }
      }
      result.add(node);
      // Walking forward starts only from the last element of the line, appending matched nodes
      // and, with doSelect, moving the selection end to the end of each.
      if (cursor.element==getCurrentLine().elements.size()-1 && cursor.line<lines.size()-1) {
         boolean mismatch=false;
         for (int i=cursor.line+1;i<lines.size();i++) {
            line=((Step)lines.get(i));
            if (line.para!=para || line.elements.size()<=0) {
               break;
            }
            for (int j=0;j<line.elements.size();j++) {
               if ((line.elements.get(j)) instanceof ShapeNode && ((ShapeNode)line.elements.get(j)).canMerge(node)) {
                  if (doSelect) {
                     extSel.line=i;
                     extSel.element=j;
                     extSel.offset=((ShapeNode)line.elements.get(j)).run.text.length();
                  }
                  result.add(line.elements.get(j));
               } else {
                  mismatch=true;
                  break;
               }
            }
            if (mismatch) {
               break;
            }
         }
      }
      if (doSelect) {
         // With doSelect, the run's texts are joined, so "{%" and "%}" can be found across node
         // boundaries.
         StringBuffer body=new StringBuffer();
         for (int i=0;i<result.size();i++) {
            body.append(((ShapeNode)result.get(i)).run.text);
         }
         String text=body.toString();
         int openIndex=text.indexOf("{%");
         int closeIndex=text.indexOf("%}", openIndex);
         if (openIndex>=0 && closeIndex>0) {
            // matchIndex becomes the cursor's character offset inside the concatenated run text,
            // counted from where the run starts.
            int matchIndex=0;
            // With "ab" ending the previous line of the paragraph and "{%x%}c" first on the caret
            // line with the caret at offset 2, matchIndex is 2+2=4, inside the expression at 2 to
            // 6 of "ab{%x%}c".
            for (int i=imaginarySelection.line;i<=cursor.line;i++) {
               line=((Step)lines.get(i));
               for (int j=i==imaginarySelection.line?imaginarySelection.element:0;j<(i==cursor.line?cursor.element+1:line.elements.size());j++) {
                  if (i>=cursor.line && j>=cursor.element) {
                     matchIndex+=cursor.offset;
                     break;
                  }
                  node=(ShapeNode)line.elements.get(j);
                  matchIndex+=node.run.text.length();
               }
            }
            // select the whole {% ... %} expression that contains the cursor
            while (openIndex>=0 && closeIndex>0 && matchIndex>=openIndex) {
               // The cursor counts as inside an expression if it is after the "{" and no further
               // than just past "%}". For "ab{%x%}c", open is 2 and close is 5, so cursor offsets
               // 3 to 7 select characters 2 to 7.
               if (matchIndex>openIndex && matchIndex<closeIndex+2) {
                  // A second walk turns the expression's character offsets back into line, element
                  // and offset for the two ends of the selection.
                  int matchIndex2=0;
                  for (int i=imaginarySelection.line;i<=extSel.line;i++) {
                     line=((Step)lines.get(i));
                     for (int j=i==imaginarySelection.line?imaginarySelection.element:0;j<(i==extSel.line?extSel.element+1:line.elements.size());j++) {
                        if (i==extSel.line && j==extSel.element) {
                           if (matchIndex2<openIndex && (matchIndex2+extSel.offset)>openIndex) {
                              imaginarySelection.copyFrom(new TextPosition(i, j, openIndex-matchIndex2));
                           }
                           if (matchIndex2<closeIndex+2 && (matchIndex2+extSel.offset)>(closeIndex+1)) {
                              extSel.copyFrom(new TextPosition(i, j, closeIndex+2-matchIndex2));
                           } else {
                              matchIndex2+=extSel.offset;
                           }
                           break;
                        }
                        node=(ShapeNode)line.elements.get(j);
                        if (matchIndex2<openIndex && (matchIndex2+node.run.text.length())>openIndex) {
                           imaginarySelection.copyFrom(new TextPosition(i, j, openIndex-matchIndex2));
                        }
                        if (matchIndex2<closeIndex && (matchIndex2+node.run.text.length())>(closeIndex+1)) {
                           extSel.copyFrom(new TextPosition(i, j, closeIndex+2-matchIndex2));
                           break;
                        }
                        matchIndex2+=node.run.text.length();
                     }
                  }
                  // The expression text, including both delimiters, is passed to the editor
                  // together with this canvas.
                  editor.setActiveItemRefresh(this, text.substring(openIndex, closeIndex+2));
                  break;
               }
               // This tries the next {% ... %} in the run. The loop ends once an expression starts
               // after the cursor or none is left.
               openIndex=text.indexOf("{%", closeIndex+2);
               closeIndex=text.indexOf("%}", openIndex);
            }
         }
         setSelection(imaginarySelection, extSel);
         repaint();
      }
      return result;
   }

   public void applyPropertyToRange(String name, Object value) {
      // breakPage always applies to the current paragraph only, whatever is selected.
      if (!name.equals("breakPage")) {
         boolean itemsSelected=false;
         if (selection.hasRange()) {
            itemsSelected=true;
            Point topLeft=getCellPoint(selection.start);
            Point bottomRight=getCellPoint(selection.end);
            Step line;
            // Each selected line's paragraph takes the property and is laid out again. The range
            // is saved as paragraph offsets first and restored afterwards, as in applyStyle.
            for (int i=selection.start.line;i<=selection.end.line && i<lines.size();i++) {
               line=(Step)lines.get(i);
               applyBlockProperty(line.para, name, value); 
               layout(line.para);
            }
            setSelection(getPositionAtPoint(topLeft), getPositionAtPoint(bottomRight));
            cursor.copyFrom(selection.start);
         }
         for (int i=0;i<shapes.size();i++) {
            ElementPanel shape=(ElementPanel)shapes.get(i);
            if (shape.selected) {
               itemsSelected=true;
               shape.applyProperty(name, value);
            } 
         }
         // With no range and no selected shape, only the caret's paragraph changes.
         if (!itemsSelected) {
            Step line=getCurrentLine();
            applyBlockProperty(line.para, name, value); 
            syncBlocks();
         }
      } else {
         Step line=getCurrentLine();
         line.para.setBreak(Boolean.valueOf(value.toString()).booleanValue());
         syncBlocks();
      }
      repaint();
   }   

   /**
    * Every element on every line gets the property, and paragraphs are then rebuilt from the
    * lines; applyStyle calls this on each selected shape.
    */
   public void applyPropertyToAll(String name, Object value) {
      Step line;
      for (int i=0;i<lines.size();i++) {
         line=(Step)lines.get(i);
         for (int j=0;j<line.elements.size();j++) {
            Object elem=line.elements.get(j);
            if (elem instanceof ElementPanel) {
               ((ElementPanel)elem).setProperty(name, value);
            } else {
               ((ShapeNode)elem).setProperty(name, value);
            }
         }
      }
      rebuildBlocks();
      repaint();
   }

   /**
    * The ends are swapped when given in reverse order, so selection.start never comes after
    * selection.end. An element panel at the end of the range is marked only when end.offset is 1,
    * meaning the position is past it.
    */
   protected void setSelection(TextPosition start, TextPosition end) {
      Step line;
      Object curShape;
      // The old marks are cleared before the new ends are stored, because clearSelection visits
      // only the lines of the current range.
      clearSelection();
      if (start.compareTo(end)>0) {
         TextPosition tmp=end;
         end=start;
         start=tmp;
      }

      selection.start.copyFrom(start);
      selection.end.copyFrom(end);
      
      // Marks come in three kinds: a partial first node from start.offset, whole elements in
      // between, and a partial last node up to end.offset. On a single element only the part
      // between the two offsets is marked.
      if (start.line!=end.line) {
         line=(Step)lines.get(start.line);
         curShape=line.elements.get(start.element);
         if (curShape instanceof ElementPanel) {
            ((ElementPanel)curShape).selected=true;
         } else {
            ((ShapeNode)curShape).markStart(start.offset);
         }
         for (int i=start.element+1;i<line.elements.size();i++) {
            curShape=line.elements.get(i);
            if (curShape instanceof ElementPanel) {
               ((ElementPanel)curShape).selected=true;
            } else {
               ((ShapeNode)curShape).selectWhole();
            }
         }
         for (int i=start.line+1;i<end.line;i++) {
            line=(Step)lines.get(i);
            for (int j=0;j<line.elements.size();j++) {
               curShape=line.elements.get(j);
               if (curShape instanceof ElementPanel) {
                  ((ElementPanel)curShape).selected=true;
               } else {
                  ((ShapeNode)curShape).selectWhole();
               }
            }
         }
         line=(Step)lines.get(end.line);
         for (int i=0;i<end.element;i++) {
            curShape=line.elements.get(i);
            if (curShape instanceof ElementPanel) {
               ((ElementPanel)curShape).selected=true;
            } else {
               ((ShapeNode)curShape).selectWhole();
            }
         } 
         curShape=line.elements.get(end.element);
         if (curShape instanceof ElementPanel) {
            if (end.offset==1) {
               ((ElementPanel)curShape).selected=true;
            }
         } else {
            ((ShapeNode)curShape).selectRange(0, end.offset);
         }
      } else {
         if (start.element!=end.element) {
            line=(Step)lines.get(start.line);
            curShape=line.elements.get(start.element);
            if (curShape instanceof ElementPanel) {
               ((ElementPanel)curShape).selected=true;
            } else {
               ((ShapeNode)curShape).markStart(start.offset);
            }
            for (int i=start.element+1;i<end.element;i++) {
               curShape=line.elements.get(i);
               if (curShape instanceof ElementPanel) {
                  ((ElementPanel)curShape).selected=true;
               } else {
                  ((ShapeNode)curShape).selectWhole();
               }
            }
            curShape=line.elements.get(end.element);
            if (curShape instanceof ElementPanel) {
               ((ElementPanel)curShape).selected=true;
            } else {
               ((ShapeNode)curShape).selectRange(0, end.offset);
            }
         } else {
            line=(Step)lines.get(start.line);
            curShape=line.elements.get(start.element);
            if (curShape instanceof ElementPanel) {
               ((ElementPanel)curShape).selected=true;
            } else {
               ((ShapeNode)curShape).selectRange(start.offset, end.offset);
            }
         }
      }
   }

   /**
    * Only lines between the current start and end are visited. The selection must therefore still
    * describe the marked range when this runs, so call it before moving either end.
    */
   private void clearSelection() {
      Step line;
      if (selection.hasRange()) {
         for (int i=selection.start.line;i<=selection.end.line && i<lines.size();i++) {
            line=(Step)lines.get(i);
            for (int j=0;j<line.elements.size();j++) {
               Object curShape=line.elements.get(j);
               if (curShape instanceof ElementPanel) {
                  ((ElementPanel)curShape).selected=false;
               } else {
                  ((ShapeNode)curShape).clearSelection();
               }
            }
         }
         // collapse copies end into start, so hasRange is false afterwards.
         selection.collapse();
      }
   }

   public void selectAll() {
      Step line;
      
      for (int i=0;i<lines.size();i++) {
         line=(Step)lines.get(i);
         for (int j=0;j<line.elements.size();j++) {
            Object curShape=line.elements.get(j);
            if (curShape instanceof ElementPanel) {
               ((ElementPanel)curShape).selected=true;
            } else {
               ((ShapeNode)curShape).selectWhole();
            }
         }
      }
      selection.start.line=0;
      selection.start.element=0;
      selection.start.offset=0;
      // This needs at least one line. The end is after the last element, which is offset 1 for a
      // panel.
      selection.end.line=lines.size()-1;
      line=(Step)lines.get(selection.end.line);
      selection.end.element=line.elements.size()-1;
      Object curShape=line.elements.get(selection.end.element);
      if (curShape instanceof ElementPanel) {
         selection.end.offset=1;
      } else {
         selection.end.offset=(((ShapeNode)curShape).getText()).length();
      }
      // Floating shapes are selected too, so a following delete or copy includes them.
      for (int i=0;i<shapes.size();i++) {
         ((ElementPanel)shapes.get(i)).selected=true;
      }
      repaint();
   }

   /**
    * Nothing happens without a range. The boundary nodes are trimmed so that the text outside the
    * range stays, whole elements inside are removed, and panels among them are also taken off the
    * canvas as overlays.
    */
   public void deleteSelectedText() {
      if (selection.hasRange()) {
         Step line, endLine;
         ShapeNode node;
         
         // Multi-line delete: the start line keeps its head, and the tail of the end line is
         // appended to it. Later lines of the end paragraph are handed to the start paragraph, and
         // the lines in between are removed one by one at start.line+1.
         if (selection.start.line!=selection.end.line) {
            line=(Step)lines.get(selection.start.line);
            int i=selection.start.element+1;
            if (line.elements.get(selection.start.element) instanceof ShapeNode) {
               node=(ShapeNode)line.elements.get(selection.start.element);
               node.setText(node.getText().substring(0, selection.start.offset));
               node.refresh();
            } else {
               // A start panel is removed only when the range begins before it (offset 0), and i
               // is stepped back so the loop below starts at the same index.
               if (selection.start.offset==0) {
                  ElementPanel element=(ElementPanel)line.elements.get(selection.start.element);
                  line.elements.remove(selection.start.element);
                  removeOverlay(element);
                  i--;
               }
            }
            while (i<line.elements.size()) {
               if (line.elements.get(i) instanceof ElementPanel) {
                  removeOverlay((ElementPanel)line.elements.get(i));
               }
               line.elements.remove(i);
            }
            endLine=(Step)lines.get(selection.end.line);
            if (endLine.elements.get(selection.end.element) instanceof ShapeNode) {
               node=(ShapeNode)endLine.elements.get(selection.end.element);
               node.setText(node.getText().substring(selection.end.offset));
               node.refresh();
            } else {
               // An end panel is removed only when the range ends after it (offset 1).
               if (selection.end.offset==1) {
                  ElementPanel element=(ElementPanel)endLine.elements.get(selection.end.element);
                  endLine.elements.remove(selection.end.element);
                  removeOverlay(element);
               }
            }
            // Each pass removes index 0, so the elements before the end position leave the end
            // line one by one.
            for (int k=0;k<selection.end.element;k++) {
               if (endLine.elements.get(0) instanceof ElementPanel) { 
                  removeOverlay((ElementPanel)endLine.elements.get(0));
               }
               endLine.elements.remove(0);
            }

            // The end line's paragraph leaves blocks, and its later lines are handed to the start
            // paragraph below.
            blocks.remove(endLine.para);
            line.elements.addAll(endLine.elements);

            Step count;
            for (int k=selection.end.line+1;k<lines.size();k++) {
               count=(Step)lines.get(k);
               if (count.para==endLine.para) {
                  count.para=line.para;
               } else {
                  break;
               }
            }
            for (int k=selection.start.line+1;k<=selection.end.line;k++) {
               Step oldLine=(Step)lines.get(selection.start.line+1);
               blocks.remove(oldLine.para);
               for (int j=0;j<oldLine.elements.size();j++) {
                  // The end line's panels have already been moved onto the start line, so only
                  // panels on lines strictly before the end line lose their overlay.
                  if (oldLine.elements.get(j) instanceof ElementPanel && k<selection.end.line) {
                     removeOverlay((ElementPanel)oldLine.elements.get(j));
                  }
               }
               lines.remove(selection.start.line+1);
            }
         } else { 
            line=(Step)lines.get(selection.start.line);
            // On one line, the start node keeps its head and the end node its tail, and the
            // elements between them are removed one by one at start.element+1.
            if (selection.start.element!=selection.end.element) {
               if (line.elements.get(selection.start.element) instanceof ShapeNode) {
                  node=(ShapeNode)line.elements.get(selection.start.element);
                  node.setText(node.getText().substring(0, selection.start.offset));
                  node.refresh();
               } else {
                  ElementPanel element=(ElementPanel)line.elements.get(selection.start.element);
                  line.elements.remove(selection.start.element);
                  removeOverlay(element);

                  // Removing the start panel shifts every later element down by one, so the end
                  // index follows it.
                  selection.end.element--;
               }
               
               if (line.elements.get(selection.end.element) instanceof ShapeNode) {
                  node=(ShapeNode)line.elements.get(selection.end.element);
                  node.setText(node.getText().substring(selection.end.offset));
                  node.refresh();
               } else {
                  ElementPanel element=(ElementPanel)line.elements.get(selection.end.element);
                  line.elements.remove(selection.end.element);
                  removeOverlay(element);
               }
               for (int i=selection.start.element+1;i<selection.end.element;i++) {
                  if (line.elements.get(selection.start.element+1) instanceof ElementPanel) {
                     removeOverlay((ElementPanel)line.elements.get(selection.start.element+1));
                  }
                  line.elements.remove(selection.start.element+1);
               }
            } else {
               // Within one node the text between the offsets is cut out, so "abcdef" with offsets
               // 2 and 4 becomes "abef".
               if (line.elements.get(selection.start.element) instanceof ShapeNode) {
                  node=(ShapeNode)line.elements.get(selection.start.element);
                  // The offsets are clamped so that the substring calls stay inside the node's
                  // text.
                  if (selection.start.offset<0) {
                     selection.start.offset=0;
                  }
                  if (selection.end.offset>node.getText().length()) {
                     selection.end.offset=node.getText().length();
                  }
                  node.setText(node.getText().substring(0, selection.start.offset)+node.getText().substring(selection.end.offset));
                  node.refresh();
               } else {
                  // A single selected panel is removed, and the end index is clamped to the
                  // shortened line.
                  ElementPanel element=(ElementPanel)line.elements.get(selection.start.element);
                  line.elements.remove(selection.start.element);
                  removeOverlay(element);
                  if (selection.end.element>=line.elements.size()) {
                     selection.end.element=line.elements.size()-1;
                  }
               }
            }
         }
         // After deletion the caret and anchor both sit at the former start. The paragraph is
         // re-laid out before the selection collapses.
         cursor.copyFrom(selection.start);
         anchor.copyFrom(cursor);
         syncBlocks();
         selection.collapse();
         updateCaret();
      }
   }

   /**
    * Removes the text range first and then every selected floating shape.
    */
   public void deleteSelection() {
      deleteSelectedText();
      removeSelectedShapes();
      repaint();
   }

   /**
    * i is stepped back after each removal, so the next shape is not skipped.
    */
   public void removeSelectedShapes() {
      for (int i=0;i<shapes.size();i++) {
         ElementPanel shape=(ElementPanel)shapes.get(i);
         if (shape.selected) {
            removeShape(shape);
            i--;
         }
      }
   }

   /**
    * The container has a 200x200 placeholder size and autosize. The text range is copied as cloned
    * paragraphs and the selected shapes as clones.
    */
   public ElementPanel copySelectionTo(XDoc doc, boolean withText, boolean withShapes) {
      // The copies are built in a fresh XDoc, which setDoc assigns to the container at the end.
      XDoc copyDoc=new XDoc();
      ElementPanel container=new ElementPanel(editor, new Block(copyDoc));
      // "__blank" marks a clipboard container. placeElement pastes its content instead of adding
      // it as a shape, and pasteTransferable unwraps a single "__blank" child.
      container.model.id="__blank";
      container.blocks.clear();
      container.setSize(200, 200);
      container.model.parent=null;
      if (withText && selection.hasRange()) {
         TextPosition start=selection.start;
         TextPosition end=selection.end;
         // A range over several lines starts a new paragraph copy whenever the source paragraph
         // changes, so the copy keeps paragraph boundaries and attributes.
         if (start.line!=end.line) {
            Step line=(Step)lines.get(start.line);
            Paragraph3 para=new Paragraph3(editor, getDocument());
            para.copyAttributes(line.para);
            container.blocks.add(para);
            Paragraph3 source=line.para;
            Object first=line.elements.get(start.element);
            // Boundary text nodes are cut at the range offsets, while boundary panels are cloned
            // whole.
            if (first instanceof ElementPanel) {
               para.items.add(((ElementPanel)first).clone());
            } else {
               ShapeNode node=new ShapeNode((ShapeNode)first);
               node.setText(((ShapeNode)first).getText().substring(start.offset));
               para.items.add(node);
            }
            for (int i=start.element+1;i<line.elements.size();i++) {
               Object elem=line.elements.get(i);
               if (elem instanceof ElementPanel) {
                  para.items.add(((ElementPanel)elem).clone());
               } else {
                  para.items.add(((ShapeNode)elem).clone());
               }
            }
            for (int i=start.line+1;i<end.line;i++) {
               Step midLine=(Step)lines.get(i);
               if (midLine.para!=source) {
                  para=new Paragraph3(editor, getDocument());
                  para.copyAttributes(midLine.para);
                  container.blocks.add(para);
                  source=midLine.para;
               }
               for (int j=0;j<midLine.elements.size();j++) {
                  Object elem=midLine.elements.get(j);
                  if (elem instanceof ElementPanel) {
                     para.items.add(((ElementPanel)elem).clone());
                  } else {
                     para.items.add(((ShapeNode)elem).clone());
                  }
               }
            }
            Step endLine=(Step)lines.get(end.line);
            if (endLine.para!=source) {
               para=new Paragraph3(editor, getDocument());
               para.copyAttributes(endLine.para);
               container.blocks.add(para);
            }
            for (int i=0;i<end.element;i++) {
               Object elem=endLine.elements.get(i);
               if (elem instanceof ElementPanel) {
                  para.items.add(((ElementPanel)elem).clone());
               } else {
                  para.items.add(((ShapeNode)elem).clone());
               }
            }
            Object last=endLine.elements.get(end.element);
            if (last instanceof ElementPanel) {
               para.items.add(((ElementPanel)last).clone());
            } else {
               ShapeNode node=new ShapeNode((ShapeNode)last);
               node.setText(((ShapeNode)last).getText().substring(0, end.offset));
               para.items.add(node);
            }
         } else if (start.element!=end.element) {
            Step line=(Step)lines.get(start.line);
            Paragraph3 para=new Paragraph3(editor, getDocument());
            para.copyAttributes(line.para);
            container.blocks.add(para);
            Object first=line.elements.get(start.element);
            if (first instanceof ElementPanel) {
               para.items.add(((ElementPanel)first).clone());
            } else {
               ShapeNode node=new ShapeNode((ShapeNode)first);
               node.setText(((ShapeNode)first).getText().substring(start.offset));
               para.items.add(node);
            }
            for (int i=start.element+1;i<end.element;i++) {
               Object elem=line.elements.get(i);
               if (elem instanceof ElementPanel) {
                  para.items.add(((ElementPanel)elem).clone());
               } else {
                  para.items.add(((ShapeNode)elem).clone());
               }
            }
            Object last=line.elements.get(end.element);
            if (last instanceof ElementPanel) {
               para.items.add(((ElementPanel)last).clone());
            } else {
               ShapeNode node=new ShapeNode((ShapeNode)last);
               node.setText(((ShapeNode)last).getText().substring(0, end.offset));
               para.items.add(node);
            }
         } else {
            Step line=(Step)lines.get(start.line);
            Paragraph3 para=new Paragraph3(editor, getDocument());
            para.copyAttributes(line.para);
            container.blocks.add(para);
            Object elem=line.elements.get(start.element);
            if (elem instanceof ElementPanel) {
               para.items.add(((ElementPanel)elem).clone());
            } else {
               ShapeNode node=new ShapeNode((ShapeNode)elem);
               String text=((ShapeNode)elem).getText();
               // Out-of-range offsets leave the whole node text in the copy.
               if (start.offset<text.length() && end.offset<=text.length()) {
                  node.setText(text.substring(start.offset, end.offset));
               }
               para.items.add(node);
            }
         }
      }
      if (withShapes) {
         // The union of the selected shapes gives the origin for the copies' relative positions.
         Rectangle bounds=getSelectedBounds();
         for (int i=0;i<shapes.size();i++) {
            ElementPanel shape=(ElementPanel)shapes.get(i);
            if (shape.selected) {
               ElementPanel copy=cloneShape((ElementPanel)shape.clone());
               // Copied shapes keep their position relative to the top-left of the selection, plus
               // the step-unit border.
               copy.setLocation(shape.getLocation().x-bounds.x+editor.getStepUnit(), shape.getLocation().y-bounds.y+editor.getStepUnit());
               container.shapes.add(copy);
            }
         }
      }
      ElementPanel.setDoc(container, copyDoc);
      container.model.sizeMode="autosize";
      return container;
   }

   public ElementPanel copySelection(boolean withText, boolean withShapes) {
      return copySelectionTo(new XDoc(), withText, withShapes);
   }

   /**
    * "txt", "svg", "img" and "imguri" have their own output, and any other format name gives the
    * XML form. Text and images go to the system clipboard as different transferables.
    */
   public void copyAs(String format) {
      // syncModel turns the copy container into its Block model, which is auto-sized before any
      // export.
      Block rect=(Block)copySelection(true, true).syncModel();
      rect.autoSize();
      BufferedImage image=null;
      String text=null;
      if (format.equals("txt")) {
         text=rect.toString();
      } else if (format.equals("svg")) {
         try {
            // SVG export loads the "fgio" library first; a load or write failure is shown and
            // nothing is copied.
            LibraryLoader.load("fgio");
            text=VectorWriter.write(rect);
         } catch (HgException ex) {
            Dialogs.showError(editor, ex);
         }
      } else if (format.equals("img")) {
         image=ContainerElement.toImage((ContainerElement)rect);
      } else if (format.equals("imguri")) {
         text=GraphicsSetup.toImageData(ContainerElement.toImage((ContainerElement)rect));
      } else {
         text=DocLoader.toXmlElement(rect).asXML();
      }
      // Text wins when both are set, and when neither is set the clipboard is left unchanged.
      if (text!=null) {
         Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
      } else if (image!=null) {
         Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageTransferable(image), null);
      }
   }

   /**
    * The internal copy puts both the text range and the selected shapes on the clipboard through
    * RectTransferable.
    */
   public void copy() {
      RectTransferable.copyToClipboard((Block)copySelection(true, true).syncModel());
   }

   /**
    * Hook for subclasses; copySelectionTo passes in a shape that is already a clone.
    */
   protected ElementPanel cloneShape(ElementPanel shape) {
      return (ElementPanel)shape.clone();
   }

   /**
    * Inserts a copied container at the caret. Its paragraphs enter the text in one of three ways,
    * and its floating shapes are offset by point and added as selected clones.
    */
   public void pasteElement(ElementPanel source, Point point) {
      Object curShape=getCurrentElement();
      if (curShape instanceof ShapeNode) {
         adjustCursorForBraces((ShapeNode)curShape);
      }
      if (source.blocks.size()>0) {
         Step line=getCurrentLine();
         // A paragraph holding only one empty text node is replaced outright. The source
         // paragraphs are inserted in reverse at index+1 so they end up in source order.
         if (line.para.items.size()==1 && line.para.items.get(0) instanceof ShapeNode
               && ((ShapeNode)line.para.items.get(0)).run.text.length()==0) {
            // the current paragraph is empty: replace it with the pasted paragraphs
            int index=blocks.indexOf(line.para);
            if (index>=0) {
               blocks.remove(index);
            }
            for (int i=source.blocks.size()-1;i>=0;i--) {
               Paragraph3 srcPara=(Paragraph3)source.blocks.get(i);
               Paragraph3 para=new Paragraph3(editor, getDocument());
               para.copyAttributes(srcPara);
               Step newLine=new Step(para);
               for (int j=0;j<srcPara.items.size();j++) {
                  Object item=srcPara.items.get(j);
                  if (item instanceof ShapeNode) {
                     newLine.elements.add(((ShapeNode)item).clone());
                  } else {
                     ElementPanel copy=(ElementPanel)((ElementPanel)item).clone();
                     addOverlay(copy);
                     newLine.elements.add(copy);
                  }
               }
               lines.add(line.index+1, newLine);
            }
            // The empty line is dropped once the copies have been placed after it.
            lines.remove(line.index);
            // A single pasted paragraph needs only its own layout, while several need blocks
            // rebuilt from the lines.
            if (source.blocks.size()==1) {
               syncBlocks();
            } else {
               rebuildBlocks();
            }
         } else if (source.blocks.size()==1) {
            // A single paragraph is merged into the current line at the caret.
            Paragraph3 srcPara=(Paragraph3)source.blocks.get(0);
            Object current=getCurrentElement();
            int shift=0;
            // With the cursor inside text, the node is split. shift=1 then places the pasted items
            // after the left half.
            if (cursor.offset>0) {
               if (current instanceof ShapeNode) {
                  ShapeNode node=(ShapeNode)current;
                  ShapeNode rest=new ShapeNode(node);
                  rest.setText(node.getText().substring(cursor.offset));
                  node.setText(node.getText().substring(0, cursor.offset));
                  line.elements.add(cursor.element+1, rest);
               }
               shift=1;
            }
            // The items keep their order: with the caret at element 2 and shift 1, the first item
            // goes to index 3 and the next to 4.
            for (int i=0;i<srcPara.items.size();i++) {
               Object item=srcPara.items.get(i);
               if (item instanceof ShapeNode) {
                  line.elements.add(cursor.element+i+shift, ((ShapeNode)item).clone());
               } else {
                  ElementPanel copy=(ElementPanel)((ElementPanel)item).clone();
                  addOverlay(copy);
                  line.elements.add(cursor.element+i+shift, copy);
               }
            }
            syncBlocks();
         } else {
            // Several paragraphs split the current line at the caret. The first pasted paragraph's
            // items are appended to the head, the last one's are put in front of the tail on a new
            // line, and the middle ones become lines in between.
            Paragraph3 para=new Paragraph3(editor, getDocument());
            Paragraph3 oldPara=line.para;
            Step newLine=new Step(para);
            newLine.elements=line.splitAt(cursor.element, cursor.offset);
            Paragraph3 firstPara=(Paragraph3)source.blocks.get(0);
            for (int i=0;i<firstPara.items.size();i++) {
               Object item=firstPara.items.get(i);
               if (item instanceof ShapeNode) {
                  line.elements.add(((ShapeNode)item).clone());
               } else {
                  ElementPanel copy=(ElementPanel)((ElementPanel)item).clone();
                  addOverlay(copy);
                  line.elements.add(copy);
               }
            }
            Paragraph3 lastPara=(Paragraph3)source.blocks.get(source.blocks.size()-1);
            for (int i=0;i<lastPara.items.size();i++) {
               Object item=lastPara.items.get(i);
               if (item instanceof ShapeNode) {
                  newLine.elements.add(i, ((ShapeNode)item).clone());
               } else {
                  ElementPanel copy=(ElementPanel)((ElementPanel)item).clone();
                  addOverlay(copy);
                  newLine.elements.add(i, copy);
               }
            }
            lines.add(line.index+1, newLine);
            // Lines that followed in the old paragraph now belong to the tail's paragraph.
            for (int i=line.index+2;i<lines.size();i++) {
               Step tmpLine=(Step)lines.get(i);
               if (!tmpLine.para.equals(oldPara)) {
                  break;
               }
               tmpLine.para=para;
            }
            // Middle paragraphs are inserted in reverse at the same index, so they land in order
            // between the first and last ones.
            for (int i=source.blocks.size()-2;i>0;i--) {
               Paragraph3 srcPara=(Paragraph3)source.blocks.get(i);
               Paragraph3 midPara=new Paragraph3(editor, getDocument());
               midPara.copyAttributes(srcPara);
               Step midLine=new Step(midPara);
               for (int j=0;j<srcPara.items.size();j++) {
                  Object item=srcPara.items.get(j);
                  if (item instanceof ShapeNode) {
                     midLine.elements.add(((ShapeNode)item).clone());
                  } else {
                     ElementPanel copy=(ElementPanel)((ElementPanel)item).clone();
                     addOverlay(copy);
                     midLine.elements.add(copy);
                  }
               }
               lines.add(line.index+1, midLine);
            }
            rebuildBlocks();
         }
      }
      // Pasted shapes arrive selected.
      for (int i=0;i<source.shapes.size();i++) {
         ElementPanel shape=(ElementPanel)source.shapes.get(i);
         // The source shape itself is moved by point before being cloned, so the source container
         // is changed as well.
         shape.setLocation(shape.getLocation().x+point.x, shape.getLocation().y+point.y);
         ElementPanel copy=(ElementPanel)shape.clone();
         copy.selected=true;
         addShape(copy);
      }
      repaint();
   }

   protected void insertText(String text) {
      // String.split drops trailing empty strings, so "\n" yields no parts and is treated as one
      // empty part. "a\n" yields just ["a"].
      String[] parts=text.split("\n");
      if (parts.length==0) {
         parts=new String[]{""};
      }
      Step line=getCurrentLine();
      // Several parts split the current line at the caret: the first part is appended to the head,
      // the last part starts the tail line in a new paragraph, and each middle part becomes a
      // paragraph of its own between them.
      if (parts.length!=1) {
         Paragraph3 para=new Paragraph3(editor, getDocument());
         editor.navPanel.addBlock(para);
         Paragraph3 oldPara=line.para;
         Step newLine=new Step(para);
         newLine.elements=line.splitAt(cursor.element, cursor.offset);
         TextRun2 firstRun=new TextRun2(getDocument());
         firstRun.text=parts[0];
         ShapeNode firstNode=new ShapeNode(para, firstRun);
         editor.headerPanel.writeStyle(firstNode);
         line.elements.add(firstNode);
         TextRun2 lastRun=new TextRun2(getDocument());
         lastRun.text=parts[parts.length-1];
         ShapeNode lastNode=new ShapeNode(para, lastRun);
         editor.headerPanel.writeStyle(lastNode);
         newLine.elements.add(0, lastNode);
         lines.add(line.index+1, newLine);
         for (int i=line.index+2;i<lines.size();i++) {
            Step tmpLine=(Step)lines.get(i);
            if (!tmpLine.para.equals(oldPara)) {
               break;
            }
            tmpLine.para=para;
         }
         // Middle parts are inserted in reverse at the same index, so they appear in their
         // original order.
         for (int i=parts.length-2;i>0;i--) {
            Paragraph3 midPara=new Paragraph3(editor, getDocument());
            editor.navPanel.addBlock(midPara);
            Step midLine=new Step(midPara);
            TextRun2 run=new TextRun2(getDocument());
            run.text=parts[i];
            ShapeNode node=new ShapeNode(midPara, run);
            editor.headerPanel.writeStyle(node);
            midLine.elements.add(node);
            lines.add(line.index+1, midLine);
         }
         rebuildBlocks();
      } else {
         // A single part is inserted at the caret into the current node, or as a new node next to
         // a panel; the caret does not move.
         Object curShape=getCurrentElement();
         if (curShape instanceof ShapeNode) {
            adjustCursorForBraces((ShapeNode)curShape);
            ((ShapeNode)curShape).insertText(cursor.offset, text);
         } else {
            TextRun2 run=new TextRun2(getDocument());
            run.text=text;
            ShapeNode node=new ShapeNode(line.para, run);
            editor.headerPanel.writeStyle(node);
            line.elements.add(cursor.element+cursor.offset, node);
         }
         syncBlocks();
      }
      repaint();
   }

   /**
    * The image is drawn into an ARGB buffer. Without a path it is embedded as a data URI, and the
    * panel gets the step-unit border around the image size.
    */
   protected void insertImage(Image image, String path) {
      ImageBox model=new ImageBox(getDocument());
      BufferedImage buffered=new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
      Graphics bufferedGraphics=buffered.getGraphics();
      bufferedGraphics.drawImage(image, 0, 0, null);
      bufferedGraphics.dispose();
      if (path.length()>0) {
         model.src=DocUtils.toPath(path);
      } else {
         model.src=GraphicsSetup.toImageData(buffered);
      }
      model.width=image.getWidth(null);
      model.height=image.getHeight(null);
      Block.initImage(model);
      ImgEle element=new ImgEle(editor, model);
      editor.propertyEditor.registerElement(element);
      int width=model.width;
      int height=model.height;
      // The panel's top-left is the caret point minus the border, and its size uses the scaled
      // image size.
      Point point=getPointAt(cursor);
      element.setBounds(point.x-editor.getStepUnit(), point.y-editor.getStepUnit(), editor.scaled(width)+editor.getStepUnit()*2, editor.scaled(height)+editor.getStepUnit()*2);
      placeElement(element);
   }

   /**
    * The last confirmed choice becomes the default next time, and a closed dialog (-1) leaves it
    * unchanged. Callers read 0 to 4 as: open, paste content, embed by url, embed the loaded
    * document, and load with the template flag.
    */
   public static int askPasteMode(String name) {
      int choice=Dialogs.chooseOption(null, "\u7c98\u8d34:"+name,
            new String[]{"\u6253\u5f00", "\u5185\u5bb9", "\u94fe\u63a5\u5b50\u6587\u6863",
            "\u5185\u7f6e\u5b50\u6587\u6863", "\u4f5c\u4e3a\u6a21\u677f\u521b\u5efa"}, lastPasteChoice);
      if (choice!=-1) {
         lastPasteChoice=choice;
      }
      return choice;
   }

   protected void pasteFiles(List files) {
      // Each file is handled by type: document formats ask for a paste mode, readable image
      // formats are inserted as images, and anything else may be pasted as text after a
      // confirmation.
      for (int i=0;i<files.size();i++) {
         File file=(File)files.get(i);
         String ext="";
         // A name whose only dot is at the start has no extension.
         if (file.getName().indexOf(".")>0) {
            ext=file.getName().substring(file.getName().lastIndexOf(".")+1).toLowerCase();
         }
         if (DocFormats.isDocFormat(ext)) {
            try {
               Point point=getPointAt(cursor);
               int mode=askPasteMode(file.getName());
               if (mode==0) {
                  editor.openPath(file.getPath(), "");
               } else if (mode==1) {
                  pasteDoc(DocumentIO.readFile(file.getPath()), point);
               } else if (mode==2) {
                  EmbedDocShape model=new EmbedDocShape(getDocument());
                  model.url=file.getPath();
                  model.targetType="content";
                  model.x=point.x;
                  model.y=point.y;
                  placeElement(new XDocView(editor, model));
               } else if (mode==3) {
                  EmbedDocShape model=new EmbedDocShape(getDocument());
                  model.srcDoc=DocumentIO.readFile(file.getPath());
                  model.targetType="content";
                  model.x=point.x;
                  model.y=point.y;
                  placeElement(new XDocView(editor, model));
               } else if (mode==4) {
                  editor.loadPath(file.getPath(), "", true);
               }
            } catch (Exception ex) {
               Dialogs.showError(null, ex);
            }
         } else if (ImageIO.getImageReadersByFormatName(ext).hasNext()) {
            try {
               insertImage(ImageIO.read(file), file.getPath());
            } catch (Exception ex) {
               Dialogs.showError(null, ex);
            }
         } else if (JOptionPane.showConfirmDialog(null,
               "\u6587\u4ef6:"+file.getPath()+"\r\n\u683c\u5f0f\u4e0d\u53ef\u8bc6\u522b\uff0c\u662f\u5426\u7c98\u8d34\u4e3a\u6587\u672c?",
               "\u7c98\u8d34", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
            try {
               InputStream detectStream=new FileInputStream(file);
               String charset;
               try {
                  charset=CharsetDetector.detect(detectStream);
               } finally {
                  detectStream.close();
               }
               // The file is read twice, once to detect its charset and then as text in that
               // charset, with lines joined by "\n".
               BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(file.getPath()), charset));
               StringBuffer buffer=new StringBuffer();
               try {
                  String textLine;
                  while ((textLine=reader.readLine())!=null) {
                     if (buffer.length()>0) {
                        buffer.append("\n");
                     }
                     buffer.append(textLine);
                     // stop after about one megabyte of text
                     if (buffer.length()>1048576) {
                        break;
                     }
                  }
               } finally {
                  reader.close();
               }
               insertText(buffer.toString());
            } catch (Exception ex) {
               Dialogs.showError(ex);
            }
         }
         // afterPaste runs after every file, whatever happened to it.
         afterPaste();
      }
   }

   public void paste() {
      pasteAt(getCaretPoint());
   }

   public Point getCaretPoint() {
      return getPointAt(cursor);
   }

   public void pasteAt(Point point) {
      // Selected text is deleted first, so a paste replaces it.
      deleteSelectedText();
      pasteTransferable(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null), point);
   }

   /**
    * Clipboard formats are tried in order. The editor's own flavors are compared by identity, then
    * HTML and RTF, then a URL, then plain text or an image. The first stage that succeeds sets
    * done, and later stages are skipped.
    */
   public void pasteTransferable(Transferable transferable, Point point) {
      DocPane pane=editor.getCurrentPane();
      try {
         clearAllSelection();
         DataFlavor[] flavors=transferable.getTransferDataFlavors();
         boolean done=false;
         int i=0;
         // The first loop scans the flavors in the order the transferable lists them and stops at
         // the first editor flavor it recognises. A file list is pasted but the scan goes on.
         while (i<flavors.length) {
            if (flavors[i]==DragUtil.sRectXmlFlavor || flavors[i]==DragUtil.sRectXmlTxtFlavor) {
               pasteElement(new ElementPanel(editor, DocFormats.parseRect(getDocument(), transferable.getTransferData(flavors[i]).toString())), point);
               done=true;
               break;
            }
            if (flavors[i]==DragUtil.mRectXmlFlavor || flavors[i]==DragUtil.slideFlavor) {
               String[] data=(String[])transferable.getTransferData(flavors[i]);
               Dimension size=editor.getCellSize();
               ArrayList list=new ArrayList();
               for (int j=0;j<data.length;j++) {
                  ElementPanel element=ElementPanel.createElement(editor, DocFormats.parseRect(getDocument(), data[j]));
                  element.selected=true;
                  // Several rects are stacked one cell height apart: the j-th goes to point.y
                  // minus the border plus j cell heights.
                  element.setLocation(point.x-editor.getStepUnit(), point.y-editor.getStepUnit()+size.height*j);
                  list.add(element);
               }
               placeElements(list);
               done=true;
               break;
            }
            if (flavors[i]==DragUtil.xdataFlavor) {
               String[] data=(String[])transferable.getTransferData(flavors[i]);
               Dimension size=editor.getCellSize();
               ArrayList list=new ArrayList();
               for (int j=0;j<data.length;j++) {
                  // Elements that the XML panel cannot create are skipped.
                  ElementPanel element=editor.xmlPanel.createComponent(getDocument(), data[j], point);
                  if (element!=null) {
                     element.selected=true;
                     editor.propertyEditor.registerElement(element);
                     element.setBounds(point.x-editor.getStepUnit(), point.y-editor.getStepUnit()+size.height*j,
                           size.width+editor.getStepUnit()*2, size.height+editor.getStepUnit()*2);
                     list.add(element);
                  }
               }
               placeElements(list);
               done=true;
               break;
            }
            if (flavors[i]==DragUtil.varTreeFlavor) {
               String[] data=(String[])transferable.getTransferData(flavors[i]);
               Dimension size=editor.getCellSize();
               ArrayList list=new ArrayList();
               for (int j=0;j<data.length;j++) {
                  // Only these two expression shapes are reformatted. The leading "{%" and
                  // trailing "%}" are removed before parsing, which is two characters at each end.
                  if (data[j].startsWith("{%$a.") && data[j].endsWith(".i%}")
                        || data[j].startsWith("{%a(") && data[j].endsWith("'i')%}")) {
                     Expression expr=new Expression();
                     expr.parse(data[j].substring(2, data[j].length()-2));
                     if (expr.parsed) {
                        data[j]=expr.format();
                     }
                  }
                  ElementPanel element=new ElementPanel(editor, getDocument());
                  element.setPlainText(data[j]);
                  editor.propertyEditor.registerElement(element);
                  element.selected=true;
                  element.setBounds(point.x-editor.getStepUnit(), point.y-editor.getStepUnit()+size.height*j,
                        size.width+editor.getStepUnit()*2, size.height+editor.getStepUnit()*2);
                  list.add(element);
               }
               placeElements(list);
               done=true;
               break;
            }
            if (flavors[i]!=DragUtil.compTypeFlavor) {
               if (flavors[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor)) {
                  pasteFiles((List)transferable.getTransferData(flavors[i]));
                  done=true;
               }
               i++;
               continue;
            }
            // compTypeFlavor carries an element type number as text. It is passed straight to
            // createElement.
            ElementPanel element=createElement(Integer.parseInt((String)transferable.getTransferData(flavors[i])));
            editor.propertyEditor.registerElement(element);
            element.selected=true;
            Dimension size=editor.getCellSize();
            element.setBounds(point.x-editor.getStepUnit(), point.y-editor.getStepUnit(), size.width+editor.getStepUnit()*2,
                  size.height+editor.getStepUnit()*2);
            placeElement(element);
            done=true;
            break;
         }
         // HTML is read only through a Reader flavor and RTF only through an InputStream flavor; a
         // failure in either stops this stage at once.
         if (!done) {
            for (int j=0;j<flavors.length;j++) {
               if (flavors[j].getMimeType().startsWith("text/html")) {
                  if (flavors[j].getRepresentationClass().equals(Reader.class)) {
                     try {
                        XDoc doc=HtmlImporter.parse((Reader)transferable.getTransferData(flavors[j]));
                        // a single table cell holding a rect is unwrapped to its content
                        if (doc.shapeList.size()==0 && doc.paraList.size()==1
                              && ((Paragraph2)doc.paraList.get(0)).children.size()==1
                              && ((Paragraph2)doc.paraList.get(0)).children.get(0) instanceof Table2
                              && ((Table2)((Paragraph2)doc.paraList.get(0)).children.get(0)).children.size()==1
                              && ((Table2)((Paragraph2)doc.paraList.get(0)).children.get(0)).children.get(0) instanceof Block) {
                           Block rect=(Block)((Table2)((Paragraph2)doc.paraList.get(0)).children.get(0)).children.get(0);
                           doc.paraList.clear();
                           doc.paraList.addAll(rect.getParagraphs());
                           doc.shapeList.addAll(rect.getShapes());
                        }
                        pasteDoc(doc, point);
                        done=true;
                        break;
                     } catch (Throwable ex) {
                        break;
                     }
                  }
               }
               if (flavors[j].getMimeType().startsWith("text/rtf")) {
                  if (flavors[j].getRepresentationClass().equals(InputStream.class)) {
                     try {
                        pasteDoc(RtfReader.read((InputStream)transferable.getTransferData(flavors[j])), point);
                        done=true;
                        break;
                     } catch (Throwable ex) {
                        break;
                     }
                  }
               }
            }
         }
         if (!done) {
            for (int j=0;j<flavors.length;j++) {
               // A file URL is pasted as a local file. Any other URL is fetched and handled like a
               // pasted file, except that content in no known format inserts the address itself as
               // text.
               if (flavors[j].getMimeType().equals("application/x-java-url; class=java.net.URL")) {
                  try {
                     URL url=(URL)transferable.getTransferData(flavors[j]);
                     if (url.getProtocol().equals("file")) {
                        List files=new ArrayList();
                        files.add(new File(DocUtils.urlToPath(url)));
                        pasteFiles(files);
                     } else {
                        FileOutput resource=new FileOutput(url.toString());
                        InputStream stream=resource.getInputStream();
                        try {
                           String ext=resource.getFormat();
                           if (DocFormats.isDocFormat(ext)) {
                              Point caretPoint=getPointAt(cursor);
                              int mode=askPasteMode(resource.path);
                              if (mode==0) {
                                 editor.openPath(resource.path, "");
                              } else if (mode==1) {
                                 pasteDoc(DocumentIO.readStream(stream, resource.getFormat()), caretPoint);
                              } else if (mode==2) {
                                 EmbedDocShape model=new EmbedDocShape(getDocument());
                                 model.targetType="content";
                                 model.url=resource.path;
                                 model.x=caretPoint.x;
                                 model.y=caretPoint.y;
                                 placeElement(new XDocView(editor, model));
                              } else if (mode==3) {
                                 EmbedDocShape model=new EmbedDocShape(getDocument());
                                 model.srcDoc=DocumentIO.readStream(stream, resource.getFormat());
                                 model.targetType="content";
                                 model.x=caretPoint.x;
                                 model.y=caretPoint.y;
                                 placeElement(new XDocView(editor, model));
                              } else if (mode==4) {
                                 editor.loadPath(resource.path, "", true);
                              }
                           } else if (ImageIO.getImageReadersByFormatName(ext).hasNext()) {
                              insertImage(ImageIO.read(stream), "");
                           } else {
                              insertText(resource.path);
                           }
                        } finally {
                           if (stream!=null) {
                              stream.close();
                           }
                        }
                     }
                     done=true;
                     break;
                  } catch (Throwable ex) {
                     break;
                  }
               }
            }
         }
         // Plain text is the last stage, and an image flavor listed before a text flavor wins over
         // it.
         if (!done) {
            for (int j=0;j<flavors.length;j++) {
               if (flavors[j].isMimeTypeEqual(DataFlavor.stringFlavor)) {
                  String text=transferable.getTransferData(flavors[j]).toString();
                  // On Linux a copied file list may arrive as plain text, so it is tried as files
                  // first.
                  if (SysMgr.getProperty("os.name", "").toLowerCase().indexOf("linux")!=-1) {
                     List files=DocUtils.parseFileList(text);
                     if (files!=null) {
                        pasteFiles(files);
                        break;
                     }
                  }
                  XDoc doc=null;
                  Block rect=null;
                  try {
                     // Text that starts like HTML is parsed as HTML only after the user agrees.
                     if (!text.startsWith("<html") && !text.startsWith("<!DOCTYPE html")) {
                        // Text that looks like an XML fragment is wrapped in a rect and parsed. If
                        // parsing fails, the text is still pasted as plain text further down.
                        if (text.startsWith("<") && text.endsWith(">")) {
                           rect=DocFormats.parseRect(getDocument(), "<rect>"+text+"</rect>");
                           if (rect.children.size()==1 && rect.children.get(0) instanceof Block
                                 && ((DocElement)rect.children.get(0)).id.equals("__blank")) {
                              rect=(Block)rect.children.get(0);
                           }
                        }
                     } else if (JOptionPane.showConfirmDialog(null,
                           "\u662f\u5426\u5c06\u6587\u672c\u8bc6\u522b\u4e3aHTML?", "\u6587\u672c\u8bc6\u522b",
                           JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
                        doc=HtmlImporter.parse(new StringReader(text));
                     }
                  } catch (Throwable ex) {}
                  if (doc!=null) {
                     pasteDoc(doc, point);
                     break;
                  }
                  // XDOC markup is pasted as an element only if the user agrees; otherwise the raw
                  // text is inserted.
                  if (rect!=null && JOptionPane.showConfirmDialog(null,
                        "\u662f\u5426\u5c06\u6587\u672c\u8bc6\u522b\u4e3aXDOC?", "\u6587\u672c\u8bc6\u522b", JOptionPane.YES_NO_OPTION)
                        ==JOptionPane.YES_OPTION) {
                     pasteElement(ElementPanel.createElement(editor, rect), point);
                     break;
                  }
                  insertText(text);
                  break;
               }
               if (flavors[j].isMimeTypeEqual(DataFlavor.imageFlavor)) {
                  insertImage((BufferedImage)transferable.getTransferData(flavors[j]), "");
                  break;
               }
            }
         }
      } catch (Exception ex) {
         Dialogs.showError(ex);
      } finally {
         // The editor refreshes only if the pane that started the paste is still active. A dialog
         // or an opened document may have switched it.
         if (editor.getCurrentPane()==pane) {
            editor.refreshCurrent();
         }
      }
   }

   /**
    * afterPaste runs once for each placed element.
    */
   private void placeElements(ArrayList list) {
      for (int i=0;i<list.size();i++) {
         placeElement((ElementPanel)list.get(i));
         afterPaste();
      }
   }

   protected void afterPaste() {
   }

   /**
    * The document's paragraphs and shapes become children of one Block, which is deep-copied into
    * this canvas's document before pasting.
    */
   protected void pasteDoc(XDoc doc, Point point) throws HgException {
      Block rect=new Block(doc);
      rect.children.addAll(doc.paraList);
      rect.children.addAll(doc.shapeList);
      pasteElement(new ElementPanel(editor, (Block)DocElement.copyTree(getDocument(), rect)), point);
   }

   /**
    * The anchor is set to the selection start before deletion, so the caret stays where the cut
    * began.
    */
   public void cut() {
      copy();
      anchor.copyFrom(selection.start);
      deleteSelection();
   }

   /**
    * These getters clamp the cursor into range as a side effect. They need at least one line and
    * one element.
    */
   public Step getCurrentLine() {
      if (cursor.line>=lines.size()) {
         cursor.line=lines.size()-1;
      }
      return (Step)lines.get(cursor.line);
   }

   protected Object getCurrentElement() {
      Step line=getCurrentLine();
      if (cursor.element>=line.elements.size()) {
         cursor.element=line.elements.size()-1;
      }
      return line.elements.get(cursor.element);
   }

   /**
    * When stepping back into the previous element, the recursive call moves one more character.
    * This is because the end of the previous element is the same visual spot as the start of the
    * current one. For example, with elements "ab" and "cd" and the cursor at element 1 offset 0,
    * the cursor ends at element 0 offset 1.
    */
   private void moveCursorLeft() {
      if (cursor.offset>0) {
         cursor.offset--;
      } else if (cursor.element>0) {
         cursor.element--;
         Object curShape=getCurrentElement();
         if (curShape instanceof ShapeNode) {
            cursor.offset=((ShapeNode)curShape).getText().length();
         } else {
            cursor.offset=1;
         }
         moveCursorLeft();
      } else if (cursor.line>0) {
         // Moving onto the previous line lands after its last element.
         cursor.line--;
         cursor.element=getCurrentLine().elements.size()-1;
         Object curShape=getCurrentElement();
         if (curShape instanceof ShapeNode) {
            cursor.offset=((ShapeNode)curShape).getText().length();
         } else {
            cursor.offset=1;
         }
         // a wrapped line of the same paragraph has no position of its own at the break
         if (getCurrentLine().para.equals(((Step)lines.get(cursor.line+1)).para)) {
            moveCursorLeft();
         }
      }
   }

   /**
    * For an element panel, offset 0 is before it and 1 after it. Crossing into the next element or
    * a wrapped line of the same paragraph recurses, so a keypress always moves the caret by one
    * visible step.
    */
   private void moveCursorRight() {
      Object curShape=getCurrentElement();
      if (curShape instanceof ElementPanel && cursor.offset==0) {
         cursor.offset++;
      } else if (curShape instanceof ShapeNode && cursor.offset<((ShapeNode)curShape).getText().length()) {
         cursor.offset++;
      } else if (cursor.element<getCurrentLine().elements.size()-1) {
         cursor.element++;
         cursor.offset=0;
         moveCursorRight();
      } else if (cursor.line<lines.size()-1) {
         cursor.line++;
         cursor.element=0;
         cursor.offset=0;
         // This applies only when the new line belongs to the same paragraph, where the start of
         // the line matches the end of the previous one.
         if (getCurrentLine().para.equals(((Step)lines.get(cursor.line-1)).para)) {
            moveCursorRight();
         }
      }
   }

   public Point getPointAt(TextPosition pos) {
      return locatePosition(pos, 0);
   }

   /**
    * x adds up the content widths of the elements before the position, without panel borders. y is
    * one pixel below the line top.
    */
   public Point locatePosition(TextPosition pos, int flags) {
      Step line=(Step)lines.get(pos.line);
      int x=getLeftMargin()+line.x;
      int y=line.y+1;
      if (line.prefix!=null) {
         x=(int)(x+line.prefix.getWidth());
      }
      // For a line at x 0 with a 108-wide panel at step unit 4 followed by the node "ab", position
      // (element 1, offset 1) gives x = 100 plus the width of "a".
      for (int i=0;i<pos.element;i++) {
         Object elem=line.elements.get(i);
         if (elem instanceof ElementPanel) {
            x+=((ElementPanel)elem).getWidth()-editor.getStepUnit()*2;
         } else if (elem instanceof ShapeNode) {
            x=(int)(x+((ShapeNode)elem).getWidth());
         }
      }
      Object elem=line.elements.get(pos.element);
      if (elem instanceof ElementPanel && pos.offset==1) {
         x+=((ElementPanel)elem).getWidth()-editor.getStepUnit()*2;
      } else if (elem instanceof ShapeNode) {
         x+=((ShapeNode)elem).getRangeWidth(0, pos.offset);
      }
      return new Point(x, y);
   }

   /**
    * A point left of the line start maps to its start, and a point past the end maps to after the
    * last element. For a panel the caret bounds are also set here.
    */
   protected TextPosition getPositionAt(Point point) {
      TextPosition pos=new TextPosition();
      Step line=getLineAt(point);
      if (line==null) {
         return null;
      }
      pos.line=line.index;
      int x=line.x+getLeftMargin();
      if (line.prefix!=null) {
         x=(int)(x+line.prefix.getWidth());
      }
      if (x<=point.x) {
         Object elem=null;
         boolean found=false;
         for (int i=0;i<line.elements.size();i++) {
            elem=line.elements.get(i);
            if (elem instanceof ElementPanel) {
               x+=((ElementPanel)elem).getWidth()-editor.getStepUnit()*2;
            } else if (elem instanceof ShapeNode) {
               x=(int)(x+((ShapeNode)elem).getWidth());
            }
            // Elements are passed over while their running right edge stays left of the point; the
            // first element whose right edge reaches the point holds the position.
            if (x<point.x) {
               continue;
            }
            pos.element=i;
            if (elem instanceof ElementPanel) {
               int left=x-(((ElementPanel)elem).getWidth()-editor.getStepUnit()*2);
               pos.offset=1;
               if (caretView!=null) {
                  caretView.setBounds(left, line.y, 1, line.height);
               }
            } else {
               int left=(int)(x-((ShapeNode)elem).getWidth());
               // Inside a node, the node itself turns the distance from its left edge into an
               // offset.
               pos.offset=((ShapeNode)elem).getOffsetAt(point.x-left);
            }
            found=true;
            break;
         }
         if (!found) {
            pos.element=line.elements.size()-1;
            if (elem instanceof ElementPanel) {
               pos.offset=1;
               return pos;
            }
            if (elem instanceof ShapeNode) {
               pos.offset=((ShapeNode)elem).getText().length();
               return pos;
            }
         }
         return pos;
      }
      pos.element=0;
      pos.offset=0;
      return pos;
   }

   /**
    * The last line is returned for points below the text, and null only when there are no lines.
    */
   protected Step getLineAt(Point point) {
      Step line=null;
      int y=0;
      for (int i=0;i<lines.size();i++) {
         line=(Step)lines.get(i);
         if (i==0) {
            y+=line.y;
         }
         y+=line.height;
         if (y>=point.y) {
            break;
         }
      }
      return line;
   }

   /**
    * Subclasses return their document; the base has none.
    */
   public XDoc getDocument() {
      return null;
   }

   protected boolean isEditable() {
      return true;
   }

   /**
    * When true, a pinned child drags from its parent.
    */
   protected boolean isDragParent() {
      return false;
   }

   protected void onBlankClick(boolean dragging, boolean controlDown) {
   }

   public void deselectOthers(DocCanvas except) {
      for (int i=0;i<shapes.size()+overlays.size();i++) {
         DocCanvas view;
         if (i<shapes.size()) {
            view=(ElementPanel)shapes.get(i);
         } else {
            view=(ElementPanel)overlays.get(i-shapes.size());
         }
         // A null argument deselects every shape and overlay.
         if (!view.equals(except) && view.selected) {
            view.selected=false;
            view.repaint();
         }
      }
   }

   /**
    * This is the union of all selected shapes, shrunk by the step-unit border. With nothing
    * selected, the empty start rectangle gives width and height of -2*stepUnit.
    */
   public Rectangle getSelectedBounds() {
      Rectangle rect=new Rectangle();
      boolean first=true;
      for (int i=0;i<shapes.size();i++) {
         DocCanvas shape=(DocCanvas)shapes.get(i);
         if (shape.selected) {
            if (first) {
               rect.setBounds(shape.getBounds());
               first=false;
            } else {
               // Each later shape widens the rectangle to the left, top, right or bottom as
               // needed, building the union edge by edge.
               if (shape.getX()<rect.getX()) {
                  int dx=(int)(rect.getX()-shape.getX());
                  rect.setBounds(shape.getX(), (int)rect.getY(), (int)(rect.getWidth()+dx), (int)rect.getHeight());
               }
               if (shape.getY()<rect.getY()) {
                  int dy=(int)(rect.getY()-shape.getY());
                  rect.setBounds((int)rect.getX(), shape.getY(), (int)rect.getWidth(), (int)(rect.getHeight()+dy));
               }
               if (shape.getX()+shape.getWidth()>rect.getX()+rect.getWidth()) {
                  rect.setSize((int)(shape.getX()+shape.getWidth()-rect.getX()), (int)rect.getHeight());
               }
               if (shape.getY()+shape.getHeight()>rect.getY()+rect.getHeight()) {
                  rect.setSize((int)rect.getWidth(), (int)(shape.getY()+shape.getHeight()-rect.getY()));
               }
            }
         }
      }
      rect.setFrame(rect.getX()+editor.getStepUnit(), rect.getY()+editor.getStepUnit(), rect.getWidth()-editor.getStepUnit()*2,
            rect.getHeight()-editor.getStepUnit()*2);
      return rect;
   }

   public void resizeSelected(int handle, int dx, int dy, boolean asGroup) {
      // asGroup resizes the selection box around all selected shapes, not each shape.
      if (!asGroup) {
         for (int i=0;i<shapes.size();i++) {
            DocCanvas shape=(DocCanvas)shapes.get(i);
            if (shape.selected) {
               resizeBounds(new ShapeBounds(shape), handle, dx, dy);
            }
         }
         selectionBox.setActive(false);
      } else {
         // The box is set to the content bounds of the selection and resized as one ShapeBounds.
         selectionBox.setFrame(getSelectedBounds());
         ShapeBounds bounds=new ShapeBounds(selectionBox);
         selectionBox.setActive(true);
         resizeBounds(bounds, handle, dx, dy);
      }
      repaint();
   }

   // handle: 0..7 resize corners and edges, 8 move, 9 rotate, 10 srotate
   protected void resizeBounds(ShapeBounds bounds, int handle, int dx, int dy) {
      // Handles 0 to 2 are the top row from left to right, 3 and 4 the left and right edges, and 5
      // to 7 the bottom row; each moves only the sides it touches. Dragging handle 0 by (5,5)
      // moves x and y by 5 and shrinks width and height by 5.
      if (handle==0) {
         moveBounds(bounds, bounds.x()+dx, bounds.y()+dy, bounds.width()-dx, bounds.height()-dy);
      } else if (handle==1) {
         moveBounds(bounds, bounds.x(), bounds.y()+dy, bounds.width(), bounds.height()-dy);
      } else if (handle==2) {
         moveBounds(bounds, bounds.x(), bounds.y()+dy, bounds.width()+dx, bounds.height()-dy);
      } else if (handle==3) {
         moveBounds(bounds, bounds.x()+dx, bounds.y(), bounds.width()-dx, bounds.height());
      } else if (handle==4) {
         moveBounds(bounds, bounds.x(), bounds.y(), bounds.width()+dx, bounds.height());
      } else if (handle==5) {
         moveBounds(bounds, bounds.x()+dx, bounds.y(), bounds.width()-dx, bounds.height()+dy);
      } else if (handle==6) {
         moveBounds(bounds, bounds.x(), bounds.y(), bounds.width(), bounds.height()+dy);
      } else if (handle==7) {
         moveBounds(bounds, bounds.x(), bounds.y(), bounds.width()+dx, bounds.height()+dy);
      } else if (handle==8) {
         moveBounds(bounds, bounds.x()+dx, bounds.y()+dy, bounds.width(), bounds.height());
      } else if (handle==9) {
         ((ElementPanel)bounds.shape).setProperty("rotate", String.valueOf(dx));
      } else if (handle==10) {
         ((ElementPanel)bounds.shape).setProperty("srotate", String.valueOf(dx));
      }
   }

   /**
    * Margin hook; the base uses none.
    */
   protected int getTopMargin() {
      return 0;
   }

   protected int getLeftMargin() {
      return 0;
   }

   /**
    * Layout size hooks; the base uses the component's own width and height.
    */
   protected int getLayoutWidth() {
      return getWidth();
   }

   protected int getLayoutHeight() {
      return getHeight();
   }

   public void matchWidth(boolean useFormula) {
      matchSize(true, useFormula);
   }

   public void matchHeight(boolean useFormula) {
      matchSize(false, useFormula);
   }

   // gives the selected shapes the width or height of the focused one
   private void matchSize(boolean width, boolean useFormula) {
      // The focused shape is the reference size. If any other shape is selected, one of the shapes
      // must own focus, because focused is read without a null check.
      ElementPanel focused=null;
      for (int i=0;i<shapes.size()+overlays.size();i++) {
         ElementPanel shape;
         if (i<shapes.size()) {
            shape=(ElementPanel)shapes.get(i);
         } else {
            shape=(ElementPanel)overlays.get(i-shapes.size());
         }
         if (shape.isFocusOwner()) {
            focused=shape;
            break;
         }
      }
      for (int i=0;i<shapes.size()+overlays.size();i++) {
         ElementPanel shape;
         if (i<shapes.size()) {
            shape=(ElementPanel)shapes.get(i);
         } else {
            shape=(ElementPanel)overlays.get(i-shapes.size());
         }
         if (shape.selected && !shape.equals(focused)) {
            // With useFormula the size is bound to the focused shape's attribute by reference;
            // otherwise the attribute is set to "0", and in both cases the pixel size is copied.
            if (useFormula) {
               if (width) {
                  shape.setProperty("width", DocUtils.buildAttrRef(editor, focused.getName(), "width", true));
               } else {
                  shape.setProperty("height", DocUtils.buildAttrRef(editor, focused.getName(), "height", true));
               }
            } else if (width) {
               shape.setProperty("width", "0");
            } else {
               shape.setProperty("height", "0");
            }
            if (width) {
               shape.setSize(focused.getWidth(), shape.getHeight());
            } else {
               shape.setSize(shape.getWidth(), focused.getHeight());
            }
         }
      }
      editor.refreshCurrent();
   }

   public void stackVertical(boolean useFormula) {
      stack(true, useFormula);
   }

   public void stackHorizontal(boolean useFormula) {
      stack(false, useFormula);
   }

   // lines the selected shapes up one after another, starting at the focused one
   private void stack(boolean vertical, boolean useFormula) {
      // The focused shape, or otherwise the first by position, stays put, and each next shape
      // starts where the previous content ends. For example, with step unit 4, a first shape at
      // y=10 with height 58 gives next=60. The second panel at 60 then shows its content from 64,
      // the same edge where the first one's content ends.
      ArrayList list=sortSelected(!vertical);
      int next=0;
      int fixed=0;
      String ref="";
      for (int i=0;i<list.size();i++) {
         ElementPanel shape=(ElementPanel)list.get(i);
         // The first entry in sortSelected's order only sets the starting edge and the fixed
         // coordinate, and it is never moved.
         if (i==0) {
            if (vertical) {
               next=shape.getY()+shape.getHeight()-editor.getStepUnit()*2;
               fixed=shape.getX();
            } else {
               next=shape.getX()+shape.getWidth()-editor.getStepUnit()*2;
               fixed=shape.getY();
            }
         } else {
            if (useFormula) {
               if (vertical) {
                  shape.setProperty("top", ref);
               } else {
                  shape.setProperty("left", ref);
               }
            } else if (vertical) {
               shape.setProperty("top", "0");
            } else {
               shape.setProperty("left", "0");
            }
            if (vertical) {
               shape.setLocation(fixed, next);
               next+=shape.getHeight()-editor.getStepUnit()*2;
            } else {
               shape.setLocation(next, fixed);
               next+=shape.getWidth()-editor.getStepUnit()*2;
            }
         }
         // ref always describes the shape just handled, so the following shape's top or left can
         // be bound to it as a formula.
         if (useFormula) {
            if (vertical) {
               ref="{%to_int("+DocUtils.buildAttrRef(editor, shape.getName(), "top", false)+") + "
                     +DocUtils.buildAttrRef(editor, shape.getName(), "totalHeight", false)+"%}";
            } else {
               ref="{%to_int("+DocUtils.buildAttrRef(editor, shape.getName(), "left", false)+") + "
                     +DocUtils.buildAttrRef(editor, shape.getName(), "totalWidth", false)+"%}";
            }
         }
      }
      editor.refreshCurrent();
   }

   /**
    * This is an insertion sort by x or y. Ties keep their original order, because a shape goes
    * before the first one that is strictly greater. The focus owner is placed at the front.
    */
   private ArrayList sortSelected(boolean byX) {
      ArrayList list=new ArrayList();
      ElementPanel focused=null;
      for (int i=0;i<shapes.size();i++) {
         ElementPanel shape=(ElementPanel)shapes.get(i);
         if (shape.selected) {
            if (!shape.isFocusOwner()) {
               boolean inserted=false;
               // For x values 30, 10 and 30, the list becomes 10, the first 30, then the second
               // 30.
               for (int j=0;j<list.size();j++) {
                  DocCanvas other=(DocCanvas)list.get(j);
                  if (byX) {
                     if (shape.getX()<other.getX()) {
                        list.add(j, shape);
                        inserted=true;
                        break;
                     }
                  } else if (shape.getY()<other.getY()) {
                     list.add(j, shape);
                     inserted=true;
                     break;
                  }
               }
               if (!inserted) {
                  list.add(shape);
               }
               continue;
            }
            focused=shape;
         }
      }
      if (focused!=null) {
         list.add(0, focused);
      }
      return list;
   }

   /**
    * The base paints nothing; paintLines is available for subclasses.
    */
   protected void paintComponent(Graphics g) {
   }

   /**
    * Painting stops once the summed line heights pass the layout height.
    */
   protected void paintLines(Graphics g) {
      int top=getTopMargin();
      int bottom=getLayoutHeight();
      for (int i=0;i<lines.size();i++) {
         Step line=(Step)lines.get(i);
         // Each line paints at its own y, and the running top is used only to decide when to stop.
         line.paint(g, getLeftMargin());
         top+=line.height;
         if (top>bottom) { 
            break;
         }
      }
   }

   // x is the paragraph index, y the character offset inside the paragraph
   private Point getCellPoint(TextPosition pos) {
      Point point=new Point();
      Step line=(Step)lines.get(pos.line);
      Paragraph3 para=line.para;
      point.x=blocks.indexOf(para);
      point.y=pos.offset;
      for (int i=0;i<pos.element;i++) {
         if (line.elements.get(i) instanceof ShapeNode) {
            point.y+=((ShapeNode)line.elements.get(i)).getText().length();
         } else {
            point.y++;
         }
      }
      for (int i=pos.line-1;i>=0;i--) {
         Step prev=(Step)lines.get(i);
         if (prev.para!=para) {
            break;
         }
         for (int j=0;j<prev.elements.size();j++) {
            if (prev.elements.get(j) instanceof ShapeNode) {
               point.y+=((ShapeNode)prev.elements.get(j)).getText().length();
            } else {
               point.y++;
            }
         }
      }
      return point;
   }

   /**
    * This is the inverse of getCellPoint. An offset that falls exactly on a boundary resolves to
    * the end of the earlier element. If the offset is never reached, the position stays at line 0,
    * element 0, offset 0. point.x must be a valid index into blocks.
    */
   public TextPosition getPositionAtPoint(Point point) {
      TextPosition pos=new TextPosition();
      Paragraph3 para=(Paragraph3)blocks.get(point.x);
      boolean inPara=false;
      boolean found=false;
      int count=0;
      // With nodes "abc" and "de" in one paragraph, y 3 resolves to offset 3 in "abc" and y 4 to
      // offset 1 in "de".
      for (int i=0;i<lines.size();i++) {
         Step line=(Step)lines.get(i);
         if (line.para==para) {
            inPara=true;
         }
         if (inPara) {
            for (int j=0;j<line.elements.size();j++) {
               if (line.elements.get(j) instanceof ShapeNode) {
                  if (count+((ShapeNode)line.elements.get(j)).getText().length()>=point.y) {
                     pos.line=i;
                     pos.element=j;
                     pos.offset=point.y-count;
                     found=true;
                     break;
                  }
                  count+=((ShapeNode)line.elements.get(j)).getText().length();
               } else {
                  if (count+1>=point.y) {
                     pos.line=i;
                     pos.element=j;
                     pos.offset=1;
                     found=true;
                     break;
                  }
                  count++;
               }
            }
         }
         if (found) {
            break;
         }
      }
      return pos;
   }

   // selected floating shapes become inline elements and selected inline elements become floating shapes
   public void toggleInline() {
      ArrayList changed=new ArrayList();
      for (int i=0;i<shapes.size();i++) {
         ElementPanel shape=(ElementPanel)shapes.get(i);
         if (shape.selected) {
            // A floating shape becomes inline just after the element found at its top-left
            // position, and is then re-added as an overlay.
            removeShape(shape);
            i--;
            TextPosition pos=getPositionAt(shape.getLocation());
            Step line=(Step)lines.get(pos.line);
            line.elements.add(pos.element+1, shape);
            addOverlay(shape);
            shape.selected=false;
            changed.add(line.para);
         }
      }
      if (selection.hasRange()) {
         for (int lineIndex=selection.start.line;lineIndex<=selection.end.line;lineIndex++) {
            Step line=(Step)lines.get(lineIndex);
            for (int i=0;i<line.elements.size();i++) {
               Object elem=line.elements.get(i);
               if (elem instanceof ElementPanel) {
                  ElementPanel shape=(ElementPanel)elem;
                  if (shape.selected) {
                     line.elements.remove(i);
                     i--;
                     removeOverlay(shape);
                     // An inline panel becomes floating, 50 pixels right of and below its current
                     // location.
                     shape.setLocation(shape.getLocation().x+50, shape.getLocation().y+50);
                     addShape(shape);
                     changed.add(line.para);
                  }
               }
            }
         }
      }
      // A sole paragraph left without items gets an empty text node so that the cursor has a
      // place.
      if (blocks.size()==1) {
         Paragraph3 para=(Paragraph3)blocks.get(0);
         if (para.items.size()==0) {
            para.items.add(new ShapeNode(para, getDocument()));
         }
      }
      // Each changed paragraph is laid out again, once per change it received.
      for (int i=0;i<changed.size();i++) {
         layout((Paragraph3)changed.get(i));
      }
   }

   /**
    * A non-text drag shows the selection box at the pointer with the cell size, or with the
    * dragged rect's size and grab offset for a rect flavor. A text drag shows the caret instead.
    */
   public void dragEnter(DropTargetDragEvent event) {
      caretView=editor.getOptionsPanel();
      add(editor.getOptionsPanel());
      updateCaret();
      selected=true;
      dragInside=true;
      if (!editor.isTextDrop(event)) {
         selectionBox.setActive(true);
         Point location=event.getLocation();
         DataFlavor[] flavors=event.getCurrentDataFlavors();
         Dimension size=editor.getCellSize();
         selectionBox.setBounds(location.x, location.y, size.width, size.height);
         for (int i=0;i<flavors.length;i++) {
            if (flavors[i]==DragUtil.sRectXmlFlavor) {
               selectionBox.setBounds(location.x-DragUtil.dragRect.x, location.y-DragUtil.dragRect.y,
                     DragUtil.dragRect.width, DragUtil.dragRect.height);
               break;
            }
         }
      } else {
         caretView=editor.getOptionsPanel();
         add(caretView);
      }
      repaint();
   }

   public void dragOver(DropTargetDragEvent event) {
      if (!editor.isTextDrop(event)) {
         Point location=event.getLocation();
         DataFlavor[] flavors=event.getCurrentDataFlavors();
         // The box follows the pointer, offset by the grab point for a rect drag.
         selectionBox.setLocation(location);
         for (int i=0;i<flavors.length;i++) {
            if (flavors[i]==DragUtil.sRectXmlFlavor) {
               selectionBox.setLocation(location.x-DragUtil.dragRect.x, location.y-DragUtil.dragRect.y);
               break;
            }
         }
         repaint();
         return;
      }
      // The caret is recomputed only when the pointer actually moves, because dragOver fires
      // repeatedly at the same point.
      if (!event.getLocation().equals(lastDragPoint)) {
         lastDragPoint=event.getLocation();
         cursor=getPositionAt(event.getLocation());
         clearSelection();
         updateCaret();
      }
   }

   public void dropActionChanged(DropTargetDragEvent event) {
   }

   public void dragExit(DropTargetEvent event) {
      if (selectionBox!=null) {
         selectionBox.setActive(false);
      }
      dragInside=false;
      repaint();
   }

   public void drop(DropTargetDropEvent event) {
      dragInside=false;
      // Every drop is accepted as a copy; for a move, the drag source deleted its text when the
      // drag started.
      event.acceptDrop(DnDConstants.ACTION_COPY);
      Point location=event.getLocation();
      DataFlavor[] flavors=event.getTransferable().getTransferDataFlavors();
      boolean completed=false;
      Transferable transferable=event.getTransferable();
      // A rect drag is placed so that the grabbed point stays under the mouse. xdata drops are
      // completed before pasting and every other drop after, so dropComplete runs exactly once.
      for (int i=0;i<flavors.length;i++) {
         if (flavors[i]==DragUtil.sRectXmlFlavor) {
            location=new Point(location.x-DragUtil.dragRect.x-editor.getStepUnit(), location.y-DragUtil.dragRect.y-editor.getStepUnit());
         } else if (flavors[i]==DragUtil.xdataFlavor) {
            event.getDropTargetContext().dropComplete(true);
            completed=true;
         }
      }
      pasteTransferable(transferable, location);
      if (!completed) {
         event.getDropTargetContext().dropComplete(true);
      }
      selectionBox.setActive(false);
      repaint();
      requestFocus();
   }

   /**
    * Paragraphs are joined with "\n", and element panels add no text.
    */
   public String getPlainText() {
      StringBuffer buffer=new StringBuffer();
      for (int i=0;i<blocks.size();i++) {
         if (i>0) {
            buffer.append("\n");
         }
         Paragraph3 para=(Paragraph3)blocks.get(i);
         for (int j=0;j<para.items.size();j++) {
            Object item=para.items.get(j);
            if (item instanceof ShapeNode) {
               buffer.append(((ShapeNode)item).getText());
            }
         }
      }
      return buffer.toString();
   }

   /**
    * Each input line becomes its own paragraph with a single text node.
    */
   public void setPlainText(String text) {
      String[] parts=text.split("\n");
      // The old paragraphs are dropped, and empty text gives one empty paragraph.
      blocks.clear();
      if (parts.length==0) {
         parts=new String[]{""};
      }
      for (int i=0;i<parts.length;i++) {
         Paragraph3 para=new Paragraph3(editor, getDocument());
         ShapeNode node=new ShapeNode(para, getDocument());
         node.setText(parts[i]);
         para.items.add(node);
         blocks.add(para);
      }
      relayout();
      repaint();
   }

   /**
    * Each paragraph and each floating shape does its own replacement with the same mode.
    */
   public void replace(String from, String to, int mode) {
      for (int i=0;i<blocks.size();i++) {
         ((Paragraph3)blocks.get(i)).replaceVar(from, to, mode);
      }
      for (int i=0;i<shapes.size();i++) {
         ((ElementPanel)shapes.get(i)).replace(from, to, mode);
      }
      repaint();
   }

   /**
    * One line with a single empty text node counts as no text.
    */
   public boolean hasText() {
      return lines.size()!=1 || ((Step)lines.get(0)).elements.size()!=1
            || !(((Step)lines.get(0)).elements.get(0) instanceof ShapeNode)
            || ((ShapeNode)((Step)lines.get(0)).elements.get(0)).run.text.length()!=0;
   }

   /**
    * Floating shapes count as content even when the text is empty.
    */
   public boolean hasElements() {
      return shapes.size()!=0 || lines.size()!=0 && (lines.size()!=1 || ((Step)lines.get(0)).elements.size()!=1
            || !(((Step)lines.get(0)).elements.get(0) instanceof ShapeNode)
            || ((ShapeNode)((Step)lines.get(0)).elements.get(0)).run.text.length()!=0);
   }

   public boolean hasSelection() {
      // True when there is a text range or any floating shape is selected.
      boolean hasRange=selection.hasRange();
      if (!hasRange) {
         for (int i=0;i<shapes.size();i++) {
            if (((ElementPanel)shapes.get(i)).selected) {
               return true;
            }
         }
         return hasRange;
      }
      return hasRange;
   }

   /**
    * Inserts at the caret and moves the caret past the text with one moveCursorRight per
    * character; next to a panel the text starts a new node.
    */
   public void insertAtCursor(String text) {
      Object curShape=getCurrentElement();
      if (curShape instanceof ShapeNode) {
         ((ShapeNode)curShape).insertText(cursor.offset, text);
         syncBlocks();
         for (int i=0;i<text.length();i++) {
            moveCursorRight();
         }
      } else {
         Step line=getCurrentLine();
         ShapeNode node=new ShapeNode(line.para, getDocument());
         node.insertText(0, text);
         if (cursor.offset==1) {
            line.elements.add(cursor.element+1, node);
            cursor.element++;
         } else {
            line.elements.add(cursor.element, node);
         }
         cursor.offset=text.length();
         syncBlocks();
      }
      // place the cursor between the parentheses of an inserted function call
      if (text.endsWith("()")) {
         moveCursorLeft();
      }
      anchor.copyFrom(cursor);
      repaint();
   }

   /**
    * Direct children are searched before any nested elements.
    */
   public ElementPanel findElement(String name) {
      // Ids are compared exactly, and null is returned when nothing matches.
      Component[] components=getComponents();
      for (int i=0;i<components.length;i++) {
         if (components[i] instanceof ElementPanel && ((ElementPanel)components[i]).model.id.equals(name)) {
            return (ElementPanel)components[i];
         }
      }
      for (int i=0;i<components.length;i++) {
         if (components[i] instanceof ElementPanel) {
            ElementPanel found=((ElementPanel)components[i]).findElement(name);
            if (found!=null) {
               return found;
            }
         }
      }
      return null;
   }

   /**
    * Builds a panel of the named type from the source's attribute map in the current pane's
    * document; a name missing from typeNames leaves the result null. Except for tables, grouped
    * shapes and form fields, the source's floating shapes and paragraphs are then moved into the
    * result.
    */
   public static ElementPanel convertElement(DocDesigner editor, ElementPanel source, String type) {
      XDoc doc=editor.getCurrentPane().getDocument();
      ElementPanel result=null;
      for (int i=0;i<typeNames.length;i++) {
         if (!typeNames[i].equals(type)) {
            continue;
         }
         if (i==0) {
            XEllipse model=new XEllipse(doc, source.model.getAttMap());
            result=new DocCellShape(editor, model);
         } else if (i==1) {
            Block model=new Block(doc, source.model.getAttMap());
            result=new ElementPanel(editor, model);
         } else if (i==2) {
            SheetModel model=new SheetModel(doc, source.model.getAttMap());
            result=new DrawView(editor, model);
         } else if (i==3) {
            Block model=new XShape(doc, source.model.getAttMap());
            // Outlines are closed with "Z" when they are not already closed.
            String path=GraphicsSetup.toPath(source.model.getShape(GraphicsSetup.graphics));
            if (path.length()>0 && !path.endsWith("Z")) {
               path=path+"Z";
            }
            model.setAttribute("path", path);
            result=new PathElement(editor, (XShape)model);
         } else if (i==4) {
            ShapeTextData model=new ShapeTextData(doc, source.model.getAttMap());
            result=new ShapeTextEle(editor, model);
         } else if (i==5) {
            IfEle model=new IfEle(doc, source.model.getAttMap());
            result=new IfPanel(editor, model);
         } else if (i==6) {
            ForLoopEle model=new ForLoopEle(doc, source.model.getAttMap());
            result=new ForLoopPanel(editor, model);
         } else if (i==7) {
            WhileLoop model=new WhileLoop(doc, source.model.getAttMap());
            result=new WhileEle(editor, model);
         } else if (i==8) {
            DataSource model=new DataSource(doc, source.model.getAttMap());
            result=new ListEditor(editor, model);
         } else if (i==9) {
            DocWrapper model=new DocWrapper(doc, source.model.getAttMap());
            result=new ColumnView(editor, model);
         } else if (i==10) {
            PagedList model=new PagedList(doc, source.model.getAttMap());
            result=new PagedListEditor(editor, model);
         } else if (i==11) {
            ViewModel model=new ViewModel(doc, source.model.getAttMap());
            result=new CrossTableView(editor, model);
         } else if (i==12) {
            Cursor2 model=new Cursor2(doc, source.model.getAttMap());
            result=new GroupNode(editor, model);
         } else if (i==13) {
            Table2 table=new Table2(doc, source.model.getAttMap());
            table.initCells(1, 1);
            result=new TableEditor(editor, table);
         } else if (i==14) {
            Block model=new ImageBox(doc, source.model.getAttMap());
            // An image conversion renders the source element into a data URI.
            model.setAttribute("src", GraphicsSetup.toImageData(ContainerElement.toImage((ContainerElement)source.model)));
            String shape=GraphicsSetup.toPath(model.getShape(GraphicsSetup.graphics));
            if (shape.length()>0 && !shape.endsWith("Z")) {
               shape=shape+"Z";
            }
            model.setAttribute("shape", shape);
            result=new ImgEle(editor, (ImageBox)model);
         } else if (i==15) {
            ChartData model=new ChartData(doc, source.model.getAttMap());
            result=new ChartEditor(editor, model);
         } else if (i==16) {
            EmbedDocShape model=new EmbedDocShape(doc, source.model.getAttMap());
            result=new XDocView(editor, model);
         } else if (i==17) {
            ExtEleElement model=new ExtEleElement(doc, source.model.getAttMap());
            result=new ExternalElement(editor, model);
         } else if (i==18) {
            GroupShape model=new GroupShape(doc, source.model.getAttMap());
            // The group keeps the source model's XML in groupName.
            model.groupName=DocLoader.toXmlElement(source.model).asXML();
            result=new TextShape2(editor, model);
         } else if (i==19) {
            ElementData model=new ElementData(doc, source.model.getAttMap());
            result=new HtmlEle(editor, model);
         } else if (i==20) {
            Block model=new ControlElement(doc, source.model.getAttMap());
            // A form field takes its name from the first line of the source text, if there is any.
            String text=source.model.toString().trim();
            if (text.indexOf("\n")>0) {
               text=text.substring(0, text.indexOf("\n"));
            }
            if (text.length()>0) {
               model.id=text;
            }
            result=new FormFieldPanel(editor, (ControlElement)model);
         } else if (i==21) {
            MatrixElement model=new MatrixElement(doc, source.model.getAttMap());
            result=new MatrixPanel(editor, model);
         } else if (i==22) {
            EleBarcode barcode=new EleBarcode(doc, source.model.getAttMap());
            result=new BarcodeEle(editor, barcode);
         } else if (i==23) {
            Rectangle bounds=source.getBounds();
            HorizontalRule model=new HorizontalRule(doc, source.model.getAttMap());
            result=new LineElement(editor, model);
            // The line keeps the source panel's bounds.
            result.setBounds(bounds);
         } else {
            Block model=new Block(doc, source.model.getAttMap());
            result=new ElementPanel(editor, model);
         }
         break;
      }
      if (!(result instanceof TableEditor) && !(result instanceof TextShape2) && !(result instanceof FormFieldPanel)) {
         // A grouped source whose groupName holds XML has that element rebuilt and added to the
         // result as an inner shape at 0,0; failures are ignored.
         if (source.model instanceof GroupShape && ((GroupShape)source.model).groupName.startsWith("<")) {
            try {
               SAXReader reader=new SAXReader();
               // External entities and external DTD loading are turned off before parsing the
               // stored XML.
               reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
               reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
               reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
               DocElement element=DocLoader.parseElement(source.getDocument(), reader.read(new StringReader(((GroupShape)source.model).groupName)).getRootElement());
               if (element instanceof ContainerElement) {
                  ElementPanel inner=ElementPanel.createElement(editor, (ContainerElement)element);
                  inner.setBounds(0, 0, inner.getWidth(), inner.getHeight());
                  result.addShape(inner);
               }
            } catch (Exception ex) {}
         }
         // The same shape and paragraph objects are moved over, not copied. Adding a shape to the
         // result takes it out of the source component.
         for (int i=0;i<source.shapes.size();i++) {
            result.addShape((ElementPanel)source.shapes.get(i));
         }
         if (source.blocks.size()>0) {
            result.blocks.clear();
            result.blocks.addAll(source.blocks);
            result.relayout();
         }
         return result;
      }
      return result;
   }

   /**
    * The converted panel takes the original's place. A floating shape is re-added as a shape, and
    * an inline one replaces the original in the current line.
    */
   public ElementPanel convertShape(ElementPanel element, String type) {
      ElementPanel converted=convertElement(editor, element, type);
      if (shapes.contains(element)) {
         int index=shapes.indexOf(element);
         removeShape(element);
         if (this instanceof DocPane) {
            ((DocPane)this).addPaneShape(converted);
         } else {
            addShape(converted);
         }
         // The converted panel was appended last, so it is moved back to the original's index,
         // which keeps the stacking order.
         shapes.add(index, shapes.remove(shapes.size()-1));
      } else {
         int index=overlays.indexOf(element);
         removeOverlay(element);
         addOverlay(converted);
         // The overlay list is reordered the same way, and the line entry is replaced in place.
         overlays.add(index, overlays.remove(overlays.size()-1));
         Step line=getCurrentLine();
         int elementIndex=line.elements.indexOf(element);
         line.elements.remove(element);
         line.elements.add(elementIndex, converted);
         syncBlocks();
      }
      editor.refreshCurrent();
      reorderShapes();
      return converted;
   }

   /**
    * Moves the shape one step towards the front; the last entry is already frontmost.
    */
   public void bringForward(ElementPanel shape) {
      int index=shapes.indexOf(shape);
      if (index<shapes.size()-1) {
         shapes.remove(shape);
         shapes.add(index+1, shape);
      }
      reorderShapes();
   }

   /**
    * Moves the shape one step towards the back; index 0 is already at the back.
    */
   public void sendBackward(ElementPanel shape) {
      int index=shapes.indexOf(shape);
      if (index>0) {
         shapes.remove(shape);
         shapes.add(index-1, shape);
      }
      reorderShapes();
   }

   public void bringToFront(ElementPanel shape) {
      if (shapes.indexOf(shape)<shapes.size()-1) {
         shapes.remove(shape);
         shapes.add(shape);
      }
      reorderShapes();
   }

   public void sendToBack(ElementPanel shape) {
      if (shapes.indexOf(shape)>0) {
         shapes.remove(shape);
         shapes.add(0, shape);
      }
      reorderShapes();
   }

   protected void paintChildren(Graphics graphics) {
      Component[] components=getComponents();
      for (int i=0;i<components.length;i++) {
         if (components[i].isVisible()) {
            if (components[i] instanceof ElementPanel) {
               // element panels are not painted here; only the outline of rotated ones is drawn
               if (((ElementPanel)components[i]).model.rotate!=0) {
                  ElementPanel element=(ElementPanel)components[i];
                  Graphics2D g2=(Graphics2D)graphics;
                  Shape shape=element.model.getShape(g2);
                  Ellipse2D.Double handle=new Ellipse2D.Double(0.0, 0.0, editor.getStepUnit(), editor.getStepUnit());
                  // Shape points are scaled, shifted inside the border, then rotated about the
                  // panel's centre.
                  AffineTransform transform=new AffineTransform();
                  Rectangle bounds=element.getBounds();
                  transform.rotate(Math.toRadians(element.model.rotate), bounds.getCenterX(), bounds.getCenterY());
                  transform.translate(bounds.getX()+element.editor.getStepUnit(), bounds.getY()+element.editor.getStepUnit());
                  transform.scale(editor.getScale(), editor.getScale());
                  Shape outline=transform.createTransformedShape(shape);
                  Shape handleShape=transform.createTransformedShape(handle);
                  g2.setStroke(new BasicStroke(1.0F, 0, 2, 0.0F, new float[]{4.0F}, 0.0F));
                  g2.setColor(Color.ORANGE);
                  g2.fill(handleShape);
                  g2.setColor(Color.GRAY);
                  g2.draw(outline);
               }
            } else {
               // Other children are painted through a graphics copy clipped to their bounds.
               Graphics childGraphics=graphics.create(components[i].getX(), components[i].getY(), components[i].getWidth(),
                     components[i].getHeight());
               try {
                  components[i].paint(childGraphics);
               } finally {
                  childGraphics.dispose();
               }
            }
         }
      }
      // The selection box is painted last, over everything else.
      if (selectionBox!=null) {
         selectionBox.paint(graphics);
      }
   }

   /**
    * Paragraphs are rebuilt from the lines, and then the element is inserted as the first child of
    * every paragraph.
    */
   public void prependToParagraphs(DocElement element) {
      blocks.clear();
      Paragraph3 para=null;
      for (int i=0;i<lines.size();i++) {
         Step tmpLine=(Step)lines.get(i);
         if (para!=null && para.equals(tmpLine.para)) {
            para.items.addAll(tmpLine.elements);
         } else {
            para=tmpLine.para;
            para.items.clear();
            para.items.addAll(tmpLine.elements);
            blocks.add(para);
         }
      }
      refreshBlocks();
      for (int i=0;i<blocks.size();i++) {
         ((Paragraph2)blocks.get(i)).children.add(0, element);
      }
      relayout();
   }

   public void dragEnter(DragSourceDragEvent event) {
   }

   public void dragOver(DragSourceDragEvent event) {
   }

   public void dropActionChanged(DragSourceDragEvent event) {
   }

   public void dragExit(DragSourceEvent event) {
      if (selectionBox!=null) {
         selectionBox.setActive(false);
      }
   }

   /**
    * A failed move pastes the saved text back at its old position; after a success, or for a copy,
    * only the saved transferable is cleared.
    */
   public void dragDropEnd(DragSourceDropEvent event) {
      if (movedText!=null && !event.getDropSuccess()) {
         cursor=movedFrom;
         pasteTransferable(movedText, new Point());
      }
      movedText=null;
   }

   public void dragGestureRecognized(DragGestureEvent event) {
      Cursor cursor;
      // Ctrl picks the copy drag cursor, otherwise the move cursor.
      if (event.getTriggerEvent().isControlDown()) {
         cursor=DragSource.DefaultCopyDrop;
      } else {
         cursor=DragSource.DefaultMoveDrop;
      }
      DocCanvas source=null;
      // A pinned child drags from its parent in these cases: the parent is the drag source, Alt is
      // held, or the child is editable but empty. Text selected in the child still makes the child
      // the source.
      if (isPinned() && editor.getInsertState()==0 && (isDragParent() || event.getTriggerEvent().isAltDown() || isEditable() && !hasElements())) {
         source=(DocCanvas)getParent();
         pressedInSelection=true;
      }
      if (pressedInSelection) {
         if (selection.hasRange()) {
            source=this;
         }
         if (source!=null) {
            // Only text is carried, since copySelection is asked for no shapes.
            Transferable transferable=new RectTransferable((Block)source.copySelection(true, false).syncModel(), true);
            event.startDrag(cursor, transferable, source);
            // Ctrl copies, so the selection stays and is only unmarked. Otherwise the text is a
            // move and is deleted as soon as the drag starts; dragDropEnd puts it back when the
            // drop fails.
            if (event.getTriggerEvent().isControlDown()) {
               source.clearSelection();
               if (source.getParent() instanceof DocCanvas) {
                  ((DocCanvas)source.getParent()).selectionBox.setActive(false);
               }
            } else {
               source.deleteSelectedText();
               source.movedText=transferable;
               source.movedFrom=new TextPosition(source.cursor.line, source.cursor.element, source.cursor.offset);
            }
            repaint();
         }
      } else if (event.getTriggerEvent().isAltDown()) {
         // dragRect records the grab offset inside the dragged shapes. dragEnter, dragOver and
         // drop subtract it from the mouse location.
         DragUtil.dragRect=((DocCanvas)getParent()).getSelectedBounds();
         DragUtil.dragRect.setLocation((int)event.getDragOrigin().getX()-editor.getStepUnit(),
               (int)event.getDragOrigin().getY()-editor.getStepUnit());
         event.startDrag(cursor, new RectTransferable((Block)((DocCanvas)getParent()).copySelection(false, true).syncModel(), false), this);
         // Without Ctrl, the parent's selected shapes are removed as soon as the drag starts.
         if (!event.getTriggerEvent().isControlDown()) {
            ((DocCanvas)getParent()).removeSelectedShapes();
         }
      }
      // The flag is reset after every gesture.
      pressedInSelection=false;
   }

   /**
    * Restarts the search from the start of the text.
    */
   public boolean find(String search, boolean ignoreCase) {
      cursor.line=0;
      cursor.element=0;
      cursor.offset=0;
      return findNext(search, ignoreCase);
   }

   public boolean findNext(String search, boolean ignoreCase) {
      int matched=0;
      TextPosition start=new TextPosition();
      while (cursor.line<lines.size()) {
         Step line=(Step)lines.get(cursor.line);
         if (cursor.element<line.elements.size()) {
            Object elem=line.elements.get(cursor.element);
            if (!(elem instanceof ElementPanel)) {
               String text=((ShapeNode)elem).getText();
               // The search continues from the cursor, so repeated calls find the next match.
               // search must hold at least one character, because charAt(0) is read for the first
               // text character.
               for (int k=cursor.offset;k<text.length();k++) {
                  if (matched==0) {
                     start.line=cursor.line;
                     start.element=cursor.element;
                     start.offset=k;
                  }
                  // On a mismatch after a partial match, k steps back so the current character is
                  // tried again as a new start. Searching "ab" in "aab", the second "a" breaks the
                  // first match, is retried, and the match is found at offset 1.
                  if (text.charAt(k)!=search.charAt(matched)
                        && (!ignoreCase || Character.toLowerCase(text.charAt(k))!=Character.toLowerCase(search.charAt(matched)))) {
                     if (matched>0) {
                        k--;
                     }
                     matched=0;
                  } else {
                     matched++;
                     if (matched==search.length()) {
                        cursor.offset=k+1;
                        setSelection(start, cursor);
                        requestFocus();
                        updateCaret();
                        return true;
                     }
                  }
               }
            } else {
               // An element panel breaks any partial match, and it is searched on its own.
               matched=0;
               ElementPanel panel=(ElementPanel)elem;
               // At offset 0 the panel starts its own search, otherwise it continues; a hit leaves
               // the caret after the panel.
               if (cursor.offset==0?panel.find(search, ignoreCase):panel.findNext(search, ignoreCase)) {
                  cursor.offset=1;
                  return true;
               }
            }
         }
         if (cursor.element<line.elements.size()-1) {
            cursor.element++;
            cursor.offset=0;
            continue;
         }
         if (cursor.line>=lines.size()-1) {
            break;
         }
         cursor.line++;
         cursor.element=0;
         cursor.offset=0;
      }
      // Floating shapes are searched only once the text is exhausted, each from its own start.
      for (int i=0;i<shapes.size();i++) {
         if (((DocCanvas)shapes.get(i)).find(search, ignoreCase)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Clears the text range and deselects every shape and overlay.
    */
   public void clearAllSelection() {
      clearSelection();
      deselectOthers(null);
   }

   /**
    * TextHolder access goes through the plain-text form.
    */
   public String getText() {
      return getPlainText();
   }

   public void setText(String text) {
      setPlainText(text);
   }

   class Selection {
      public TextPosition start;
      public TextPosition end;

      Selection() {
         start=new TextPosition();
         end=new TextPosition();
      }

      /**
       * A selection is empty exactly when both ends are equal. collapse keeps the end position.
       */
      public boolean hasRange() {
         return !start.equals(end);
      }

      public void collapse() {
         start.copyFrom(end);
      }
   }

   /**
    * line indexes lines and element indexes that line's elements. offset is a character index in a
    * text node, or 0 (before) or 1 (after) for an element panel.
    */
   class TextPosition {
      public int line;
      public int element;
      public int offset;

      public TextPosition(int line, int element, int offset) {
         this.line=line;
         this.element=element;
         this.offset=offset;
      }

      public TextPosition() {
         line=0;
         element=0;
         offset=0;
      }

      /**
       * The ordering compares line first, then element, then offset.
       */
      public int compareTo(TextPosition other) {
         int result;
         if (line>other.line) {
            result=1;
         } else if (line<other.line) {
            result=-1;
         } else if (element>other.element) {
            result=1;
         } else if (element<other.element) {
            result=-1;
         } else if (offset>other.offset) {
            result=1;
         } else if (offset<other.offset) {
            result=-1;
         } else {
            result=0;
         }
         return result;
      }

      public void copyFrom(TextPosition other) {
         line=other.line;
         element=other.element;
         offset=other.offset;
      }

      public boolean equals(Object obj) {
         if (obj instanceof TextPosition) {
            TextPosition other=(TextPosition)obj;
            if (line==other.line && element==other.element && offset==other.offset) {
               return true;
            }
            return false;
         }
         return false;
      }
   }
}
