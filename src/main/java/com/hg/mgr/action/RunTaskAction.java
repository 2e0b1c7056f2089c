/*
 * Action that ignores its event, asks the ManagerPanel for a new task through createTask and
 * passes it to TaskRunner.start.
 */
package com.hg.mgr.action;

import com.hg.swing.ActionBase;
import com.hg.swing.TaskRunner;

import java.awt.event.ActionEvent;

/*package */final class RunTaskAction extends ActionBase {
	final ManagerPanel owner;

			/*package */RunTaskAction(ManagerPanel owner, Object source) {
				super(source);
				this.owner=owner;
			}

			public void actionPerformed(ActionEvent _evt) {
				TaskRunner.start(owner.createTask());
			}
		}
