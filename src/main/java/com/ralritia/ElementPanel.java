/*
 * Edits one Block model as a Swing canvas panel. loadModel turns paragraph children into
 * Paragraph3 blocks and container children into child panels through createElement, and registers
 * panels embedded in paragraphs as overlays. Bounds flow both ways: updateBounds pushes model
 * coordinates into the component while updatingBounds is set, and any other setBounds call writes
 * the frame back into the model, less a stepUnit border on each side. setBounds also rebuilds the
 * handle rectangles that updateCursor, onBlankClick, isEditable, isDragEnabled and paintHandles
 * all test against pressPoint. syncModel later writes the edited blocks and shapes back into the
 * model's children.
 */
package com.ralritia;

import com.hg.swing.Resource;
import com.hg.util.ColorUtil;
import com.hg.util.NumberUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Set;

/**
 * 所有元素面板的基础类，实现基于图形的编辑。
 */
public class ElementPanel extends DocCanvas implements Cloneable {
	/**
	 * Indices 0–7 are resize squares, each 2*stepUnit wide: 0 top-left, 1 top-centre, 2 top-right,
	 * 3 middle-left, 4 middle-right, 5 bottom-left, 6 bottom-centre, 7 bottom-right. Index 8 is
	 * the inner area, inset 2*stepUnit from every edge. They are rebuilt on each setBounds, which
	 * loadModel first reaches through updateBounds.
	 */
	protected Rectangle2D[] handles = new Rectangle2D[9];
	public Block model;
	/**
	 * True only while updateBounds runs, so setBounds does not write the model values it was just
	 * given back into the model.
	 */
	protected boolean updatingBounds = false;
	protected boolean editable = true;

	/**
	 * When false, paintHandles draws nothing and updateCursor uses its reduced branch, which has
	 * no resize, move or rotate cursors.
	 */
	public boolean handlesEnabled = true;
	/**
	 * Set and cleared by mouse enter and exit; while true, paintChildren draws a dashed outline
	 * and the handles.
	 */
	protected boolean highlighted = false;

	public String getName() {
		return model.id;
	}

	public XDoc getDocument() {
		return model.document;
	}

	/**
	 * Replaces the model, then clears child components, shapes, overlays and blocks before
	 * rebuilding them, so a second call does not add to the old content. Paragraph2 children
	 * become blocks and ContainerElement children become child panels. Any other child is skipped.
	 * Blocks keep their relative order, and so do shapes.
	 */
	public void loadModel(Block doc) {
		this.model = doc;
		removeAll();
		shapes.clear();
		overlays.clear();
		blocks.clear();

		this.setToolTipText(doc.id);
		updateBounds();
		for (int i = 0; i < doc.children.size(); i++) {
			DocElement de = (DocElement) doc.children.get(i);
			if (de instanceof Paragraph2) {
				Paragraph3 p = new Paragraph3(editor, (Paragraph2) de);
				blocks.add(p);
				// register embedded panels as overlays
				for (int j = 0; j < p.items.size(); j++) {
					Object obj = p.items.get(j);
					if (obj instanceof ElementPanel) {
						this.addOverlay((ElementPanel) obj);
					}
				}
				continue;
			}

			// TableCell2 children are skipped here, even though createElement has a case for them.
			if (de instanceof ContainerElement && !(de instanceof TableCell2)) {
				addShape(createElement(editor, (ContainerElement) de));
				continue;
			}
		}

		// Ensures at least one block exists after loading: a model with no Paragraph2 child gets
		// one Paragraph3 holding a single ShapeNode.
		if (blocks.size() == 0) {
			Paragraph3 p = new Paragraph3(editor, getDocument());

			ShapeNode half = new ShapeNode(p, getDocument());
			p.items.add(half);
			blocks.add(p);
		}
	}

	/**
	 * The model is loaded before listeners are attached. loadModel already calls updateBounds, and
	 * the bounds are applied again after initListeners.
	 */
	public ElementPanel(DocDesigner editor, Block docRef) {
		super(editor);

		loadModel(docRef);

		initListeners();
		updateBounds();
	}

	/**
	 * Hook used by clone. Here it builds a plain ElementPanel over a clone of the model.
	 */
	protected ElementPanel createEmptyCopy() {
		return new ElementPanel(editor, (Block) model.clone());
	}

	/**
	 * The copy's constructor has already loaded content from the cloned model's children. That
	 * content is cleared and rebuilt from this panel's live blocks and shapes, so the copy
	 * reflects current edits. Panels inside the cloned paragraphs become the copy's overlays.
	 * relayout runs once all blocks are in, before the cloned child panels are added.
	 */
	public Object clone() {
		ElementPanel ep = createEmptyCopy();
		ep.removeAll();
		ep.shapes.clear();
		ep.overlays.clear();
		ep.blocks.clear();
		for (int i = 0; i < blocks.size(); i++) {
			Paragraph3 re = (Paragraph3) blocks.get(i);
			Paragraph3 p = (Paragraph3) re.clone();
			for (int j = 0; j < p.items.size(); j++) {
				if (p.items.get(j) instanceof ElementPanel) {
					ep.addOverlay((ElementPanel) p.items.get(j));
				}
			}
			ep.blocks.add(p);
		}
		ep.relayout();

		for (int i = 0; i < shapes.size(); i++) {
			ElementPanel shape = (ElementPanel) ((ElementPanel) shapes.get(i)).clone();
			ep.addShape(shape);
		}
		return ep;
	}

	/**
	 * Maps a model element to its panel class through an if/else chain, so an element matching
	 * several listed types gets the panel of the earliest match. Block is tested last and catches
	 * Block instances that no earlier case matched. The result is null when nothing matches.
	 */
	public static ElementPanel createElement(DocDesigner editor, ContainerElement el) {
		ElementPanel shape = null;
		if (el instanceof HorizontalRule) {
			shape = new LineElement(editor, (HorizontalRule) el);
		} else if (el instanceof MatrixElement) {
			shape = new MatrixPanel(editor, (MatrixElement) el);
		} else if (el instanceof SheetModel) {
			shape = new DrawView(editor, (SheetModel) el);
		} else if (el instanceof XShape) {
			shape = new PathElement(editor, (XShape) el);
		} else if (el instanceof XEllipse) {
			shape = new DocCellShape(editor, (XEllipse) el);
		} else if (el instanceof GroupShape) {
			shape = new TextShape2(editor, (GroupShape) el);
		} else if (el instanceof ImageBox) {
			shape = new ImgEle(editor, (ImageBox) el);
		} else if (el instanceof IfEle) {
			shape = new IfPanel(editor, (IfEle) el);
		} else if (el instanceof ForLoopEle) {
			shape = new ForLoopPanel(editor, (ForLoopEle) el);
		} else if (el instanceof DocWrapper) {
			shape = new ColumnView(editor, (DocWrapper) el);
		} else if (el instanceof Cursor2) {
			shape = new GroupNode(editor, (Cursor2) el);
		} else if (el instanceof ViewModel) {
			shape = new CrossTableView(editor, (ViewModel) el);
		} else if (el instanceof PagedList) {
			shape = new PagedListEditor(editor, (PagedList) el);
		} else if (el instanceof DataSource) {
			shape = new ListEditor(editor, (DataSource) el);
		} else if (el instanceof WhileLoop) {
			shape = new WhileEle(editor, (WhileLoop) el);
		} else if (el instanceof ChartData) {
			shape = new ChartEditor(editor, (ChartData) el);
		} else if (el instanceof Table2) {
			shape = new TableEditor(editor, (Table2) el);
		} else if (el instanceof TableCell2) {
			shape = new TableCellPanel(editor, (TableCell2) el);
		} else if (el instanceof EmbedDocShape) {
			shape = new XDocView(editor, (EmbedDocShape) el);
		} else if (el instanceof ElementData) {
			shape = new HtmlEle(editor, (ElementData) el);
		} else if (el instanceof ControlElement) {
			shape = new FormFieldPanel(editor, (ControlElement) el);
		} else if (el instanceof ExtEleElement) {
			shape = new ExternalElement(editor, (ExtEleElement) el);
		} else if (el instanceof ShapeTextData) {
			shape = new ShapeTextEle(editor, (ShapeTextData) el);
		} else if (el instanceof Block) {
			shape = new ElementPanel(editor, (Block) el);
		}
		return shape;
	}

	/**
	 * Wraps the document in a new Block and delegates to the Block constructor.
	 */
	public ElementPanel(DocDesigner editor, XDoc docRef) {
		this(editor, new Block(docRef));
	}

	/**
	 * Example with stepUnit 4: setBounds(20, 30, 108, 60) outside updateBounds stores model.width
	 * = unscaled(100) and model.height = unscaled(52). Handle 1 is then the 8x8 square at (50, 0),
	 * and handle 8 is (8, 8, 92, 44).
	 */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		// Compared before super.setBounds, because getWidth returns the new width afterwards.
		// relayout runs only on a width change; a height-only change does not reflow.
		boolean changed = this.getWidth() != width;
		if (!updatingBounds) {
			model.x = editor.unscaled(x);
			model.y = editor.unscaled(y);
			model.width = editor.unscaled(width - 2 * editor.getStepUnit());
			model.height = editor.unscaled(height - 2 * editor.getStepUnit());
		}
		super.setBounds(x, y, width, height);
		if (changed) {
			relayout();
		}
		int handleSize = editor.getStepUnit();
		handles[0] = new Rectangle2D.Double(0, 0, 2 * handleSize, 2 * handleSize);
		handles[1] = new Rectangle2D.Double(getWidth() / 2 - handleSize, 0, 2 * handleSize, 2 * handleSize);
		handles[2] = new Rectangle2D.Double(getWidth() - 2 * handleSize, 0, 2 * handleSize, 2 * handleSize);
		handles[3] = new Rectangle2D.Double(0, getHeight() / 2 - handleSize, 2 * handleSize, 2 * handleSize);
		handles[4] = new Rectangle2D.Double(getWidth() - 2 * handleSize, getHeight() / 2 - handleSize, 2 * handleSize,
				2 * handleSize);
		handles[5] = new Rectangle2D.Double(0, getHeight() - 2 * handleSize, 2 * handleSize, 2 * handleSize);
		handles[6] = new Rectangle2D.Double(getWidth() / 2 - handleSize, getHeight() - 2 * handleSize, 2 * handleSize,
				2 * handleSize);
		handles[7] = new Rectangle2D.Double(getWidth() - 2 * handleSize, getHeight() - 2 * handleSize, 2 * handleSize,
				2 * handleSize);

		handles[8] = new Rectangle2D.Double(2 * handleSize, 2 * handleSize, getWidth() - 4 * handleSize,
				getHeight() - 4 * handleSize);
	}

	/**
	 * Getters read typed model fields, while the setters below pass string values through
	 * setProperty to model.setAttribute.
	 */
	public Color getColor() {
		return model.strokeColor;
	}

	public void setColor(Color color) {
		setProperty("color", ColorUtil.toHex(color, false));
	}

	public void setSizeType(String sizeType) {
		setProperty("sizeType", sizeType);
	}

	public Color getFillColor() {
		return model.fillColor;
	}

	public String getFillImg() {
		return model.backImage;
	}

	public Color getFillColor2() {
		return model.fillColor2;
	}

	/**
	 * model.gradual goes through NumberUtil.toInt, and the result is returned as an int.
	 */
	public int getGradual() {
		return NumberUtil.toInt(model.gradual);
	}

	public String getLine() {
		return model.border;
	}

	public void setFillColor(Color color) {
		setProperty("fillColor", ColorUtil.toHex(color, false));
	}

	public void setFillColor2(Color color) {
		setProperty("fillColor2", ColorUtil.toHex(color, false));
	}

	public void setFillImg(String fillImg) {
		setProperty("fillImg", fillImg);
	}

	public void setLine(String line) {
		setProperty("line", line);
	}

	public void setGradual(int gradual) {
		setProperty("gradual", String.valueOf(gradual));
	}

	public double getWeight() {
		return this.model.strokeWidth;
	}

	public void setWeight(double weight) {
		setProperty("weight", String.valueOf(weight));
	}

	public String getDashStyle() {
		return this.model.dashStyle;
	}

	public void setDashStyle(String dashStyle) {
		setProperty("dashStyle", dashStyle);
	}

	public void setProperty(String key, Object value) {
		model.setAttribute(key, value);
	}

	/**
	 * Content width is the model width less padding on both sides, scaled. Example: width 200,
	 * padding 10 gives scaled(180).
	 */
	protected int getLayoutWidth() {
		return editor.scaled(model.width - 2 * model.padding);
	}

	/**
	 * The scaled padding plus the stepUnit border that every panel keeps around its content, e.g.
	 * padding 5 at a scale where scaled(5) is 5 with stepUnit 4 gives 9. The left margin reuses
	 * this value.
	 */
	protected int getTopMargin() {
		return editor.scaled(model.padding) + editor.getStepUnit();
	}

	protected int getLeftMargin() {
		return getTopMargin();
	}

	protected int getLayoutHeight() {
		return editor.scaled(model.height - 2 * model.padding);
	}

	/**
	 * Draws an L-shaped mark of arm length len at each corner of a rectangle anchored at the
	 * graphics origin; r.x and r.y are not used. For r 100x50 and len 4, the top-left mark runs
	 * (0,4)→(0,0)→(4,0). It changes g's stroke and colour, so callers pass a scratch graphics.
	 */
	public static void drawCornerMarks(Graphics2D g, Rectangle r, int len) {
		GeneralPath gp = new GeneralPath();
		gp.moveTo(0, len);
		gp.lineTo(0, 0);
		gp.lineTo(len, 0);
		gp.moveTo(r.width - len, 0);
		gp.lineTo(r.width, 0);
		gp.lineTo(r.width, len);
		gp.moveTo(r.width, r.height - len);
		gp.lineTo(r.width, r.height);
		gp.lineTo(r.width - len, r.height);
		gp.moveTo(len, r.height);
		gp.lineTo(0, r.height);
		gp.lineTo(0, r.height - len);
		g.setStroke(new BasicStroke());
		g.setColor(Color.GRAY);
		g.draw(gp);
	}

	/**
	 * Corner marks go on a graphics offset by stepUnit and sized to the inner area plus one pixel,
	 * so the far mark lines are not clipped. That graphics is disposed right away, so the stroke
	 * it was given does not leak into content painting.
	 */
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Graphics2D marks = (Graphics2D) g2.create(editor.getStepUnit(), editor.getStepUnit(),
				getWidth() - 2 * editor.getStepUnit() + 1, getHeight() - 2 * editor.getStepUnit() + 1);
		drawCornerMarks(marks,
				new Rectangle(0, 0, getWidth() - 2 * editor.getStepUnit(), getHeight() - 2 * editor.getStepUnit()),
				editor.getStepUnit());
		marks.dispose();

		if (model.filter != null && model.filter.length() > 0) {
			// With image filters set, the content is rendered off-screen on white. selected is
			// cleared around it so the handles are not baked into the filtered image, and they are
			// painted unfiltered afterwards. The crop removes the stepUnit border; the +1 keeps
			// the far border line inside it.
			BufferedImage img = new BufferedImage(getWidth() + 1, getHeight() + 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g3 = (Graphics2D) img.getGraphics();
			GraphicsSetup.apply(g3);

			g3.setColor(Color.WHITE);
			g3.fillRect(0, 0, img.getWidth(), img.getHeight());
			boolean old = selected;
			selected = false;
			paintContent(g3);
			selected = old;
			BufferedImage part = img.getSubimage(editor.getStepUnit(), editor.getStepUnit(),
					getWidth() - 2 * editor.getStepUnit() + 1, getHeight() - 2 * editor.getStepUnit() + 1);

			// Filter names are comma-separated and parameters semicolon-separated, paired by
			// index. A missing parameter becomes "", so filter "a,b" with filterParam "x" runs a
			// with "x", then b with "". Each filter's output is the next one's input.
			String[] imageNames = model.filter.split(",");
			String[] params = model.filterParam.split(";");
			for (int i = 0; i < imageNames.length; i++) {
				String name = imageNames[i];
				String param = "";
				if (params.length > i) {
					param = params[i];
				}
				part = ImageFilters.applyFilter(part, name, param);
			}
			// The result is drawn back at the stepUnit offset that the crop removed. The icon and
			// handles are painted after it, so they stay unfiltered.
			part = GraphicsSetup.fillBackground(part, Color.WHITE);
			g.drawImage(part, editor.getStepUnit(), editor.getStepUnit(), null);
			paintIcon(g2);
			if (selected) {
				paintHandles(g2);
			}
		} else {
			paintContent(g);
		}
		// Vertical-flow models get the "vtxt" icon at x 16, painted last, so it sits above
		// filtered or unfiltered content.
		if (model.layoutFlow.equals("v")) {
			g.drawImage(Resource.getIcon("vtxt").getImage(), 16, 0, null);
		}
	}

	/**
	 * The model is painted first, then bottom-aligned shapes, then lines, then the remaining
	 * shapes, then the icon. Bottom-aligned shapes therefore sit under the lines and other shapes.
	 * Each paintSubElements call also paints the handles and selection box.
	 */
	protected void paintContent(Graphics g) {
		paintModel((Graphics2D) g);
		paintSubElements(g, true);
		paintLines(g);
		paintSubElements(g, false);
		paintIcon(g);
	}

	/**
	 * null here, so paintIcon draws nothing; a non-null name draws that icon at the origin,
	 * scaled.
	 */
	protected String getIconName() {
		return null;
	}

	protected void paintIcon(Graphics g) {
		if (getIconName() != null) {
			Image img = Resource.getIcon(getIconName()).getImage();
			g.drawImage(img, 0, 0, editor.scaled(img.getWidth(null)), editor.scaled(img.getHeight(null)), null);
		}
	}

	/**
	 * Chooses the cursor and status text by precedence: Alt, then Ctrl, then resize handles 0–7,
	 * then the two rotate handles, then the inner area, and otherwise the border strip, which
	 * means move. Handle hits are tested against the stored pressPoint, while the selection test
	 * uses the event's own point.
	 */
	protected void updateCursor(MouseEvent e) {
		if (handlesEnabled) {
			String tip = "调整大小";
			Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
			if (e.isAltDown()) {
				cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
				if (e.isControlDown()) {
					tip = "复制拖拽";
				} else {
					tip = "拖拽";
				}
			} else if (e.isControlDown()) {
				if (isPinned()) {
					tip = "";
				} else {
					cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
					tip = "移动";
				}
			}

			else if (handles[0].contains(pressPoint.x, pressPoint.y)) {
				cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
			} else if (handles[1].contains(pressPoint.x, pressPoint.y)) {
				cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			} else if (handles[2].contains(pressPoint.x, pressPoint.y)) {
				cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
			} else if (handles[3].contains(pressPoint.x, pressPoint.y)) {
				cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			} else if (handles[4].contains(pressPoint.x, pressPoint.y)) {
				cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			} else if (handles[5].contains(pressPoint.x, pressPoint.y)) {
				cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
			} else if (handles[6].contains(pressPoint.x, pressPoint.y)) {
				cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
			} else if (handles[7].contains(pressPoint.x, pressPoint.y)) {
				cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
			}

			else if ((!(this instanceof LineElement)) && getWidth() >= editor.getStepUnit() * 10
					&& selectionBox != null && getRotateGroupHandle().contains(pressPoint.x, pressPoint.y)) {
				tip = "旋转整体";
				cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			} else if ((!(this instanceof LineElement)) && getWidth() >= editor.getStepUnit() * 10
					&& selectionBox != null && getRotateShapeHandle().contains(pressPoint.x, pressPoint.y)) {
				tip = "旋转图形";
				cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			} else if (handles[8].contains(pressPoint.x, pressPoint.y)) {
				if (editor.formatPanel.brushButton.isSelected()) {
					cursor = editor.formatPanel.brushCursor;
					tip = "点击刷格式";
				} else if (selection.hasRange()) {
					TextPosition p = getPositionAt(e.getPoint());
					if (p.compareTo(selection.start) >= 0 && p.compareTo(selection.end) <= 0) {
						cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
						if (e.isControlDown()) {
							tip = "拖拽复制选中内容";
						} else {
							tip = "拖拽选中内容";
						}
					} else {
						tip = "";
					}
				} else if (editor.getInsertState() != 0) {
					cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
					tip = "绘图";
				} else if (editable) {
					if (hasElements()) {
						if (isPinned()) {
							tip = "按下Alt拖拽,Alt+Ctrl复制拖拽";
						} else {
							tip = "按下Ctrl移动,Alt拖拽,Alt+Ctrl复制拖拽";
						}
					} else {
						cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
						tip = "移动";
					}
				}
			} else {

				cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
				if (isPinned()) {
					tip = "拖拽";
				} else {
					tip = "移动";
				}
			}
			editor.setStatusText(tip);
			this.setCursor(cursor);
		} else {
			String tip = "";
			Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
			if (editor.formatPanel.brushButton.isSelected()) {
				cursor = editor.formatPanel.brushCursor;
				tip = "点击刷格式";
			} else if (selection.hasRange()) {
				TextPosition p = getPositionAt(e.getPoint());
				if (p.compareTo(selection.start) >= 0 && p.compareTo(selection.end) <= 0) {
					cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
					if (e.isControlDown()) {
						tip = "拖拽复制选中内容";
					} else {
						tip = "拖拽选中内容";
					}
				} else {
					tip = "";
				}
			} else if (editor.getInsertState() != 0) {
				cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
				tip = "绘图";
			}
			editor.setStatusText(tip);
			this.setCursor(cursor);
		}
	}

	/**
	 * A plain click deselects the parent canvas's other children; with Shift or Ctrl held, they
	 * stay selected.
	 */
	@Override
	protected void selectComponent(MouseEvent e) {
		super.selectComponent(e);
		selected = true;
		repaint();
		if (getParent() instanceof DocCanvas) {
			DocCanvas canvas = (DocCanvas) getParent();
			if (!(e.isShiftDown() || e.isControlDown())) {
				canvas.deselectOthers(this);
			}
		}
	}

	/**
	 * Turns the stored press and release points into a resize, move or rotate. resizing is true
	 * while a drag is still in progress and false on release. Loops stop at index 7, so the inner
	 * area is never used as a resize handle here.
	 */
	protected void onBlankClick(boolean resizing, boolean resizable) {
		// Without a DocCanvas parent, only resize handles act, and only on release.
		if (!(getParent() instanceof DocCanvas)) {
			int dx = releasePoint.x - pressPoint.x;
			int dy = releasePoint.y - pressPoint.y;
			for (int i = 0; i < handles.length; i++) {
				if (i < handles.length - 1 && handles[i].contains(pressPoint)) {
					if (!resizing) {
						resizeBounds(new ShapeBounds(this), i, dx, dy);
					}
					return;
				}
			}
			return;
		}
		DocCanvas parent = (DocCanvas) getParent();
		int handleIndex = 0;
		if ((!(this instanceof LineElement)) && getWidth() >= editor.getStepUnit() * 10) {
			if (getRotateGroupHandle().contains(pressPoint.x, pressPoint.y)) {
				handleIndex = 9;
			} else if (getRotateShapeHandle().contains(pressPoint.x, pressPoint.y)) {
				handleIndex = 10;
			}
		}
		if (handleIndex > 0 && selectionBox != null) {
			// Trace: a release 10 px right of and 10 px below the centre gives atan(1) = π/4, then
			// ×360/π = 90, then +180 = 270. A release straight below the centre divides by zero in
			// double arithmetic, giving π/2 and so 360; straight above gives 0.
			double rot = Math.atan((releasePoint.y - getHeight() / 2) / (double) (releasePoint.x - getWidth() / 2))
					/ Math.PI * 360 + 180;
			int newRotate = (int) rot;
			// Pinned panels store the angle directly as "rotate" for index 9 or "srotate" for
			// index 10 on the active selection. Otherwise the angle travels as dx to
			// resizeSelected.
			if (isPinned()) {
				((ElementPanel) editor.getActiveSelection()).setProperty(handleIndex == 9 ? "rotate" : "srotate",
						String.valueOf(newRotate));
				parent.repaint();
			} else {
				parent.resizeSelected(handleIndex, newRotate, 0, false);
			}
			selectionBox.setActive(false);
		} else {
			int dx = releasePoint.x - pressPoint.x;
			int dy = releasePoint.y - pressPoint.y;
			if (isPinned()) {
				// While dragging, a pinned panel only moves and resizes the parent's selection box
				// as a preview, set to its frame without the border. On release, it resizes
				// itself, syncs the parent's blocks and hides the box. A press on no resize handle
				// does nothing.
				for (int i = 0; i < handles.length; i++) {
					if (i < handles.length - 1 && handles[i].contains(pressPoint)) {
						if (resizing) {
							Rectangle r = getBounds();
							r.setFrame(r.getX() + editor.getStepUnit(), r.getY() + editor.getStepUnit(),
									r.getWidth() - 2 * editor.getStepUnit(), r.getHeight() - 2 * editor.getStepUnit());
							parent.selectionBox.setActive(true);
							parent.selectionBox.setFrame(r);
							resizeBounds(new ShapeBounds(parent.selectionBox), i, dx, dy);
						} else {
							resizeBounds(new ShapeBounds(this), i, dx, dy);
							parent.syncBlocks();
							parent.selectionBox.setActive(false);
						}
						parent.repaint();
						return;
					}
				}
				return;
			}

			// Handles 0–7 are tried first, and the first hit resizes and ends the loop. Index 8 is
			// reached only after no hit. It moves the whole panel when the press is outside the
			// inner area, or when the panel has no elements.
			if (!resizable) {
				for (int i = 0; i < handles.length; i++) {
					if (i < handles.length - 1) {
						if (handles[i].contains(pressPoint)) {
							parent.resizeSelected(i, dx, dy, resizing);
							break;
						}
					} else if (!handles[i].contains(pressPoint) || !hasElements()) {
						parent.resizeSelected(i, dx, dy, resizing);
					}
				}
			} else {
				parent.resizeSelected(8, dx, dy, resizing); // 内部框用于整体移动
			}
			// The active item is refreshed only on release, not on each drag step.
			if (!resizing) {
				editor.setActiveItemRefresh(editor.getActiveSelection(), true);
			}
		}
	}

	/**
	 * Each rotate handle is a 2*stepUnit square on the top border: the group handle ends one
	 * stepUnit left of centre, and the shape handle starts one stepUnit right of it.
	 */
	protected Rectangle getRotateGroupHandle() {
		return new Rectangle(getWidth() / 2 - 3 * editor.getStepUnit(), 0, 2 * editor.getStepUnit(),
				2 * editor.getStepUnit());
	}

	protected Rectangle getRotateShapeHandle() {
		return new Rectangle(getWidth() / 2 + editor.getStepUnit(), 0, 2 * editor.getStepUnit(),
				2 * editor.getStepUnit());
	}

	protected boolean isEditable() {
		return (handles[8].contains(pressPoint.x, pressPoint.y));
	}

	/**
	 * True only for presses that miss every handle, the inner area and both rotate handles,
	 * leaving the border strips between handles. The rotate handles are tested here whatever the
	 * width or panel type.
	 */
	protected boolean isDragEnabled() {
		if (handles[0].contains(pressPoint.x, pressPoint.y) || handles[1].contains(pressPoint.x, pressPoint.y)
				|| handles[2].contains(pressPoint.x, pressPoint.y) || handles[3].contains(pressPoint.x, pressPoint.y)
				|| handles[4].contains(pressPoint.x, pressPoint.y) || handles[5].contains(pressPoint.x, pressPoint.y)
				|| handles[6].contains(pressPoint.x, pressPoint.y) || handles[7].contains(pressPoint.x, pressPoint.y)
				|| handles[8].contains(pressPoint.x, pressPoint.y)
				|| getRotateGroupHandle().contains(pressPoint.x, pressPoint.y)
				|| getRotateShapeHandle().contains(pressPoint.x, pressPoint.y)) {
			return false;
		}
		return true;
	}

	protected String getVerticalAlign() {
		return (String) model.getAttribute("align");
	}

	/**
	 * With bottomOnly true, only shapes whose isBottom() holds are painted; with false, only the
	 * others. A shape is skipped when its top-left corner lies at or beyond this panel's width or
	 * height. A line shape has its model drawn directly, shifted by stepUnit, before the panel is
	 * printed.
	 */
	protected void paintSubElements(Graphics g, boolean bottomOnly) {
		Graphics2D g2 = (Graphics2D) g;
		if (selected) {
			paintHandles(g2);
		}
		selectionBox.paint(g);
		for (int i = 0; i < shapes.size(); i++) {
			ElementPanel shape = (ElementPanel) shapes.get(i);
			if (!bottomOnly && shape.isBottom() || bottomOnly && !shape.isBottom()) {
				continue;
			}

			if (shape.getX() < getWidth() && shape.getY() < getHeight()) {
				if (shape instanceof LineElement) {
					Graphics2D g4 = (Graphics2D) g.create();
					g4.translate(shape.getX() + editor.getStepUnit(), shape.getY() + editor.getStepUnit());
					((HorizontalRule) ((LineElement) shape).model).draw(g4);
					g4.dispose();
				}
				Graphics g3 = g.create(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight());
				shape.print(g3);
				g3.dispose();
				continue;
			}
		}

	}

	/**
	 * Clipped to the inner area and scaled by the editor scale, so the model draws in its own
	 * unscaled units.
	 */
	protected void paintModel(Graphics2D g) {
		Graphics2D g2 = (Graphics2D) g.create(editor.getStepUnit(), editor.getStepUnit(),
				getWidth() - 2 * editor.getStepUnit() + 1, getHeight() - 2 * editor.getStepUnit() + 1);
		g2.scale(editor.getScale(), editor.getScale());
		model.draw(g2);
		g2.dispose();
	}

	/**
	 * The model shape is shifted by stepUnit into component coordinates; no scaling is applied
	 * here.
	 */
	protected Shape getModelShape(Graphics2D g) {
		Shape s = model.getShape(g);

		AffineTransform af = new AffineTransform();
		af.translate(editor.getStepUnit(), editor.getStepUnit());
		return af.createTransformedShape(s);
	}

	/**
	 * The local selected shadows the field and holds the editor's active selection. The active
	 * panel's squares are green while dragInside and grey otherwise; other panels get white
	 * squares. Each square is inset one pixel inside its handle rectangle.
	 */
	protected void paintHandles(Graphics2D g2) {
		if (!handlesEnabled) {
			return;
		}
		DocCanvas selected = editor.getActiveSelection();
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, null, 0));
		for (int i = 0; i < handles.length - 1; i++) {
			Rectangle2D r = handles[i];
			Rectangle2D.Double h = new Rectangle2D.Double(r.getX() + 1, r.getY() + 1, r.getWidth() - 2,
					r.getHeight() - 2);
			if (this == selected) {
				if (dragInside) {
					g2.setColor(Color.GREEN);
				} else {
					g2.setColor(Color.GRAY);
				}
			} else {
				g2.setColor(Color.WHITE);
			}
			g2.fill(h);
			g2.setColor(Color.BLACK);
			g2.draw(h);
		}
		if (this == selected && getWidth() >= editor.getStepUnit() * 10 && !(this instanceof LineElement)) {
			Ellipse2D e = new Ellipse2D.Double();
			e.setFrame(getRotateGroupHandle());
			g2.setColor(Color.GREEN);
			g2.fill(e);
			g2.setColor(Color.BLACK);
			g2.draw(e);

			e.setFrame(getRotateShapeHandle());
			g2.setColor(Color.GREEN);
			g2.fill(e);
			g2.setColor(Color.BLACK);
			g2.draw(e);
		}
	}

	/**
	 * The stroke width is truncated to an int before scaling, so a stroke of 0.5 gives scaled(0).
	 */
	protected int getBottomMargin() {
		return editor.scaled((int) model.strokeWidth);
	}

	protected void drawModelTo(Graphics2D g2) {
		model.draw(g2);
	}

	/**
	 * Places the panel so its inner area starts at x and its inner bottom sits at bottom +
	 * pageHeight. Example: height 60, stepUnit 4, bottom 0, pageHeight 500 gives y = 444, and the
	 * inner bottom edge lands at 444 + 4 + 52 = 500.
	 */
	public void placeAt(double x, double bottom, double pageHeight) {
		setLocation((int) x - editor.getStepUnit(),
				(int) (bottom + pageHeight - getHeight() + editor.getStepUnit()));
	}

	/**
	 * Recurses into child panels, and returns the model so a parent can append it to its own
	 * children.
	 */
	public DocElement syncModel() {
		// Rebuilds children as all paragraphs first, then all shapes, whatever their order when
		// loaded.
		model.children.clear();
		for (int i = 0; i < blocks.size(); i++) {
			Paragraph3 p = (Paragraph3) blocks.get(i);
			model.children.add(p.toBlock());
		}
		for (int i = 0; i < shapes.size(); i++) {
			ElementPanel shape = (ElementPanel) shapes.get(i);
			model.children.add(shape.syncModel());
		}
		return model;
	}

	/**
	 * Re-reads bounds from the model for this panel, then recursively for every child shape and
	 * overlay.
	 */
	public void refreshLayout() {
		updateBounds();
		for (int i = 0; i < shapes.size(); i++) {
			ElementPanel shape = (ElementPanel) shapes.get(i);
			shape.refreshLayout();
		}
		for (int i = 0; i < overlays.size(); i++) {
			ElementPanel shape = (ElementPanel) overlays.get(i);
			shape.refreshLayout();
		}
	}

	/**
	 * Adds a stepUnit border on each side: a model width whose scaled value is 100 with stepUnit 4
	 * gives a component width of 108. The finally block clears the flag even if setBounds throws.
	 */
	public void updateBounds() {
		updatingBounds = true;
		try {
			setBounds(editor.scaled(model.x), editor.scaled(model.y),
					editor.scaled(model.width) + 2 * editor.getStepUnit(),
					editor.scaled(model.height) + 2 * editor.getStepUnit());
		} finally {
			updatingBounds = false;
		}
	}

	public void setAlign(String align) {
		setProperty("align", align);
	}

	/**
	 * Synthesises a press and release one stepUnit apart, then reuses onBlankClick as a finished,
	 * non-resizable release. With Ctrl, the press is at the centre of handle 4 for left/right or
	 * handle 6 for up/down, so the panel is resized.
	 */
	protected void onArrowKey(int arrow, boolean ctrl) {
		if (ctrl) {
			if (arrow == DIR_LEFT) {
				pressPoint.setLocation(handles[4].getCenterX(), handles[4].getCenterY());
				releasePoint.setLocation(pressPoint.getX() - editor.getStepUnit(), pressPoint.getY());
			} else if (arrow == DIR_RIGHT) {
				pressPoint.setLocation(handles[4].getCenterX(), handles[4].getCenterY());
				releasePoint.setLocation(pressPoint.getX() + editor.getStepUnit(), pressPoint.getY());
			} else if (arrow == DIR_UP) {
				pressPoint.setLocation(handles[6].getCenterX(), handles[6].getCenterY());
				releasePoint.setLocation(pressPoint.getX(), pressPoint.getY() - editor.getStepUnit());
			} else if (arrow == DIR_DOWN) {
				pressPoint.setLocation(handles[6].getCenterX(), handles[6].getCenterY());
				releasePoint.setLocation(pressPoint.getX(), pressPoint.getY() + editor.getStepUnit());
			}
		} else {
			// Without Ctrl, x = stepUnit is left of the inner area at 2*stepUnit, and y =
			// 2*stepUnit+1 is below handle 0. When getHeight()/2 exceeds 3*stepUnit+1, the point
			// misses handles 0–8, so onBlankClick moves the panel by index 8.
			pressPoint.setLocation(handles[0].getCenterX(), handles[0].getY() + 2 * editor.getStepUnit() + 1);

			if (arrow == DIR_LEFT) {
				releasePoint.setLocation(pressPoint.getX() - editor.getStepUnit(), pressPoint.getY());
			} else if (arrow == DIR_RIGHT) {
				releasePoint.setLocation(pressPoint.getX() + editor.getStepUnit(), pressPoint.getY());
			} else if (arrow == DIR_UP) {
				releasePoint.setLocation(pressPoint.getX(), pressPoint.getY() - editor.getStepUnit());
			} else if (arrow == DIR_DOWN) {
				releasePoint.setLocation(pressPoint.getX(), pressPoint.getY() + editor.getStepUnit());
			}
		}
		onBlankClick(false, false);
	}

	/**
	 * Besides the base replacement, every attribute value passes through TextReplacer. For
	 * DataSource and ChartData models, mode 2 renames keyName or seriesName on an exact match, and
	 * modes 1 and 4 rename valueName or labelName. filter and dataRef are rewritten in every mode.
	 */
	public void replace(String text, String replacement, int mode) {
		super.replace(text, replacement, mode);
		for (String key : (Set<String>) model.attributes.keySet()) {
			model.attributes.put(key,
					TextReplacer.replaceAll((String) model.attributes.get(key), text, replacement, mode));
		}
		if (model instanceof DataSource) {
			if (mode == 2) {
				if (((DataSource) model).keyName != null && ((DataSource) model).keyName.equals(text)) {
					((DataSource) model).keyName = replacement;
				}
			} else if (mode == 1 || mode == 4) {
				if (((DataSource) model).valueName != null && ((DataSource) model).valueName.equals(text)) {
					((DataSource) model).valueName = replacement;
				}
			}
			((DataSource) model).filter = TextReplacer.replaceAll(((DataSource) model).filter, text, replacement,
					mode);
		} else if (model instanceof ChartData) {
			if (mode == 2) {
				if (((ChartData) model).seriesName != null && ((ChartData) model).seriesName.equals(text)) {
					((ChartData) model).seriesName = replacement;
				}
			} else if (mode == 1 || mode == 4) {
				if (((ChartData) model).labelName != null && ((ChartData) model).labelName.equals(text)) {
					((ChartData) model).labelName = replacement;
				}
			}
			((ChartData) model).dataRef = TextReplacer.replaceAll(((ChartData) model).dataRef, text, replacement,
					mode);
		}
	}

	/**
	 * Makes this panel the active item and reports it through onCaseSelected.
	 */
	@Override
	protected void onDoubleClick(MouseEvent e) {
		super.onDoubleClick(e);
		editor.setActiveItemRefresh(this, true);
		editor.onCaseSelected(this);
	}

	/**
	 * Drops on the stepUnit border are completed without being handled; only drops in the inner
	 * area reach super. Example: with stepUnit 4 and width 108, x below 4 or at 104 and above is
	 * ignored.
	 */
	public void drop(DropTargetDropEvent dtde) {
		Point p = dtde.getLocation();
		if (p.x < editor.getStepUnit() || p.x >= getWidth() - editor.getStepUnit()) {
			dtde.dropComplete(true);
			return;
		}
		if (p.y < editor.getStepUnit() || p.y >= getHeight() - editor.getStepUnit()) {
			dtde.dropComplete(true);
			return;
		}
		super.drop(dtde);
	}

	protected void onMouseEnter(MouseEvent e) {
		highlighted = true;
		repaint();
	}

	protected void onMouseExit(MouseEvent e) {
		highlighted = false;
		repaint();
	}

	/**
	 * Drawn after the children, so the dashed outline (4 px on, 4 px off) and the handles appear
	 * above them.
	 */
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
		if (highlighted) {
			Graphics2D g2 = (Graphics2D) g;
			Rectangle2D.Double r = new Rectangle2D.Double(editor.getStepUnit(), editor.getStepUnit(),
					getWidth() - 2 * editor.getStepUnit(), getHeight() - 2 * editor.getStepUnit());
			g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0,
					new float[] { 4 }, 0));
			g2.setColor(Color.GRAY);
			g2.draw(r);
			paintHandles(g2);
		}
	}

	/**
	 * True only when valign is exactly "bottom"; paintSubElements uses this to split painting into
	 * two passes.
	 */
	public boolean isBottom() {
		return model.valign.equals("bottom");
	}

	/**
	 * Sets the document on this model, then walks blocks and child shapes. Objects other than
	 * ShapeNode, TableEditor or ElementPanel are left unchanged.
	 */
	public static void setDoc(ElementPanel root, XDoc doc) {
		root.model.document = doc;
		for (int i = 0; i < root.blocks.size(); i++) {
			setDocRecursive(root.editor, root.blocks.get(i), doc);
		}
		for (int i = 0; i < root.shapes.size(); i++) {
			setDocRecursive(root.editor, root.shapes.get(i), doc);
		}
	}

	/**
	 * TableEditor is tested before the ElementPanel case, so its cells are visited before setDoc
	 * runs on the table panel itself.
	 */
	private static void setDocRecursive(DocDesigner editor, Object obj, XDoc doc) {
		if (obj instanceof ShapeNode) {
			((ShapeNode) obj).run.document = doc;
		} else if (obj instanceof TableEditor) {
			TableEditor tableView = ((TableEditor) obj);
			for (int i = 0; i < tableView.cells.length; i++) {
				for (int j = 0; j < tableView.cells[i].length; j++) {
					// Each cell is wrapped in a fresh panel only to reach it through setDoc; the
					// wrapper is not kept.
					ElementPanel cell = new ElementPanel(editor, tableView.cells[i][j]);
					setDoc(cell, doc);
				}
			}
			setDoc((ElementPanel) obj, doc);
		} else if (obj instanceof ElementPanel) {
			setDoc((ElementPanel) obj, doc);
		}
	}
}
