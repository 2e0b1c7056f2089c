/*
 * Logs each served request: before assigns a task number and logs the caller's host and
 * parameters, after logs the elapsed milliseconds, and onException logs the stack trace. after
 * reads values saved by before, so before must run first.
 */
package com.ralritia;

import com.hg.util.HgException;
import com.hg.util.LogUtil;
import com.hg.xdoc.ServerListener;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerLogListener implements ServerListener{	
	private long startTime;
	private long taskId;
	private static long taskCounter=0;
	public void after(){
		LogUtil.info("任务"+taskId+"完成,耗时:"+(System.currentTimeMillis()-startTime)+"毫秒");
	}
	
	public void before(HttpServletRequest request, HttpServletResponse response)
			throws Exception{
		// The counter is static, so locking on the class keeps instances from handing out the same
		// number.
		synchronized(ServerLogListener.class){
			taskId=taskCounter++;
		}
		startTime=System.currentTimeMillis(); 
		StringBuffer tip=new StringBuffer();
		tip.append("任务").append(taskId).append("开始").append("\n");
		tip.append("IP:").append(request.getRemoteHost()).append("\n");
		tip.append("参数:");
		for(Enumeration e=request.getParameterNames();e.hasMoreElements();){
			tip.append("\n");
			String name=(String)e.nextElement();
			// getParameter gives only the first value of a repeated parameter.
			tip.append(name).append("=").append(request.getParameter(name));
		}
		LogUtil.info(tip.toString());
	}
	public void onException(Exception err){
		LogUtil.error(HgException.getStackTraceMsg(err));
	}
}
