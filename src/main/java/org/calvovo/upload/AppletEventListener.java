/*
 * Callback through which panels report new files and clear requests.
 */
package org.calvovo.upload;

/**
 * D＆Dアップロードアプレットで使用するイベントリスナ
 */
interface AppletEventListener {
	
	public void proceedEvent(AppletEvent event) throws ProceedEventException;

}
