/*
 * Plays the host page for tests and drives the applet's panel from the test thread. start gives an
 * Applet a stub whose parameters come from alternating name and value strings, then calls init.
 * find walks the component tree. onEdt runs a task on the event dispatch thread and hands back its
 * result, and await polls a condition through onEdt. drop and click feed in events directly, with
 * no real drag or mouse. ended joins these: it waits until an item's progress bar is gone, then
 * reads its last component.
 */
package org.calvovo.upload;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

/** Acts as the host page in tests: hands the applet its parameters and works its panel. */
class Page {

	static Applet start(String... nameValues) {
		Map<String, String> parameters = new HashMap<String, String>();
		// Pairs are read two at a time; an odd count throws ArrayIndexOutOfBoundsException on the
		// last name, and a repeated name keeps its last value. For example, start("server_url", u,
		// "uid", "7") gives {server_url=u, uid=7}.
		for (int i = 0; i < nameValues.length; i += 2) {
			parameters.put(nameValues[i], nameValues[i + 1]);
		}
		Applet applet = new Applet();
		// The document base, code base and context are all null, and getParameter gives null for
		// any name that was not passed.
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// init runs on the calling thread, and start() is never called.
		applet.init();
		return applet;
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		// invokeAndWait blocks until the task has run on the EDT. If it is called from the EDT
		// itself, it throws an Error. A checked exception from the task is wrapped so it can leave
		// the Runnable, and it reaches the caller as an InvocationTargetException.
		EventQueue.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/**
	 * The walk is depth-first with the root before its children, and children in getComponents
	 * order. Index 0 is therefore the first match in that order, and AppletTest relies on this
	 * when it reads the fourth item at index 3.
	 */
	static <T> List<T> find(Component root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** Drops the transferable on the applet's drop target; returns what the drop reported. */
	static boolean drop(Applet applet, Transferable transferable) {
		// Uses the first JScrollPane's drop target. The event below does nothing on acceptDrop,
		// returns the given data, and records the success flag.
		DropTarget target = find(applet, JScrollPane.class).get(0).getDropTarget();
		boolean[] completed = new boolean[1];
		target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY,
				DnDConstants.ACTION_COPY_OR_MOVE) {
			public void acceptDrop(int dropAction) { }
			public Transferable getTransferable() { return transferable; }
			public void dropComplete(boolean success) { completed[0] = success; }
		});
		// target.drop runs on the caller's thread, so the flag is already set here; it stays false
		// if dropComplete is never called.
		return completed[0];
	}

	static void click(Component component) {
		// Sends a lone MOUSE_CLICKED with click count 1 at (1,1) straight to the component's
		// listeners, with no press or release. The tests call it inside onEdt.
		component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// The condition is checked on the EDT every 50 ms, and an AssertionError is thrown once 20
		// seconds have passed without it holding.
		for (long end = System.currentTimeMillis() + 20000; !onEdt(condition); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}

	/** Waits until the item's upload has ended and returns its status label. */
	static JLabel ended(UploadItem item) throws Exception {
		// An upload counts as ended once the item holds no JProgressBar, and the status is taken
		// to be the item's last component.
		await(() -> find(item, JProgressBar.class).isEmpty());
		return onEdt(() -> (JLabel) item.getComponent(item.getComponentCount() - 1));
	}
}
