/*
 * Runs one statement repeatedly on a java.util.Timer through a shared DbConnection and records
 * each run in sys.task_log. The task id itself is the statement text passed to execute, and the
 * log insert runs on the same connection right after, so it replaces that connection's result and
 * resultCode.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.DateFormats;
import com.hg.util.HgException;
import com.hg.util.LogUtil;
import com.hg.util.NumberUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时任务。
 */
public class ScheduledTask {
	DbConnection connection;
	Timer timer;
	boolean running = false;
	public String taskId = "";
	public Date startTime;
	public long intervalSeconds;
	public String taskName;

	public ScheduledTask(DbConnection conn, String execId, Date startTime, long intervalSecond) {
		this.connection = conn;
		this.taskId = execId;
		this.taskName = execId;
		this.startTime = startTime;
		this.intervalSeconds = intervalSecond;
	}

	/**
	 * 是否正在执行。
	 */
	public boolean isRunning() {
		return this.running;
	}

	/**
	 * 启动任务定时调度
	 */
	public void start() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				runTask();
			}
		}, startTime == null ? 0 : Math.max(0, startTime.getTime() - System.currentTimeMillis()), this.intervalSeconds * 1000);
		running = true;
	}

	/**
	 * 停止任务定时调度
	 */
	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			running = false;
		}
	}

	final void runTask() {
		boolean success = true;
		String retStr = "";
		try {
			connection.execute(this.taskId);
			// Code -5 results are logged as text, code 9001 results as their top-left cell, all
			// others as empty; a failure logs its stack trace with success false.
			if (connection.resultCode == -5) {
				retStr = NumberUtil.toStr(connection.result);
			} else if (connection.resultCode == 9001) {
				RowSet rs = (RowSet) connection.result;
				retStr = NumberUtil.toStr(rs.getCellValue(0, 0));
			} else {
				retStr = "";
			}
		} catch (Exception ex) {
			success = false;
			retStr = HgException.getStackTraceMsg(ex);
		}

		StringBuffer sql = new StringBuffer();
		sql.append("insert into sys.task_log (conn_id, task_id, datetime, success, result) values (");
		sql.append(SqlNames.quote(connection.connId));
		sql.append(", ").append(SqlNames.quote(this.taskName));
		sql.append(", '").append(DateFormats.now()).append("'");
		sql.append(", '").append(success).append("'");
		sql.append(", ").append(SqlNames.quote(retStr));
		sql.append(")");
		try {
			connection.execute(sql.toString());
		} catch (HgException ex) {
			LogUtil.error("任务" + taskName + "执行错误\n" + HgException.getStackTraceMsg(ex));
		}
	}

}
