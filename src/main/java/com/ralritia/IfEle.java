/*
 * Conditional block: when its condition expression evaluates true for the connection, generate
 * returns a plain block carrying the same attributes and the generated children; otherwise it
 * returns nothing.
 */
package com.ralritia;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 条件测试块，相当于一个if块
 */
public class IfEle extends Block {

    /**
     * 目标类型，默认为 rect
     */
    public String targetType;

    /**
     * 创建新的 IfEle 实例
     */
    public IfEle(XDoc document, HashMap attributes) {
        super(document, attributes);
    }

    /**
     * 创建新的 IfEle 实例
     */
    public IfEle(XDoc document) {
        super(document);
    }

    protected void init() {
        super.init();
        this.label = "if";
        // The default condition 1=1 makes a new element produce its content until another
        // condition is set.
        condition = "1=1";
        targetType = "rect";
    }

    /**
     * 如果条件满足，生成块内容
     */
    public DocElement generate(DbConnection connection) throws HgException {
        if (XmlUtils.evaluateCondition(connection, this.condition)) {
            Block ele = new Block(this.document, getAttMap());
            applyParams(connection, ele);
            appendChildren(connection, ele);
            return ele;
        } else {
            // Returning null means this block contributes no output element.
            return null;
        }
    }

    public void setAttMap(HashMap attributes) {
        super.setAttMap(attributes);
        this.condition = MapUtil.getString(attributes, "condition", this.condition);
        // The target type is stored under the attribute key tarType, both when the map is read and
        // when it is written.
        this.targetType = MapUtil.getString(attributes, "tarType", this.targetType);
    }

    public HashMap getAttMap() {
        HashMap map = super.getAttMap();
        map.put("condition", this.condition);
        map.put("tarType", this.targetType);
        map.putAll(this.attributes);
        return map;
    }

    public Object clone() {
        return new IfEle(this.document, this.getAttMap());
    }
}
