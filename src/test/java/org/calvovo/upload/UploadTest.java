/*
 * Uploads through the applet end to end, mostly to stubs/FileboxServer.java. startServer runs that
 * server as a separate java process, started from the working directory. It passes port 0, a
 * temporary storage folder, and limits of 100000 bytes per file, 1000000 in storage and 500000 per
 * session. The URL is taken from the server's first output line. A daemon thread queues every
 * later line, so storedLine can match its "stored" reports. Each test starts its own applet and
 * drops temporary files as file URIs. It then uses ended to wait for the status label and checks
 * the item's background. progressFollowsWhatTheServerReads uses an in-process HttpServer instead,
 * so it can hold the upload request.
 */
package org.calvovo.upload;

import static org.calvovo.upload.Page.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Uploads through the applet to the stubs/ server, started here as the README starts it. */
public class UploadTest {

	/**
	 * The float constructor rounds each part as (int)(f*255+0.5), so 0.8f gives 204 and these
	 * colors are (204,255,204) and (255,204,204). Since assertEquals compares the colors exactly,
	 * the applet must use exactly these values.
	 */
	static final Color COMPLETE_COLOR = new Color(0.8f, 1f, 0.8f);
	static final Color ERROR_COLOR = new Color(1f, 0.8f, 0.8f);

	static Process server;
	static String serverUrl;
	static Path storage;
	/**
	 * Lines stay queued until polled, and storedLine throws away any line it skips.
	 */
	static final BlockingQueue<String> stored = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		storage = Files.createTempDirectory("filebox");
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FileboxServer.java", "0",
				storage.toString(), "100000", "1000000", "500000").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		String listening = out.readLine();
		serverUrl = listening.replaceAll("^listening on (\\S+) .*$", "$1");
		Thread reader = new Thread(() -> out.lines().forEach(stored::add));
		reader.setDaemon(true);
		reader.start();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	static File file(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// The Random is seeded with the size, so equal sizes give equal bytes, and runs repeat.
		new Random(size).nextBytes(bytes);
		// A fresh directory for each file keeps the name exactly as given, with no clash between
		// tests.
		return Files.write(Files.createTempDirectory("upload").resolve(name), bytes).toFile();
	}

	static UploadItem dropFile(Applet applet, File file) throws Exception {
		assertTrue(onEdt(() -> drop(applet, new StringSelection(file.toURI().toString()))));
		List<UploadItem> items = onEdt(() -> find(applet, UploadItem.class));
		// The newest item is taken to be the last one in tree order.
		return items.get(items.size() - 1);
	}

	static JLabel label(UploadItem item, String text) {
		return find(item, JLabel.class).stream().filter(label -> text.equals(label.getText())).findFirst().get();
	}

	/** The server's next line that names the file. */
	static String storedLine(String name) throws InterruptedException {
		// Waits up to 5 seconds for each line and skips lines that do not name the file. It
		// returns null after 5 quiet seconds.
		for (String line; (line = stored.poll(5, TimeUnit.SECONDS)) != null; ) {
			if (line.contains(name)) {
				return line;
			}
		}
		return null;
	}

	@Test
	public void fileIsStoredAndClearRemovesItsItem() throws Exception {
		Applet applet = start("server_url", serverUrl, "session_id", "s1", "uid", "7");
		File file = file("stored.bin", 50000);
		UploadItem item = dropFile(applet, file);
		assertEquals("アップロードしました", ended(item).getText());
		assertEquals(COMPLETE_COLOR, item.getBackground());
		// Given uid 7 and no gid, the server stores under a folder named 7.
		Path copy = storage.resolve("7").resolve("stored.bin");
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy));
		// unit=2 with the checkbox clear. After the first checkbox is ticked, the next upload
		// reports unit=0.
		assertEquals("stored " + copy + " 50000 bytes unit=2", storedLine("stored.bin"));

		onEdt(() -> { click(label(item, "クリア")); return null; });
		// The click removed the item from its parent, and onEdt has returned before this read.
		assertNull(item.getParent());

		onEdt(() -> { find(applet, JCheckBox.class).get(0).setSelected(true); return null; });
		ended(dropFile(applet, file("public.bin", 10)));
		assertTrue(storedLine("public.bin").endsWith(" unit=0"));
	}

	@Test
	public void quotaRefusalUploadsNothingAndAFolderOrNoServerIsAConnectionError() throws Exception {
		Applet applet = start("server_url", serverUrl, "session_id", "s2", "gid", "9");
		// A folder can't be read, so no request is left open and the server answers the next file.
		assertEquals("通信エラーです", ended(dropFile(applet, Files.createTempDirectory("folder").toFile())).getText());
		// 100001 is one byte over the 100000 file limit. The server's size check refuses it, so
		// nothing may appear under gid 9's folder.
		UploadItem item = dropFile(applet, file("large.bin", 100001));
		assertEquals("ファイルサイズが大きすぎます", ended(item).getText());
		assertEquals(ERROR_COLOR, item.getBackground());
		assertFalse(Files.exists(storage.resolve("9")));

		int closedPort;
		// Binding port 0 and closing the socket leaves a port with no listener, so the connection
		// is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		applet = start("server_url", "http://127.0.0.1:" + closedPort, "session_id", "s2");
		assertEquals("通信エラーです", ended(dropFile(applet, file("any.bin", 10))).getText());
	}

	@Test
	public void cancelEndsTheUpload() throws Exception {
		Applet applet = start("server_url", serverUrl, "session_id", "s3");
		File file = file("cancelled.bin", 90000);
		// The drop and the click run in one EDT task, so the cancel comes before the upload can
		// end. 90000 bytes is under the file limit.
		UploadItem item = onEdt(() -> {
			drop(applet, new StringSelection(file.toURI().toString()));
			UploadItem dropped = find(applet, UploadItem.class).get(0);
			click(label(dropped, "中止"));
			return dropped;
		});
		assertEquals("アップロードを中止しました", ended(item).getText());
		assertEquals(ERROR_COLOR, item.getBackground());
		// With no uid or gid, the server would have stored the file directly in its folder.
		assertFalse(Files.exists(storage.resolve("cancelled.bin")));
	}

	/** A server that holds a large file's body back holds the progress below 100. */
	@Test
	public void progressFollowsWhatTheServerReads() throws Exception {
		CountDownLatch posted = new CountDownLatch(1), release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/filebox.php", exchange -> {
			// Only the upload request is held; the act=exam check is answered at once.
			if (exchange.getRequestURI().getQuery().startsWith("act=upload_only")) {
				posted.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			// A held request has not read its body. The 32 << 20 = 33554432-byte upload can get
			// only as far as socket buffers allow until release.
			exchange.getRequestBody().readAllBytes();
			// A length of 0 makes HttpServer send the body chunked.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("{\"code\":0}".getBytes("UTF-8"));
			exchange.close();
		});
		slow.start();
		try {
			Applet applet = start("server_url", "http://127.0.0.1:" + slow.getAddress().getPort(), "session_id", "s5");
			UploadItem item = dropFile(applet, file("large.bin", 32 << 20));
			assertTrue(posted.await(20, TimeUnit.SECONDS));
			// Gives the progress time to settle before it is sampled.
			Thread.sleep(1000);
			assertTrue(onEdt(() -> find(item, JProgressBar.class).get(0).getValue()) < 100);
			release.countDown();
			assertEquals("アップロードしました", ended(item).getText());
		} finally {
			// Releasing again in finally frees a held handler if an assertion failed; a second
			// countDown does nothing.
			release.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void otherPartNameIsNoFile() throws Exception {
		try {
			Applet applet = start("server_url", serverUrl, "session_id", "s4", "type_file_name", "upload_file");
			// The server was started with part name "file", so a part sent as upload_file is
			// reported as no file.
			assertEquals("ファイルがありません", ended(dropFile(applet, file("named.bin", 10))).getText());
		} finally {
			// The parameter sets a static Applet field that outlives the applet, so it is reset
			// for later tests.
			Applet.UPLOAD_CGI_SPECIFIC_PARAMETER_NAME = "file";
		}
	}
}
