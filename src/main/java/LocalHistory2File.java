/*
 * Swing window where a user picks a workspace folder and a project, then writes that project's
 * edit histories, serialized, to a file under the home directory. A HistoryIndexFileReader holds
 * the chosen workspace path and supplies the project names, the lock-file path and the LocalFile
 * list, so the workspace must be set on it before project names are asked for. When the create
 * button is pressed, the lock file is probed first. The histories are then loaded, and the user,
 * home and host names are read from the environment. The result is written out as one
 * LocalFileList.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LocalHistory2File extends JFrame implements ActionListener {

	private JTextField tf_workspace; //workspaceのpath
	private JLabel lbl_workspace;
	private JLabel lbl_project;
	private JLabel lbl_err; //入力エラー時の表示用
	private JButton bt_exec; //実行
	private JButton bt_workspace; //選択
	private JPanel pn;

	private JComboBox<String> combo_project;
	/**
	 * USERNAME, HOMEDIR and HOSTNAME are filled only when the create button runs; USERNAME becomes
	 * the output file name and HOMEDIR its base directory.
	 */
	private String USERNAME = ""; //usernameを取得する
	private String HOMEDIR = ""; //userのhomedirを取得する
	private String HOSTNAME= ""; //hostnameを取得する
	public static String detailInfo = "";
	private HistoryIndexFileReader hf = new HistoryIndexFileReader();

	public LocalHistory2File() {
		super("LocalHistory2File");
		lbl_workspace = new JLabel("workspaceのパス:"); //入力ラベル
		lbl_workspace.setBounds(10, 0, 120, 25);

		tf_workspace = new JTextField(); //workspaceパスのテキストフィールド
		tf_workspace.setBounds(130, 0, 300, 25);

		lbl_project =new JLabel("プロジェクト名:");
		lbl_project.setBounds(10, 25, 120, 25);

		combo_project = new JComboBox<>(); //プロジェクト名のコンボボックス
		combo_project.setBounds(130, 25, 300,  30);

		bt_workspace = new JButton("選択"); //ブラウザ起動ボタン
		bt_workspace.setBounds(430, 0, 70, 25);

		bt_exec = new JButton("ファイル作成"); //実行ボタン
		bt_exec.setBounds(10, 60, 485, 50);

		lbl_err = new JLabel("操作後に何か問題があればここに表示されます"); //エラー時表示ラベル
		lbl_err.setBounds(10, 110, 485, 25);

		pn = new JPanel();
		pn.setLayout(null);
		pn.add(bt_exec);
		pn.add(lbl_workspace);
		pn.add(lbl_project);
		pn.add(tf_workspace);
		pn.add(combo_project);
		pn.add(bt_workspace);
		pn.add(lbl_err);

		add(pn);

		bt_exec.addActionListener(this);
		bt_workspace.addActionListener(this);
		combo_project.addActionListener(this);


		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(520, 180);
		setVisible(true);
		// The default workspace is handed to the reader as soon as the window shows, so the combo
		// box is filled before any user action; an empty project list leaves the combo empty and
		// ends the constructor here.
		tf_workspace.setText("H:" + File.separator + "webapp");
		hf.setWorkspacePath(tf_workspace.getText());

		List<String> projects = hf.getProjectNames();
		if (projects.size() == 0) {
			lbl_err.setText("プロジェクトがありません。workspaceのパスが正しいか確認してください。");
			return;
		}
		for (String p : projects) {
			combo_project.addItem(p);
		}
	}

	public static void main(String args[]) {
		new LocalHistory2File();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		//選択ボタンが押された場合
		if (event.getSource() == bt_workspace) {
			JFileChooser filechooser = new JFileChooser();
			filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int selected = filechooser.showOpenDialog(this);
			if (selected == JFileChooser.APPROVE_OPTION){
				tf_workspace.setText(filechooser.getSelectedFile().getPath());
				hf.setWorkspacePath(filechooser.getSelectedFile().getPath());
				List<String> projects = hf.getProjectNames();
				if (projects.size() == 0) {
					lbl_err.setText("プロジェクトがありません。workspaceのパスが正しいか確認してください。");
					return;
				}
				// Old items are cleared only after a non-empty list comes back, so choosing a
				// wrong folder keeps the previous projects selectable.
				combo_project.removeAllItems();
				for (String p : projects) {
					combo_project.addItem(p);
				}
				return;
			}
			return;
		}

		//ファイル作成ボタンが押された場合
		if (event.getSource() == bt_exec) {
			// If the lock file cannot be locked, another process is taken to be using the
			// workspace and no history is read.
			if (isFileLock(hf.getLockfilePath())) {
				lbl_err.setText("Eclipseアプリを落としてから再度実行してください。");
				return;
			}

			List<LocalFile> lfs = hf.getLocalFiles((String) combo_project.getSelectedItem());
			if (lfs.size() == 0) {
				lbl_err.setText("履歴データがありません。");
				return;
			}

			String osname =System.getProperty("os.name");
			// Windows has its own variables; every other system (Mac, Linux, ...) is plain Unix.
			if (osname.indexOf("Windows") >= 0) {
				USERNAME = System.getenv("USERNAME");
				HOMEDIR = System.getenv("HOMEDRIVE") + System.getenv("HOMEPATH");
				HOSTNAME = System.getenv("COMPUTERNAME");
			} else {
				USERNAME = System.getenv("USER");
				HOMEDIR = System.getenv("HOME");
				try {
					// If the local host cannot be resolved, HOSTNAME keeps its value from an
					// earlier run, which is empty at first.
					HOSTNAME = InetAddress.getLocalHost().getHostName();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				writeObjectFile(USERNAME, new LocalFileList(lfs, HOSTNAME, USERNAME));
			} catch (IOException e) {
				lbl_err.setText("編集履歴データをファイル書き込み中にエラーが発生しました。");
				return;
			}
			lbl_err.setText("正常終了しました。");
		}
	}

	//---------------------------------------------------------------------------------------

	/**
	 * 編集履歴データをシリアライズしてファイルに書き出す。
	 * ホームディレクトリがHで始まらない場合はDesktop配下に書き出す。
	 * @param fileName 書き出すファイル名
	 * @param lfl 書き出す編集履歴データ
	 */
	private void writeObjectFile(String fileName, LocalFileList lfl) throws IOException {
		// The check looks only at the first letter, in either case; for example HOMEDIR
		// C:\Users\abc with user abc gives C:\Users\abc\Desktop\abc, while H:\home gives
		// H:\home\abc. The file has no extension and is overwritten on each run.
		String filePath = HOMEDIR +
				((!HOMEDIR.startsWith("H") && !HOMEDIR.startsWith("h")) ? (File.separator + "Desktop") : "") +
				File.separator + fileName;
		try (FileOutputStream outFile = new FileOutputStream(filePath);
				ObjectOutputStream outObject = new ObjectOutputStream(outFile)) {
			outObject.writeObject(lfl);
		}
	}

	private boolean isFileLock(final String fileName)
	{
		boolean isLock = false;
		try {
			File file = new File(fileName);
			if (file.exists()) {
				RandomAccessFile rf = new RandomAccessFile(file, "rw");
				FileChannel fileChannel = rf.getChannel();
				FileLock lock = null;
				try {
					// tryLock returns null when another program holds an overlapping lock, the
					// only case reported as locked; a missing file or an I/O error gives false,
					// and the probe lock is released at once in finally.
					lock = fileChannel.tryLock();
					if (null == lock) {
						isLock = true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (null != lock) {
						lock.release();
					}
					if (null != fileChannel) {
						fileChannel.close();
					}
					if (null != rf) {
						rf.close();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isLock;
	}
}
