import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * Reads the local history that Eclipse keeps for the projects of one workspace under .metadata.
 */
public class HistoryIndexFileReader {

	private String workspacePath = "";

	public void setWorkspacePath(String workspacePath) {
		this.workspacePath = workspacePath;
	}

	/**
	 * The names of the project folders under .projects; empty when there are none.
	 */
	public List<String> getProjectNames() {
		List<String> names = new ArrayList<String>();
		// listFiles gives null when .projects is missing, and then the list stays empty.
		File[] dirs = new File(getResourcesPath(), ".projects").listFiles(File::isDirectory);
		if (dirs != null) {
			for (File dir : dirs) {
				names.add(dir.getName());
			}
		}
		Collections.sort(names);
		return names;
	}

	public String getLockfilePath() {
		return workspacePath + File.separator + ".metadata" + File.separator + ".lock";
	}

	/**
	 * One LocalFile for each entry of every history.index of the project, its versions oldest
	 * first and its current content, where the file still exists, last.
	 */
	public List<LocalFile> getLocalFiles(String projectName) {
		List<LocalFile> lfs = new ArrayList<LocalFile>();
		if (projectName != null) {
			readIndexes(new File(getResourcesPath(), ".projects" + File.separator + projectName + File.separator + ".indexes"), projectName, lfs);
		}
		return lfs;
	}

	private File getResourcesPath() {
		return new File(workspacePath, ".metadata" + File.separator + ".plugins" + File.separator + "org.eclipse.core.resources");
	}

	//history.indexは.indexes配下のフォルダの階層ごとにある
	private void readIndexes(File dir, String projectName, List<LocalFile> lfs) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				readIndexes(file, projectName, lfs);
			} else if (file.getName().equals("history.index")) {
				try {
					// A broken index is printed and skipped. Entries already added from it stay in
					// lfs, and the other indexes are still read.
					readHistoryIndex(file, projectName, lfs);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void readHistoryIndex(File indexFile, String projectName, List<LocalFile> lfs) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(indexFile))) {
			// The version byte is discarded, so every version is read with this layout.
			in.readByte(); //version
			int entries = in.readInt();
			for (int i = 0; i < entries; i++) {
				String path = in.readUTF();
				LocalFile lf = new LocalFile("/" + projectName + path);
				int states = in.readUnsignedShort();
				for (int j = 0; j < states; j++) {
					// Each state is 24 bytes: a 16-byte id, then a time. The time bytes 08 07 06
					// 05 04 03 02 01 give 0x0102030405060708.
					byte[] id = new byte[16];
					in.readFully(id);
					// The time is stored little-endian; states are stored newest first.
					long millis = Long.reverseBytes(in.readLong());
					// The id, as 32 lowercase hex digits, is the name of the state's file under
					// .history.
					lf.addHistoryFile(getHistoryFilePath(HexFormat.of().formatHex(id)), millis);
				}
				File current = new File(workspacePath, projectName + path);
				if (current.isFile()) {
					// new String decodes with the platform default charset.
					lf.addNewestFile(current.getPath(), current.lastModified(), new String(Files.readAllBytes(current.toPath())));
				}
				lfs.add(lf);
			}
		}
	}

	//.history配下のどのフォルダに状態のファイルがあるかを探す
	private String getHistoryFilePath(String name) {
		// Every subfolder of .history is listed again for each state, and the first folder holding
		// the name wins.
		File historyDir = new File(getResourcesPath(), ".history");
		File[] dirs = historyDir.listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				File file = new File(dir, name);
				if (file.isFile()) {
					return file.getPath();
				}
			}
		}
		// With no match, the name directly under .history is returned, though no file is there.
		return new File(historyDir, name).getPath();
	}
}
