/*
 * Runs one already added task of a connection once, immediately, on a background Timer thread.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 在后台立即执行一次连接上已添加的定时任务
 */
public class TaskRunner {
	DbConnection conn;
	/**
	 * true makes the timer thread a daemon, so it does not keep the JVM alive.
	 */
	private Timer timer = new Timer(true);

	public TaskRunner(DbConnection conn) {
		this.conn = conn;
	}

	public void schedule(String taskId) throws HgException {
		// Fails when the connection has no SqlRunner or the id is not among its tasks.
		final ScheduledTask task = conn.sqlRunner == null ? null : (ScheduledTask) conn.sqlRunner.tasks.get(taskId);
		if (task == null) {
			throw new HgException("任务" + taskId + "不存在");
		}
		timer.schedule(new TimerTask() {
			public void run() {
				task.runTask();
			}
		}, 0);
	}
}
