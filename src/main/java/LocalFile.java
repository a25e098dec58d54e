/*
 * Keeps one source file's name with an ordered list of its saved versions, each holding a name, a
 * millisecond timestamp and the full text, so the set can be serialized as one object. Versions
 * read from disk are put at the front and versions given as text at the back; callers read them by
 * index.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class LocalFile implements Serializable {

	private static final long serialVersionUID = 8753664976583178136L;

	private String fileName;

	private ArrayList<LocalHistoryFile> history = new ArrayList<LocalHistoryFile>();

	public LocalFile(String fileName) {
		this.fileName = fileName;
	}

	public void addHistoryFile(String fileName, long millis) {
		StringBuilder s = new StringBuilder();
		// Each line is re-joined with the platform line separator, so the stored text always ends
		// with one and the original line endings are lost; if reading fails, the trace is printed
		// and the entry is still added with whatever text was read, possibly empty.
		try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
			String line = reader.readLine();
			while (line != null) {
				s.append(line + System.getProperty("line.separator"));
				line = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		history.add(0, new LocalHistoryFile(fileName, millis, s.toString()));
	}

	public void addNewestFile(String fileName, long millis, String fileString) {
		history.add(new LocalHistoryFile(fileName, millis, fileString));
	}

	public int getLocalHistoryFileSize() {
		return history.size();
	}

	public LocalHistoryFile getLocalHistoryFile(int idx) {
		return history.get(idx);
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * As a non-static inner class, each instance also serializes a reference to its enclosing
	 * LocalFile.
	 */
	class LocalHistoryFile implements Serializable {

		private static final long serialVersionUID = -9090813867404612609L;

		private String fileName;
		private long millis;
		private String content;

		public LocalHistoryFile(String fileName, long millis, String content) {
			this.fileName = fileName;
			this.millis = millis;
			this.content = content;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public long getMillis() {
			return millis;
		}

		public void setMillis(long millis) {
			this.millis = millis;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}
	}
}
