/*
 * Report element that repeats its children while a condition, evaluated against the connection,
 * holds, producing one Block per pass inside an outer Block. Each pass gets its parameters and
 * children from the element's attributes, and its pass number is exposed as the special value "i".
 * After the loop, the element records its own generated width and height from the flow and the
 * size mode.
 */
package com.ralritia;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class WhileLoop extends BaseElement {
    public WhileLoop(XDoc doc, HashMap map) {
        super(doc,map);
    }

    public WhileLoop(XDoc doc){
        super(doc);
    }

    protected void init(){
        super.init();
        label = "while";
        condition ="1=2";
    }

    // flow 0 stacks the items vertically, 1 horizontally
    public DocElement generate(DbConnection con) throws HgException{
    	// Iteration is 0 while the outer block takes its parameters and counts from 1 for the
    	// items, so getSpecialValue("i") gives 1 for the first item.
    	this.currentBatch=0;
    	Block tmp = new Block(XmlUtils.getResultDoc(con),this.getAttMap());
    	applyParams(con, tmp);
    	
      	// With flow 2 the outer block is placed at the origin.
      	if (flow == 2){
      		tmp.x=0;
      		tmp.y=0;
      	}

      	int vl =0;
      	this.currentBatch=1;
      	// Only the condition ends this loop, so it has to turn false, for instance through the
      	// pass number.
      	while (XmlUtils.evaluateCondition(con, this.condition)){
    		Block  b = new Block(XmlUtils.getResultDoc(con),this.getAttMap());
    		// Each pass id gets the pass number, so id "row" yields "row_1", "row_2" and so on.
    		b.id = id + "_" + this.currentBatch;
    		applyParams(con, b);
        	appendChildren(con,b);
        	b.autoSize();

        	// vl is the running offset; with flow 0, three items 20, 30 and 10 high land at y 0,
        	// 20 and 50.
        	if (flow == 0){
        		b.y=vl;
        		b.x=0;
        		vl += b.height;
        	} else if (flow == 1){
        		b.x=vl;
        		b.y=0;
        		vl += b.width;
        	}
        	tmp.children.add(b);
        	this.currentBatch++;
    	}
    	tmp.autoSize();

      	// Auto sizing takes the outer block's measured size; otherwise the stacking direction uses
      	// the summed offset and the other direction keeps the configured size.
      	if (sizeMode.equals("autoheight") || sizeMode.equals("autosize")){
      		this.tempHeight = tmp.height;
      	}else {
      		if (flow == 0){
      			this.tempHeight = vl;
      		}else {
      			this.tempHeight = this.height;
      		}
      	}
      	
      	if (sizeMode.equals("autowidth") || sizeMode.equals("autosize")){
      		this.tempWidth = tmp.width;
      	}else {
      		if (flow == 1){
      			this.tempWidth = vl;
      		}else {
      			this.tempWidth = this.width;
      		}
      	}

      	return tmp;
    }


    public Object getSpecialValue(String part){
    	if (part.equals("i")){
    		return new Long(currentBatch);
    	}
    	return super.getSpecialValue(part);
    }


    public void setAttMap(HashMap map){
        super.setAttMap(map);
        condition = MapUtil.getString(map, "condition", condition);
    }

    public HashMap getAttMap(){
        HashMap map = super.getAttMap();
        // The attributes are added last, so they override any entry with the same name, including
        // condition.
        map.put("condition", condition);
        map.putAll(attributes);
        return map;
    }

    public Object clone(){
       // The copy is rebuilt from the attribute map, so only state kept in that map carries over.
       return new WhileLoop(this.document, this.getAttMap());
    }


}
