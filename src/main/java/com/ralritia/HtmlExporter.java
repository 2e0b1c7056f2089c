/*
 * Converts a document model into an HTML page that copies its layout. Paragraphs become div blocks
 * holding styled spans, and blocks, tables, images and form controls become elements whose style
 * carries padding, size, borders and an optional absolute position. writeHtml and toHtmlFragment
 * write the page head and then walk paragraphs and blocks. writeParagraph and writeElement call
 * each other recursively, writeElement hands tables and controls to writeTable and
 * writeFormControl, and buildStyleAttr builds the style attribute they all share. In VML mode,
 * plain blocks become v:shape elements whose path comes from the block's shape, computed against
 * the shared scratch graphics.
 */
package com.ralritia;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
   Class for exporting HTML text with absolute positioned layout using DIV and SPAN.
*/
public class HtmlExporter {
  /**
     The getScratchGraphics() method retrieves the shared graphics
     instance which is used to compute element shapes.
     
     @return Graphics2D scratch graphics instance
  */
  private static Graphics2D getScratchGraphics() {
    // Returns the shared static field itself; writeElement uses it only to get a block's shape for
    // the VML path.
    return GraphicsSetup.graphics;
  }

  /**
     The writeHtml() method writes the provided XDoc document as HTML document to the indicated output stream.
  */
  public static void writeHtml(XDoc doc, OutputStream os, boolean writeVml) throws Exception {
    // Encodes as UTF-8 to match the charset declared in the meta tag below. Closing this writer at
    // the end also closes os.
    PrintWriter wr = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));

      // The VML namespace is declared only when plain blocks will be written as v:shape elements.
      if (writeVml) {
        wr.println("<html xmlns:v=\"urn:schemas-microsoft-com:vml\">");
      } else {
        wr.println("<html>");
      }
      wr.println("<head>");
      // The title meta value, or the given fallback, is escaped because it is placed inside
      // element text.
      wr.println("<title>" + htmlEncode(doc.getMeta("title", "HG XDOC")) + "</title>");
      wr.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">"); 
      wr.println("<meta name=\"Generator\" content=\"HG XDOC 8.0.6\">");
      wr.println("<meta name=\"DateTime\" content=\"" + com.hg.util.DateFormats.now() + "\">");
      wr.println("<style>");
      // inline-block lets spans take the width and height that buildStyleAttr sets, and
      // overflow:hidden clips their content to that box.
      wr.println("span {display:inline-block;overflow:hidden;}");
      wr.println("div {overflow:hidden;}");
      if (writeVml) {
          // VML behavior bindings
          wr.println("v\\:* { behavior: url(#default#VML);}");
          wr.println("o\\:* { behavior: url(#default#VML);}");
      }      
      wr.println("</style>");
      wr.println("</head>");
      // The page background comes from the fill color of the document's background rectangle.
      wr.println("<body style=\"background-color:" + com.hg.util.ColorUtil.toHex(doc.backRect.fillColor, false) + ";\">");
      // All content sits inside one form, so submit buttons from writeFormControl have a form to
      // submit.
      wr.println("<form>");

     wr.flush();

    // render paragraphs

    for (int i = 0; i < doc.paraList.size(); i++) {
      // Paragraphs are written in normal flow, in list order.
      writeParagraph(wr, (Paragraph2) doc.paraList.get(i), writeVml);
    }

    // position floating elements

    for (int i = 0; i < doc.shapeList.size(); i++) {
      // Floating shapes are written after all paragraphs with positioned=true, so they get
      // absolute left and top values instead of flow positions. Every entry must be a
      // ContainerElement.
      ContainerElement ic = (ContainerElement) doc.shapeList.get(i);
      writeElement(wr, ic, true, writeVml);
    }

    wr.println("</form>");
    wr.println("</body>");
    wr.println("</html>");
    wr.flush();
    wr.close();
    // PrintWriter swallows IOExceptions, so checkError is the only signal that a write failed.
    // Checking after close also catches a failure during the final flush.
    if (wr.checkError()) {
      throw new java.io.IOException("HTML output could not be written");
    }
  }

  /**
   * Writes one paragraph as a div. Alignment, indent and background are added only when they
   * differ from the defaults. Leading items come first, then children, and nested elements are
   * written in flow.
   */
  private static void writeParagraph(PrintWriter wr, Paragraph2 p, boolean writeVml) {
    wr.print("<div style=\"");

    // "left" is the default and is left out; align must not be null here.
    if (!p.align.equals("left")) {
      wr.print("text-align:" + htmlEncode(p.align) + ";");
    }

    if (p.indent != 0) {
      wr.print("margin-left:" + p.indent + "px;");
    }

    if (p.backColor != null) {
      wr.print("background-color:" + com.hg.util.ColorUtil.toHex(p.backColor, false));
    }

    wr.print("\">");

    // Only levels 1 to 6 map to HTML heading tags. Other levels write the content without a
    // heading, and the same test at the close keeps the tags paired.
    if (p.headingLevel > 0 && p.headingLevel < 7) {
      wr.print("<h" + p.headingLevel + ">");
    }

    // output leading tokens as inline elements if any

    if (p.toString().length() > 0) {
      // Leading items are written only when the paragraph's string form is non-empty. Each item is
      // either a TextRun2 or is cast to ContainerElement.
      ArrayList items = p.getLeadingItems();

      for (int i = 0; i < items.size(); i++) {
        if (items.get(i) instanceof TextRun2) {
          writeTextRun(wr, (TextRun2) items.get(i));
        }
        else {
          writeElement(wr, (ContainerElement) items.get(i), false, writeVml);
        }
      }
    }

    for (int i = 0; i < p.children.size(); i++) {
      if (p.children.get(i) instanceof TextRun2) {
        writeTextRun(wr, (TextRun2) p.children.get(i));
      }
      else {
        writeElement(wr, (ContainerElement) p.children.get(i), false, writeVml);
      }
    }

    if (p.headingLevel > 0 && p.headingLevel < 7) {
      wr.print("</h" + p.headingLevel + ">");
    }

    wr.println("</div>");
  }

  /**
   * Returns the complete attribute, quotes included. Example: an unpositioned block whose scaled
   * width and height are 100 and 50 gets position:relative;width:101px;height:51px; plus padding
   * and any border or fill.
   */
  private static String buildStyleAttr(Block cc, boolean positioned, boolean forVml) {
     // construct appropriate style attribute for container element

     StringBuffer sb = new StringBuffer("style=\"padding:" + cc.document.intScale(cc.padding) + "px;");
     boolean inTable = (cc instanceof Table2);

      // collapse adjacent borders for tables
      if (inTable) {
          sb.append("border-collapse:collapse;");
      }

    if (positioned) {
      sb.append("position:absolute;");

      // "bottom" places the block behind flow content with z-index -1; any other value puts it
      // above with 1.
      if (cc.zPosition.equals("bottom")) {
        sb.append("z-index:-1;");
      }
      else {
        sb.append("z-index:1;");
      }

      // Left and top move one pixel up and left while width and height grow by one. A block scaled
      // to x=10 and width 100 therefore spans pixels 9 to 110.
      sb.append("left:" + (cc.document.intScale(cc.x) - 1) + "px;");
      sb.append("top:" + (cc.document.intScale(cc.y) - 1) + "px;");
    }
    else {
      // the nested blocks, written absolutely positioned, are placed within this element
      sb.append("position:relative;");
      // Only "top" and "center" produce vertical-align; null or any other value keeps the browser
      // default.
      if (cc.valign != null) {
        if (cc.valign.equals("top")) {
          sb.append("vertical-align:top;");
        }
        else if (cc.valign.equals("center")) {
          sb.append("vertical-align:middle;");
        }
      }
    }

    if (cc.layoutFlow.equals("v")) { // vertical direction
      sb.append("layout-flow:vertical-ideographic;");
    }

    sb.append("width:" + (cc.document.intScale(cc.width) + 1) + "px;");
    sb.append("height:" + (cc.document.intScale(cc.height) + 1) + "px;");

    // no border and background attributes for vml shapes
    if (!forVml || cc instanceof TableCell2) {
      // In VML mode, stroke and fill are written as v:shape attributes in writeElement instead.
      // Table cells are the exception: they stay td elements and keep CSS borders.
      if (cc.strokeColor != null) {

        // when only some sides are bordered, clear all widths and set the marked sides

        int bwv = (int) Math.round(cc.document.scale * cc.strokeWidth);

        // border is a comma list of flags for left, top, right and bottom, where "1" marks a
        // bordered side. For example, "1,0,1" clears all widths and then sets left and right, and
        // bottom stays 0 because the fourth token is missing. bwv is round(scale*strokeWidth), so
        // scale 1.5 and width 1 give 2.
        if (cc.border != null && cc.border.length() > 0 && (!(cc.border.equals("1,1,1,1")))) {
          sb.append("border-width:0;");

          String[] toks = cc.border.split(",");

          if (toks[0].equals("1")) {
            sb.append("border-left-width:" + bwv + "px;");
          }

          if (toks.length > 1 && toks[1].equals("1")) {
            sb.append("border-top-width:" + bwv + "px;");
          }

          if (toks.length > 2 && toks[2].equals("1")) {
            sb.append("border-right-width:" + bwv + "px;");
          }

          if (toks.length > 3 && toks[3].equals("1")) {
            sb.append("border-bottom-width:" + bwv + "px;");
          }
        }
        else {
            sb.append("border-width:" + bwv + "px;");
        }

        // "0" means solid; every other dash style shows as dotted. dashStyle must not be null when
        // a stroke color is set.
        if (cc.dashStyle.equals("0")) {
          sb.append("border-style:solid;");
        }
        else {
          sb.append("border-style:dotted;");
        }

        sb.append("border-color:" + com.hg.util.ColorUtil.toHex(cc.strokeColor, false) + ";");
      }

      if (cc.fillColor != null) {
        sb.append("background-color:" + com.hg.util.ColorUtil.toHex(cc.fillColor, false) + ";");
      }
    }

    sb.append("\"");

    return sb.toString();
  }

    /**
     * Builds the table grid from the comma lists rowHeights and colWidths. Each cell is placed at
     * its row and col, spans are honored, and empty td placeholders fill grid positions nothing
     * occupies.
     */
    private static void writeTable(PrintWriter wr, Table2 tab, boolean positioned, boolean forVml) {

    wr.print("<table cellspacing=0 cellpadding=0 ");
    wr.print(buildStyleAttr(tab, positioned, forVml));
    wr.print(">");

    // use the specified row heights and column widths for layout

    String[] sProws = tab.rowHeights.split(",");
    String[] sPcols = tab.colWidths.split(",");

    int[] rowHeights = new int[sProws.length];
    int[] colWidths = new int[sPcols.length];

    for (int i = 0; i < rowHeights.length; i++) {
      // Each entry is parsed by NumberUtil.toInt, with 20 for rows or 60 for columns passed as the
      // second argument.
      rowHeights[i] = com.hg.util.NumberUtil.toInt(sProws[i], 20);
    }

    for (int i = 0; i < colWidths.length; i++) {
      colWidths[i] = com.hg.util.NumberUtil.toInt(sPcols[i], 60);
    }

    // map cells to their grid position

    TableCell2[][] ccs = new TableCell2[rowHeights.length][colWidths.length];

    for (int i = 0; i < tab.children.size(); i++) {
      TableCell2 tc = (TableCell2) tab.children.get(i);

      // Cells outside the grid are skipped. When two cells share a position, the later one
      // replaces the earlier.
      if (!(tc.row < rowHeights.length && tc.col < colWidths.length)) { // outside the grid
        continue;
      }

      ccs[tc.row][tc.col] = tc;
    }

    // grid positions covered by a spanning cell get no cell of their own
    boolean[][] covered = new boolean[rowHeights.length][colWidths.length];
    // Marks every position inside a span except the span's own origin, clipped to the grid, and
    // treats spans below 1 as 1. Example: a cell at (0,0) with colSpan 2 marks (0,1), so row 0
    // writes that cell and no placeholder for column 1.
    for (int i = 0; i < tab.children.size(); i++) {
      TableCell2 tc = (TableCell2) tab.children.get(i);
      for (int r = tc.row; r < Math.min(rowHeights.length, tc.row + Math.max(1, tc.rowSpan)); r++) {
        for (int c = tc.col; c < Math.min(colWidths.length, tc.col + Math.max(1, tc.colSpan)); c++) {
          covered[r][c] = r != tc.row || c != tc.col;
        }
      }
    }

    for (int i = 0; i < rowHeights.length; i++) {
      wr.print("<tr>");

      for (int j = 0; j < colWidths.length; j++) {
        if (ccs[i][j] != null) {
          TableCell2 tc = ccs[i][j];

        // Grid sizes over the spanned rows and columns overwrite the cell's own width and
        // height before it is written. buildStyleAttr then uses them, and the change stays on the
        // cell object after export.
        tc.width = 0;
        // Example: with colWidths 60,80,40, a cell at column 1 with colSpan 2 gets width 120.
        // These are unscaled units; buildStyleAttr scales them.
        for (int c = j; c < Math.min(colWidths.length, j + Math.max(1, tc.colSpan)); c++)
          tc.width += colWidths[c];
        tc.height = 0;
        for (int r = i; r < Math.min(rowHeights.length, i + Math.max(1, tc.rowSpan)); r++)
          tc.height += rowHeights[r];

        // Cells are written unpositioned so they flow within their row.
        writeElement(wr, tc, false, forVml);
        }
        else if (!covered[i][j]) {
          // An empty td keeps later columns aligned where no cell starts and no span covers the
          // position.
          wr.print("<td></td>"); // placeholder
        }
      }

      wr.print("</tr>");
    }

    wr.print("</table>");
  }

  /**
   * Maps controlType to an HTML control, each styled by buildStyleAttr. Unknown types become an
   * input of that type.
   */
  private static void writeFormControl(PrintWriter wr, ControlElement fc, boolean positioned, boolean forVml) {
    String fctype = fc.controlType;

    // render as form control

    if (fctype.equals("button")) {
      // The href lines are the address, target and method the button submits the form to. The
      // address's parameters also go as hidden fields, since a GET submission drops them.
      String[] link = (fc.href + "\n\n").split("\n", -1);
      // Example: "send.jsp?a=1&b=x%20y\n_blank\npost" produces hidden fields a=1 and b="x y", then
      // formaction, formtarget _blank and formmethod post. Appending "\n\n" and using split limit
      // -1 guarantees that link[1] and link[2] exist, empty when not given.
      String[] query = link[0].indexOf('?') >= 0 ? link[0].substring(link[0].indexOf('?') + 1).split("&") : new String[0];
      for (int i = 0; i < query.length; i++) {
        // The appended "=" guarantees kv[1] exists, so a parameter written without a value gets an
        // empty value.
        String[] kv = (query[i] + "=").split("=", -1);
        wr.print("<input type=\"hidden\" name=\"" + htmlEncode(decodeParam(kv[0])) + "\" value=\"" + htmlEncode(decodeParam(kv[1])) + "\">");
      }
      // The form* attributes are written only when an address is given. Otherwise the button
      // submits to the form's own defaults.
      wr.print("<input name=\"" + htmlEncode(fc.id) + "\"  type=\"submit\" value=\"" + htmlEncode(fc.value) + "\" "
          + (link[0].length() > 0 ? "formaction=\"" + htmlEncode(link[0]) + "\" formtarget=\"" + htmlEncode(link[1]) + "\" formmethod=\"" + htmlEncode(link[2]) + "\" " : "")
          + buildStyleAttr(fc, positioned, forVml) + ">");
    }
    else if (fctype.equals("image") || fctype.equals("file")) {
      // The "image" type is also written as a file upload input.
      wr.print("<input name=\"" + htmlEncode(fc.id) + "\" type=\"file\" " + buildStyleAttr(fc, positioned, forVml) + ">");
    }
    else if (fctype.equals("textarea")) {
      wr.print("<textarea name=\"" + htmlEncode(fc.id) + "\" " + buildStyleAttr(fc, positioned, forVml) + ">" + htmlEncode(fc.value));
      wr.print("</textarea>");
    }
    else if (fctype.equals("combo") || fctype.equals("select") || fctype.equals("list")) {
      // "list" adds multiple so several entries can be selected; "combo" and "select" allow one.
      wr.print("<select name=\"" + htmlEncode(fc.id) + "\" " + buildStyleAttr(fc, positioned, forVml) + (fctype.equals("list") ? " multiple=true " : "") + ">");

      // Each options line is "value,label" and is split only at the first comma, so "1,Yes,
      // please" gives value 1 and label "Yes, please". A line without a comma serves as both value
      // and label. An empty options string yields one empty option.
      String[] opts = fc.options.split("\n");
      String[][] selopts = new String[opts.length][2];

      for (int i = 0; i < opts.length; i++) {
        if (opts[i].indexOf(",") >= 0) {
          selopts[i][0] = opts[i].substring(0, opts[i].indexOf(","));
          selopts[i][1] = opts[i].substring(opts[i].indexOf(",") + 1);
        }
        else {
          selopts[i][0] = opts[i];
          selopts[i][1] = opts[i];
        }
      }

      for (int i = 0; i < selopts.length; i++) {
        wr.print("<option value=\"" + htmlEncode(selopts[i][0]) + "\">" + htmlEncode(selopts[i][1]) + "</option>");
      }

      wr.print("</select>");
    }
    else if (fctype.equals("radio") || fctype.equals("check")) {
      String[] opts = fc.options.split("\n");
      String[][] selopts = new String[opts.length][2];

      for (int i = 0; i < opts.length; i++) {
        if (opts[i].indexOf(",") >= 0) {
          selopts[i][0] = opts[i].substring(0, opts[i].indexOf(","));
          selopts[i][1] = opts[i].substring(opts[i].indexOf(",") + 1);
        }
        else {
          selopts[i][0] = opts[i];
          selopts[i][1] = opts[i];
        }
      }

      if (fctype.equals("check")) {
        // "check" becomes HTML's checkbox type; "radio" is already a valid input type.
        fctype = "checkbox";
      }

      // One span holds the style for the whole group. Every input shares fc.id as its name, which
      // groups radio buttons together.
      wr.print("<span " + buildStyleAttr(fc, positioned, forVml) + ">");
      for (int i = 0; i < selopts.length; i++) {
        wr.print("<input name=\"" + htmlEncode(fc.id) + "\" type=\"" + fctype + "\" value=\"" + htmlEncode(selopts[i][0]) + "\">" + htmlEncode(selopts[i][1]));
      }
      wr.print("</span>");
    }
    else {
      wr.print("<input name=\"" + htmlEncode(fc.id) + "\" type=\"" + htmlEncode(fctype) + "\" value=\"" + htmlEncode(fc.value) + "\" " + buildStyleAttr(fc, positioned, forVml) + ">");
    }

  }

  /**
   * Decodes percent escapes, and '+' as a space, as UTF-8. Malformed text such as "%zz" makes the
   * decoder throw, and the raw string is returned instead.
   */
  private static String decodeParam(String s) {
    try {
      return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e) {
      return s;
    }
  }

  /**
   * Escapes the five markup characters so text can sit in element content or in quoted attributes;
   * "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". Null returns null, which string concatenation
   * prints as "null".
   */
  private static String htmlEncode(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Rules, tables and controls are handled and return early; anything else must be a Block. The
   * opening tag is a td with spans, an img, or a span or v:shape optionally wrapped in a link.
   * Children follow, with paragraphs in flow and nested blocks absolutely positioned.
   */
  private static void writeElement(PrintWriter wr, ContainerElement element, boolean positioned, boolean forVml) {
    // horizontal rule
    if (element instanceof HorizontalRule) {
      wr.print("<hr>");
      return;
    }

    if (element instanceof Table2) {
      writeTable(wr, (Table2) element, positioned, forVml);
      return;
    }

    if (element instanceof ControlElement) {
      writeFormControl(wr, (ControlElement) element, positioned, forVml);
      return;
    }

    Block cc = (Block) element;

    if (cc instanceof TableCell2) {
      TableCell2 tc = (TableCell2) cc;

      wr.print("<td ");
      if (tc.colSpan > 1) {
        // Spans of 1 or less write no attribute.
        wr.print(" colspan=" + tc.colSpan + " ");
      }
      if (tc.rowSpan > 1) {
        wr.print(" rowspan=" + tc.rowSpan + " ");
      }
      wr.print(buildStyleAttr(cc, positioned, forVml));
    }
    else if (cc instanceof ImageBox) {
      ImageBox iimg = (ImageBox) cc;

      if (iimg.src.length() > 0) {
        // The 7-character "BASE64:" prefix is stripped and the rest is used as a PNG data URI.
        if (iimg.src.startsWith("BASE64:")) {
          // assume png image data
          wr.print("<img src=\"data:image/png;base64," + htmlEncode(iimg.src.substring(7)) + "\" ");
        }
        else {
          wr.print("<img src=\"" + htmlEncode(iimg.src) + "\" ");
        }
      }
      else {
        wr.print("<img ");
      }

      wr.print(buildStyleAttr(cc, positioned, forVml));
    }
    else {
      if (cc.href.length() > 0 && cc.href.length() > 0) {
        // The first href line is the address and the optional second line is the target.
        String[] sarr = cc.href.split("\n");

        wr.print("<a href=\"" + htmlEncode(sarr[0]) + "\"");

        if (sarr.length > 1) {
          wr.print(" target=\"" + htmlEncode(sarr[1]) + "\"");
        }

        wr.print(">");
      }

      if (forVml) {
          // vml
          wr.print("<v:shape coordsize=\"" + (cc.document.intScale(cc.width) + 1) + "," + (cc.document.intScale(cc.height) + 1) + "\" path=\"");
          Shape shp = cc.getShape(getScratchGraphics());
          // The shape is scaled to document scale so that its path uses the same pixel space as
          // coordsize; at scale 1 it is used as is.
          if (cc.document.scale != 1.0) {
              AffineTransform trScale = new AffineTransform();
              trScale.scale(cc.document.scale, cc.document.scale);
              shp = trScale.createTransformedShape(shp);
          }
          wr.print(GraphicsSetup.toPath(shp));
          wr.println("\" ");
      }
      else {
          wr.print("<span ");
      }
      wr.print(buildStyleAttr(cc, positioned, forVml));
      if (forVml) {
          if (cc.strokeColor != null) {
              wr.print(" strokecolor=\"" + com.hg.util.ColorUtil.toHex(cc.strokeColor, false) + "\" ");
          }
          if (cc.fillColor != null) {
              wr.print(" fillcolor=\"" + com.hg.util.ColorUtil.toHex(cc.fillColor, false) + "\" ");
          }
          // strokeweight uses the same rounding as the CSS border width in buildStyleAttr.
          int strokeweight = (int) Math.round(cc.document.scale * cc.strokeWidth);
          wr.print(" strokeweight=" + strokeweight + " ");
      }
    }

    // Closes whichever opening tag the branches above started.
    wr.print(">");

    for (int i = 0; i < cc.children.size(); i++) {
      DocElement dc = (DocElement) cc.children.get(i);

      if (dc instanceof Paragraph2) {
        writeParagraph(wr, (Paragraph2) dc, forVml);
      }
      else if (dc instanceof Block) {
        // Nested blocks are always positioned absolutely, so their offsets are relative to this
        // block, which is itself relative or absolute. Children that are neither paragraphs nor
        // blocks are skipped.
        writeElement(wr, (Block) dc, true, forVml);
      }
    }

    if (cc instanceof TableCell2) {
      wr.print("</td>");
    } else if (cc instanceof ImageBox) {
        // img takes no end tag
    } else if (forVml) {
        wr.println("</v:shape>");
    } else {
        wr.println("</span>");
    }

    // Only plain blocks opened a link above, so only they close one here, under the same href
    // test.
    if (cc.href.length() > 0 && !(cc instanceof TableCell2) && !(cc instanceof ImageBox)) {
      wr.println("</a>");
    }
  }

  /**
   * Writes one span per run with font, decoration and colors. An empty run writes a non-breaking
   * space instead.
   */
  private static void writeTextRun(PrintWriter wr, TextRun2 tr) {
    if (tr.text.length() > 0) {
      StringBuffer sb = new StringBuffer("<span style=\"");

      if (tr.valign != null) {
        if (tr.valign.equals("top")) {
          sb.append("vertical-align:top;");
        }
        else if (tr.valign.equals("center")) {
          sb.append("vertical-align:middle;");
        }
      }

      sb.append("font-family:" + htmlEncode(tr.font.getName()) + ";");
      // Font size goes through intScale like every other length.
      sb.append("font-size:" + tr.document.intScale(tr.font.getSize()) + "px;");

      if (tr.font.isBold()) {
        sb.append("font-weight:bold;");
      }

      if (tr.font.isItalic()) {
        sb.append("font-style:italic;");
      }

      // Underline takes precedence, so a run with both underline and strikethrough shows only the
      // underline.
      if (tr.underline) {
        sb.append("text-decoration:underline;");
      }
      else if (tr.strikethrough) {
        sb.append("text-decoration:line-through;");
      }

      if (tr.fontColor != null) {
        sb.append("color:" + com.hg.util.ColorUtil.toHex(tr.fontColor, false) + ";");
      }

      if (tr.backColor != null) {
        sb.append("background-color:" + com.hg.util.ColorUtil.toHex(tr.backColor, false) + ";");
      }

      sb.append("\">");

      // The link sits inside the span so that the span's font and color style apply to the linked
      // text.
      if (tr.href.length() > 0) {
        String[] sarr = tr.href.split("\n");

        sb.append("<a href=\"" + htmlEncode(sarr[0]) + "\"");

        if (sarr.length > 1) {
          sb.append(" target=\"" + htmlEncode(sarr[1]) + "\"");
        }

        sb.append(">");
      }

      sb.append(htmlEncode(tr.text));

      if (tr.href.length() > 0) {
        sb.append("</a>");
      }

      sb.append("</span>");

      wr.print(sb.toString());
    }
    else {
      wr.print("&nbsp;");
    }
  }

  /**
     The toHtmlFragment() method returns an HTML document containing the children of the
     block "container", with nested blocks absolutely positioned.

     @return HTML document text
  */
  public static String toHtmlFragment(Block container) {
    // Writes a page for one container's children, using the same paragraph and element writers as
    // writeHtml. It uses a fixed title and writes no form, no VML and no background, and returns
    // the text instead of writing it to a stream.
    StringWriter sw = new StringWriter();
    PrintWriter wr = new PrintWriter(sw);
      wr.println("<html>");
      wr.println("<head>");
      wr.println("<title>HG XDOC</title>");
      wr.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
      wr.println("<meta name=\"Generator\" content=\"HG XDOC 8.0.6\">");
      wr.println("<meta name=\"DateTime\" content=\"" + com.hg.util.DateFormats.now() + "\">");
      wr.println("</head>");
      wr.println("<body>");

    wr.flush();

    for (int i = 0; i < container.children.size(); i++) {
      DocElement dc = (DocElement) container.children.get(i);

      if (dc instanceof Paragraph2) {
        writeParagraph(wr, (Paragraph2) dc, false);
      }
      else if (dc instanceof Block) {
        // Block children are absolutely positioned at their own coordinates.
        writeElement(wr, (Block) dc, true, false);
      }
    }

    wr.println("</body>");
    wr.println("</html>");
    wr.flush();
    wr.close();

    // StringWriter keeps its content after close, so the text can still be read here.
    return sw.toString();
  }

}
