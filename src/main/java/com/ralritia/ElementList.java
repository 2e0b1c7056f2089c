package com.ralritia;

import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
   The ElementList class is a collection of XDOC document elements
   with one active "selected" element. It is used to organize
   document elements by their IDs (which are kept as names).
*/
public class ElementList {
  private XDoc doc;

  public ArrayList items = new ArrayList<>();
  public DocElement selected;

  private HashMap styleCache; // [style://attribute-map]

  /**
     Initializes the element list, no copying of elements is done
     here.

     @param doc XDOC document reference
  */
  public ElementList(XDoc doc) {
    this.doc = doc;
  }

  /**
     The findByName() method returns a DocElement with the provided ID from the ".items" vector
     when possible.

     @param name ID to match

     @return DocElement matching ID, or null when not found
  */
  public DocElement findByName(String name) {
    // linear lookup
    DocElement match = null;

    for (int i = 0; i < items.size(); i++) {
      DocElement d = (DocElement) items.get(i);

      // The first match wins, so duplicate ids hide later items. Every id must be non-null.
      if (d.id.equals(name)) {
        match = d;
        break;
      }
    }

    return match;
  }

  /**
     The duplicate() method creates a copy of the object with indicated ID,
     inserts it as new list item and selects it.

     @param name    ID of element to duplicate
     @param newName ID of duplicate element
  */
  public void duplicate(String name, String newName) {
    DocElement copy = null;
    DocElement d = findByName(name);

    if (d != null) {
      try {
        copy = DocElement.copyTree(d.document, d);
        copy.id = newName;
        // If newName already exists, select() finds the earlier element, so the copy is added but
        // not selected. When copyTree fails, the list and the selection are left unchanged.
        items.add(copy); // force selection below
        select(copy.id);
      } catch (HgException hge) {
        // no copy in to-list on general error
      }
    }
  }

  /**
     The removeByName() method removes the first item matching the provided ID from the ".items" vector.
     The ".selected" reference is set to null if it was being used for selection.
     The first element still present is being selected if possible.

     @param name ID to match for removal
  */
  public void removeByName(String name) {
    DocElement d = findByName(name);

    if (d != null) {
      items.remove(d);

      if (selected == d) {
        selected = null;
      }

      if (items.size() > 0) {
        // After removal the first remaining item is selected, whether or not the removed one was
        // selected.
        select(((DocElement) items.get(0)).id);
      }
    }
  }

  /**
     The select() method selects the first item found matching the provided ID and causes
     the selection update sequence.

     @param name ID of element to show (and select)
  */
  public void select(String name) {
    DocElement d = findByName(name);

    if (d != null) {
      selected = d;
      setSelection(d);
    }
  }

  /**
     The setSelection() method adds the supplied element when the ".items" vector is empty,
     takes over its ID and children into the selected element, and propagates changed
     style attributes to the document.

     @param d DocElement, to be selected
  */
  public void setSelection(DocElement d) {
    if (items.size() == 0) {
      // When the list is empty, the element's own id is overwritten before it becomes the only
      // item.
      d.id = "";
      items.add(d);
    }

    if (selected == null) {
      selected = d;
    }
    else if (selected == d) { // from items

    }
    else {
      // This branch runs only when setSelection is called directly with an outside element. The
      // selected element takes over its id and child references, and that element is not added to
      // the list.
      selected.id = d.id;

      selected.children.clear();
      selected.children.addAll(d.children);
    }

    // identify changed style attributes for global update

    HashMap oldStyles = styleCache;

    rebuildCache();

    // On the first selection there is nothing to compare against, so no update is applied.
    if (oldStyles == null || oldStyles.size() == 0) {
      return; // no changes
    }

    // check all styles for changes

    HashMap<String,HashMap<String, Object>> changedStyles = new HashMap<>();

    // Only names in the old cache are checked. A style that is new in the rebuilt cache is never
    // propagated, and a removed one is skipped later because it is missing from styleCache.
    for (String key : (Set<String>) oldStyles.keySet()) {
      HashMap oldMap = (HashMap) oldStyles.get(key);
      HashMap newMap = (HashMap) styleCache.get(key);

      if (!oldMap.equals(newMap)) {
        // The old map is kept so that element values equal to the old style count as inherited and
        // are replaced, while differing values stay as overrides. If color changes from red to
        // blue, a red element becomes blue and a green one stays green.
        changedStyles.put(key, oldMap);
      }
    }

    if (changedStyles.size() == 0) {
      return; // no changes
    }

    // process all element children recursively

    for (int i = 0; i < doc.shapeList.size(); i++) {
      applyStyleChanges((DocElement) doc.shapeList.get(i), changedStyles, styleCache);
    }

    for (int i = 0; i < doc.paraList.size(); i++) {
        applyStyleChanges((DocElement) doc.paraList.get(i), changedStyles, styleCache);
    }

    applyStyleChanges(doc.backRect, changedStyles, styleCache);
    applyStyleChanges(doc.frontRect, changedStyles, styleCache);

  }

  private static void applyStyleChanges(DocElement elm, HashMap changedStyles, HashMap styleCache) {
    // change only difference to old map, not all attributes

    String style = (String) elm.getAttribute("class");
    // An element without a class follows "normal". getAttribute must return a non-null string
    // here.
    if (style.length() == 0) {
        style = "normal";
    }

    if (style.length() > 0 && changedStyles.containsKey(style) && styleCache.containsKey(style)) {
      HashMap elmMap = elm.getAttMap();
      HashMap cacheMap = (HashMap) styleCache.get(style);
      HashMap changeMap = (HashMap) changedStyles.get(style);

      if (elm.label.equals("text") || elm.label.equals("para")) {
        // paragraphs and text runs hold the style's paraAlign and textValign as align and valign
          changeMap = (HashMap) changeMap.clone();
          changeMap.put("align", changeMap.get("paraAlign"));
          changeMap.put("valign", changeMap.get("textValign"));
      }

      // diff changed elm-properties with cache

      HashMap diff = new HashMap<>();

      for (String key : (Set<String>) elmMap.keySet()) {
        if (elmMap.get(key) != null && (!(elmMap.get(key).equals(changeMap.get(key))))) {
          diff.put(key, elmMap.get(key));
        }
      }

      HashMap newAtts = new HashMap<>();
      newAtts.putAll(cacheMap);

      if (elm.label.equals("para")) {
          newAtts.put("align", cacheMap.get("paraAlign"));
      } else if (elm.label.equals("text")) {
          newAtts.put("valign", cacheMap.get("textValign"));
      }

      // Element overrides are applied last so they win over the style's values.
      newAtts.putAll(diff); // override style properties with changed element att values

      elm.setAttMap(newAtts);
    }

    // apply children recursively

    if (elm.children.size() > 0) {
      for (int i = 0; i < elm.children.size(); i++) {
        applyStyleChanges((DocElement) elm.children.get(i), changedStyles, styleCache);
      }
    }

  }

  private void rebuildCache() {
      if (selected == null) {
          return;
      }
      styleCache = new HashMap<>();
      for (int i = 0; i < selected.children.size(); i++) {
          DocElement elm = (DocElement) selected.children.get(i);

          if (elm instanceof ContainerElement) {
              ElementStyle es = new ElementStyle((ContainerElement) elm);
              if (es.getText().length() > 0) {
                  // Styles with an empty name are not cached, and a later element with the same
                  // style name replaces an earlier entry.
                  styleCache.put(es.getText(), es.getAttributes());
              }
          } else if (elm instanceof Paragraph2) {
              Paragraph2 para = (Paragraph2) elm;
              ElementStyle pes = new ElementStyle(para);

              if (pes.getText().length() > 0) {
                  styleCache.put(pes.getText(), pes.getAttributes());
              }

              // The first child of each paragraph is skipped.
              for (int j = 1; j < para.children.size(); j++) { // starts after the first child
                  if (para.children.get(j) instanceof TextRun2) {
                      TextRun2 tr = (TextRun2) para.children.get(j);

                      ElementStyle tes = new ElementStyle(tr);
                      if (tes.getText().length() > 0) {
                          styleCache.put(tes.getText(), tes.getAttributes());
                      }
                  }
              }
          }
      }

  }

  /** Gets the attribute map for indicated style.
      @param style name of style to retrieve
      @return attribute set
      @see com.ralritia.ElementStyle#getAttributes()
  */
  public HashMap getStyleMap(String style) {
    // returns [att://value] map for indicated style from cache

    if (styleCache == null) {
      // The cache is built lazily and stays null while nothing is selected, so the method then
      // returns null.
      rebuildCache();
    }

    HashMap amap = null;

    if (styleCache != null) {
      amap = (HashMap) styleCache.get(style); // may be null
    }

    return amap;
  }

}
