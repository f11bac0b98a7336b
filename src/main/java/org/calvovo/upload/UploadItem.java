/*
 * Shows one file's upload as a bordered row with the file name, a progress bar and a clickable
 * text label that first cancels and later clears. The constructor lays out the row, then at once
 * starts an UploadLogic on the file's absolute path and registers itself for its property changes.
 * Each change updates the bar. Once the upload reports done, the bar is swapped for a status line,
 * the background turns green or pale red by result code, and the label switches to clearing, which
 * sends a ClearItemEvent to the listener.
 */
package org.calvovo.upload;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.BevelBorder;

/**
 * D＆Dアップロードアプレットで使用する
 * アップロード中のファイル名を含むアイテムのグラフィックパネル
 * 
 */
class UploadItem extends JPanel implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Receives this item's ClearItemEvent; in the applet it is the listener that created the item.
	 */
	private AppletEventListener listener;

	/**
	 * Pale red for any end other than OK, pale green for success; TRANSPARENT_COLOR has zero alpha
	 * so the button area shows the row's background.
	 */
	private static final Color ERROR_COLOR = new Color(1f, 0.8f, 0.8f);
	private static final Color COMPLETE_COLOR = new Color(0.8f, 1f, 0.8f);
	private static final Color TRANSPARENT_COLOR = new Color(1f, 1f, 1f, 0f);
	
	/**
	 * Created and started in the constructor; propertyChange reads progress, result and message
	 * from it, and a click before completion calls kill on it.
	 */
	private UploadLogic upload;
	
	private File file;
	
	private JPanel jPanel = null;

	private JLabel jLabel = null;

	private JLabel buttonLabel = null;

	private JProgressBar jProgressBar = null;
	
	/**
	 * False while running; propertyChange sets it once the upload is done, and the label click
	 * checks it to choose between cancel and clear.
	 */
	private boolean completed;

	private JLabel statusLabel = null;

	/**
	 * アップロード項目を構成し、アップロードを開始
	 * @param file アップロードするファイルのオブジェクト
	 * @param targetServerURL アップロード先URL
	 * @param sessionId セッションID
	 * @param uid ユーザID
	 * @param gid グループID
	 * @param permission 公開パーミッション
	 * @param listener イベントリスナ
	 */
	public UploadItem(File file, String targetServerURL, String sessionId, String uid, String gid, boolean permission, AppletEventListener listener) {
		super();
		// The layout is built before the label text is set, because jLabel only exists after
		// initialize.
		initialize();
		
		this.file = file;
		this.listener = listener;
		this.jLabel.setText(this.file.getName());

		this.completed = false;

		// アップロード開始
		this.upload = new UploadLogic(this.file.getAbsolutePath(), targetServerURL, sessionId, uid, gid, permission);
		// Registering before execute means notifications from the very start of the run reach
		// propertyChange.
		this.upload.addPropertyChangeListener(this);
		this.upload.execute();
	}

	private void initialize() {
		// Grid: the name label sits at row 0, column 0 and takes spare width, the button panel
		// sits in column 1 spanning both rows, and the progress bar sits at row 1, column 0 with
		// 12-pixel side insets.
		GridBagConstraints progressConstraints = new GridBagConstraints();
		progressConstraints.gridx = 0;
		progressConstraints.fill = GridBagConstraints.HORIZONTAL;
		progressConstraints.insets = new Insets(0, 12, 0, 12);
		progressConstraints.gridy = 1;
		GridBagConstraints buttonConstraints = new GridBagConstraints();
		buttonConstraints.insets = new Insets(0, 0, 0, 8);
		buttonConstraints.gridy = 0;
		buttonConstraints.gridheight = 2;
		buttonConstraints.weighty = 1.0;
		buttonConstraints.fill = GridBagConstraints.VERTICAL;
		buttonConstraints.gridx = 1;
		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.insets = new Insets(4, 8, 4, 0);
		labelConstraints.gridy = 0;
		labelConstraints.weightx = 1.0;
		labelConstraints.anchor = GridBagConstraints.WEST;
		labelConstraints.weighty = 0.0;
		labelConstraints.fill = GridBagConstraints.HORIZONTAL;
		labelConstraints.gridx = 0;

		this.setLayout(new GridBagLayout());
		this.setSize(new java.awt.Dimension(200, 56));
		this.setPreferredSize(new java.awt.Dimension(100, 48));
		this.setBorder(new BevelBorder(BevelBorder.RAISED));
		this.add(getJLabel(), labelConstraints);
		this.add(getJPanel(), buttonConstraints);
		this.add(getJProgressBar(), progressConstraints);
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			// buttonLabel is a plain label acting as a button; it turns blue on hover and gray
			// when the pointer leaves.
			buttonLabel = new JLabel();
			buttonLabel.setText("中止");
			buttonLabel.addMouseListener(new MouseAdapter(){

				public void mouseEntered(MouseEvent e) {
					UploadItem.this.buttonLabel.setForeground(Color.BLUE);
					UploadItem.this.jPanel.updateUI();
				}

				public void mouseExited(MouseEvent e) {
					UploadItem.this.buttonLabel.setForeground(Color.GRAY);
					UploadItem.this.jPanel.updateUI();
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					// Until completed, a click asks the upload to stop; after completion it asks
					// the listener to remove this row.
					if (completed) {
						try {
							UploadItem.this.listener.proceedEvent(new ClearItemEvent(UploadItem.this));
						} catch (ProceedEventException exception) {
							exception.printStackTrace();
						}
					} else {
						// キャンセルのフラグを立てる
						UploadItem.this.upload.kill();
					}
				}
			});
			
			jPanel = new JPanel();
			jPanel.setLayout(new FlowLayout());
			jPanel.setBackground(TRANSPARENT_COLOR);
			jPanel.add(buttonLabel, null);
		}
		return jPanel;
	}

	/**
	 * This method initializes jLabel	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getJLabel() {
		if (jLabel == null) {
			jLabel = new JLabel();
			// Placeholder text; the constructor replaces it with the file name.
			jLabel.setText("JLabel");
		}
		return jLabel;
	}

	/**
	 * This method initializes jProgressBar	
	 * 	
	 * @return javax.swing.JProgressBar	
	 */
	private JProgressBar getJProgressBar() {
		if (jProgressBar == null) {
			// The range 0 to 100 matches the percentage read from the upload in propertyChange.
			jProgressBar = new JProgressBar(0, 100);
			jProgressBar.setStringPainted(true);
		}
		return jProgressBar;
	}

	/**
	 * 進捗の変化をPropertyChangeEventから受け取る
	 * 
	 * @param evt
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// プログレスバーを更新
		this.jProgressBar.setValue(this.upload.getProgress());
		// Example: a progress of 42 sets the bar to 42 and its text to 42%.
		this.jProgressBar.setString(this.upload.getProgress() + "%");
		
		// 処理状況ラベルを問い合わせ
		this.getStatusLabel();
		
		// アップロード終了処理
		if (this.upload.isDone()) {
			// 背景色を変更
			this.completed = true;
			// The status label is added below in the same row 1, column 0 cell with the same
			// insets, so it takes the bar's place.
			this.remove(this.jProgressBar);
			this.buttonLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
			this.buttonLabel.setText("クリア");
			String defaultMessage = null;
			// Only FILEBOX_OK turns the row green; every other code, including unknown ones
			// through default, gives the pale red background and a matching default text.
			switch (this.upload.getResult()) {
				case UploadLogic.FILEBOX_OK:
					this.setBackground(COMPLETE_COLOR);
					defaultMessage = "アップロードしました";
					break;
				case UploadLogic.FILEBOX_CANCELED:
					this.setBackground(ERROR_COLOR);
					defaultMessage = "アップロードを中止しました";
					break;
				case UploadLogic.FILEBOX_ERROR_NOFILE:
					this.setBackground(ERROR_COLOR);
					defaultMessage = "ファイルがありません";
					break;
				case UploadLogic.FILEBOX_ERROR_TOO_LARGE_FILE:
					this.setBackground(ERROR_COLOR);
					defaultMessage = "ファイルサイズが大きすぎます";
					break;
				case UploadLogic.FILEBOX_ERROR_EXCEEDS_DISK_QUOTA:
					this.setBackground(ERROR_COLOR);
					defaultMessage = "容量上限を越えています";
					break;
				case UploadLogic.FILEBOX_ERROR_EXCEEDS_USER_QUOTA:
					this.setBackground(ERROR_COLOR);
					defaultMessage = "あなたがアップロードできる容量上限を越えています";
					break;
				case UploadLogic.FILEBOX_ERROR_CONNECTION:
					this.setBackground(ERROR_COLOR);
					defaultMessage = "通信エラーです";
					break;
				default:
					this.setBackground(ERROR_COLOR);
					defaultMessage = "エラーで終了しました";
					break;
			}
			// A non-null message from the upload overrides the default text. statusLabel already
			// exists because getStatusLabel ran above.
			if(this.upload.getMessage() == null) {
				this.statusLabel.setText(defaultMessage);
			} else {
				this.statusLabel.setText(this.upload.getMessage());
			}

			GridBagConstraints statusConstraints = new GridBagConstraints();
			statusConstraints.gridx = 0;
			statusConstraints.fill = GridBagConstraints.HORIZONTAL;
			statusConstraints.insets = new Insets(0, 12, 0, 12);
			statusConstraints.gridy = 1;
			this.add(getStatusLabel(), statusConstraints);

			// Refreshes layout and painting after the bar was removed and the status label added.
			this.updateUI();
		}
	}

	/**
	 * This method initializes statusLabel	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getStatusLabel() {
		// Created on first use by propertyChange, with a small 8-point font for the result text.
		if (statusLabel == null) {
			statusLabel = new JLabel();
			statusLabel.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 8));
			statusLabel.setText("JLabel");
		}
		return statusLabel;
	}

}
