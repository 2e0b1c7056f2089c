/*
 * Root node that lists database instances from SHOW DATABASES as leaf LazyNodes, each carrying a
 * NodeInfo with its run state.
 */
package com.hg.mgr.tree;

import com.hg.data.RowSet;
import com.hg.util.HgException;

/**
 * 服务器节点，子节点是服务器上的数据库实例；有打开的连接的实例为运行状态
 */
public class ServerNode extends LazyNode {
	public ServerNode() {
		setAllowsChildren(true);
		setUserObject(new NodeInfo("数据库"));
	}

	protected void createChildren() throws HgException {
		RowSet rs = source.execute("SHOW DATABASES");
		for (int i = 0; i < rs.size(); i++) {
			NodeInfo info = new NodeInfo(rs.get(i).getString("NAME"));
			// Only the text TRUE, in any case, counts as started; stopped is always its opposite.
			info.started = "TRUE".equalsIgnoreCase(rs.get(i).getString("STARTED"));
			info.stopped = !info.started;
			LazyNode node = new LazyNode();
			node.setUserObject(info);
			add(node);
		}
	}
}
