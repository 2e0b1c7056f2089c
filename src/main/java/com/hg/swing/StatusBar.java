/*
 * A label that shows the message of each record logged to the shared logger.
 */
package com.hg.swing;

import com.hg.util.LogUtil;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * 状态栏，显示最近一条系统日志
 */
public class StatusBar extends JLabel {
	public StatusBar() {
		super(" ");
		LogUtil.logger.addHandler(new Handler() {
			public void publish(final LogRecord record) {
				// Records can be logged from any thread, so the text is changed on the Swing event
				// thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setText(record.getMessage());
					}
				});
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}
}
