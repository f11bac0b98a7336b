package org.calvovo.upload;

import java.io.File;

/**
 * 新しいD＆Dされたファイルがあることを知らせる {@link AppletEvent}
 * <br />{@link DropTargetListener#drop(DropTargetDropEvent)}などから利用
 * 
 */
class NewUploadItemEvent extends AppletEvent {

	/**
	 * Set once here. Applet turns it into an UploadItem.
	 */
	File file;
	
	NewUploadItemEvent(File file) {
		this.file = file;
	}

}
