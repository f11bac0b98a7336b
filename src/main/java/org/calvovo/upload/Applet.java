/*
 * Sets up the upload applet: init reads the page parameters into fields, turns on debug logging
 * when asked, then builds a ClientUI on the event thread and answers its events. A new-file event
 * creates an UploadItem, which starts its own upload, and is added to the panel and the items
 * list. A clear event removes that item's panel again. destroy only writes a log line.
 */
package org.calvovo.upload;

import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;

import javax.swing.JApplet;

public class Applet extends JApplet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Logged at startup as is; init may then replace it with the program_name parameter.
	 */
	public static String programNameLabel = "ExampleWorks DnDUploader $Rev: 86 $";
	
	private static String targetServerURL;
	private static String debugFlag;

	private String sessionId, uid, gid;

	/**
	 * init swaps in the type_file_name parameter when the page gives one; otherwise this default
	 * stays.
	 */
	public static String UPLOAD_CGI_SPECIFIC_PARAMETER_NAME = "file";
	
	private ArrayList<UploadItem> items;
	private ClientUI ui;

	@Override
	public void init() {
		items = new ArrayList<UploadItem>();

		try {
			Log.by.info(programNameLabel + "By Jane Doe <jane.doe@mail.example>");
			Log.by.info("START");
			
			// Runs before any component is built, so the components created below use the system
			// look and feel.
			initUI(); // ルック＆フィール設定
	
			// パラメータ処理
			targetServerURL = getParameter("server_url");
			programNameLabel = getParameter("program_name") == null ? programNameLabel : getParameter("program_name");
			// Only the exact values "1" or "on" turn on debug logging below; null or any other
			// text leaves it off.
			debugFlag = getParameter("debug_flag");

			UPLOAD_CGI_SPECIFIC_PARAMETER_NAME =
				getParameter("type_file_name") == null ?
					UPLOAD_CGI_SPECIFIC_PARAMETER_NAME : getParameter("type_file_name");

			sessionId = getParameter("session_id");
			uid = getParameter("uid");
			gid = getParameter("gid");

			// ロガーをデバッグ設定
			if ("1".equals(debugFlag) || "on".equals(debugFlag)) {
				Log.setDebugMode();
			}

			// アップロードアイテムの範囲をUIに追加する
			EventQueue.invokeAndWait(new Runnable(){
				// invokeAndWait makes init block until this runs on the event thread, so the panel
				// exists when init returns.
				public void run(){
					Container contentPane = Applet.this.getContentPane();
					contentPane.add(Applet.this.ui = new ClientUI(new AppletEventListener(){
						public void proceedEvent(AppletEvent event) throws ProceedEventException {
							if (event instanceof NewUploadItemEvent) {
								NewUploadItemEvent newUploadItemEvent = (NewUploadItemEvent)event;
								// Here this is the anonymous listener, passed so the item's clear
								// click comes back into this method; the checkbox is read now, so
								// permission is fixed per item.
								UploadItem item = new UploadItem(newUploadItemEvent.file, targetServerURL, sessionId, uid, gid, Applet.this.ui.getPermission(), this);
								Applet.this.ui.addUploadItem(item);
								items.add(item);
							}
							else if (event instanceof ClearItemEvent) {
								Applet.this.ui.clearUploadItem(((ClearItemEvent)event).item);
							}
						}
					}));
				}
			});
		} catch (Exception ex) {
			// A failure is only printed and init stops there, so later steps such as adding the
			// panel may not have run.
			ex.printStackTrace();
		}
	}

	@Override
	public void destroy() {
		Log.by.info("STOP");
	}
	
	/**
	 * Each failure is printed and ignored, leaving the look and feel that was already active.
	 */
	private void initUI() {
	    try {
	        javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
	     }
	    catch (javax.swing.UnsupportedLookAndFeelException ex) {
	    	ex.printStackTrace();
	    }
	    catch (java.lang.ClassNotFoundException ex) {
	    	ex.printStackTrace();
	    }
	    catch (InstantiationException ex) {
	    	ex.printStackTrace();
	    }
	    catch (IllegalAccessException ex) {
	    	ex.printStackTrace();
	    }
	}
}
