/*
 * Runs work off the Swing event thread through the shared ThreadPool. Any Exception from the task
 * is caught on the worker and shown with Dialogs.showError on the event thread via invokeLater.
 * run uses this to open a URL in the default browser.
 */
package com.hg.swing;

import com.hg.util.ThreadPool;

import java.awt.Desktop;
import java.net.URI;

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

	/** 在后台用浏览器打开url */
	public static void run(final String url) {
		start(new ThreadPool.Task() {
			public void process() throws Exception {
				// A malformed URI or a platform without desktop support raises an exception, which
				// start shows as an error dialog.
				Desktop.getDesktop().browse(new URI(url));
			}
		});
	}
}
