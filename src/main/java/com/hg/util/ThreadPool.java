/*
 * Runs Task objects on one shared cached thread pool, gives each task the runtime library loader
 * as its context class loader, and logs any exception instead of rethrowing it.
 */
package com.hg.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共用线程池
 */
public class ThreadPool {
	public interface Task {
		void process() throws Exception;
	}

	private static ThreadPool instance = new ThreadPool();
	private ExecutorService executor = Executors.newCachedThreadPool();

	public static ThreadPool getInstance() {
		return instance;
	}

	public void submit(final Task task) {
		executor.execute(new Runnable() {
			public void run() {
				try {
					// Set on every run because pool threads are reused, so classes from jars added
					// through LibraryLoader.load after a thread was created still resolve.
					Thread.currentThread().setContextClassLoader(LibraryLoader.loader);
					task.process();
				} catch (Exception e) {
					LogUtil.error(HgException.getStackTraceMsg(e));
				}
			}
		});
	}
}
