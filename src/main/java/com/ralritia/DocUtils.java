/*
 * Static helpers for the document designer. They build the reference strings for variables,
 * attributes, parameters and styles: a short $-form when the designer is in simple-reference mode,
 * a function-call form otherwise, and optionally wrapped in {% %}. Other helpers pick files
 * through a local or server chooser, read and write the path of the active path or image element,
 * and turn file: URLs or newline-separated lists into paths. Loading the class creates the .xdoc
 * folder and its autosave subfolder under the user's home, and lastDir is shared across chooseFile
 * calls.
 */
package com.ralritia;

import com.hg.swing.ExtensionFilter;
import com.hg.swing.ImagePreview;
import com.hg.util.FileOutput;
import com.hg.util.HgException;
import com.hg.sql.SqlNames;
import com.hg.util.SysMgr;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class DocUtils {
    /**
     * Last path picked in the local chooser; chooseFile starts there when no initial directory is
     * given. It holds the picked file's full path, not only its folder.
     */
    private static String lastDir = "";
    /**
     * appDir is the normalized user home path followed by .xdoc; when user.home is unset, the
     * empty default is normalized instead.
     */
    private static String appDir = FileOutput.normalizePath(SysMgr.getProperty("user.home", "")) + ".xdoc";
    static {
        // Creates appDir and appDir/autosave when they are absent; any exception is swallowed so
        // that loading the class still succeeds.
        try {
            if (!new File(appDir).exists()) new File(appDir).mkdirs();
            if (!new File(appDir + "/autosave").exists()) new File(appDir + "/autosave").mkdirs();
        } catch (Exception e) {}
    }

    // Builds $domain.name in simple mode when name is an identifier, otherwise v(domain,name)
    public static String buildVarRef(DocDesigner frame, String domain, String name, boolean wrapper) {
        // With simple refs on, domain emp and name age give $emp.age, or {%$emp.age%} when wrapper
        // is true. A name such as order id, which has a space, falls back to v(...) with both
        // parts passed through SqlNames.quote.
        return (wrapper ? "{%" : "") + (frame.isSimpleRef() && isIdentifier(name) ? 
            "$" + domain + "." + name : 
            "v(" + SqlNames.quote(domain) + "," + SqlNames.quote(name) + ")") + 
            (wrapper ? "%}" : "");
    }

    /**
     * True when every character is a letter, digit or underscore, with letters taken in the
     * Unicode sense; an empty string returns true.
     */
    private static boolean isIdentifier(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!(Character.isLetterOrDigit(s.charAt(i))) && s.charAt(i) != '_') {
                return false;
            }
        }
        return true;
    }

    public static String buildAttrRef(DocDesigner frame, String domain, String name, boolean wrapper) {
        // Unlike buildVarRef, simple mode here does not check the name, so $a.domain.name is
        // produced whatever characters the name holds.
        return (wrapper ? "{%" : "") + (frame.isSimpleRef() ? "$a." + domain + "." + name :
         "a(" + SqlNames.quote(domain) + "," + SqlNames.quote(name) + ")") + (wrapper ? "%}" : "");
    }

    public static String buildParamRef(DocDesigner frame, String name, boolean wrapper) {
        return (wrapper ? "{%" : "") + (frame.isSimpleRef() ? "$p." + name : "p(" + SqlNames.quote(name) + ")") + 
            (wrapper ? "%}" : "");
    }

    public static String buildStyleRef(DocDesigner frame, String style, boolean paraOrShape, boolean wrapper) {
        // paraOrShape is written as the literal text true or false, for example $s.Title.true in
        // simple mode.
        return (wrapper ? "{%" : "") + (frame.isSimpleRef() ? 
            "$s." + style + "." + paraOrShape : 
            "s(" + SqlNames.quote(style) + "," + paraOrShape + ")") + (wrapper ? "%}" : "");
    }
    
    /**
     * The wrap helpers are the build forms with wrapper set, giving the {% ... %} form.
     */
    public static String wrapVarRef(DocDesigner frame, String domain, String name) {
        return buildVarRef(frame, domain, name, true);
    }

    public static String wrapAttrRef(DocDesigner frame, String domain, String name) {
        return buildAttrRef(frame, domain, name, true);
    }

    public static String wrapParamRef(DocDesigner frame, String name) {
        return buildParamRef(frame, name, true);
    }

    /**
     * Works only in simple-reference mode: letters and digits are kept, upper case is lowered and
     * any other character becomes an underscore, so My Name! becomes my_name_. When the result
     * differs, the user must confirm it, and cancelling throws HgException, so callers treat that
     * exception as an abort. Outside simple mode the name is returned unchanged.
     */
    public static String toSafeName(DocDesigner frame, String name) throws HgException {
        if (frame.isSimpleRef()) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < name.length(); i++) {
                if (Character.isLetterOrDigit(name.charAt(i)) || name.charAt(i) == '_') {
                    if (Character.isUpperCase(name.charAt(i))) {
                        buf.append(Character.toLowerCase(name.charAt(i)));
                    } else {
                        buf.append(name.charAt(i));
                    }
                } else {
                    buf.append("_");
                }
            }
            // Any upper-case letter also makes the result differ, so a name like Age brings up the
            // dialog even though it has no invalid character.
            if (!buf.toString().equals(name)) {
                if (JOptionPane.showConfirmDialog(null, "名称包含无效字符，是否将名称修改为:" + buf.toString(), "提示", 
                    JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                    return buf.toString();
                } else {
                    throw new HgException("error"); // cancel
                }
            }
        }
        return name;
    }

    public static String chooseFile(DocDesigner frame, String[] exts, String initialDir) {
        String fileName = null;
        // The single extension $img is a marker that selects the three image types and adds a
        // preview panel to the local chooser.
        boolean isImage = exts.length == 1 && exts[0].equals("$img");
        if (isImage) exts = new String[] {"jpg", "png", "gif"};
        // With a server connection the remote chooser decides the result and lastDir is left
        // unchanged.
        if (frame.hasServerConnection()) {
            fileName = frame.serverPanel.chooseRemoteFile(exts);
        } else {
            DocFileChooser chooser = new DocFileChooser();
            chooser.setPath(initialDir == null || initialDir.length() == 0 ? lastDir : initialDir);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (isImage) {
                ImagePreview preview = new ImagePreview(chooser);
                chooser.addPropertyChangeListener(preview);
                chooser.setAccessory(preview);
            }
            chooser.setFileFilter(new com.hg.pdfviewer.ExtensionFilter(exts));
            // Cancelling leaves fileName null, and null is then returned.
            if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                fileName = chooser.getPath();
                lastDir = fileName;
            }
        }
        return fileName;
    }

    public static JFileChooser createFileChooser() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "xdoc", "文档"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "zip", "压缩文档"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "swf.zip", "多页压缩swf文档(Flash)"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "docx", "MSWord2007文档"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "pdf", "pdf文档"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "jar", "jar文档"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "epub", "EPUB电子书"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "rtf", "RTF文档"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "xls", "Excel文档"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "ppt", "PPT文档"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "csv", "CSV文本"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "txt", "纯文本"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "htm", "HTML文档"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "mht", "Mht文档"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "swf", "swf文档(Flash)"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter("emf",
                "emf文档(增强型图元文件)"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter("svg",
                "svg文档(可缩放矢量图形)"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter("ps",
                "ps文档(PostScript)"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter("png",
                "png文档"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter("png.zip",
                "多页压缩png文档"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter("gif",
                "gif文档"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter("jpg",
                "jpg文档"));
        fileChooser.addChoosableFileFilter(new ExtensionFilter(
                "xaml", "XAML(SilverLight)"));
        // Extra types from FileTypes.extensions use the bare extension as their description.
        for (int i = 0; i < FileTypes.extensions.length; i++) {
            fileChooser.addChoosableFileFilter(new ExtensionFilter(
                    FileTypes.extensions[i], FileTypes.extensions[i]));
        }
        // setFileFilter also adds the filter, so xdoc ends the list and is selected.
        fileChooser.setFileFilter(new ExtensionFilter("xdoc",
                "文档"));
        return fileChooser;
    }

    public static String getLastDirectory() {
        // Returns appDir, the .xdoc folder created when the class loads.
        return appDir;
    }

    public static String getAutoSaveDir() {
        return appDir + "/autosave";
    }

    protected static String getCurrentPath(DocDesigner frame) {
    	// Path elements keep their outline in the path attribute and image elements keep it in
    	// shape; any other selection, or none, gives an empty string. The selection is cast to
    	// ElementPanel first, so it must be one or null.
    	ElementPanel item = (ElementPanel) frame.getActiveSelection();
    	if (item instanceof PathElement) {
    		return (String) item.model.getAttributeOr("path", "");
		} else if (item instanceof ImgEle) {
			return (String) item.model.getAttributeOr("shape", "");
		}
		return "";
    }

    protected static void setCurrentPath(DocDesigner frame, String s) {
        ElementPanel item = (ElementPanel) frame.getActiveSelection();
    	if (item instanceof PathElement) {
    		item.setProperty("path", s);
		} else if (item instanceof ImgEle) {
			item.setProperty("shape", s);
		}
		// A selection of neither kind still gets the refresh, reactivation and repaint, with no
		// attribute changed.
		frame.refreshCurrent();
		frame.setActiveItem((DocCanvas) item);
		item.repaint();
    }

    public static String urlToPath(URL url) {
    	String path = url.getFile();
    	try {
    		// Decodes percent escapes as UTF-8, keeping plus signs literal. On
    		// failure the undecoded URL path is kept.
    		path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
    	} catch (Exception ex) {}
    	return path;
    }

    /**
     * 文件地址(file:)转为路径，其它地址和路径不变
     */
    public static String toPath(String url) {
        // A file: string that URL rejects, or any failure during conversion, falls through and is
        // returned unchanged.
        if (url.startsWith("file:")) {
            try {
                return urlToPath(new URL(url));
            } catch (Exception ex) {}
        }
        return url;
    }

    public static List parseFileList(String s) {
    	List fileList = new ArrayList();
    	String[] defs = s.split("\n");
		for (int i = 0; i < defs.length; i++) {
			if (defs[i].startsWith("file://")) {
				try {
					defs[i] = urlToPath(new URL(defs[i]));
				} catch (Exception ex) {
				}
			}
			File f = new File(defs[i]);
			// a missing file makes the whole list null
			if (!f.exists()) {
				fileList = null;
				break;
			}
			fileList.add(f);
		}
    	return fileList;
    }
}
