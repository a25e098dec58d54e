/*
 * Serializable bundle of the collected LocalFile histories plus the host and user names they were
 * gathered under; it is the single object that LocalHistory2File writes out.
 */
import java.io.Serializable;
import java.util.List;

public class LocalFileList implements Serializable {

	private static final long serialVersionUID = -7418085287369523655L;

	private List<LocalFile> lf;
	private String hostName;
	private String userName;

	/**
	 * The no-argument constructor leaves all three fields null until the setters run.
	 */
	public LocalFileList() {
	}

	public LocalFileList(List<LocalFile> lf, String hostName, String userName) {
		this.setLocalFile(lf);
		this.setHostName(hostName);
		this.setUserName(userName);
	}

	public List<LocalFile> getLocalFile() {
		return lf;
	}

	public void setLocalFile(List<LocalFile> lf) {
		this.lf = lf;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
