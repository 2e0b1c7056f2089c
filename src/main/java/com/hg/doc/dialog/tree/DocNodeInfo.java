/*
 * Holds one server tree entry: display name, slash-joined path and file flag, with toString giving
 * the tree label.
 */
package com.hg.doc.dialog.tree;

/**
 * 服务器文档树节点的内容：名称、路径及是否文件
 */
public class DocNodeInfo{
	public String name;
	public String path;
	public boolean isFile;
	
	public DocNodeInfo(String name,String path,boolean isFile){
		this.name=name;
		this.path=path;
		this.isFile=isFile;
	}
	
	public String toString(){
		return name;
	}
}
