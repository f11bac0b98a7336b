package org.calvovo.upload;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * アプレット全体で使用するロガー
 * <br />info と severe は常に、fine は {@link #setDebugMode()} の後だけコンソールに出る
 */
class Log {

	static final Logger by = Logger.getLogger("org.calvovo.upload");

	/**
	 * fine 以上のログをコンソールに出す
	 */
	static void setDebugMode() {
		by.setLevel(Level.FINE);
		for (Handler handler : Logger.getLogger("").getHandlers()) {
			handler.setLevel(Level.FINE);
		}
	}

}
