/*
 * Loads a server directory into the tree only when asked. loadChildren fetches once, while refresh
 * always refetches, adding subdirectories first and then the documents whose names pass the
 * filter. Each child shares this node's client and filter.
 */
package com.hg.doc.dialog.tree;

import com.ralritia.XdocServerClient;
import com.hg.util.HgException;

import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 服务器上的目录或文件，目录第一次展开时才装入子目录和文件
 */
public class DocTreeNode extends DefaultMutableTreeNode{
	private XdocServerClient client;
	private String[] filter;
	private boolean loaded=false;
	
	public DocTreeNode(XdocServerClient client,String[] filter,DocNodeInfo info){
		super(info);
		this.client=client;
		this.filter=filter;
		setAllowsChildren(!info.isFile);
	}
	
	public void loadChildren()throws HgException{
		if(!loaded)
			refresh();
	}
	
	public void refresh()throws HgException{
		removeAllChildren();
		DocNodeInfo info=(DocNodeInfo)getUserObject();
		try{
			List dirs=client.listDirectory(info.path);
			for(int i=0;i<dirs.size();i++)
				addChild((String)((Map)dirs.get(i)).get("NAME"),false);
			List docs=client.listDocuments(info.path);
			for(int i=0;i<docs.size();i++){
				String name=(String)((Map)docs.get(i)).get("NAME");
				if(accept(name))
					addChild(name,true);
			}
		}catch(Exception e){
			// Any failure, including a bad cast of a listing entry, becomes an HgException, and
			// loaded is left as it was.
			throw new HgException(e);
		}
		loaded=true;
	}
	
	private void addChild(String name,boolean isFile){
		String path=((DocNodeInfo)getUserObject()).path;
		// Children of the empty-path root get a bare name, and deeper ones get parent/name, so "b"
		// under "a" becomes "a/b".
		path=path.length()==0?name:path+"/"+name;
		add(new DocTreeNode(client,filter,new DocNodeInfo(name,path,isFile)));
	}
	
	//没有过滤条件时接受所有文件
	private boolean accept(String name){
		if(filter==null)
			return true;
		for(int i=0;i<filter.length;i++){
			// The suffix test ignores case, so filter ".xml" accepts "A.XML"; an empty filter
			// array accepts nothing.
			if(name.toLowerCase().endsWith(filter[i].toLowerCase()))
				return true;
		}
		return false;
	}
}
