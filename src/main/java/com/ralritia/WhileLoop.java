package com.ralritia;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class WhileLoop extends BaseElement {
    public String condition;

    public WhileLoop(XDoc doc, HashMap map) {
        super(doc,map);
    }

    public WhileLoop(XDoc doc){
        super(doc);
    }

    protected void initAttributes(){
        super.initAttributes();
        label = "while";
        condition ="1=2";
    }

    // direction 0 stacks the items vertically, 1 horizontally
    public DocElement buildItems(DbConnection con) throws HgException{
    	// Iteration is 0 while the outer block takes its parameters and counts from 1 for the
    	// items, so getValue("i") gives 1 for the first item.
    	this.iteration=0;
    	Block tmp = new Block(XmlUtils.createShape(con),this.getAttMap());
    	applyParams(con, tmp);
    	
      	if (direction == 2){
      		tmp.x=0;
      		tmp.y=0;
      	}

      	int vl =0;
      	this.iteration=1;
      	// The condition is checked again before each item, so items are added only while it holds.
      	while (XmlUtils.checkCondition(con, this.condition)){
    		Block  b = new Block(XmlUtils.createShape(con),this.getAttMap());
    		// Each item gets a distinct id: an element "w" yields "w_1", "w_2", and so on.
    		b.id = id + "_" + this.iteration;
    		applyParams(con, b);
        	appendChildren(con,b);
        	b.autoSize();

        	// The offset grows by each item's size: heights 10 and 20 give y = 0 and 10, and vl
        	// ends at 30.
        	if (direction == 0){
        		b.y=vl;
        		b.x=0;
        		vl += b.height;
        	} else if (direction == 1){
        		b.x=vl;
        		b.y=0;
        		vl += b.width;
        	}
        	tmp.children.add(b);
        	this.iteration++;
    	}
    	tmp.autoSize();

      	if (autoMode == "autoheight" || autoMode == "autosize"){
      		this.contentHeight = tmp.height;
      	}else {
      		if (direction == 0){
      			this.contentHeight = vl;
      		}else {
      			this.contentHeight = this.height;
      		}
      	}
      	
      	if (autoMode == "autowidth" || autoMode == "autosize"){
      		this.contentWidth = tmp.width;
      	}else {
      		if (direction == 1){
      			this.contentWidth = vl;
      		}else {
      			this.contentWidth = this.width;
      		}
      	}

      	return tmp;
    }


    /**
     * "i" reports the current iteration, so expressions evaluated inside the loop can use it.
     */
    public Object getValue(String part){
    	if (part.equals("i")){
    		return new Long(iteration);
    	}
    	return super.getValue(part);
    }


    public void setAttMap(HashMap map){
        super.setAttMap(map);
        condition = MapUtil.getString(map, "condition", condition);
    }

    public HashMap getAttMap(){
        HashMap map = super.getAttMap();
        map.put("condition", condition);
        // The extra attributes go in last, so they override "condition" or base entries with the
        // same key.
        map.putAll(attributes);
        return map;
    }

    public Object clone(){
       // The copy is rebuilt from the attribute map, so only state that getAttMap writes carries
       // over.
       return new WhileLoop(this.document, this.getAttMap());
    }


}
