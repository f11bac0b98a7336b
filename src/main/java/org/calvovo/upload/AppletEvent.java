package org.calvovo.upload;

/**
 * D＆Dアップロードアプレットで使用するイベント用のクラス
 * <br />ドラッグアンドドロップやクリックをはじめとする動作で用いられる
 */
class AppletEvent {}
