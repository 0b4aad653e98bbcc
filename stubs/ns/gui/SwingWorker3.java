/*
 * Stand-in for ns.gui.SwingWorker3, outside code that can't be had here. construct() runs on a
 * worker thread once start() is called; finished() then runs on the event thread, where get()
 * returns what construct() returned. It hands on to javax.swing.SwingWorker.
 */
package ns.gui;

import javax.swing.SwingWorker;

public abstract class SwingWorker3 {
	private Object value;

	public abstract Object construct();

	public void finished() {
	}

	public Object get() {
		return value;
	}

	public void start() {
		new SwingWorker<Object, Object>() {
			protected Object doInBackground() {
				return construct();
			}

			protected void done() {
				try {
					value = get();
				} catch (Exception e) {
					value = e;
				}
				finished();
			}
		}.execute();
	}
}
