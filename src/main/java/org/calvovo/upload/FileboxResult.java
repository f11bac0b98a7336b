/*
 * Plain holder pairing a message text with an integer code.
 */
package org.calvovo.upload;

/**
 * サーバからの結果を格納するためのデータ構造
 */
class FileboxResult {
	
	public String message;
	
	public int code;

}
