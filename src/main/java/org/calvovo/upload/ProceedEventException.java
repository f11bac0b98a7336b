/*
 * Checked exception that wraps another exception as its cause.
 */
package org.calvovo.upload;

/**
 * 例外を通知するためのクラス
 * 
 */
class ProceedEventException extends Exception {
	private static final long serialVersionUID = 1L;
	
	ProceedEventException(Exception cause) {
		super(cause);
	}

}
