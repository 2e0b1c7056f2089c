/*
 * Keeps a connection's scheduled SQL tasks by id, starting each on add and stopping it on removal;
 * both methods lock the runner.
 */
package com.hg.sql;

import java.util.Date;
import java.util.HashMap;

/**
 * 连接上的定时任务
 */
public class SqlRunner {
	DbConnection conn;
	HashMap tasks = new HashMap();
	private int count = 0;

	public SqlRunner(DbConnection conn) {
		this.conn = conn;
	}

	/**
	 * 添加并启动定时执行sql的任务，返回任务id
	 */
	public synchronized String addTask(String sql, Date startTime, long interval) {
		// Ids combine connId with a per-runner counter, so the third task on connection 7 is
		// "7#3".
		String id = conn.connId + "#" + (++count);
		ScheduledTask task = new ScheduledTask(conn, sql, startTime, interval);
		task.taskName = id;
		tasks.put(id, task);
		task.start();
		return id;
	}

	/**
	 * 停止并删除任务，返回删除的任务数
	 */
	public synchronized int removeTask(String taskId) {
		// An unknown id returns 0 and stops nothing.
		ScheduledTask task = (ScheduledTask) tasks.remove(taskId);
		if (task == null) {
			return 0;
		}
		task.stop();
		return 1;
	}
}
