package org.calvovo.upload;

/**
 * アップロード項目の消去を知らせる {@link AppletEvent}
 * <br />{@link UploadItem}の「クリア」クリックから利用
 * 
 */
class ClearItemEvent extends AppletEvent {

	/**
	 * Sent by UploadItem only after its upload is done.
	 */
	UploadItem item;
	
	ClearItemEvent(UploadItem item) {
		this.item = item;
	}

}
