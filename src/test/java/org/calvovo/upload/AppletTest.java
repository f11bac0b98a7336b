/*
 * Checks how the applet sets itself up and takes in files, using the Page helpers and no working
 * server. The first test checks two things: init puts a single ClientUI in the content pane, and a
 * debug_flag parameter raises the logger and every root handler to FINE. The second test checks
 * that a drop of a file list, or of text holding file URIs, adds one UploadItem per file. The
 * third test checks that the "フォルダ参照" button's file chooser adds an item only when the choice is
 * approved.
 */
package org.calvovo.upload;

import static org.calvovo.upload.Page.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;

import org.junit.Test;

public class AppletTest {

	static final String NO_SERVER = "http://127.0.0.1:9";

	@Test
	public void initBuildsPanelAndDebugFlagTurnsOnFineLogging() {
		Applet applet = start("server_url", NO_SERVER, "session_id", "s1");
		assertEquals(1, find(applet.getContentPane(), ClientUI.class).size());
		// An applet started without debug_flag leaves Log.by refusing FINE records.
		assertFalse(Log.by.isLoggable(Level.FINE));

		// A second applet started with debug_flag set must turn FINE on for Log.by and for each
		// root handler; the loop checks the handlers with a FINE record.
		start("server_url", NO_SERVER, "debug_flag", "on");
		assertTrue(Log.by.isLoggable(Level.FINE));
		for (Handler handler : Logger.getLogger("").getHandlers()) {
			assertTrue(handler.isLoggable(new LogRecord(Level.FINE, "line")));
		}
	}

	@Test
	public void dropAddsAnItemForEachFile() throws Exception {
		Applet applet = start("server_url", NO_SERVER);
		List<File> files = Arrays.asList(new File("/tmp/a.txt"), new File("/tmp/b.txt"));
		// Offers only javaFileListFlavor, so the drop takes the file-list path. getTransferData
		// returns the list whatever flavor is asked for.
		Transferable fileList = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
			public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }
			public Object getTransferData(DataFlavor flavor) { return files; }
		};
		assertTrue(onEdt(() -> drop(applet, fileList)));
		assertEquals(2, find(applet, UploadItem.class).size());

		// Plain text is read as CRLF-separated URIs, and %20 is decoded. The fourth item's first
		// label therefore reads "d e.txt", since find lists items in tree order.
		assertTrue(onEdt(() -> drop(applet, new StringSelection("file:/tmp/c.txt\r\nfile:/tmp/d%20e.txt\r\n"))));
		List<UploadItem> items = find(applet, UploadItem.class);
		assertEquals(4, items.size());
		assertEquals("d e.txt", find(items.get(3), javax.swing.JLabel.class).get(0).getText());

		// One line that is not a URI fails the whole drop. The valid f.txt line adds no item
		// either, so the count stays at 4.
		assertFalse(onEdt(() -> drop(applet, new StringSelection("file:/tmp/f.txt\r\nnot a uri\r\n"))));
		assertEquals(4, find(applet, UploadItem.class).size());
	}

	@Test
	public void approvedChoiceAddsAnItemAndCancelledOneNone() throws Exception {
		Applet applet = start("server_url", NO_SERVER);
		choose(applet, new File("/tmp/chosen.txt"), true);
		// The approved file is added after the dialog closes, so the count is polled rather than
		// read once.
		await(() -> find(applet, UploadItem.class).size() == 1);
		choose(applet, new File("/tmp/other.txt"), false);
		// choose has already waited for the chooser to go, so a single read on the EDT is enough
		// to see that nothing was added.
		assertEquals(1, onEdt(() -> find(applet, UploadItem.class).size()).intValue());
	}

	private static void choose(Applet applet, File file, boolean approve) throws Exception {
		JButton button = find(applet, JButton.class).stream().filter(b -> "フォルダ参照".equals(b.getText())).findFirst().get();
		// The click is posted with invokeLater so this thread is not held while it runs; the
		// chooser is then found by polling.
		java.awt.EventQueue.invokeLater(button::doClick);
		await(() -> shownChooser().isPresent());
		onEdt(() -> {
			JFileChooser chooser = shownChooser().get();
			chooser.setSelectedFile(file);
			if (approve) {
				// approveSelection and cancelSelection end the chooser's dialog, which the wait
				// below relies on.
				chooser.approveSelection();
			} else {
				chooser.cancelSelection();
			}
			return null;
		});
		// Waits until no showing window holds a chooser, so a later call cannot find this one
		// again.
		await(() -> !shownChooser().isPresent());
	}

	private static Optional<JFileChooser> shownChooser() {
		// Searches every showing window, not only the applet, because the chooser opens in a
		// window of its own.
		return Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.flatMap(window -> find(window, JFileChooser.class).stream()).findFirst();
	}
}
