/*
 * Modal editor for a two-level translation table that maps each language name to a map from source
 * string to translated text. The constructor binds `translations` to a clone's map, and the left
 * table lists the language keys in sorted order; each selection change rebuilds the right table
 * from that language's map. Every toolbar action or double-click changes `translations` first and
 * then rebuilds a read-only table model from it. The import action walks the current document and
 * adds keys found in template expressions. `confirm` hands the edited map to the original store
 * and saves it when that store is the shared one.
 */
package com.ralritia;

import com.hg.swing.BaseDialog;
import com.hg.swing.Dialogs;
import com.hg.swing.MapTableModel;
import com.hg.swing.Resource;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * All edits go to a clone of the store. The original receives them only in confirm.
 */
public class TranslationDialog extends BaseDialog {

  /**
   * Each row of its model is a map holding only the key "name", in sorted order; its selection
   * decides which language the string table and all string actions work on.
   */
  private JTable languageTable;
  /**
   * Each row of its model is a map with "name" (the source string) and "value" (its translation)
   * for the selected language.
   */
  private JTable stringTable;
  private TranslationStore original;
  private TranslationStore workingCopy;
  /**
   * The same map object as workingCopy.translations, so each put or remove here changes the
   * working copy directly.
   */
  private HashMap translations;
  /**
   * Used only by importStrings, which reads the document of the editor's current pane.
   */
  private DocDesigner editor;

  public TranslationDialog(DocDesigner ed, TranslationStore td) {
    original = td;
    editor = ed;
    workingCopy = (TranslationStore)td.clone();
    translations = workingCopy.translations;

    //make two panels
    getContentPane().add(createSplitPanel(), BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    setSize(640, 480);
    // The title gets an extra prefix when the store being edited equals the shared store.
    setTitle((td.equals(TranslationStore.shared) ? "公共" : "") + "多语言编辑");
    layoutDialog();
    setModal(true);
  }

  /**
   * 从当前意图中提取存在的字符串
   */
  private void importStrings() {

    // With no language selected the key is "", which normally finds no map, so the import then
    // does nothing and shows no message.
    HashMap m = (HashMap)translations.get(getSelectedLanguage());
    if (m != null) {
      XDoc doc = editor.getCurrentPane().getDocument();
      // The front and back rectangles may be absent; null or empty lists are filtered inside
      // collectFromList.
      if (doc.backRect != null) collectFromElement(m, doc.backRect);
      collectFromList(m, doc.paraList);
      collectFromList(m, doc.shapeList);
      if (doc.frontRect != null) collectFromElement(m, doc.frontRect);
      refreshStrings();
    }
  }

  private void collectFromList(HashMap m, ArrayList l) {
    // Together with the call on e.children, this makes a depth-first walk over every element and
    // all its descendants.
    if (l == null || l.size() <= 0) return;
    for (int i = 0; i < l.size(); i++) {
      collectFromElement(m, (DocElement)l.get(i));
    }
  }

  private void collectFromElement(HashMap m, DocElement e) {
    // Every attribute value is cast to String and scanned, whatever the attribute's name.
    Iterator iter = e.attributes.keySet().iterator();
    while (iter.hasNext()) {
      String key = (String) iter.next();
      String value = (String) e.attributes.get(key);
      collectFromText(m, value);
    }
    collectFromList(m, e.children);
  }

  private void collectFromText(HashMap m, String text) {
    //find all {%doc_trans('...')%} and {%t('...')%} inside this string
    int ix = text.indexOf("{%");
    if (ix >= 0) {
      while(ix >= 0) {
        // Each pass drops everything up to and including "{%", so the text shrinks by at least two
        // characters and the loop ends. Example: "a{%t('Hi')%}b" becomes "t('Hi')%}b", ix1 is 7,
        // expr is "t('Hi')", and substring(3, 5) yields the key "Hi"; the text left is "b" and the
        // loop stops.
        text = text.substring(ix+2);

        int ix1 = text.indexOf("%}");
        // With no closing "%}" (ix1 < 0) the text is left as is and the loop only looks for the
        // next "{%"; an empty "{%%}" (ix1 == 0) just skips the two closing characters.
        if (ix1 > 0) {
          String expr = text.substring(0, ix1).trim();
          if (expr.length() > 0 && expr.endsWith("')")) {
            // The prefix check ignores case, but the key keeps its original case. The numbers 11
            // and 3 are the lengths of "doc_trans('" and "t('", and the final 2 removes the
            // closing "')".
            if (expr.toLowerCase().startsWith("doc_trans('")) {
              // Keys already present keep their translation; only new keys get an empty one.
              if (!m.containsKey(expr.substring(11, expr.length() -2))) {
                m.put(expr.substring(11, expr.length() -2), "");
              }
            }
            else if (expr.toLowerCase().startsWith("t('")) {
              if (!m.containsKey(expr.substring(3, expr.length() -2))) {
                m.put(expr.substring(3, expr.length() -2), "");
              }
            }
          }

          text = text.substring(ix1+2);
        }
        else if (ix1 == 0) {
          text = text.substring(2);
        }
        ix = text.indexOf("{%");
      }
    }
  }

  protected JPanel createSplitPanel() {
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();

    JSplitPane sp = new JSplitPane();
    sp.setOneTouchExpandable(true);
    sp.setDividerLocation(120);
    // The string panel is built before the language panel because building the language panel
    // selects its first row. That selection calls refreshStrings, which needs stringTable to
    // exist.
    sp.setRightComponent(createStringPanel());
    sp.setLeftComponent(createLanguagePanel());

    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    constraints.gridx = 0;
    constraints.gridy = 0;
    // Nonzero weights together with the BOTH fill let the split pane take all the space as the
    // dialog is resized.
    constraints.weightx = 100;
    constraints.weighty = 100;
    constraints.fill = GridBagConstraints.BOTH;

    mainPanel.add(sp, constraints);

    return mainPanel;
  }

  private Component createStringPanel() {
    JPanel sp = new JPanel(new BorderLayout());
    JToolBar toolbar = new JToolBar("字符串");
    toolbar.setRollover(true);

    JButton btn1 = new JButton(Resource.getIcon("add"));
    btn1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        addString();
      }
    });
    toolbar.add(btn1);

    JButton btn2 = new JButton(Resource.getIcon("edit"));
    btn2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        editString();
      }
    });
    toolbar.add(btn2);

    JButton btn3 = new JButton(Resource.getIcon("delete"));
    btn3.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        deleteString();
      }
    });
    toolbar.add(btn3);

    JButton btn4 = new JButton(Resource.getIcon("imp"));
    btn4.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        importStrings();
      }
    });
    btn4.setToolTipText("导入字符串");
    toolbar.add(btn4);

    sp.add(toolbar, BorderLayout.NORTH);

    stringTable = new JTable();
    stringTable.addMouseListener(new MouseListener() {

      public void mouseClicked(MouseEvent ev) {
        if (ev.getButton() == MouseEvent.BUTTON1) {
          // A left double-click edits the selected rows, just as the edit button does.
          if (ev.getClickCount() == 2) {
            editString();
          }
        }
      }

      public void mousePressed(MouseEvent ev) {
      }

      public void mouseReleased(MouseEvent ev) {}

      public void mouseEntered(MouseEvent ev) {}

      public void mouseExited(MouseEvent ev) {}
    });
    stringTable.setRowHeight(20);
    sp.add(new JScrollPane(stringTable), BorderLayout.CENTER);

    return sp;
  }

  protected void addString() {
    String s = Dialogs.promptEdit(this, "字符串", "");
    // A null result from the prompt means nothing is added.
    if (s != null) {
      HashMap m = (HashMap)translations.get(getSelectedLanguage());
      if (m == null) {
        showError(new Exception("请选择语言"));
      } else if (!m.containsKey(s)) {
        m.put(s, "");
        refreshStrings();
      } else {
        showError(new Exception("字符串" + s + "已经存在"));
      }
    }
  }

  /**
   * method called after edit is clicked
   */
  protected void editString() {
    int row[] = stringTable.getSelectedRows();
    if(row.length>0){
      // Table row indexes are used directly as model row indexes; this holds because neither table
      // has a row sorter.
      List rows = ((MapTableModel) stringTable
                                                        .getModel()).rows;
      HashMap m = (HashMap)translations.get(getSelectedLanguage());
      if (m == null) {
        showError(new Exception("请选择语言"));
        return;
      }
      for (int i = 0; i < row.length; i++) {
        HashMap t = (HashMap) rows.get(row[i]);
        // Each selected string gets its own prompt, which shows the source string as its label and
        // the current translation as the starting text. The table is rebuilt only once, after
        // every prompt has closed.
        String name = Dialogs.promptEdit(this,
                                            t.get("name").toString(),
                                            m.get(t.get("name")).toString());
        if (name != null) {
          m.put(t.get("name"), name);
        }
      }
      refreshStrings();
    }
    else{
      showError(new Exception("请选择字符串"));
    }
  }

  /**
   * method called after delete is clicked
   */
  protected void deleteString() {
    try {
      int row[] = stringTable.getSelectedRows();
      // An empty selection returns silently here, while editString reports it.
      if (row.length > 0) {
        int sp = JOptionPane.showConfirmDialog(null, "您确实要删除吗？", "确认", JOptionPane.
                                               YES_NO_OPTION);
        if (sp == JOptionPane.YES_OPTION) {
          List rows = ((MapTableModel)stringTable.
                                                            getModel()).rows;
          HashMap m = (HashMap)translations.get(getSelectedLanguage());
          if (m == null) {
            showError(new Exception("请选择语言"));
            return;
          }
          for (int i = 0; i < row.length; i++) {
            HashMap t = (HashMap) rows.get(row[i]);
            // Only the selected language loses these strings; other languages keep theirs.
            m.remove(t.get("name"));
          }
          refreshStrings();
        }
      }
    } catch (Exception ex) {
      showError(ex);
    }
  }

  private Component createLanguagePanel() {
    JPanel sp = new JPanel(new BorderLayout());
    JToolBar toolbar = new JToolBar("语言");
    toolbar.setRollover(true);

    JButton btn1 = new JButton(Resource.getIcon("add"));
    toolbar.add(btn1);
    btn1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        addLanguage();
      }
    });

    JButton btn2 = new JButton(Resource.getIcon("edit"));
    btn2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        renameLanguage();
      }
    });
    toolbar.add(btn2);

    JButton btn5 = new JButton(Resource.getIcon("copy"));
    btn5.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        copyLanguage();
      }
    });
    toolbar.add(btn5);

    JButton btn3 = new JButton(Resource.getIcon("delete"));
    btn3.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        deleteLanguage();
      }
    });
    toolbar.add(btn3);

    sp.add(toolbar, BorderLayout.NORTH);

    languageTable = new JTable();
    languageTable.addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent ev) {
        if (ev.getButton() == MouseEvent.BUTTON1) {
          if (ev.getClickCount() == 2) {
            renameLanguage();
          }
        }
      }

      public void mousePressed(MouseEvent ev) {}

      public void mouseReleased(MouseEvent ev) {}

      public void mouseEntered(MouseEvent ev) {}

      public void mouseExited(MouseEvent ev) {}
    });
    languageTable.setRowHeight(20);
    // The listener also fires for the selection made by refreshLanguages, so every rebuild of the
    // language list refreshes the string table as well.
    languageTable.getSelectionModel().addListSelectionListener(
        new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent ev) {
        refreshStrings();
      }
    });
    try {
      refreshLanguages();
      sp.add(new JScrollPane(languageTable), BorderLayout.CENTER);
    } catch (Exception ex) {}

    return sp;
  }

  private void refreshLanguages() {
    try {
      ArrayList ar = new ArrayList();
      String langs[] = sortedKeys(translations);
      for (int i = 0; i < langs.length; i++) {
        HashMap t1 = new HashMap();
        t1.put("name", langs[i]);
        ar.add(t1);
      }
      // The new model replaces the old one and clears the selection, so after any add, rename,
      // copy or delete, the first language in sorted order becomes selected.
      MapTableModel mtm = new MapTableModel(new String[] {"name"},
                                                       new String[] {"语言"}, null,
                                                       ar);
      mtm.editable = false;
      languageTable.setModel(mtm);
      if (ar.size() > 0) {
        languageTable.setRowSelectionInterval(0, 0);
      }
    }catch(Exception e){
      showError(e);
    }
  }

  /**
   * Keys are sorted by natural order, so they must be mutually comparable; for example {"zh","en"}
   * becomes ["en","zh"].
   */
  private String[] sortedKeys(Map map){
    ArrayList sorted = new ArrayList();
    sorted.addAll(map.keySet());
    Collections.sort(sorted);
    String[] keys = new String[sorted.size()];
    for(int i=0;i<sorted.size();i++){
      keys[i] = sorted.get(i).toString();
    }
    return keys;
  }

  protected void addLanguage() {
    String s = Dialogs.promptEdit(this, "语言", "");
    if (s != null) {
      if (!translations.containsKey(s)) {
        // A new language starts with an empty string map.
        translations.put(s, new HashMap());
        refreshLanguages();
      } else {
        showError(new Exception("语言" + s + "已经存在"));
      }
    }
  }

  protected void renameLanguage() {
    if (languageTable.getSelectedRowCount() > 0) {
      String lang = Dialogs.promptEdit(this,
                                            "语言", getSelectedLanguage());
      if (lang != null) {
        renameSelectedLanguage(lang);
      }
    }
    else{
      showError(new Exception("请选择语言"));
    }
  }

  protected void copyLanguage() {
    if (languageTable.getSelectedRowCount() > 0) {
      String current = getSelectedLanguage();
      String lang = Dialogs.promptEdit(this, "语言", current);
      if (lang != null) {
        if (!translations.containsKey(lang)) {
          // HashMap.clone is shallow, but keys and values are strings, so adding or removing
          // strings in the copy does not affect the source language.
          translations.put(lang, ((HashMap)translations.get(current)).clone());
          refreshLanguages();
        } else {
          showError(new Exception("语言" + lang + "已经存在"));
        }
      }
    }
    else{
      showError(new Exception("请选择语言"));
    }
  }

  protected void deleteLanguage() {
    try {
      int row[] = languageTable.getSelectedRows();
      if (row.length > 0) {
        int sp = JOptionPane.showConfirmDialog(null, "您确实要删除吗？", "确认", JOptionPane.
                                               YES_NO_OPTION);
        if (sp == JOptionPane.YES_OPTION) {
          List rows = ((MapTableModel)
                                languageTable.getModel()).rows;
          for (int i = 0; i < row.length; i++) {
            HashMap t = (HashMap) rows.get(row[i]);
            // Deleting a language discards its whole string map from the working copy.
            translations.remove(t.get("name"));
          }
          refreshLanguages();
        }
      }
    } catch (Exception ex) {
      showError(ex);
    }
  }

  /**
   * Returns "" when nothing is selected, and only the first selected row's name when several are
   * selected.
   */
  private String getSelectedLanguage() {
    String lang = "";
    int row[] = languageTable.getSelectedRows();
    if (row.length > 0) {
      lang = (String) ( (HashMap)
                             ( (MapTableModel)
                              languageTable.getModel()).rows.get(
          row[0])).get("name");
    }
    return lang;
  }

  private void renameSelectedLanguage(String newName) {
    String currentName = getSelectedLanguage();
    if (!currentName.equals(newName)) {
      // If newName already exists, the rename is refused.
      if (translations.containsKey(newName)) {
        showError(new Exception("语言" + newName + "已经存在"));
        return;
      }
      // The existing string map is moved under the new key, so all of its translations carry over
      // unchanged.
      translations.put(newName, translations.remove(currentName));
      refreshLanguages();
    }
  }

  protected void refreshStrings() {
    // With nothing selected, the string table keeps its current model.
    if(languageTable.getSelectedRowCount() > 0){
      try{
        ArrayList ar = new ArrayList();
        HashMap m = (HashMap)translations.get(getSelectedLanguage());
        String ids[] = sortedKeys(m);
        for(int i=0;i<ids.length;i++){
          HashMap h = new HashMap();
          h.put("name", ids[i]);
          h.put("value", m.get(ids[i]));
          ar.add(h);
        }
        MapTableModel mtm_ = new MapTableModel(
         new String[]{"name","value"},
         new String[]{"字符串","翻译为"},null,ar);
        mtm_.editable = false;
        stringTable.setModel(mtm_);
      }catch(Exception e){
        showError(e);
      }
    }
  }

  public void confirm() {
    // The original store's map is replaced by the edited one, not merged into it.
    original.translations = translations;
    if (original.equals(TranslationStore.shared)) {
      try {
        TranslationStore.save();
      } catch (HgException ex) {
        showError(ex);
      }
    }
    // The base confirm still runs after a failed save, which is only reported.
    super.confirm();
  }
}
