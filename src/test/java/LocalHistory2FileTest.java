/*
 * Drives the window that main opens through its jobs against a workspace built once per class.
 * saveWithEclipse runs the Eclipse script for a series of saves and records each file's expected
 * contents and history times in the two static maps. Each test then opens a fresh window, selects
 * a workspace through the real file chooser, clicks the create button and checks the status label,
 * the project combo or the serialized LocalFileList written to the Desktop. The last test writes a
 * history.index by hand to check the reader's byte order and file lookup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs driven through the window as main opens it; Eclipse's part is played by stubs/Eclipse.java.
 */
public class LocalHistory2FileTest {

	/**
	 * A class rule creates the folder once for all tests and deletes it after the last one, so the
	 * workspace saved in saveWithEclipse is shared.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final File DESKTOP = new File(System.getenv("HOME"), "Desktop");
	/**
	 * The tests expect create to write here, and the file's stored user name to be "tester".
	 */
	private static final File OUTPUT = new File(DESKTOP, "tester");
	private static File ws;
	// Each saved file's contents and, for the versions in its history, their times.
	private static Map<String, List<String>> contents = new HashMap<>();
	/**
	 * A time is added only when a save replaces an existing file, so each list has one entry fewer
	 * than the contents list; the current file's time is added when the output is checked.
	 */
	private static Map<String, List<Long>> times = new HashMap<>();

	private LocalHistory2File window;

	@BeforeClass
	public static void saveWithEclipse() throws Exception {
		ws = tmp.newFolder("ws");
		// README.txt gets v1, v2, v3 and src/p/Main.java gets m1, m2, so README.txt ends with two
		// history states and Main.java with one.
		for (String text : new String[] { "v1", "m1", "v2", "m2", "v3" }) {
			save("alpha", text.startsWith("v") ? "README.txt" : "src/p/Main.java", text + "\n");
		}
		// A single save leaves a.txt with no history states.
		save("beta", "a.txt", "only\n");
	}

	private static void save(String project, String file, String text) throws Exception {
		String name = "/" + project + "/" + file;
		// This must run before the save, since the file's time before it is the time the script
		// records for the replaced state.
		if (new File(ws, name).exists()) {
			times.computeIfAbsent(name, n -> new ArrayList<>()).add(new File(ws, name).lastModified());
		}
		contents.computeIfAbsent(name, n -> new ArrayList<>()).add(text);
		eclipse(ws.getPath(), project, file, text);
	}

	/**
	 * With only a workspace argument the script holds the lock and keeps running, so the process
	 * is returned without waiting; a save is awaited and must exit with 0.
	 */
	private static Process eclipse(String... args) throws Exception {
		String[] command = new String[args.length + 2];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "stubs/Eclipse.java";
		System.arraycopy(args, 0, command, 2, args.length);
		// Merging stderr into stdout lets one reader take the script's first line in the lock
		// test.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		if (args.length > 1) {
			assertEquals(0, p.waitFor());
		}
		return p;
	}

	@Before
	public void open() throws Exception {
		// Clearing the output keeps a file from an earlier test from satisfying this one, and the
		// Desktop is recreated because the write-error test deletes it.
		OUTPUT.delete();
		DESKTOP.mkdirs();
		SwingUtilities.invokeAndWait(() -> LocalHistory2File.main(new String[0]));
		// Windows from earlier tests were disposed and are no longer displayable, so only the new
		// one matches.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof LocalHistory2File && f.isDisplayable()) {
				window = (LocalHistory2File) f;
			}
		}
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(window::dispose);
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		Field f = LocalHistory2File.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(window);
	}

	private String label() throws Exception {
		return this.<JLabel>field("lbl_err").getText();
	}

	private void choose(File dir) throws Exception {
		JButton bt = field("bt_workspace");
		// invokeLater, not invokeAndWait, because the modal chooser would block the call until it
		// closed.
		SwingUtilities.invokeLater(bt::doClick);
		JFileChooser chooser = null;
		// Polls up to 100 times at 100 ms, about ten seconds, for the chooser dialog to show.
		for (int i = 0; chooser == null && i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
					chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
		}
		JFileChooser c = chooser;
		SwingUtilities.invokeAndWait(() -> {
			c.setSelectedFile(dir);
			c.approveSelection();
		});
		// Waits until the events queued by the approval have been handled, so the combo and label
		// hold the result.
		SwingUtilities.invokeAndWait(() -> {});
	}

	private String create() throws Exception {
		JButton bt = field("bt_exec");
		SwingUtilities.invokeAndWait(bt::doClick);
		return label();
	}

	@Test
	public void startShowsNoProjectsOfDefaultWorkspace() throws Exception {
		assertEquals("プロジェクトがありません。workspaceのパスが正しいか確認してください。", label());
		assertEquals(0, this.<JComboBox<String>>field("combo_project").getItemCount());
	}

	@Test
	public void chooseListsProjectsAndKeepsThemForAnEmptyFolder() throws Exception {
		JComboBox<String> combo = field("combo_project");
		choose(ws);
		assertEquals(2, combo.getItemCount());
		assertEquals("alpha", combo.getItemAt(0));
		assertEquals("beta", combo.getItemAt(1));
		// An empty folder reports no projects but must leave the combo's earlier items in place.
		choose(tmp.newFolder());
		assertEquals("プロジェクトがありません。workspaceのパスが正しいか確認してください。", label());
		assertEquals(2, combo.getItemCount());
	}

	@Test
	public void createWritesTheFileToTheDesktop() throws Exception {
		choose(ws);
		assertEquals("正常終了しました。", create());
		assertTrue(OUTPUT.isFile());
	}

	@Test
	public void writtenFileReadsBackWithAllVersions() throws Exception {
		choose(ws);
		create();
		LocalFileList lfl;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(OUTPUT))) {
			lfl = (LocalFileList) in.readObject();
		}
		assertEquals("tester", lfl.getUserName());
		assertEquals(InetAddress.getLocalHost().getHostName(), lfl.getHostName());
		// Both files of alpha, the first project in the combo.
		assertEquals(2, lfl.getLocalFile().size());
		for (LocalFile lf : lfl.getLocalFile()) {
			List<Long> t = new ArrayList<>(times.get(lf.getFileName()));
			// For README.txt the expected times are the two pre-save times and then the current
			// time, matching contents v1, v2, v3.
			t.add(new File(ws, lf.getFileName()).lastModified());
			assertEquals(contents.get(lf.getFileName()).size(), lf.getLocalHistoryFileSize());
			for (int i = 0; i < t.size(); i++) {
				assertEquals(contents.get(lf.getFileName()).get(i), lf.getLocalHistoryFile(i).getContent());
				assertEquals(t.get(i).longValue(), lf.getLocalHistoryFile(i).getMillis());
			}
		}
	}

	@Test
	public void createRefusesWhileEclipseHoldsTheLock() throws Exception {
		choose(ws);
		Process eclipse = eclipse(ws.getPath());
		try {
			// The script prints its line only after channel.lock() returns, so the lock is held
			// before create runs.
			new BufferedReader(new InputStreamReader(eclipse.getInputStream())).readLine();
			assertEquals("Eclipseアプリを落としてから再度実行してください。", create());
			assertFalse(OUTPUT.exists());
		} finally {
			eclipse.destroy();
			// Waiting for the process ensures its lock is released before the next test.
			eclipse.waitFor();
		}
	}

	@Test
	public void createWithoutHistoryOrProjectWritesNothing() throws Exception {
		// With no workspace chosen, and then with beta, whose only file has no states, nothing is
		// written.
		assertEquals("履歴データがありません。", create());
		choose(ws);
		JComboBox<String> combo = field("combo_project");
		SwingUtilities.invokeAndWait(() -> combo.setSelectedItem("beta"));
		assertEquals("履歴データがありません。", create());
		assertFalse(OUTPUT.exists());
	}

	@Test
	public void createReportsAWriteError() throws Exception {
		// File.delete removes a directory only when it is empty.
		DESKTOP.delete();
		choose(ws);
		assertEquals("編集履歴データをファイル書き込み中にエラーが発生しました。", create());
		// An empty home gives a path that can't be written, not a crash.
		Field home = LocalHistory2File.class.getDeclaredField("HOMEDIR");
		home.setAccessible(true);
		home.set(window, "");
		Method write = LocalHistory2File.class.getDeclaredMethod("writeObjectFile", String.class, LocalFileList.class);
		write.setAccessible(true);
		try {
			write.invoke(window, "tester", new LocalFileList());
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}

	@Test
	public void readerTakesLittleEndianTimesOfEclipsesIndex() throws Exception {
		File root = tmp.newFolder("real", ".metadata", ".plugins", "org.eclipse.core.resources");
		File indexes = new File(root, ".projects/p/.indexes/de");
		indexes.mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(indexes, "history.index")))) {
			out.writeByte(2);
			out.writeInt(1);
			out.writeUTF("/d/x.txt");
			// One state: a 16-byte id of fifteen zeros and a 1, whose hex name is 31 zeros then 1,
			// then eight time bytes 08 down to 01, read little-endian as 0x0102030405060708.
			out.writeShort(1);
			out.write(new byte[15]);
			out.write(new byte[] { 1, 0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01 });
		}
		// The folder 7f is not taken from the id, so this passes only if the reader searches every
		// .history subfolder.
		File state = new File(root, ".history/7f/00000000000000000000000000000001");
		state.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(state)) {
			out.write("old\n".getBytes());
		}
		HistoryIndexFileReader hf = new HistoryIndexFileReader();
		hf.setWorkspacePath(new File(tmp.getRoot(), "real").getPath());
		LocalFile lf = hf.getLocalFiles("p").get(0);
		assertEquals("/p/d/x.txt", lf.getFileName());
		assertEquals(1, lf.getLocalHistoryFileSize());
		assertEquals(0x0102030405060708L, lf.getLocalHistoryFile(0).getMillis());
		assertEquals("old\n", lf.getLocalHistoryFile(0).getContent());
		// Linux lists under /proc/self/fd the files that the process holds open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Reading the state's content must have closed it.
			assertFalse(state.getCanonicalPath().equals(fd.getCanonicalPath()));
		}
	}
}
