/*
 * Builds the upload panel: a scrolling list of upload items, a checkbox for the public permission
 * and a button that opens a file chooser. Files picked in the chooser or dropped on the scroll
 * pane are each wrapped in a NewUploadItemEvent and passed to the listener given at construction,
 * which decides what to add. addUploadItem and clearUploadItem are the calls back that change the
 * list, and getPermission reports the checkbox at the moment it is asked.
 */
package org.calvovo.upload;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class ClientUI extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set after initialize; it is only used when the user picks or drops files, so it is in place
	 * by then.
	 */
	private AppletEventListener listener;

	private JScrollPane jScrollPane = null;
	private JPanel jPanel = null;
	private JButton jButton = null;
	private JPanel itemListPanel = null;
	private JPanel fillerPanel = null;

	private JFileChooser chooser;
	private JLabel jLabel = null;
	private JCheckBox jCheckBox = null;
	
	public ClientUI(AppletEventListener listener) {
		initialize();

		this.listener = listener;
		
		// The drop target covers the scroll pane, so drops over the list area reach
		// CustomDropListener; true makes it active at once.
		new DropTarget(jScrollPane, DnDConstants.ACTION_COPY_OR_MOVE, new CustomDropListener(), true);
		
		// JFileChooser を生成する
		chooser = new JFileChooser();
	}
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
        BorderLayout borderLayout = new BorderLayout();
        borderLayout.setHgap(0);
        borderLayout.setVgap(0);
        this.setLayout(new BorderLayout());
        this.setLayout(borderLayout);
        this.setSize(300, 200);
        // Must run before the NORTH add: getJScrollPane -> getItemListPanel -> getFillerPanel is
        // what creates jLabel, which would otherwise be null.
        this.add(getJScrollPane(), BorderLayout.CENTER);
        this.add(getJPanel(), BorderLayout.SOUTH);
        this.add(jLabel, BorderLayout.NORTH);
	}
	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		// Like the other getters here, builds its component on the first call and returns the
		// cached one afterwards.
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getItemListPanel());
		}
		return jScrollPane;
	}
	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			jPanel.setLayout(new FlowLayout());
			jPanel.add(getJCheckBox(), null);
			jPanel.add(getJButton(), null);
		}
		return jPanel;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButton() {
		if (jButton == null) {
			jButton = new JButton("フォルダ参照");
			jButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {
					openFileChooser();
				}
			});
		}
		return jButton;
	}

	/**
	 * This method initializes itemListPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getItemListPanel() {
		if (itemListPanel == null) {
			GridBagConstraints panelConstraints = new GridBagConstraints();
			panelConstraints.fill = GridBagConstraints.BOTH;
			panelConstraints.weightx = 1;
			panelConstraints.weighty = 1;
			itemListPanel = new JPanel();
			itemListPanel.setLayout(new GridBagLayout());
			// fillerPanel is a placeholder. With weighty 1 it takes all spare height while
			// the list is empty.
			itemListPanel.add(getFillerPanel(), panelConstraints);
		}
		return itemListPanel;
	}

	/**
	 * This method initializes fillerPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getFillerPanel() {
		if (fillerPanel == null) {
			// jLabel, the drop hint shown at the top, is created here as a side effect; it is not
			// added to fillerPanel, which stays empty.
			jLabel = new JLabel();
			jLabel.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10));
			jLabel.setText("ここにファイルをドロップしてください");
			jLabel.setForeground(java.awt.Color.gray);
			fillerPanel = new JPanel();
			fillerPanel.setLayout(new GridBagLayout());
		}
		return fillerPanel;
	}

	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getJCheckBox() {
		if (jCheckBox == null) {
			jCheckBox = new JCheckBox("公開");
		}
		return jCheckBox;
	}
	
	/**
	 * Opens a modal chooser; only an approved choice sends one NewUploadItemEvent for the selected
	 * file, while cancel or an error sends nothing.
	 */
	private void openFileChooser() {
		// JFileChooser の showOpenDialog メソッドを呼び出してダイアログを開く
		// 戻り値は ファイルを選択して"開く"を指定したかどうかを含む
		int returnVal = this.chooser.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				this.listener.proceedEvent(new NewUploadItemEvent(this.chooser.getSelectedFile()));
			} catch (ProceedEventException exception) {
				exception.printStackTrace();
			}
		}
	}

	class CustomDropListener implements DropTargetListener {

		public void dragEnter(DropTargetDragEvent dtde) {
			// Every drag is accepted whatever its data; the flavor check below only decides
			// whether the log line is written.
			dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
			if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
					|| dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				Log.by.fine("DropTargetListener#dragEnter for Linux");
			}
		}
		public void dragOver(DropTargetDragEvent dtde) {
		}
		public void dropActionChanged(DropTargetDragEvent dtde) {
		}
		public void dragExit(DropTargetEvent dte) {
		}
		public void drop(DropTargetDropEvent dtde) {
			// The drop must be accepted before the transfer data is read; dropComplete then
			// reports whether handling succeeded.
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			Transferable tran = dtde.getTransferable();
			boolean dropCompleteFlag = handleTransferable(tran);
			dtde.dropComplete(dropCompleteFlag);
		}
	}

	private boolean handleTransferable(Transferable tran) {
		boolean dropCompleteFlag = false;
		if(tran == null)   {
			return false;
		}
		try {
			List<File> list = null;
			// A native file list is preferred; the string form is only read when no file list is
			// offered.
			if(tran.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				list = (List<File>) tran.getTransferData(DataFlavor.javaFileListFlavor);
			}
			else if(tran.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				// URIリスト形式（1行に1つのURI、改行はCRLFの場合あり）
				String requestFilenameURI = (String)tran.getTransferData(DataFlavor.stringFlavor);
				list = new ArrayList<File>();
				for(String uri : requestFilenameURI.split("\n")) {
					list.add(new File(new URI(uri.trim())));
				}
			}

			if (list != null) {
				for (File file : list) {
					try {
						this.listener.proceedEvent(new NewUploadItemEvent(file));
					} catch (ProceedEventException exception) {
						exception.printStackTrace();
					}
				}
				// Success means the list was read; a listener exception for one file is printed
				// and neither stops the other files nor changes the result.
				dropCompleteFlag = true;
			}
		} catch (URISyntaxException | IllegalArgumentException ex) {
			Log.by.severe(ex.getMessage());
			ex.printStackTrace();
		} catch (UnsupportedFlavorException ex) {
			ex.printStackTrace();
			Log.by.severe(ex.getMessage());
		} catch (IOException ex) {
			ex.printStackTrace();
			Log.by.severe(ex.getMessage());
		}
		// False for a null transferable, an unsupported flavor or any caught exception.
		return dropCompleteFlag;
	}

	void addUploadItem(UploadItem item) {
		// The filler is taken out and re-added after the new item so it stays last and absorbs
		// spare height, keeping items stacked at the top.
		this.itemListPanel.remove(this.fillerPanel);

		// Reusing one constraints object works because GridBagLayout keeps a copy at each add;
		// gridy stays RELATIVE, so each add lands on the next row of column 0.
		GridBagConstraints itemConstraints = new GridBagConstraints();

		itemConstraints.gridx = 0;
		// weighty stays 0 here, so the item keeps its preferred height.
		itemConstraints.weightx = 1;
		itemConstraints.fill = GridBagConstraints.HORIZONTAL;
		this.itemListPanel.add(item, itemConstraints);

		itemConstraints.gridx = 0;
		itemConstraints.fill = GridBagConstraints.BOTH;
		itemConstraints.weightx = 1.0;
		itemConstraints.weighty = 1.0;
		this.itemListPanel.add(this.fillerPanel, itemConstraints);
		
		// updateUI reinstalls the look and feel delegate, which also revalidates and repaints so
		// the new row shows.
		this.itemListPanel.updateUI();
	}

	void clearUploadItem(UploadItem item) {
		// The filler stays; once the last item is gone it fills the whole list again.
		this.itemListPanel.remove(item);
		this.itemListPanel.updateUI();
	}

	/**
	 * 「公開」チェックボックスの結果を返す
	 * @return 「公開」チェックボックスの結果
	 */
	public boolean getPermission() {
		// Read when each item is created, so toggling it later affects only files added
		// afterwards.
		return this.getJCheckBox().isSelected();
	}

}
