/*
 * Stand-in for Eclipse, which is not on these machines: it plays the IDE's part for
 * LocalHistory2File, writing the local history and holding the workspace lock. Not part of the program.
 *
 *   java stubs/Eclipse.java WORKSPACE PROJECT FILE TEXT
 *     saves TEXT as WORKSPACE/PROJECT/FILE as an editor save does: where the file exists, its old
 *     content first goes into the local history under WORKSPACE/.metadata.
 *   java stubs/Eclipse.java WORKSPACE
 *     holds a lock on WORKSPACE/.metadata/.lock, as Eclipse does while it runs, until Enter or kill.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Eclipse {

	public static void main(String[] args) throws Exception {
		Path metadata = Paths.get(args[0], ".metadata");
		Files.createDirectories(metadata);
		Path lock = metadata.resolve(".lock");
		if (args.length == 1) {
			try (FileChannel channel = FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
				channel.lock();
				System.out.println("workspace open: " + args[0]);
				System.in.read();
			}
			return;
		}
		if (!Files.exists(lock)) {
			Files.createFile(lock);
		}
		Path resources = metadata.resolve(".plugins/org.eclipse.core.resources");
		Path index = resources.resolve(".projects").resolve(args[1]).resolve(".indexes");
		Files.createDirectories(index);
		Path file = Paths.get(args[0], args[1], args[2]);
		if (Files.exists(file)) {
			// The old content is kept under .history, named by a new state id.
			byte[] id = new byte[16];
			new SecureRandom().nextBytes(id);
			Path saved = resources.resolve(".history").resolve(Integer.toHexString(id[0] & 0xff)).resolve(HexFormat.of().formatHex(id));
			Files.createDirectories(saved.getParent());
			Files.copy(file, saved);
			byte[] state = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put(id).putLong(Files.getLastModifiedTime(file).toMillis()).array();
			// One index level for each folder between the project and the file.
			String[] folders = args[2].split("/");
			for (int i = 0; i < folders.length - 1; i++) {
				index = index.resolve(Integer.toHexString(Math.abs(folders[i].hashCode()) % 256));
			}
			addState(index.resolve("history.index"), "/" + args[2], state);
		}
		Files.createDirectories(file.getParent());
		Files.write(file, args[3].getBytes());
	}

	// Puts the state first (newest first) in the entry of the given path.
	private static void addState(Path index, String path, byte[] state) throws Exception {
		Map<String, List<byte[]>> entries = new LinkedHashMap<>();
		if (Files.exists(index)) {
			try (DataInputStream in = new DataInputStream(Files.newInputStream(index))) {
				in.readByte();
				for (int i = in.readInt(); i > 0; i--) {
					List<byte[]> states = new ArrayList<>();
					entries.put(in.readUTF(), states);
					for (int j = in.readUnsignedShort(); j > 0; j--) {
						states.add(in.readNBytes(24));
					}
				}
			}
		}
		entries.computeIfAbsent(path, p -> new ArrayList<>()).add(0, state);
		Files.createDirectories(index.getParent());
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(index))) {
			out.writeByte(2);
			out.writeInt(entries.size());
			for (Map.Entry<String, List<byte[]>> entry : entries.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeShort(entry.getValue().size());
				for (byte[] s : entry.getValue()) {
					out.write(s);
				}
			}
		}
	}
}
