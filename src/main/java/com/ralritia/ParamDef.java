/*
 * Holds one parameter definition; the caption, when set, is used as the label and added after the
 * key in toString, so key "id" with caption "Order" gives "id Order".
 */
package com.ralritia;

public class ParamDef {
	public String key="",caption="",value="",kind="text",note="" ;
	public ParamDef(String key,String value) {
		this.key=key ;
		this.value=value ;
	}
	public ParamDef() {
	}
	
	public String toString() {
		return key+(caption.length()>0?(" "+caption):"") ;
	}
	
	public String getLabel() {
		return caption.length()>0?caption:key ;
	}
}
