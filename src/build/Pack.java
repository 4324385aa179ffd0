import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Packs the text file of strings and numbers into the game's /1.pkg (run as java Pack.java IN OUT).
 * Layout, as MahjongCanvas.loadResources reads it; every number is a big-endian short:
 * packageSize, index count I = 5, offset count O; I x (start, size); O offsets; the string block
 * (entry 0 = strings 0-7, the ones the game rewrites); the data block (entry 4 = the number table
 * at offset 0, then entry 1 = the other strings). A string is its length, then UTF-16LE units.
 * packageSize = 2 * (I + O) + string block + data block, which is what the reader expects.
 */
public class Pack {

	static final int PRELOADED = 8;

	public static void main(String[] args) throws Exception {
		List<String> strings = new ArrayList<>();
		List<Integer> numbers = new ArrayList<>();
		List<?> section = null;
		int lineNo = 0;
		for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			lineNo++;
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[")) {
				section = line.equals("[strings]") ? strings : line.equals("[numbers]") ? numbers : null;
				continue;
			}
			int sp = line.indexOf(' ');
			int index = Integer.parseInt(sp < 0 ? line : line.substring(0, sp));
			String rest = sp < 0 ? "" : line.substring(sp + 1);
			if (section == strings) {
				check(index == strings.size(), lineNo, "string " + strings.size() + " expected");
				check(rest.indexOf('%') < 0 || rest.matches("([^%]*%\\d+%)*[^%]*"), lineNo, "stray %");
				strings.add(rest.replace("\\n", "\n").replace("\\\\", "\\"));
			} else if (section == numbers) {
				check(index == numbers.size(), lineNo, "number " + numbers.size() + " expected");
				int hash = rest.indexOf('#');
				for (String v : (hash < 0 ? rest : rest.substring(0, hash)).trim().split("\\s+")) {
					numbers.add(Integer.valueOf(v));
				}
			} else {
				check(false, lineNo, "outside [strings] or [numbers]");
			}
		}
		ByteArrayOutputStream stringBlock = new ByteArrayOutputStream();
		ByteArrayOutputStream dataBlock = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(dataBlock);
		for (int n : numbers) {
			data.writeShort(short16(n));
		}
		int n = strings.size();
		int[] offsets = new int[n + 1];
		for (int i = 0; i < n; i++) {
			ByteArrayOutputStream block = i < PRELOADED ? stringBlock : dataBlock;
			offsets[i] = short16(block.size());
			String s = strings.get(i);
			block.write(s.length() >> 8);
			block.write(s.length());
			for (char c : s.toCharArray()) {
				block.write(c);
				block.write(c >> 8);
			}
		}
		offsets[n] = 0;
		int[][] entries = { { 0, stringBlock.size() }, { PRELOADED, dataBlock.size() - 2 * numbers.size() },
				{ n, 0 }, { n, 0 }, { n, 2 * numbers.size() } };
		int size = 2 * (entries.length + offsets.length) + stringBlock.size() + dataBlock.size();
		new File(args[1]).getAbsoluteFile().getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]))) {
			out.writeShort(short16(size));
			out.writeShort(entries.length);
			out.writeShort(offsets.length);
			for (int[] e : entries) {
				out.writeShort(e[0]);
				out.writeShort(short16(e[1]));
			}
			for (int o : offsets) {
				out.writeShort(o);
			}
			stringBlock.writeTo(out);
			dataBlock.writeTo(out);
		}
		System.out.println("1.pkg: " + n + " strings, " + numbers.size() + " numbers, " + size + " bytes");
	}

	static int short16(int v) {
		check(v >= Short.MIN_VALUE && v <= Short.MAX_VALUE, 0, v + " does not fit a short");
		return v;
	}

	static void check(boolean ok, int line, String why) {
		if (!ok) {
			throw new IllegalArgumentException((line > 0 ? "line " + line + ": " : "") + why);
		}
	}
}
