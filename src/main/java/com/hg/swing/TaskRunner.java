/*
 * Runs a task on the shared thread pool and, if it throws, shows the exception in an error dialog
 * on the Swing event thread.
 */
package com.hg.swing;

import com.hg.util.ThreadPool;

import javax.swing.SwingUtilities;

/**
 * 在后台线程中执行任务，出错时显示错误
 */
public class TaskRunner {
	public static void start(final ThreadPool.Task task) {
		ThreadPool.getInstance().submit(new ThreadPool.Task() {
			public void process() {
				try {
					task.process();
				} catch (final Exception e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							Dialogs.showError(e);
						}
					});
				}
			}
		});
	}
}
