/*
 * Block that draws a scaled view of another group, found by groupName, which is stored as the
 * "gname" attribute. paintContent looks the group up in the same document on every paint, so the
 * view follows any changes to the source group.
 */
package com.ralritia;

import com.hg.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

public class GroupShape extends Block {
	public String groupName;

	protected DocElement createCopy(XDoc xdoc) {
		return new GroupShape(xdoc, getAttMap());
	}

	public Object clone() {
		return new GroupShape(document, getAttMap());
	}

	public GroupShape(XDoc xdoc, HashMap hashmap) {
		super(xdoc, hashmap);
	}

	public GroupShape(XDoc xdoc) {
		super(xdoc);
	}

	protected void init() {
		super.init();
		label = "gshape";
		fillColor = null;
		groupName = "";
	}

	public void setAttMap(HashMap hashmap) {
		super.setAttMap(hashmap);
		groupName = MapUtil.getString(hashmap, "gname", groupName);
	}

	public HashMap getAttMap() {
		HashMap hashmap = super.getAttMap();
		hashmap.put("gname", groupName);
		hashmap.putAll(attributes);
		return hashmap;
	}

	protected void paintContent(Graphics2D graphics2d, Shape shape) {
		// When no group matches the name, nothing is drawn.
		Block block = DocFormats.findGroup(document, groupName);
		if (block != null) {
			// The group takes this document's scale so that it renders at the current zoom.
			block.document.scale = document.scale;
			Graphics2D graphics2d1 = (Graphics2D) graphics2d.create(0, 0,
					width + 1, height + 1);
			// The factors map the group's size onto the padded inner area. For example, width 120,
			// padding 10 and group width 50 give an x factor of (120-20)/50 = 2.0.
			graphics2d1.transform(AffineTransform.getScaleInstance(
					(double) (width - padding * 2) / block.width,
					(double) (height - padding * 2) / block.height));
			block.draw(graphics2d1);
			graphics2d1.dispose();
		}
	}
}
