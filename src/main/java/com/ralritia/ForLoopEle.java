/*
 * Expands a repeating block element into a generated Block during generate. It resolves the from
 * and to bounds, then builds one child Block per counter value, with each child's children
 * appended and its size computed. It stacks the children vertically or horizontally, or leaves
 * them at the origin, depending on flow. It then records a temporary width and height for layout.
 * The bounds are also exposed to expressions as n, from and to through getSpecialValue.
 */
package com.ralritia;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.util.HashMap;

/**
 * 特殊块元素，表示一个for循环
 */
public class ForLoopEle extends BaseElement {

    /**
     * 从参数
     */
    public int fromValue;

    /**
     * 到参数
     */
    public int toValue;

    /**
     * 创建新的 ForLoopEle 实例
     */
    public ForLoopEle(XDoc document, HashMap attributes) {
        super(document, attributes);
    }

    /**
     * 创建新的 ForLoopEle 实例
     */
    public ForLoopEle(XDoc document) {
        super(document);
    }

    protected void init() {
        super.init();
        this.label = "for";
        fromValue = 1;
        toValue = 1;
    }

    /**
     * 为for循环生成开包元素
     */
    public DocElement generate(DbConnection connection) throws HgException {
        // Reset before anything else, so a value left over from an earlier run is not seen while
        // the outer block's parameters are applied.
        currentBatch = 0;
        Block block = new Block(XmlUtils.getResultDoc(connection), getAttMap());
        applyParams(connection, block);
        // 将不是从0开始的布局调整一下
        if (this.flow == 2) { // 绝对坐标
            block.x = 0;
            block.y = 0;
        }
        int offset = 0; // 自动对齐的累计距离
        // A from or to attribute is an expression: it is formatted against the connection, parsed,
        // and it overwrites the field. Without the attribute, the field value is kept (1 after
        // init).
        if (attributes.containsKey("from")) {
            fromValue = NumberUtil.toInt(XmlUtils.formatText(connection, (String) attributes.get("from")));
        }
        if (attributes.containsKey("to")) {
            toValue = NumberUtil.toInt(XmlUtils.formatText(connection, (String) attributes.get("to")));
        }
        // Bounds are inclusive. For example, from 1 to 3 yields three children; from greater than
        // to yields none. After the loop, currentBatch is left at toValue + 1.
        for (currentBatch = fromValue; currentBatch <= toValue; currentBatch++) {
            // 生成子块
            Block ele = new Block(XmlUtils.getResultDoc(connection), getAttMap());
            // Child ids are suffixed with the counter. For example, id "row" with from 1 to 2
            // gives "row_1" and "row_2".
            ele.id = this.id + "_" + this.currentBatch;
            applyParams(connection, ele);
            appendChildren(connection, ele);
            // 设置大小
            ele.autoSize();
            // Flow 0 stacks children down and flow 1 across, with offset summing their sizes. For
            // example, heights 20 and 30 give y = 0, then y = 20, and offset = 50.
            if (this.flow == 0) {
                ele.y = offset;
                ele.x = 0; // 无意义设置
                offset += ele.height;
            } else if (this.flow == 1) {
                ele.x = offset;
                ele.y = 0; // 无意义设置
                offset += ele.width;
            } else { // 绝对坐标
                ele.x = 0; // 无意义设置
                ele.y = 0; // 无意义设置
            }
            block.children.add(ele);
        }
        // Temporary height comes from the measured block in autoheight or autosize mode, from the
        // stacked total for vertical flow, and from the declared height otherwise. The temporary
        // width below mirrors this with autowidth and horizontal flow.
        block.autoSize();
        // 设置(临时)大小
        if (this.sizeMode.equals("autoheight") || this.sizeMode.equals("autosize"))
            this.tempHeight = block.height;
        else if (this.flow == 0)
            this.tempHeight = offset;
        else
            this.tempHeight = this.height;
        if (this.sizeMode.equals("autowidth") || this.sizeMode.equals("autosize"))
            this.tempWidth = block.width;
        else if (this.flow == 1)
            this.tempWidth = offset;
        else
            this.tempWidth = this.width;
        return block;
    }

    public void setAttMap(HashMap attributes) {
        super.setAttMap(attributes);
        this.fromValue = MapUtil.getInt(attributes, "from", this.fromValue);
        this.toValue = MapUtil.getInt(attributes, "to", this.toValue);
    }

    public HashMap getAttMap() {
        HashMap map = super.getAttMap();
        map.put("from", String.valueOf(this.fromValue));
        map.put("to", String.valueOf(this.toValue));
        // Putting the raw attributes last lets original "from" and "to" expressions replace the
        // numeric values written just above.
        map.putAll(attributes);
        return map;
    }

    /**
     * 支持使用n参数
     */
    protected Object getSpecialValue(String expression) {
        if (expression.equals("n")) {
            // n is the inclusive count. For example, from 2 to 5 gives 4.
            return new Long(this.toValue - this.fromValue + 1);
        } else if (expression.equals("from")) {
            return new Long(this.fromValue);
        } else if (expression.equals("to")) {
            return new Long(this.toValue);
        } else
            return super.getSpecialValue(expression);
    }

    public Object clone() {
        // The copy is built from getAttMap, so it carries the same attributes, including any
        // unevaluated from and to expressions.
        return new ForLoopEle(this.document, this.getAttMap());
    }
}
