package welledex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test helpers: fresh folders, running a program in its own java process, building packets. */
public class Kit {
	public static final String CLASSES =
		new File(PacketReader.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();

	public static File dir() throws IOException {
		File d = Files.createTempDirectory("welledex").toFile();
		d.deleteOnExit();
		return d;
	}

	/** Runs CLASS ARGS in dir as users do; returns what it printed, with "exit=N" last. */
	public static String run(File dir, String cls, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("java", "-Djava.awt.headless=true", "-cp", CLASSES, cls));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
		return out + "exit=" + p.exitValue();
	}

	/** The 10-byte packet time: year, day, hour, minute, second, then the fraction of a second in 1/65536. */
	public static byte[] time(int year, int day, int h, int m, int s, int ms) {
		int f = ms * 65536 / 1000 + 1;
		return new byte[] {(byte) (year >> 8), (byte) year, (byte) (day >> 8), (byte) day, (byte) h, (byte) m, (byte) s,
			(byte) (f >> 8), (byte) f, 0};
	}

	/** A TM packet: 0x0F header with ApID and length, then the data (time and body), XOR checksum, 0xAA. */
	public static byte[] packet(int apid, byte[] time, byte[] body) {
		int len = time.length + body.length + 2;
		byte[] p = new byte[6 + len];
		p[0] = 0x0f;
		p[1] = (byte) apid;
		p[2] = (byte) 0xc0;
		p[4] = (byte) ((len - 1) >> 8);
		p[5] = (byte) (len - 1);
		System.arraycopy(time, 0, p, 6, time.length);
		System.arraycopy(body, 0, p, 6 + time.length, body.length);
		byte ck = 0;
		for (int i = 6; i < p.length - 2; i++) ck ^= p[i];
		p[p.length - 2] = ck;
		p[p.length - 1] = (byte) 0xaa;
		return p;
	}

	public static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] b : parts) o.writeBytes(b);
		return o.toByteArray();
	}

	public static void put(byte[] b, int at, long v, int n) {
		for (int i = n - 1; i >= 0; i--, v >>= 8) b[at + i] = (byte) v;
	}

	public static File write(File dir, String name, byte[] b) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), b);
		return f;
	}

	public static byte[] read(File dir, String name) throws IOException {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	public static String text(File dir, String name) throws IOException {
		return new String(read(dir, name));
	}
}
