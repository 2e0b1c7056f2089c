/*
 * Converts between the program's XDoc model and the DOCX package format, reading in one direction
 * and writing in the other. Reading unpacks the archive to a temporary directory and returns the
 * embedded xdoc.xml at once when one is present. Otherwise it gathers relationship targets and
 * style properties, then walks the body recursively, so table cells are filled by the same routine
 * as the body. Writing emits that same xdoc.xml first, copies fixed template parts from the
 * classpath, then builds the header, the body and the section settings with dom4j. While writing,
 * a shared context map carries the relationship document, a running relationship id counter and
 * the images to store under word/media, so the header and the body draw ids from one sequence.
 */
package com.ralritia;

import com.hg.util.ColorUtil;
import com.hg.util.FileLauncher;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.StreamUtil;
import com.hg.util.StringUtil;
import com.hg.util.XmlUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Serves as both reader and writer and keeps no instance fields, so all state of one conversion
 * lives in local maps passed between the private methods.
 */
public class DocxFormat implements XDocReader, DocWriter {
    /**
     * Twips per pixel: divided out when reading grid widths and indents, and multiplied back when
     * writing sizes, so a 794-pixel page width is written as 11910 twips.
     */
    private static final int twipsPerPixel = 15;

    /**
     * Parses the package parts in a fixed order (relationships, styles, numbering, body) and
     * returns a new XDoc whose paragraph list holds the normalized top-level blocks. The finally
     * block removes the temporary directory on every exit path, including failures while parsing.
     */
    public XDoc read(InputStream inputStream) throws Exception {
        String tempDir = null;
        try {
            // Part paths below are formed by appending names such as word/styles.xml directly to
            // the returned directory string.
            tempDir = DocxUnpacker.unzip(inputStream);
            HashMap<String, String> relationMap = new HashMap();
            // write puts an xdoc.xml entry first in every archive it produces, so a file saved by
            // this class is loaded back from that native form and its WordprocessingML parts are
            // not read at all.
            if (new File(tempDir + "xdoc.xml").exists()) {
                XDoc loaded = DocLoader.load(tempDir + "xdoc.xml");
                FileLauncher.deleteDir(tempDir);
                return loaded;
            }
            XDoc document = new XDoc();
            // Maps each relationship Id to its Target, e.g. rId5 to media/image1.png; hyperlinks
            // and drawings in the body resolve their references through this map. A package
            // without this part leaves the map empty.
            Document xmlDoc = this.readXmlPart(tempDir + "word/_rels/document.xml.rels");
            if (xmlDoc != null) {

                List relationships = xmlDoc.getRootElement().elements();

                for (int idx = 0; idx < relationships.size(); ++idx) {
                    Element relElem = (Element) relationships.get(idx);
                    String relId = relElem.attributeValue("Id");
                    String target = relElem.attributeValue("Target");
                    relationMap.put(relId, target);
                }
            }

            // Style properties are collected per style into a small string map keyed by type and
            // style id, e.g. paragraph:Heading1, and are later merged into the runs of any
            // paragraph whose pStyle names that id.
            xmlDoc = this.readXmlPart(tempDir + "word/styles.xml");
            HashMap<String, Map> styleDefinitions = new HashMap();

            if (xmlDoc != null) {
                List styles = xmlDoc.selectNodes("//w:style");

                for (int i = 0; i < styles.size(); ++i) {
                    Element style = (Element) styles.get(i);
                    HashMap<String, String> styleProperties = new HashMap();
                    Iterator styleElements = style.elementIterator();

                    while (styleElements.hasNext()) {
                        Element styleElementsChild = (Element) styleElements.next();
                        Iterator styleElementKids;
                        Element inlineRunRun;
                        if (styleElementsChild.getName().equals("rPr")) {
                            // Only the eastAsia font attribute, bold and size are taken from a
                            // style's run properties, so a style naming only other fonts stores a
                            // null font name; sz is divided by 1.5, so 21 gives 14.0.
                            styleElementKids = styleElementsChild.elementIterator();

                            while (styleElementKids.hasNext()) {
                                inlineRunRun = (Element) styleElementKids.next();
                                if (inlineRunRun.getName().equals("rFonts")) {
                                    styleProperties.put("fontName", inlineRunRun.attributeValue("eastAsia"));
                                } else if (inlineRunRun.getName().equals("b")) {
                                    styleProperties.put("bold", "true");
                                } else if (inlineRunRun.getName().equals("sz")) {
                                    styleProperties.put("fontSize", String.valueOf(NumberUtil.toDouble(inlineRunRun.attributeValue("val")) / 1.5D));
                                }
                            }
                        } else if (styleElementsChild.getName().equals("name") && styleElementsChild.attributeValue("val").startsWith("heading ")) {
                            styleProperties.put("heading", styleElementsChild.attributeValue("val").substring(8));
                        }
                    }

                    // Every style is stored, even one with no recognized properties, and a later
                    // style with the same type and id replaces the earlier one.
                    styleDefinitions.put(style.attributeValue("type") + ":" + style.attributeValue("styleId"), styleProperties);
                }
            }

            // numToAbstract maps each numbering instance id to its abstract definition id; if
            // reading or walking numbering.xml throws, the catch substitutes an empty document so
            // parsing continues.
            HashMap numToAbstract = new HashMap();
            Document numDoc;
            try {
                numDoc = this.readXmlPart(tempDir + "word/numbering.xml");
                if (numDoc != null) {
                    List numbers = numDoc.selectNodes("//w:num");

                    for (int n = 0; n < numbers.size(); ++n) {
                        Element numElem = (Element) numbers.get(n);
                        numToAbstract.put(numElem.attributeValue("numId"), numElem.element("abstractNumId").attributeValue("val"));
                    }
                }
            } catch (Exception e) {
                // the numbering part is optional
                numDoc = DocumentHelper.createDocument();
            }

            // The body is parsed into a temporary root Block that serves as container, then
            // normalized, and the block's children become the document's top-level paragraphs.
            // When document.xml has no w:body, parseBody receives null and adds nothing.
            Element mainBody = (Element) this.readXmlPart(tempDir + "word/document.xml").selectSingleNode("/w:document/w:body");
            Block rootBlock = new Block(document);
            this.parseBody(mainBody, relationMap, styleDefinitions, numToAbstract, numDoc, tempDir, rootBlock);
            Block.normalize(rootBlock);
            document.paraList.addAll(rootBlock.children);
            FileLauncher.deleteDir(tempDir);
            return document;
        } finally {
            if (tempDir != null) {
                FileLauncher.deleteDir(tempDir);
            }

        }
    }

    /**
     * Returns null when the file does not exist so callers can treat the part as optional. The
     * file stream is closed in finally even when parsing fails, while the buffered wrapper is
     * closed only after a successful read.
     */
    private Document readXmlPart(String filePath) throws Exception {
        if (!new File(filePath).exists()) {
            return null; // an optional part the package lacks
        }
        FileInputStream fileStream = new FileInputStream(filePath);
        try {
            BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
            SAXReader saxReader = XmlUtil.createSAXReader();
            Document xmlDocument = saxReader.read(bufferedStream);
            bufferedStream.close();
            return xmlDocument;
        } finally {
            fileStream.close();
        }
    }

    /**
     * Resolves a relationship target against the word folder of the unpacked package and
     * canonicalizes both paths, so '..' segments and symbolic links are resolved before the
     * comparison. The result must lie strictly below the package directory, otherwise an
     * IOException is thrown; the drawing handler catches it and treats the image as unreadable.
     */
    private static File resolvePart(String baseDir, String target) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File part = new File(baseDir + "word/" + target).getCanonicalFile();
        if (!part.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Part is outside the package: " + target);
        }
        return part;
    }

    /**
     * Turns a VML style length into whole pixels: pt values are multiplied by 1.33, px and %
     * values keep their bare number, and the result is truncated. So 12pt gives 15 (15.96
     * truncated), 100px gives 100 and 50% gives 50.
     */
    private static int parseLength(String input) {
        double multiplier = 1.0D;
        if (input.endsWith("pt")) {
            multiplier = 1.33D;
        }

        return (int) (NumberUtil.toDouble(StringUtil.replaceEach(input, new String[]{"px", "pt", "%"}, new String[]{"", "", ""})) * multiplier);
    }

    /**
     * Walks the children of a body or table cell. Each w:p appends a Paragraph2 to the container,
     * and each w:tbl appends a paragraph holding one Table2; other elements such as sectPr are
     * skipped. Table cells are filled by calling this method again with the cell as container, so
     * nested tables go through the same path.
     */
    private void parseBody(Element bodyElement, HashMap relations, HashMap styleDefs, HashMap numMap, Document numDoc, String baseDir, Block container) {
        // Shared by all paragraphs of this container: paraProperties holds the style properties of
        // the current paragraph and inlineRunProperties the effective properties of the current
        // run. Both are cleared at the start of every w:p.
        HashMap inlineRunProperties = new HashMap();
        HashMap paraProperties = new HashMap();
        if (bodyElement != null) {
            Iterator elementIter = bodyElement.elementIterator();

            while (elementIter.hasNext()) {
                Element elem = (Element) elementIter.next();
                String elemName = elem.getName();
                if (elemName.equals("p")) {
                    paraProperties.clear();
                    inlineRunProperties.clear();
                    Paragraph2 paragraph = new Paragraph2(container.document);
                    paragraph.lineSpacing = 4;
                    // The paragraph is added to the container before its children are read, so a
                    // page break found inside it can reach the preceding paragraph at index size
                    // minus two.
                    container.children.add(paragraph);
                    Iterator runIter = elem.elementIterator();

                    while (runIter.hasNext()) {
                        Element runChild = (Element) runIter.next();
                        String hyperlinkTarget;
                        // The hyperlink's relationship id is looked up in the relationship map.
                        // Without a match, the texts of all its runs are joined into one plain run
                        // with default formatting. With a match, only its first w:r child is
                        // processed below, and that run carries the target as href.
                        if (runChild.getName().equals("hyperlink")) {
                            hyperlinkTarget = (String) relations.get(runChild.attributeValue("id"));
                            if (hyperlinkTarget == null) {
                                List hyperlinkTexts = runChild.selectNodes("w:r/w:t");
                                StringBuffer hyperlinkText = new StringBuffer();

                                for (int i = 0; i < hyperlinkTexts.size(); ++i) {
                                    hyperlinkText.append(((Element) hyperlinkTexts.get(i)).getText());
                                }

                                TextRun2 defaultRun = new TextRun2(container.document);
                                defaultRun.text = hyperlinkText.toString();
                                paragraph.children.add(defaultRun);
                                continue;
                            }

                            runChild = runChild.element("r");
                        } else {
                            hyperlinkTarget = null;
                        }

                        Iterator runChildIter;
                        // Each run starts from the paragraph's style properties, and its own rPr
                        // entries then override them, so only a pPr that comes before the run in
                        // the paragraph affects it.
                        if (runChild.getName().equals("r")) {
                            inlineRunProperties.clear();
                            inlineRunProperties.putAll(paraProperties);
                            runChildIter = runChild.elementIterator();

                            while (runChildIter.hasNext()) {
                                Element runGrandChild = (Element) runChildIter.next();
                                if (runGrandChild.getName().equals("rPr")) {
                                    Iterator runPropsIter = runGrandChild.elementIterator();

                                    while (runPropsIter.hasNext()) {
                                        Element runProp = (Element) runPropsIter.next();
                                        String runName = runProp.getName();
                                        if (runName.equals("rFonts")) {
                                            inlineRunProperties.put("fontName", runProp.attributeValue("eastAsia"));
                                        } else if (runName.equals("b")) {
                                            inlineRunProperties.put("bold", "true");
                                        } else if (runName.equals("i")) {
                                            inlineRunProperties.put("italic", "true");
                                        } else if (runName.equals("strike")) {
                                            inlineRunProperties.put("throughline", "true");
                                        } else if (runName.equals("u")) {
                                            inlineRunProperties.put("underline", "true");
                                        } else if (runName.equals("shadow")) {
                                            inlineRunProperties.put("shadow", "true");
                                        } else if (runName.equals("em")) {
                                            inlineRunProperties.put("stress", "true");
                                        } else if (runName.equals("color")) {
                                            // Color values carry no '#', so one is prepended, with
                                            // black passed as the default; highlight values are
                                            // handed to ColorUtil unchanged, with white as the
                                            // default.
                                            inlineRunProperties.put("fontColor", ColorUtil.parse("#" + runProp.attributeValue("val"), Color.BLACK));
                                        } else if (runName.equals("highlight")) {
                                            inlineRunProperties.put("backColor", ColorUtil.parse(runProp.attributeValue("val"), Color.WHITE));
                                        } else if (runName.equals("sz")) {
                                            inlineRunProperties.put("fontSize", String.valueOf(NumberUtil.toDouble(runProp.attributeValue("val")) / 1.5D));
                                        }
                                    }
                                } else if (runGrandChild.getName().equals("t")) {
                                    // A w:t creates one TextRun2 from the formatting accumulated
                                    // so far in this run, so an rPr placed after the text would
                                    // apply only to later w:t elements of the same run.
                                    TextRun2 inlineRun = new TextRun2(container.document);
                                    inlineRun.text = runGrandChild.getText();
                                    int fontStyle = Font.PLAIN;
                                    if (inlineRunProperties.containsKey("bold")) {
                                        fontStyle |= Font.BOLD;
                                    }

                                    if (inlineRunProperties.containsKey("italic")) {
                                        fontStyle |= Font.ITALIC;
                                    }

                                    // A missing font name or size falls back to an empty name and
                                    // 14, the same size that sz=21 produces.
                                    inlineRun.font = FontCache.getFont(MapUtil.getString(inlineRunProperties, "fontName", ""), fontStyle, (float) MapUtil.getDouble(inlineRunProperties, "fontSize", 14));
                                    if (inlineRunProperties.containsKey("fontColor")) {
                                        inlineRun.fontColor = (Color) inlineRunProperties.get("fontColor");
                                    }

                                    if (inlineRunProperties.containsKey("backColor")) {
                                        inlineRun.backColor = (Color) inlineRunProperties.get("backColor");
                                    }

                                    inlineRun.strikethrough = inlineRunProperties.containsKey("throughline");
                                    inlineRun.underline = inlineRunProperties.containsKey("underline");
                                    inlineRun.shadow = inlineRunProperties.containsKey("shadow");
                                    inlineRun.stress = inlineRunProperties.containsKey("stress");
                                    // Linked runs are always underlined, and a run whose color
                                    // equals black turns blue; any other color is kept.
                                    if (hyperlinkTarget != null) {
                                        inlineRun.href = hyperlinkTarget;
                                        inlineRun.underline = true;
                                        if (Color.BLACK.equals(inlineRun.fontColor)) {
                                            inlineRun.fontColor = Color.BLUE;
                                        }
                                    }

                                    paragraph.children.add(inlineRun);
                                } else if (runGrandChild.getName().equals("drawing")) {
                                    // Drawings without a wp:inline child are ignored.
                                    Element inlineElement = (Element) runGrandChild.selectSingleNode("wp:inline");
                                    if (inlineElement != null) {
                                        try {
                                            // graphic / graphicData / pic / blipFill / blip
                                            String relId = ((Element) ((Element) ((Element) ((Element) ((Element) inlineElement.elements()
                                                    .get(4)).elements().get(0)).elements().get(0)).elements().get(1))
                                                    .elements().get(0)).attributeValue("embed");
                                            // Any mismatch with that fixed child layout, an
                                            // unknown relationship id, a target outside the
                                            // package or an unreadable file makes this block fail,
                                            // and the catch below drops the image.
                                            ImageBox imageBox = new ImageBox(container.document);
                                            BufferedImage image = ImageIO.read(resolvePart(baseDir, (String) relations.get(relId)));
                                            imageBox.src = GraphicsSetup.toImageData(image);
                                            imageBox.width = image.getWidth();
                                            imageBox.height = image.getHeight();
                                            // Images wider than the printable width minus the
                                            // paragraph indent are scaled down with their aspect
                                            // ratio kept: with 600 available and a 1200 by 800
                                            // image, the height becomes 400 and the width 600. The
                                            // indent used is whatever this paragraph's pPr set
                                            // before the drawing.
                                            double paperWidth = container.document.getPaper().getPrintableWidth();
                                            if (imageBox.width > paperWidth - paragraph.indent) {
                                                imageBox.height = (int) (imageBox.height * ((paperWidth - paragraph.indent) / imageBox.width));
                                                imageBox.width = (int) (paperWidth - paragraph.indent);
                                            }

                                            paragraph.children.add(imageBox);
                                        } catch (Exception ignored) {
                                            // images that cannot be located or read are skipped
                                        }
                                    }
                                } else if (runGrandChild.getName().equals("br")) {
                                    // A page break is recorded on the previous paragraph rather
                                    // than this one, and writeParagraph emits it as a separate
                                    // paragraph after that one. In the first paragraph of a
                                    // container there is no previous paragraph and the break is
                                    // dropped. Every child this method adds is a Paragraph2, which
                                    // the cast relies on.
                                    if (runGrandChild.attributeValue("type", "").equals("page")) {
                                        if (container.children.size() > 1) {
                                            ((Paragraph2) container.children.get(container.children.size() - 2)).pageBreak = true;
                                        }
                                    } else {
                                        // Any other break becomes a line feed run, which
                                        // writeTextRun later splits into separate paragraphs.
                                        TextRun2 newlineRun = new TextRun2(container.document);
                                        newlineRun.text = "\n";
                                        paragraph.children.add(newlineRun);
                                    }
                                } else if (runGrandChild.getName().equals("pict")) {
                                    // Only the width and height in the VML style are read,
                                    // producing an empty Block of that size; style
                                    // width:100pt;height:50pt gives 133 by 66.
                                    Element shapeElement = (Element) runGrandChild.selectSingleNode("v:shape");
                                    if (shapeElement != null) {
                                        String[] styleParts = shapeElement.attributeValue("style", "").split(";");
                                        Block shapeBlock = new Block(container.document);

                                        for (int i = 0; i < styleParts.length; ++i) {
                                            if (styleParts[i].startsWith("width:")) {
                                                shapeBlock.width = parseLength(styleParts[i].substring(6));
                                            } else if (styleParts[i].startsWith("height:")) {
                                                shapeBlock.height = parseLength(styleParts[i].substring(7));
                                            }
                                        }

                                        paragraph.children.add(shapeBlock);
                                    }
                                }
                            }
                        } else if (runChild.getName().equals("pPr")) {
                            runChildIter = runChild.elementIterator();

                            while (runChildIter.hasNext()) {
                                Element propElem = (Element) runChildIter.next();
                                if (propElem.getName().equals("ind")) {
                                    // The first-line indent becomes a run of tab characters added
                                    // at this point, one per whole 420 units, so firstLine=840
                                    // gives two tabs and values under 420 give none.
                                    if (propElem.attributeValue("firstLine", "").length() > 0) {
                                        TextRun2 indentRun = new TextRun2(container.document);
                                        indentRun.text = StringUtil.repeat("\t", Integer.parseInt(propElem.attributeValue("firstLine")) / 420);
                                        paragraph.children.add(indentRun);
                                    }

                                    if (propElem.attributeValue("left", "").length() > 0) {
                                        // The left indent is converted from twips to pixels, so 720 becomes 48.
                                        paragraph.indent = Integer.parseInt(propElem.attributeValue("left")) / twipsPerPixel;
                                    }
                                } else if (propElem.getName().equals("pStyle")) {
                                    // Paragraph styles merge into paraProperties for the runs that
                                    // follow, and a style carrying a heading number sets the
                                    // heading level, e.g. heading 2 gives 2; a later outlineLvl in
                                    // the same pPr overrides it.
                                    Map styleMap = (Map) styleDefs.get("paragraph:" + propElem.attributeValue("val"));
                                    if (styleMap != null) {
                                        paraProperties.putAll(styleMap);
                                        if (styleMap.containsKey("heading")) {
                                            paragraph.headingLevel = Integer.parseInt((String) styleMap.get("heading"));
                                        }
                                    }
                                } else if (propElem.getName().equals("jc")) {
                                    // Any jc value other than center or right, such as both or
                                    // start, maps to left.
                                    paragraph.align = "left";
                                    if ("center".equals(propElem.attributeValue("val"))) {
                                        paragraph.align = "center";
                                    } else if ("right".equals(propElem.attributeValue("val"))) {
                                        paragraph.align = "right";
                                    }
                                } else if (propElem.getName().equals("shd")) {
                                    // The fill value gets a '#' prefix, and null is the default
                                    // handed to ColorUtil.
                                    paragraph.backColor = ColorUtil.parse("#" + propElem.attributeValue("fill"), null);
                                } else if (propElem.getName().equals("outlineLvl")) {
                                    // outlineLvl counts from 0 while headingLevel counts from 1,
                                    // so val 2 gives level 3 and a missing val gives level 1.
                                    paragraph.headingLevel = NumberUtil.toInt(propElem.attributeValue("val", "0")) + 1;
                                } else if (propElem.getName().equals("spacing") && propElem.attribute("line") != null) {
                                    // lineSpacing is line/15 − 12. So line="240" gives 4, the
                                    // default set when the paragraph is created, and line="360"
                                    // gives 12.
                                    paragraph.lineSpacing = (int) (NumberUtil.toDouble(propElem.attributeValue("line", "0")) / 15.0D) - 12;
                                }
                            }
                        }
                    }

                    // An empty w:p still yields a paragraph with one default run rather than none.
                    if (paragraph.children.size() == 0) {
                        paragraph.children.add(new TextRun2(container.document));
                    }
                } else if (elemName.equals("tbl")) {
                    // A table becomes a paragraph whose only child is a Table2; its cells are
                    // added to the table as a flat list tagged with row and column indices.
                    Paragraph2 tableParagraph = new Paragraph2(container.document);
                    container.children.add(tableParagraph);
                    Table2 tableShape = new Table2(container.document);
                    tableParagraph.children.add(tableShape);
                    Iterator tableIter = elem.elementIterator();
                    int currentRow = 0;
                    int currentColumn = 0;
                    StringBuffer rowHeightsBuffer = new StringBuffer();
                    StringBuffer columnWidthsBuffer = new StringBuffer();
                    List columnWidths = elem.selectNodes("w:tblGrid/w:gridCol/@w:w");
                    int totalWidth = 0;

                    for (int col = 0; col < columnWidths.size(); ++col) {
                        if (col > 0) {
                            columnWidthsBuffer.append(",");
                        }

                        // grid widths are given in twips
                        int columnWidth = Integer.parseInt(((Node) columnWidths.get(col)).getText()) / twipsPerPixel;
                        // Grid widths join into a comma list, so gridCol values 1500 and 1200 give
                        // 100,80.
                        columnWidthsBuffer.append(columnWidth);
                        totalWidth += columnWidth;
                    }

                    int totalHeight = 0;
                    HashMap activeMerges = null;

                    while (tableIter.hasNext()) {
                        Element tableChild = (Element) tableIter.next();
                        if (tableChild.getName().equals("tr")) {
                            currentColumn = 0;
                            if (rowHeightsBuffer.length() > 0) {
                                rowHeightsBuffer.append(",");
                            }

                            // Row heights from the file are not read; every row starts at 24, so
                            // three rows give 24,24,24.
                            int rowHeight = 24;
                            rowHeightsBuffer.append(rowHeight);
                            totalHeight += rowHeight;
                            Iterator rowChildren = tableChild.elementIterator();

                            while (rowChildren.hasNext()) {
                                Element cellElement = (Element) rowChildren.next();
                                if (cellElement.getName().equals("tc")) {
                                    // Each tc becomes a TableCell2 with sizeMode autoheight,
                                    // placed by the running row and column counters, and its
                                    // content is parsed recursively with the cell as container.
                                    TableCell2 tableCell = new TableCell2(container.document);
                                    tableCell.sizeMode = "autoheight";
                                    tableShape.children.add(tableCell);
                                    tableCell.row = currentRow;
                                    tableCell.col = currentColumn;
                                    this.parseBody(cellElement, relations, styleDefs, numMap, numDoc, baseDir, tableCell);
                                    // colSpan comes from gridSpan, while the column index of each
                                    // cell is the count of tc elements before it in the row.
                                    Element span = (Element) cellElement.selectSingleNode("w:tcPr/w:gridSpan");
                                    if (span != null) {
                                        tableCell.colSpan = NumberUtil.toInt(span.attributeValue("val"));
                                    }

                                    Element vMerge = (Element) cellElement.selectSingleNode("w:tcPr/w:vMerge");
                                    // A restart cell is remembered under its column index, and
                                    // each later continuation cell in that column adds one to the
                                    // remembered cell's rowSpan; the continuation cell is still
                                    // added to the table. A restart in row 0 with continuations in
                                    // rows 1 and 2 raises rowSpan twice.
                                    if (vMerge != null) {
                                        if (vMerge.attributeValue("val", "").equals("restart")) {
                                            if (activeMerges == null) {
                                                activeMerges = new HashMap();
                                            }

                                            activeMerges.put(new Integer(tableCell.col), tableCell);
                                        } else if (activeMerges != null && activeMerges.containsKey(new Integer(tableCell.col))) {
                                            TableCell2 mergedCell = (TableCell2) activeMerges.get(new Integer(tableCell.col));
                                            ++mergedCell.rowSpan;
                                        }
                                    }

                                    ++currentColumn;
                                }
                            }

                            ++currentRow;
                        }
                    }

                    // autoSize runs only after every cell, span and the width and height lists are
                    // in place, with sizeMode set to autosize just for that call and normal
                    // afterwards.
                    tableShape.rowHeights = rowHeightsBuffer.toString();
                    tableShape.colWidths = columnWidthsBuffer.toString();
                    tableShape.sizeMode = "autosize";
                    tableShape.autoSize();
                    tableShape.sizeMode = "normal";
                }
            }

        }
    }

    /**
     * Copies a bundled template file into a new zip entry of the same relative name; the resource
     * is looked up under docx/ relative to the package of the XDoc class.
     */
    private void copyResource(ZipOutputStream zipStream, String filename) throws IOException {
        zipStream.putNextEntry(new ZipEntry(filename));
        StreamUtil.copy(XDoc.class.getResourceAsStream("docx/" + filename), zipStream);
    }

    /**
     * Builds the archive in one pass: the native xdoc.xml, the template parts, the header, the
     * body with its section settings, the media, and finally the body's relationships. Each
     * relationship document is written only after its part, because writing paragraphs and shapes
     * keeps adding Relationship entries to it. Any failure is wrapped in HgException.
     */
    public void write(XDoc document, OutputStream outputStream) throws HgException {
        try {
            DocPrintable.prepare(document);
            // props is the shared context: relsDoc is the relationship document being extended, id
            // is the last relationship number handed out, and imgs holds the images keyed by
            // relationship id.
            HashMap props = new HashMap();
            ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
            // read looks for this entry and, when it finds it, loads the document from it and
            // reads nothing else.
            zipOutputStream.putNextEntry(new ZipEntry("xdoc.xml"));
            DocLoader.writeXdoc(document, zipOutputStream);
            this.copyResource(zipOutputStream, "_rels/.rels");
            this.copyResource(zipOutputStream, "docProps/app.xml");
            this.copyResource(zipOutputStream, "docProps/core.xml");
            this.copyResource(zipOutputStream, "word/theme/theme1.xml");
            this.copyResource(zipOutputStream, "word/fontTable.xml");
            this.copyResource(zipOutputStream, "word/settings.xml");
            this.copyResource(zipOutputStream, "word/styles.xml");
            this.copyResource(zipOutputStream, "word/webSettings.xml");
            this.copyResource(zipOutputStream, "word/footnotes.xml");
            this.copyResource(zipOutputStream, "word/endnotes.xml");
            this.copyResource(zipOutputStream, "[Content_Types].xml");
            // Relationships start from the bundled template's document.xml.rels, and new hyperlink
            // and image relationships are appended to it.
            SAXReader reader = XmlUtil.createSAXReader();
            Document relsDocument = reader.read(XDoc.class.getResourceAsStream("docx/word/_rels/document.xml.rels"));
            props.put("relsDoc", relsDocument);
            zipOutputStream.putNextEntry(new ZipEntry("word/header1.xml"));
            Document headerDocument = DocumentHelper.createDocument();
            Element headerElement = headerDocument.addElement("w:hdr");
            headerElement.addNamespace("ve", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            headerElement.addNamespace("o", "urn:schemas-microsoft-com:office:office");
            headerElement.addNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            headerElement.addNamespace("m", "http://schemas.openxmlformats.org/officeDocument/2006/math");
            headerElement.addNamespace("v", "urn:schemas-microsoft-com:vml");
            headerElement.addNamespace("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
            headerElement.addNamespace("w10", "urn:schemas-microsoft-com:office:word");
            headerElement.addNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            headerElement.addNamespace("wne", "http://schemas.microsoft.com/office/word/2006/wordml");

            // The header is filled from the document's backRect: its paragraphs first, then all
            // its shapes in one shared paragraph. Because no paragraph is passed, those shapes are
            // positioned absolutely, shifted by -96 horizontally and -72 vertically.
            List headerParagraphs = document.backRect.getParagraphs();
            for (int idx = 0; idx < headerParagraphs.size(); ++idx) {
                writeParagraph(headerElement, (Paragraph2) headerParagraphs.get(idx), props, false);
            }

            List headerShapes = document.backRect.getShapes();
            if (headerShapes.size() > 0) {
                Element headerParagraph = headerElement.addElement("w:p");

                for (int idx = 0; idx < headerShapes.size(); ++idx) {
                    writeShapeAt(headerParagraph, (ContainerElement) headerShapes.get(idx), props, false, null, -96, -72);
                }
            }

            XMLWriter headerWriter = new XMLWriter(zipOutputStream);
            headerWriter.write(headerDocument);
            headerWriter.flush();
            // Hyperlinks and images met while writing the header have added relationships to relsDocument. In
            // that case the document is written as the header's relationship part, and a fresh
            // copy of the bundled template is loaded for the body. The "id" counter is not reset,
            // so body ids continue after the header's. The "imgs" map keeps the header images, and
            // the media loop below writes them too.
            if (props.containsKey("id")) {
                // relationships of the header belong to its own relationship part
                zipOutputStream.putNextEntry(new ZipEntry("word/_rels/header1.xml.rels"));
                XMLWriter headerRelsWriter = new XMLWriter(zipOutputStream);
                headerRelsWriter.write(relsDocument);
                headerRelsWriter.flush();
                reader = XmlUtil.createSAXReader();
                relsDocument = reader.read(XDoc.class.getResourceAsStream("docx/word/_rels/document.xml.rels"));
                props.put("relsDoc", relsDocument);
            }

            // The body is built the same way as the header, with the same namespace declarations
            // on the root element.
            Document mainDocument = DocumentHelper.createDocument();
            Element rootElement = mainDocument.addElement("w:document");
            rootElement.addNamespace("ve", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            rootElement.addNamespace("o", "urn:schemas-microsoft-com:office:office");
            rootElement.addNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            rootElement.addNamespace("m", "http://schemas.openxmlformats.org/officeDocument/2006/math");
            rootElement.addNamespace("v", "urn:schemas-microsoft-com:vml");
            rootElement.addNamespace("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
            rootElement.addNamespace("w10", "urn:schemas-microsoft-com:office:word");
            rootElement.addNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            rootElement.addNamespace("wne", "http://schemas.microsoft.com/office/word/2006/wordml");
            if (document.backRect.fillColor != null) {
                // The page background is the backRect fill color as hex without the leading '#'.
                rootElement.addElement("w:background").addAttribute("w:color", ColorUtil.toHex(document.backRect.fillColor, false).substring(1));
            }

            Element bodyElement = rootElement.addElement("w:body");

            // Body paragraphs come first, then all free shapes share one trailing paragraph;
            // because no paragraph is passed, shapes other than tables are positioned absolutely.
            for (int idx = 0; idx < document.paraList.size(); ++idx) {
                writeParagraph(bodyElement, (Paragraph2) document.paraList.get(idx), props, false);
            }

            if (document.shapeList.size() > 0) {
                Element shapesParagraph = bodyElement.addElement("w:p");

                for (int idx = 0; idx < document.shapeList.size(); ++idx) {
                    ContainerElement shape = (ContainerElement) document.shapeList.get(idx);
                    // A table is a block of its own and stays directly under w:body.
                    writeShape(shape instanceof Table2 ? bodyElement : shapesParagraph, shape, props, false, null);
                }
            }

            // Images are written only now, after the header and the body have registered all of
            // them; each entry name word/media/rIdN.png matches the target that addImageRel wrote.
            HashMap imagesByRelId = (HashMap) props.get("imgs");
            if (imagesByRelId != null) {
                Iterator relIdIter = imagesByRelId.keySet().iterator();

                while (relIdIter.hasNext()) {
                    String relId = (String) relIdIter.next();
                    zipOutputStream.putNextEntry(new ZipEntry("word/media/" + relId + ".png"));
                    ImageIO.write((RenderedImage) imagesByRelId.get(relId), "png", zipOutputStream);
                }
            }

            // sectPr is appended after all content, so it is the last child of w:body. The header
            // is referenced by the fixed id rId6, which this class never adds to relsDoc, while
            // generated ids start at rId11.
            Element bodySectPr = bodyElement.addElement("w:sectPr");
            Element headerRef = bodySectPr.addElement("w:headerReference");
            headerRef.addAttribute("w:type", "default");
            headerRef.addAttribute("r:id", "rId6");
            Element pageSize = bodySectPr.addElement("w:pgSz");
            PaperSettings paperSettings = document.getPaper();
            // Page size and margins go from pixels to twips, so a 96-pixel margin is written as
            // 1440.
            pageSize.addAttribute("w:w", String.valueOf(paperSettings.width * twipsPerPixel));
            pageSize.addAttribute("w:h", String.valueOf(paperSettings.height * twipsPerPixel));
            Element pageMargins = bodySectPr.addElement("w:pgMar");
            pageMargins.addAttribute("w:top", String.valueOf(paperSettings.getTopMargin() * twipsPerPixel));
            pageMargins.addAttribute("w:right", String.valueOf(paperSettings.getRightMargin() * twipsPerPixel));
            pageMargins.addAttribute("w:bottom", String.valueOf(paperSettings.getBottomMargin() * twipsPerPixel));
            pageMargins.addAttribute("w:left", String.valueOf(paperSettings.getLeftMargin() * twipsPerPixel));
            pageMargins.addAttribute("w:header", "851");
            pageMargins.addAttribute("w:footer", "992");
            pageMargins.addAttribute("w:gutter", "0");
            Element columns = bodySectPr.addElement("w:cols");
            columns.addAttribute("w:space", "425");
            Element docGrid = bodySectPr.addElement("w:docGrid");
            docGrid.addAttribute("w:type", "lines");
            docGrid.addAttribute("w:linePitch", "312");
            // document.xml is serialized only after sectPr is appended, and its relationships
            // after that, because the body's image and hyperlink relationships are all added
            // during the build above.
            zipOutputStream.putNextEntry(new ZipEntry("word/document.xml"));
            XMLWriter documentWriter = new XMLWriter(zipOutputStream);
            documentWriter.write(mainDocument);
            documentWriter.flush();
            zipOutputStream.putNextEntry(new ZipEntry("word/_rels/document.xml.rels"));
            XMLWriter relsWriter = new XMLWriter(zipOutputStream);
            relsWriter.write(relsDocument);
            relsWriter.flush();
            relsWriter.close();
        } catch (Exception exception) {
            throw new HgException(exception);
        }
    }

    /**
     * Same as writeShapeAt with no offset; only the header passes nonzero offsets.
     */
    private void writeShape(Element parent, ContainerElement shape, Map context, boolean inTable, Paragraph2 paragraph) {
        this.writeShapeAt(parent, shape, context, inTable, paragraph, 0, 0);
    }

    /**
     * Chooses how a shape is written. With inTable true, tables stay tables and every other shape,
     * Blocks included, is rasterized by writeDrawing. Otherwise images, rules, charts, barcodes,
     * extension elements and Blocks with drawing code are rasterized, tables go to writeTable,
     * other Blocks become VML shapes, and any remaining type writes nothing.
     */
    private void writeShapeAt(Element parent, ContainerElement shape, Map context, boolean inTable, Paragraph2 paragraph, int xOffset, int yOffset) {
        StringBuffer styleBuffer;
        if (inTable) {
            if (shape instanceof Table2) {
                this.writeTable(parent, (Table2) shape, context, paragraph);
            } else {
                this.writeDrawing(parent, shape, context, paragraph, xOffset, yOffset);
            }
        } else if (!(shape instanceof ImageBox) && !(shape instanceof HorizontalRule) && !(shape instanceof ChartData) && !(shape instanceof EleBarcode) && !(shape instanceof ExtEleElement) && (!(shape instanceof Block) || ((Block) shape).drawCode.length() <= 0)) {
            if (shape instanceof Table2) {
                this.writeTable(parent, (Table2) shape, context, paragraph);
            } else if (shape instanceof Block) {
                Block block = (Block) shape;
                styleBuffer = new StringBuffer();
                // Only a shape outside any paragraph is positioned absolutely, at its x and y plus
                // the offsets; inside a paragraph it flows inline.
                if (paragraph == null) {
                    styleBuffer.append("position:absolute;left:").append(block.x + xOffset).append(";top:").append(block.y + yOffset).append(";");
                }

                // Height gains 10 pixels when the block has children, so 50 becomes 60, while
                // coordsize below keeps the unadjusted size.
                styleBuffer.append("width:").append(block.width).append(";").append("height:").append(block.height + (block.children.size() > 0 ? 10 : 0)).append(";");
                if (block.valign.equals("center")) {
                    styleBuffer.append("v-text-anchor:middle;");
                } else if (block.valign.equals("bottom")) {
                    styleBuffer.append("v-text-anchor:bottom;");
                }

                Element shapeElement = parent.addElement("w:r").addElement("w:pict").addElement("v:shape");
                if (block.href.length() > 0) {
                    shapeElement.addAttribute("href", block.href);
                }

                shapeElement.addAttribute("style", styleBuffer.toString());
                shapeElement.addAttribute("coordsize", block.width + "," + block.height);
                Shape shapePath = block.getShape(GraphicsSetup.graphics);
                // GraphicsSetup.toPath turns the block's outline into a path string, and xe is
                // appended at its end.
                shapeElement.addAttribute("path", GraphicsSetup.toPath(shapePath) + "xe");
                // A background image takes precedence over the fill color: it is registered as a
                // new image relationship and tiled. Only without an image are the fill color and
                // an optional gradient written.
                BufferedImage backgroundImage = GraphicsSetup.loadImage(block.document, null, block.backImage, null, null, true);
                if (backgroundImage != null) {
                    String imageRelationId = this.addImageRel(context, backgroundImage);
                    Element imageFillElement = shapeElement.addElement("v:fill");
                    imageFillElement.addAttribute("r:id", imageRelationId);
                    imageFillElement.addAttribute("rotate", "t");
                    imageFillElement.addAttribute("type", "tile");
                } else if (block.fillColor != null) {
                    shapeElement.addAttribute("fillcolor", ColorUtil.toHex(block.fillColor, false));
                    if (block.gradual.length() > 0 && !block.gradual.equals("0")) {
                        Element gradientFillElement = shapeElement.addElement("v:fill");
                        gradientFillElement.addAttribute("rotate", "t");
                        gradientFillElement.addAttribute("type", "gradient");
                        if (block.fillColor2 != null) {
                            gradientFillElement.addAttribute("color2", ColorUtil.toHex(block.fillColor2, false));
                        }

                        try {
                            // the gradient code selects the focus (low two bits) and the angle (upper bits)
                            int gradientCode = Integer.parseInt(block.gradual);
                            int focus = 0;
                            int angle = 0;
                            if ((gradientCode - 1) % 4 == 0) {
                                focus = 100;
                            } else if ((gradientCode - 1) % 4 == 1) {
                                focus = 0;
                            } else if ((gradientCode - 1) % 4 == 2) {
                                focus = -50;
                            } else if ((gradientCode - 1) % 4 == 3) {
                                focus = 50;
                            }

                            if ((gradientCode - 1) / 4 == 0) {
                                angle = -90;
                            } else if ((gradientCode - 1) / 4 == 1) {
                                angle = 0;
                            } else if ((gradientCode - 1) / 4 == 2) {
                                angle = -135;
                            } else if ((gradientCode - 1) / 4 == 3) {
                                angle = -45;
                            }

                            gradientFillElement.addAttribute("focus", "" + focus + "%");
                            gradientFillElement.addAttribute("angle", String.valueOf(angle));
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Without a stroke color the outline is written white, and strokeweight is the
                // stroke width with pt appended.
                shapeElement.addAttribute("strokecolor", block.strokeColor != null ? ColorUtil.toHex(block.strokeColor, false) : "#ffffff");
                shapeElement.addAttribute("strokeweight", block.strokeWidth + "pt");
                // A dash style is written only when it is non-empty, not 0 and starts with a
                // digit, and the value is passed through unchanged.
                if (block.dashStyle.length() > 0 && !block.dashStyle.equals("0") && Character.isDigit(block.dashStyle.charAt(0))) {
                    Element strokeElement = shapeElement.addElement("v:stroke");
                    strokeElement.addAttribute("dashstyle", block.dashStyle);
                }

                // The text box has zero inset on all sides, and layoutFlow v selects vertical
                // ideographic text flow.
                Element textbox = shapeElement.addElement("v:textbox");
                textbox.addAttribute("inset", "0,0,0,0");
                if (block.layoutFlow.equals("v")) {
                    textbox.addAttribute("style", "layout-flow:vertical-ideographic");
                }

                Element textboxContent = textbox.addElement("w:txbxContent");
                List blocks = block.getShapes();
                int blockIndex;
                // Nested shapes share one paragraph inside the text box and are written with
                // inTable true, so any non-table shape is rasterized. When this block has no
                // paragraph, a new Paragraph2 is supplied, so writeDrawing takes its inline branch
                // and writeTable adds a table beside that paragraph, in w:txbxContent, rather than
                // inside it.
                if (blocks.size() > 0) {
                    Element blocksParagraph = textboxContent.addElement("w:p");
                    Paragraph2 tempParagraph = paragraph;
                    if (tempParagraph == null) {
                        tempParagraph = new Paragraph2(block.document);
                    }

                    for (blockIndex = 0; blockIndex < blocks.size(); ++blockIndex) {
                        this.writeShape(blocksParagraph, (ContainerElement) blocks.get(blockIndex), context, true, tempParagraph);
                    }
                }

                // The block's own paragraphs follow the nested shapes in the text box, also
                // written with inTable true.
                List paragraphs = block.getParagraphs();

                for (blockIndex = 0; blockIndex < paragraphs.size(); ++blockIndex) {
                    this.writeParagraph(textboxContent, (Paragraph2) paragraphs.get(blockIndex), context, true);
                }
            }
        } else {
            this.writeDrawing(parent, shape, context, paragraph, xOffset, yOffset);
        }

    }

    /**
     * Writes a Table2 as w:tbl. A table reached from a paragraph is added to that paragraph's
     * parent, since a w:tbl cannot sit inside a w:p, and takes the paragraph's center or right
     * alignment. Sizes come from the comma lists after syncSizes, with 20 and 60 pixels
     * substituted for unparseable row and column entries.
     */
    private void writeTable(Element parent, Table2 table, Map context, Paragraph2 paragraph) {
        Element tableElement;
        if (paragraph == null) {
            tableElement = parent.addElement("w:tbl");
        } else {
            tableElement = parent.getParent().addElement("w:tbl");
        }

        Element tableProperties = tableElement.addElement("w:tblPr");
        Element tableWidth;
        if (paragraph != null && (paragraph.align.equals("center") || paragraph.align.equals("right"))) {
            tableWidth = tableProperties.addElement("w:jc");
            tableWidth.addAttribute("w:val", paragraph.align);
        }

        tableWidth = tableProperties.addElement("w:tblW");
        tableWidth.addAttribute("w:w", "0");
        tableWidth.addAttribute("w:type", "auto");
        Element cellMargins = tableProperties.addElement("w:tblCellMar");
        Element leftMargin = cellMargins.addElement("w:left");
        leftMargin.addAttribute("w:w", "0");
        leftMargin.addAttribute("w:type", "dxa");
        Element rightMargin = cellMargins.addElement("w:right");
        rightMargin.addAttribute("w:w", "0");
        rightMargin.addAttribute("w:type", "dxa");
        table.syncSizes();
        String[] heightStrings = table.rowHeights.split(",");
        String[] widthStrings = table.colWidths.split(",");
        int[] rowHeights = new int[heightStrings.length];
        int[] columnWidths = new int[widthStrings.length];

        for (int i = 0; i < rowHeights.length; ++i) {
            rowHeights[i] = NumberUtil.toInt(heightStrings[i], 20);
        }

        Element tableGrid = tableElement.addElement("w:tblGrid");

        for (int col = 0; col < columnWidths.length; ++col) {
            columnWidths[col] = NumberUtil.toInt(widthStrings[col], 60);
            Element gridCol = tableGrid.addElement("w:gridCol");
            // Grid columns go back to twips, so 100 pixels is written as 1500.
            gridCol.addAttribute("w:w", String.valueOf(columnWidths[col] * twipsPerPixel));
        }

        // Cells are placed in a row-by-column grid by their row and col. A cell outside the grid
        // is left out, and when two cells share a position the later one in the list wins.
        TableCell2[][] cellGrid = new TableCell2[rowHeights.length][columnWidths.length];

        TableCell2 mergableCell;
        int rowIndex;
        Element rowElement;
        Rectangle cellBounds;
        for (rowIndex = 0; rowIndex < table.children.size(); ++rowIndex) {
            mergableCell = (TableCell2) table.children.get(rowIndex);
            if (mergableCell.row < rowHeights.length && mergableCell.col < columnWidths.length) {
                cellGrid[mergableCell.row][mergableCell.col] = mergableCell;
            }
        }

        // Every grid row is written even when it holds no cells, with its height in twips; empty
        // grid positions produce no w:tc.
        for (rowIndex = 0; rowIndex < rowHeights.length; ++rowIndex) {
            rowElement = tableElement.addElement("w:tr");
            Element rowProperties = rowElement.addElement("w:trPr");
            Element rowHeight = rowProperties.addElement("w:trHeight");
            rowHeight.addAttribute("w:val", String.valueOf(rowHeights[rowIndex] * twipsPerPixel));

            for (int colIndex = 0; colIndex < columnWidths.length; ++colIndex) {
                if (cellGrid[rowIndex][colIndex] != null) {
                    mergableCell = cellGrid[rowIndex][colIndex];
                    // cells covered by a horizontal span of the same row are not written
                    if (mergableCell.mergeOwner == null || mergableCell.row != mergableCell.mergeOwner.row) {
                        // Cell position and size are recomputed from the grid by getCellBounds and
                        // stored back on the cell before writing; the written w:tcW is that width
                        // in twips.
                        cellBounds = table.getCellBounds(rowHeights, columnWidths, cellGrid, rowIndex, colIndex);
                        mergableCell.x = cellBounds.x;
                        mergableCell.y = cellBounds.y;
                        mergableCell.width = cellBounds.width;
                        mergableCell.height = cellBounds.height;
                        Element cellElement = rowElement.addElement("w:tc");
                        Element cellProperties = cellElement.addElement("w:tcPr");
                        Element verticalMerge;
                        // A cell spanning rows starts a vertical merge with restart, and a cell
                        // owned by a merge started in an earlier row is written as a bare vMerge
                        // continuation.
                        if (mergableCell.rowSpan > 1) {
                            verticalMerge = cellProperties.addElement("w:vMerge");
                            verticalMerge.addAttribute("w:val", "restart");
                        } else if (mergableCell.mergeOwner != null) {
                            cellProperties.addElement("w:vMerge");
                        }

                        Element shading;
                        if (mergableCell.fillColor != null) {
                            shading = cellProperties.addElement("w:shd");
                            shading.addAttribute("w:val", "clear");
                            shading.addAttribute("w:fill", ColorUtil.toHex(mergableCell.fillColor, false).substring(1));
                        }

                        if (mergableCell.strokeColor != null) {
                            shading = cellProperties.addElement("w:tcBorders");
                            String colorValue = ColorUtil.toHex(mergableCell.strokeColor, false).substring(1);
                            String borderString = mergableCell.border;
                            // An empty border string means all four sides. Flags are ordered left,
                            // top, right, bottom, so "1,0,1,0" writes left and right. The border
                            // size is strokeWidth × 10, e.g. 1.0 → "10".
                            if (borderString != null && borderString.length() == 0) {
                                borderString = "1,1,1,1";
                            }

                            // The flags are matched only against exactly "1", so any other value,
                            // such as 2 or an empty entry, leaves that side out.
                            String[] borderStyles = borderString.split(",");
                            String borderSides = "";

                            int i;
                            for (i = 0; i < borderStyles.length; ++i) {
                                if (borderStyles[i].equals("1")) {
                                    if (i == 0) {
                                        borderSides = borderSides + ",left";
                                    } else if (i == 1) {
                                        borderSides = borderSides + ",top";
                                    } else if (i == 2) {
                                        borderSides = borderSides + ",right";
                                    } else if (i == 3) {
                                        borderSides = borderSides + ",bottom";
                                    }
                                }
                            }

                            // The collected list begins with a comma, so the first split part is
                            // empty and is skipped below; flags 0,1,0,1 collect ,top,bottom and
                            // write top and bottom borders.
                            String[] selectedBorders = borderSides.split(",");

                            for (i = 0; i < selectedBorders.length; ++i) {
                                if (selectedBorders[i].length() > 0) {
                                    Element borderElement = shading.addElement("w:" + selectedBorders[i]);
                                    borderElement.addAttribute("w:val", "single");
                                    borderElement.addAttribute("w:color", colorValue);
                                    borderElement.addAttribute("w:sz", String.valueOf(Math.round(mergableCell.strokeWidth * 10.0D)));
                                }
                            }
                        }

                        Element cellWidth = cellProperties.addElement("w:tcW");
                        cellWidth.addAttribute("w:w", String.valueOf(mergableCell.width * twipsPerPixel));
                        cellWidth.addAttribute("w:type", "dxa");
                        Element gridSpan;
                        if (mergableCell.colSpan > 1) {
                            gridSpan = cellProperties.addElement("w:gridSpan");
                            gridSpan.addAttribute("w:val", String.valueOf(mergableCell.colSpan));
                        }

                        // Paragraphs are written before shapes in each cell.
                        List cellParagraphs = mergableCell.getParagraphs();
                        int paragraphIndex;
                        for (paragraphIndex = 0; paragraphIndex < cellParagraphs.size(); ++paragraphIndex) {
                            this.writeParagraph(cellElement, (Paragraph2) cellParagraphs.get(paragraphIndex), context, true);
                        }

                        // WordprocessingML needs a paragraph in every cell, so an empty one is
                        // written when the cell holds only shapes; an empty cell gets one below.
                        if (cellParagraphs.size() == 0 && mergableCell.children.size() > 0) {
                            Paragraph2 defaultParagraph = new Paragraph2(mergableCell.document);
                            defaultParagraph.children.add(new TextRun2(mergableCell.document));
                            this.writeParagraph(cellElement, defaultParagraph, context, true);
                        }

                        // The list variable is reused for the cell's shapes, each written with
                        // inTable true and no paragraph, so a table inside a cell is appended
                        // directly to the w:tc.
                        cellParagraphs = mergableCell.getShapes();

                        for (paragraphIndex = 0; paragraphIndex < cellParagraphs.size(); ++paragraphIndex) {
                            this.writeShape(cellElement, (ContainerElement) cellParagraphs.get(paragraphIndex), context, true, (Paragraph2) null);
                        }

                        if (mergableCell.children.size() == 0) {
                            Paragraph2 emptyParagraph = new Paragraph2(mergableCell.document);
                            emptyParagraph.children.add(new TextRun2(mergableCell.document));
                            this.writeParagraph(cellElement, emptyParagraph, context, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rasterizes any shape with ContainerElement.toImage and registers the picture as an image
     * relationship. Without a paragraph it becomes an absolutely positioned VML rectangle tiled
     * with the image, taking its position from the shape's Block bounds and its size from the
     * image. Inside a paragraph it becomes an inline DrawingML picture.
     */
    private void writeDrawing(Element parent, ContainerElement shape, Map context, Paragraph2 paragraph, int xOffset, int yOffset) {
        BufferedImage chartImage = ContainerElement.toImage(shape);
        String imageRelId = this.addImageRel(context, chartImage);
        if (paragraph == null) {
            Rectangle bounds = ((Block) shape).getBounds();
            StringBuffer positionStyle = new StringBuffer();
            positionStyle.append("position:absolute;left:").append(bounds.x + xOffset).append(";top:").append(bounds.y + yOffset).append(";");
            positionStyle.append("width:").append(chartImage.getWidth()).append(";height:").append(chartImage.getHeight()).append(";");
            Element rectElement = parent.addElement("w:r").addElement("w:pict").addElement("v:rect");
            rectElement.addAttribute("style", positionStyle.toString());
            rectElement.addAttribute("strokecolor", "#ffffff");
            Element fillElement = rectElement.addElement("v:fill");
            fillElement.addAttribute("r:id", imageRelId);
            fillElement.addAttribute("rotate", "t");
            fillElement.addAttribute("type", "tile");
        } else {
            Element runElement = parent.addElement("w:r");
            Element runProperties = runElement.addElement("w:rPr");
            runProperties.addElement("w:noProof");
            Element drawingElement = runElement.addElement("w:drawing");
            Element inlineElement = drawingElement.addElement("wp:inline");
            inlineElement.addAttribute("distT", "0");
            inlineElement.addAttribute("distB", "0");
            inlineElement.addAttribute("distL", "0");
            inlineElement.addAttribute("distR", "0");
            Element extentElement = inlineElement.addElement("wp:extent");
            // Extents are the image size in pixels times 10000, so a 200-pixel width is written as
            // 2000000, in both wp:extent and a:ext.
            extentElement.addAttribute("cx", String.valueOf(chartImage.getWidth() * 10000));
            extentElement.addAttribute("cy", String.valueOf(chartImage.getHeight() * 10000));
            Element effectExtent = inlineElement.addElement("wp:effectExtent");
            effectExtent.addAttribute("l", "19050");
            effectExtent.addAttribute("t", "0");
            effectExtent.addAttribute("r", "2216");
            effectExtent.addAttribute("b", "0");
            Element docPr = inlineElement.addElement("wp:docPr");
            // Every inline picture gets drawing id 1, and its name is the relationship id plus
            // .png, matching its media entry name.
            docPr.addAttribute("id", "1");
            docPr.addAttribute("name", imageRelId + ".png");
            Element graphicFramePr = inlineElement.addElement("wp:cNvGraphicFramePr");
            Element graphicFrameLocks = graphicFramePr.addElement("a:graphicFrameLocks", "http://schemas.openxmlformats.org/drawingml/2006/main");
            graphicFrameLocks.addAttribute("noChangeAspect", "1");
            Element graphicElement = inlineElement.addElement("a:graphic", "http://schemas.openxmlformats.org/drawingml/2006/main");
            Element graphicDataElement = graphicElement.addElement("a:graphicData");
            graphicDataElement.addAttribute("uri", "http://schemas.openxmlformats.org/drawingml/2006/picture");
            Element picElement = graphicDataElement.addElement("pic:pic", "http://schemas.openxmlformats.org/drawingml/2006/picture");
            Element nvPicPr = picElement.addElement("pic:nvPicPr");
            Element cNvPr = nvPicPr.addElement("pic:cNvPr");
            cNvPr.addAttribute("id", "1");
            cNvPr.addAttribute("name", imageRelId + ".png");
            nvPicPr.addElement("pic:cNvPicPr");
            Element blipFillElement = picElement.addElement("pic:blipFill");
            Element blipElement = blipFillElement.addElement("a:blip");
            blipElement.addAttribute("r:embed", imageRelId);
            blipElement.addAttribute("cstate", "print");
            Element stretch = blipFillElement.addElement("a:stretch");
            stretch.addElement("a:fillRect");
            Element spPr = picElement.addElement("pic:spPr");
            Element xfrm = spPr.addElement("a:xfrm");
            Element off = xfrm.addElement("a:off");
            off.addAttribute("x", "0");
            off.addAttribute("y", "0");
            Element ext = xfrm.addElement("a:ext");
            ext.addAttribute("cx", String.valueOf(chartImage.getWidth() * 10000));
            ext.addAttribute("cy", String.valueOf(chartImage.getHeight() * 10000));
            Element prstGeom = spPr.addElement("a:prstGeom");
            prstGeom.addAttribute("prst", "rect");
            prstGeom.addElement("a:avLst");
        }

    }

    /**
     * Hands out relationship ids from a Long counter kept in the context under id. The first call,
     * with no counter yet, returns rId11 and stores 11, and the next returns rId12. Because write
     * tests for the id key to find header relationships, the first call also marks that a
     * relationship now exists.
     */
    private String nextRelId(Map context) {
        Long lastId = (Long) context.get("id");
        if (lastId == null) {
            lastId = 10L;
        }

        context.put("id", (long) (lastId.intValue() + 1));
        return "rId" + (lastId.intValue() + 1);
    }

    /**
     * Appends an external hyperlink relationship to the current relsDoc and returns the new id;
     * every call makes a new entry, even for a URL added before.
     */
    private String addHyperlinkRel(Map context, String url) {
        Document relsDoc = (Document) context.get("relsDoc");
        Element root = relsDoc.getRootElement();
        String relId = this.nextRelId(context);
        Element relationship = root.addElement("Relationship");
        relationship.addAttribute("Id", relId);
        relationship.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
        relationship.addAttribute("Target", url);
        relationship.addAttribute("TargetMode", "External");
        return relId;
    }

    /**
     * Registers the image under a new relationship id in the imgs map, creating the map on first
     * use, and adds a Relationship whose target media/rIdN.png matches the entry name write later
     * stores the image under.
     */
    private String addImageRel(Map context, BufferedImage image) {
        HashMap images = (HashMap) context.get("imgs");
        if (images == null) {
            images = new HashMap();
            context.put("imgs", images);
        }

        String relId = this.nextRelId(context);
        images.put(relId, image);
        Document relsDoc = (Document) context.get("relsDoc");
        Element root = relsDoc.getRootElement();
        Element relationship = root.addElement("Relationship");
        relationship.addAttribute("Id", relId);
        relationship.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
        relationship.addAttribute("Target", "media/" + relId + ".png");
        return relId;
    }

    /**
     * Appends a w:p with its properties, then the leading items and children in order, and finally
     * a separate page-break paragraph when one is requested. Runs whose text holds line feeds make
     * writeTextRun append further paragraphs to the same parent.
     */
    private void writeParagraph(Element parent, Paragraph2 paragraph, Map context, boolean inTable) {
        Element paragraphElement = parent.addElement("w:p");
        Element propertiesElement = paragraphElement.addElement("w:pPr");

        Element backgroundElement;
        List elements;
        int i;
        // The indent goes back to twips, so 30 pixels is written as 450.
        if (paragraph.indent != 0) {
            backgroundElement = propertiesElement.addElement("w:ind");
            backgroundElement.addAttribute("w:left", String.valueOf(paragraph.indent * twipsPerPixel));
        }

        if (paragraph.backColor != null) {
            backgroundElement = propertiesElement.addElement("w:shd");
            backgroundElement.addAttribute("w:fill", ColorUtil.toHex(paragraph.backColor, false).substring(1));
        }

        // Left alignment is the default and gets no jc element.
        if (paragraph.align.equals("center") || paragraph.align.equals("right")) {
            backgroundElement = propertiesElement.addElement("w:jc");
            backgroundElement.addAttribute("w:val", paragraph.align);
        }

        if (paragraph.headingLevel != 0) {
            backgroundElement = propertiesElement.addElement("w:outlineLvl");
            // headingLevel counts from 1, with 0 meaning none, while w:outlineLvl counts from 0.
            // So level 1 is written as "0".
            backgroundElement.addAttribute("w:val", String.valueOf(paragraph.headingLevel - 1));
        }

        // Items from getLeadingItems are written before the children, with the same handling of
        // runs and shapes.
        if ((elements = paragraph.getLeadingItems()) != null) {
            for (i = 0; i < elements.size(); ++i) {
                DocElement element = (DocElement) elements.get(i);
                if (element instanceof TextRun2) {
                    this.writeTextRun(parent, paragraph, inTable, paragraphElement, context, (TextRun2) element);
                } else if (element instanceof ContainerElement) {
                    this.writeShape(paragraphElement, (ContainerElement) element, context, inTable, paragraph);
                }
            }
        }

        for (i = 0; i < paragraph.children.size(); ++i) {
            DocElement child = (DocElement) paragraph.children.get(i);
            if (child instanceof TextRun2) {
                this.writeTextRun(parent, paragraph, inTable, paragraphElement, context, (TextRun2) child);
                if (((TextRun2) child).text.split("\n").length > 1) {
                    break; // the runs after it were written with its last line
                }
            } else if (child instanceof ContainerElement) {
                this.writeShape(paragraphElement, (ContainerElement) child, context, inTable, paragraph);
            }
        }

        // The break is a paragraph of its own after this one, holding a single page-type br; this
        // mirrors how read attaches a page break to the paragraph before the one that contained
        // it.
        if (paragraph.pageBreak) {
            backgroundElement = parent.addElement("w:p");
            propertiesElement = backgroundElement.addElement("w:pPr");
            propertiesElement.addElement("w:windowControl");
            Element justification = propertiesElement.addElement("w:jc");
            justification.addAttribute("w:val", "left");
            Element breakRun = backgroundElement.addElement("w:r");
            Element breakElement = breakRun.addElement("w:br");
            breakElement.addAttribute("w:type", "page");
        }

    }

    /**
     * Writes one run and splits its text on line feeds: the first line goes into the current
     * paragraph, and each further line goes into a new paragraph written after it. A hyperlinked
     * run is wrapped in w:hyperlink with a fresh relationship.
     */
    private void writeTextRun(Element parent, Paragraph2 currentParagraph, boolean inTable, Element content, Map context, TextRun2 run) {
        String text = run.text;

        String[] lines = (String[]) null;
        // split drops trailing empty strings, so the text a followed by a line feed yields one
        // line and no extra paragraph, and text made only of line feeds yields no lines, leaving
        // an empty first line.
        if (text.indexOf("\n") >= 0) {
            lines = text.split("\n");
            text = lines.length > 0 ? lines[0] : "";
        }

        Element runParent;
        if (run.href.length() > 0) {
            Element hyperlinkElement = content.addElement("w:hyperlink");
            String relId = this.addHyperlinkRel(context, run.href);
            hyperlinkElement.addAttribute("r:id", relId);
            if (run.tooltip.length() > 0) {
                hyperlinkElement.addAttribute("w:tooltip", run.tooltip);
            }

            runParent = hyperlinkElement.addElement("w:r");
        } else {
            runParent = content.addElement("w:r");
        }

        Element runProperties = runParent.addElement("w:rPr");
        Font font = run.font;
        Element fontElement = runProperties.addElement("w:rFonts");
        // The font name is written for both ascii and eastAsia, with the hint set to eastAsia.
        fontElement.addAttribute("w:ascii", font.getName());
        fontElement.addAttribute("w:eastAsia", font.getName());
        fontElement.addAttribute("w:hint", "eastAsia");
        Element sizeElement = runProperties.addElement("w:sz");
        // The font size goes back to half-points, so 14 becomes "21".
        sizeElement.addAttribute("w:val", String.valueOf(Math.round(font.getSize() * 1.5D)));
        sizeElement = runProperties.addElement("w:szCs");
        // szCs repeats the size for complex script text, and rounding turns a size of 10.5 into
        // 16.
        sizeElement.addAttribute("w:val", String.valueOf(Math.round(font.getSize() * 1.5D)));
        if (font.isBold()) {
            runProperties.addElement("w:b");
        }

        if (font.isItalic()) {
            runProperties.addElement("w:i");
        }

        Element underlineElement;
        if (run.underline) {
            underlineElement = runProperties.addElement("w:u");
            underlineElement.addAttribute("w:val", "single");
        }

        if (run.shadow) {
            runProperties.addElement("w:shadow");
        }

        if (run.strikethrough) {
            runProperties.addElement("w:strike");
        }

        if (run.stress) {
            // Stress is written as emphasis marks with dots.
            underlineElement = runProperties.addElement("w:em");
            underlineElement.addAttribute("w:val", "dot");
        }

        if (run.backColor != null) {
            Element shadingElement = runProperties.addElement("w:shd");
            shadingElement.addAttribute("w:fill", ColorUtil.toHex(run.backColor, false).substring(1));
        }

        if (run.fontColor != null) {
            Element colorElement = runProperties.addElement("w:color");
            colorElement.addAttribute("w:val", ColorUtil.toHex(run.fontColor, false).substring(1));
        }

        // Page fields are detected case-insensitively anywhere in the text. Without them the text
        // is one w:t with spaces preserved and each tab replaced by four spaces.
        String lowerText = text.toLowerCase();
        int partIndex;
        Element textElement;
        String partText;
        if (lowerText.indexOf("#pageno#") < 0 && lowerText.indexOf("#pagecount#") < 0) {
            textElement = runParent.addElement("w:t");
            textElement.addAttribute("xml:space", "preserve");
            partText = text;
            if (text.indexOf("\t") >= 0) {
                partText = StringUtil.replace(text, "\t", "    ");
            }

            textElement.setText(partText);
        } else {
            // odd parts between '#' are field names, even parts are literal text
            String[] parts = text.split("#");

            // Page #pageno# of #pagecount# splits into Page, pageno, of and pagecount, so literals
            // sit at even positions and the PAGE and NUMPAGES fields at odd ones. Any other odd
            // part goes to XmlUtils.formatPageText with the document and is written as text.
            for (partIndex = 0; partIndex < parts.length; ++partIndex) {
                if (partIndex % 2 == 0) {
                    textElement = runParent.addElement("w:t");
                    textElement.addAttribute("xml:space", "preserve");
                    partText = parts[partIndex];
                    if (partText.indexOf("\t") >= 0) {
                        partText = StringUtil.replace(partText, "\t", "    ");
                    }

                    textElement.setText(partText);
                } else if (parts[partIndex].equalsIgnoreCase("pageno")) {
                    textElement = runParent.addElement("w:fldChar");
                    textElement.addAttribute("w:fldCharType", "begin");
                    textElement = runParent.addElement("w:instrText");
                    textElement.setText("PAGE");
                    textElement = runParent.addElement("w:fldChar");
                    textElement.addAttribute("w:fldCharType", "end");
                } else if (parts[partIndex].equalsIgnoreCase("pagecount")) {
                    textElement = runParent.addElement("w:fldChar");
                    textElement.addAttribute("w:fldCharType", "begin");
                    textElement = runParent.addElement("w:instrText");
                    textElement.setText("NUMPAGES");
                    textElement = runParent.addElement("w:fldChar");
                    textElement.addAttribute("w:fldCharType", "end");
                } else {
                    textElement = runParent.addElement("w:t");
                    textElement.addAttribute("xml:space", "preserve");
                    partText = parts[partIndex];
                    textElement.setText(XmlUtils.formatPageText(partText, currentParagraph.document));
                }
            }
        }

        if (lines != null) {
            // each further line becomes its own paragraph
            for (partIndex = 1; partIndex < lines.length; ++partIndex) {
                // Each further line becomes a paragraph cloned from the current one. It holds a
                // clone of this run with only that line's text, the last one also the paragraph's
                // runs after this run, and is written after the current paragraph.
                Paragraph2 newParagraph = (Paragraph2) currentParagraph.clone();
                TextRun2 newRun = (TextRun2) run.clone();
                newRun.text = lines[partIndex];
                newParagraph.children.add(newRun);
                // For text a, b and c on separate lines, a is written here, followed by two new
                // paragraphs, b and then c. Only c receives the runs that followed this one, and
                // only when this run is one of the paragraph's children rather than a leading
                // item.
                if (partIndex == lines.length - 1 && currentParagraph.children.indexOf(run) >= 0) {
                    newParagraph.children.addAll(currentParagraph.children.subList(currentParagraph.children.indexOf(run) + 1, currentParagraph.children.size()));
                }
                this.writeParagraph(parent, newParagraph, context, inTable);
            }
        }

    }

}
