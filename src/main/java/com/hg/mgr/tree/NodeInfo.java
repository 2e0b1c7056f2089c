/*
 * Holds a tree node's display name and run state; toString supplies the tree label.
 */
package com.hg.mgr.tree;

/**
 * 管理树节点的内容：名称和运行状态
 */
public class NodeInfo {
	public String name;
	public boolean started;
	public boolean stopped;

	public NodeInfo(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
