/*
 * Stand-in for the appliance's kernel: the dump engine behind DumpThread's natives (dump.c
 * bridges here). It listens on 127.0.0.1:32243, greets each connection with 0xDEADBEEF, 4, 0,
 * session number, generation, and then, once started, backs the FILESYSTEM directory up to the
 * stream in a plain tar-like format (entries of type, path, mode, owner, mtime, size, data) or
 * restores it, reporting logs, file history, seeks and the finish over the socket as DumpThread
 * reads them (VERIFY, length, type, body).
 */
package kernel;

import java.io.*;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.*;

public class DumpEngine extends Thread {
	static final int PORT = 32243, VERIFY = 0xDEADBEEF;
	static final int DIR = 1, NODE = 2, LOG = 4, SEEK = 5, TAPE_CHANGE = 6, FINISHED = 7;
	static final int IDLE = 0, LISTENING = 1, PAUSED = 2, ACTIVE = 3;
	static final DumpEngine[] slots = new DumpEngine[8];
	static ServerSocket listener;
	static int generation;

	Socket sock;
	DataOutputStream msg;
	Object thread;
	int num;
	volatile int state = LISTENING;
	volatile boolean abort;
	volatile long processed, flushed;
	InputStream in;
	OutputStream out;
	int recordSize;
	Properties env = new Properties();
	String[] opath, ddir;

	// ---- the natives' entry points ----

	public static synchronized void onOff(int on) throws IOException {
		if (on == 0) {
			if (listener != null)
				listener.close();
			listener = null;
			return;
		}
		if (listener != null)
			return;
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		listener = ss;
		Thread t = new Thread("dump listener") {
			public void run() {
				try {
					while (true)
						accept(ss.accept());
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static void accept(Socket s) throws IOException {
		DumpEngine d = new DumpEngine();
		d.sock = s;
		d.msg = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		int gen;
		synchronized (slots) {
			d.num = -1;
			for (int i = 0; i < slots.length && d.num < 0; i++)
				if (slots[i] == null) {
					slots[i] = d;
					d.num = i;
				}
			gen = ++generation;
		}
		synchronized (d.msg) {
			d.msg.writeInt(VERIFY);
			d.msg.writeInt(4);
			d.msg.writeInt(0);
			d.msg.writeInt(d.num);
			d.msg.writeInt(gen);
			d.msg.flush();
		}
		if (d.num < 0)
			s.close();
	}

	static DumpEngine of(Object thread) throws Exception {
		int n = ((Integer) field(thread, "session_num").get(thread)).intValue();
		return n >= 0 && n < slots.length ? slots[n] : null;
	}

	static Field field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public static int start(Object thread, InputStream in, OutputStream out) throws Exception {
		DumpEngine d = of(thread);
		if (d == null || d.state != LISTENING)
			return 0;
		d.thread = thread;
		d.in = in;
		d.out = out;
		d.recordSize = field(thread, "recordSize").getInt(thread);
		String[] k = (String[]) field(thread, "environkey").get(thread);
		String[] v = (String[]) field(thread, "environval").get(thread);
		for (int i = 0; i < k.length; i++)
			d.env.put(k[i], v[i]);
		if (field(thread, "operation").getInt(thread) == 2) {
			d.opath = (String[]) field(thread, "fileinfo_opath").get(thread);
			d.ddir = (String[]) field(thread, "fileinfo_ddir").get(thread);
		}
		d.state = ACTIVE;
		d.setDaemon(true);
		d.start();
		return 1;
	}

	public static synchronized void restart(Object thread, InputStream in, OutputStream out) throws Exception {
		DumpEngine d = of(thread);
		if (d == null)
			return;
		synchronized (d) {
			if (in != null)
				d.in = in;
			if (out != null)
				d.out = out;
			d.state = ACTIVE;
			d.notifyAll();
		}
	}

	/** 1 while the engine is still stopping; 0 once the session is gone. */
	public static int abortSession(Object thread, int done) throws Exception {
		DumpEngine d = of(thread);
		if (d == null)
			return 0;
		if (done == 0)
			d.kill();
		else
			d.join(2000);
		if (d.isAlive())
			return 1;
		d.free();
		return 0;
	}

	public static void status(Object thread) throws Exception {
		DumpEngine d = of(thread);
		if (d == null)
			return;
		field(thread, "processed_bytes").setLong(thread, d.processed);
		field(thread, "flushed_bytes").setLong(thread, d.flushed);
		field(thread, "moverPosition").setLong(thread, d.opath == null ? d.flushed : d.processed);
	}

	public static int list(int n) {
		if (n < 0 || n >= slots.length)
			return -1;
		DumpEngine d = slots[n];
		return d == null ? IDLE : d.state;
	}

	public static void kill(int n) {
		DumpEngine d = n >= 0 && n < slots.length ? slots[n] : null;
		if (d != null)
			d.kill();
	}

	void kill() {
		abort = true;
		synchronized (this) {
			notifyAll();
		}
		if (!isAlive() && state == LISTENING)
			free();
	}

	void free() {
		synchronized (slots) {
			if (num >= 0 && slots[num] == this)
				slots[num] = null;
		}
		try {
			sock.close();
		} catch (IOException e) {
		}
	}

	// ---- messages to DumpThread ----

	void send(int type, byte[] body) throws IOException {
		synchronized (msg) {
			msg.writeInt(VERIFY);
			msg.writeInt(body.length);
			msg.writeInt(type);
			msg.write(body);
			msg.flush();
		}
	}

	void log(String s) throws IOException {
		send(LOG, (s + "\n").getBytes());
	}

	// ---- the work ----

	public void run() {
		boolean ok = false;
		try {
			if (opath == null)
				backup();
			else
				restore();
			ok = !abort;
		} catch (Exception e) {
			try {
				log("DUMP: " + (abort ? "aborted" : "error: " + e.getMessage()));
			} catch (IOException e2) {
			}
		}
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			o.writeInt(ok ? 1 : 0);
			o.writeLong(processed);
			o.writeLong(flushed);
			o.writeLong(opath == null ? flushed : processed);
			send(FINISHED, b.toByteArray());
		} catch (IOException e) {
		}
	}

	boolean yes(String name) {
		String s = env.getProperty(name, "n");
		return s.equalsIgnoreCase("y") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("t");
	}

	void backup() throws Exception {
		String fs = env.getProperty("FILESYSTEM");
		if (fs == null || !new File(fs).isDirectory())
			throw new IOException("FILESYSTEM " + fs + " is not a directory");
		log("DUMP: dumping " + fs);
		Records r = new Records();
		DataOutputStream o = new DataOutputStream(r);
		Path root = Paths.get(fs);
		Map a = attrs(root);
		if (yes("HIST"))
			history(DIR, new String[] {".", ".."}, new int[] {ino(a), ino(a)}, ino(a));
		int n = put(o, root, "", a, yes("HIST"));
		o.writeByte(0);
		o.flush();
		r.close();
		log("DUMP: " + n + " files, " + processed + " bytes");
	}

	/** Writes the entry and, for a directory, its tree; returns the count of entries. */
	int put(DataOutputStream o, Path p, String rel, Map a, boolean hist) throws Exception {
		if (abort)
			throw new IOException("aborted");
		int mode = ((Integer) a.get("mode")).intValue();
		int type = (mode & 0170000) == 0040000 ? 'D' : (mode & 0170000) == 0120000 ? 'L' : (mode & 0170000) == 0100000 ? 'F' : 0;
		if (type == 0)
			return 0;
		o.flush();
		long at = processed;
		byte[] link = type == 'L' ? Files.readSymbolicLink(p).toString().getBytes() : null;
		long size = type == 'F' ? ((Long) a.get("size")).longValue() : link != null ? link.length : 0;
		o.writeByte(type);
		o.writeUTF(rel);
		o.writeInt(mode);
		o.writeInt(((Integer) a.get("uid")).intValue());
		o.writeInt(((Integer) a.get("gid")).intValue());
		o.writeLong(((FileTime) a.get("lastModifiedTime")).toMillis());
		o.writeLong(size);
		if (link != null)
			o.write(link);
		if (type == 'F') {
			InputStream f = Files.newInputStream(p);
			byte[] buf = new byte[65536];
			long left = size;
			for (int k; left > 0 && (k = f.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= k)
				o.write(buf, 0, k);
			f.close();
			for (; left > 0; left--)
				o.write(0);	// the file shrank meanwhile
		}
		if (hist)
			history(NODE, a, at);
		int n = 1;
		if (type == 'D') {
			String[] names = p.toFile().list();
			Arrays.sort(names);
			Map[] as = new Map[names.length];
			int[] inos = new int[names.length];
			for (int i = 0; i < names.length; i++) {
				as[i] = attrs(p.resolve(names[i]));
				inos[i] = ino(as[i]);
			}
			if (hist && names.length > 0)
				history(DIR, names, inos, ino(a));
			for (int i = 0; i < names.length; i++)
				n += put(o, p.resolve(names[i]), rel.length() == 0 ? names[i] : rel + "/" + names[i], as[i], hist);
		}
		return n;
	}

	static Map attrs(Path p) throws IOException {
		return Files.readAttributes(p, "unix:*", LinkOption.NOFOLLOW_LINKS);
	}

	static int ino(Map a) {
		return (int) ((Long) a.get("ino")).longValue();
	}

	static int secs(Map a, String k) {
		return (int) (((FileTime) a.get(k)).toMillis() / 1000);
	}

	/** NDMP_FH_ADD_UNIX_DIR / ADD_DIR: count, name lengths, node and parent pairs, names. */
	void history(int type, String[] names, int[] inos, int parent) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(names.length);
		for (int i = 0; i < names.length; i++)
			o.writeInt(names[i].getBytes().length);
		for (int i = 0; i < names.length; i++) {
			o.writeInt(inos[i]);
			o.writeInt(parent);
		}
		for (int i = 0; i < names.length; i++)
			o.write(names[i].getBytes());
		send(type, b.toByteArray());
	}

	/** NDMP_FH_ADD_UNIX_NODE / ADD_NODE: ftype, times, owner, group, mode, size, fh_info, node. */
	void history(int type, Map a, long fhInfo) throws IOException {
		int mode = ((Integer) a.get("mode")).intValue();
		int[] types = {8, 1, 2, 8, 0, 8, 3, 8, 4, 8, 5, 8, 6, 8, 8, 8};
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(1);
		o.writeInt(types[(mode >> 12) & 15]);
		o.writeInt(secs(a, "lastModifiedTime"));
		o.writeInt(secs(a, "lastAccessTime"));
		o.writeInt(secs(a, "ctime"));
		o.writeInt(((Integer) a.get("uid")).intValue());
		o.writeInt(((Integer) a.get("gid")).intValue());
		o.writeInt(mode & 07777);
		o.writeLong(((Long) a.get("size")).longValue());
		o.writeLong(fhInfo);
		o.writeInt(ino(a));
		send(type, b.toByteArray());
	}

	void restore() throws Exception {
		DataInputStream i = new DataInputStream(new RecordsIn());
		int n = 0;
		byte[] buf = new byte[65536];
		for (int j = 0; j < opath.length; j++)
			log("RESTORE: " + opath[j] + " to " + ddir[j]);
		for (int type; (type = i.readUnsignedByte()) != 0;) {
			if (abort)
				throw new IOException("aborted");
			String rel = i.readUTF();
			int mode = i.readInt(), uid = i.readInt(), gid = i.readInt();
			long mtime = i.readLong(), size = i.readLong();
			String to = target(rel);
			OutputStream f = null;
			if (to != null) {
				File t = new File(to);
				if (type == 'D')
					t.mkdirs();
				else {
					t.getParentFile().mkdirs();
					Files.deleteIfExists(t.toPath());
				}
				if (type == 'F')
					f = new FileOutputStream(t);
			}
			ByteArrayOutputStream link = type == 'L' ? new ByteArrayOutputStream() : null;
			for (long left = size; left > 0;) {
				int k = (int) Math.min(buf.length, left);
				i.readFully(buf, 0, k);
				left -= k;
				if (f != null)
					f.write(buf, 0, k);
				if (link != null)
					link.write(buf, 0, k);
			}
			if (to == null)
				continue;
			Path t = Paths.get(to);
			if (f != null)
				f.close();
			if (link != null)
				Files.createSymbolicLink(t, Paths.get(link.toString()));
			else {
				Files.setPosixFilePermissions(t, perms(mode));
				Files.setLastModifiedTime(t, FileTime.fromMillis(mtime));
			}
			try {
				Files.setAttribute(t, "unix:uid", Integer.valueOf(uid), LinkOption.NOFOLLOW_LINKS);
				Files.setAttribute(t, "unix:gid", Integer.valueOf(gid), LinkOption.NOFOLLOW_LINKS);
			} catch (Exception e) {
				// not root: the files stay ours
			}
			n++;
		}
		log("RESTORE: " + n + " files restored");
	}

	/** Where the entry goes: under the first selected name that holds it, or null. */
	String target(String rel) {
		String p = "/" + rel;
		for (int j = 0; j < opath.length; j++) {
			// names are taken from the dumped directory: "x", "/x" and "./x" alike
			String o = ("/" + opath[j]).replaceAll("/(\\./)*\\.?$|/\\./", "/").replaceAll("//+", "/");
			if (o.length() > 1 && o.endsWith("/"))
				o = o.substring(0, o.length() - 1);
			String rest;
			if (o.equals("/"))
				rest = p;
			else if (p.equals(o) || p.startsWith(o + "/"))
				rest = p.substring(o.length());
			else
				continue;
			// the destination names the restored item itself (as ndmjob sends it in v2 and v3)
			return ddir[j] + rest;
		}
		return null;
	}

	static Set perms(int mode) {
		Set s = new HashSet();
		PosixFilePermission[] all = PosixFilePermission.values();	// OWNER_READ .. OTHERS_EXECUTE
		for (int i = 0; i < 9; i++)
			if ((mode & (0400 >> i)) != 0)
				s.add(all[i]);
		return s;
	}

	/** The data stream cut into records of the record size (the last one padded with zeros). */
	class Records extends OutputStream {
		byte[] rec = new byte[recordSize > 0 ? recordSize : 10240];
		int fill;

		public void write(int b) throws IOException {
			write(new byte[] {(byte) b}, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				int k = Math.min(len, rec.length - fill);
				System.arraycopy(b, off, rec, fill, k);
				fill += k;
				off += k;
				len -= k;
				processed += k;
				if (fill == rec.length)
					flushRecord();
			}
		}

		void flushRecord() throws IOException {
			while (true) {
				if (abort)
					throw new IOException("aborted");
				try {
					out.write(rec, 0, rec.length);
					break;
				} catch (IOException e) {
					if (!e.getClass().getName().endsWith("EOMException"))
						throw e;
					tapeChange();
				}
			}
			flushed += rec.length;
			fill = 0;
		}

		public void close() throws IOException {
			if (fill > 0) {
				Arrays.fill(rec, fill, rec.length, (byte) 0);
				flushRecord();
			}
			out.flush();
		}
	}

	/** The restore side: the bytes of the records read from the stream; a filemark ends it. */
	class RecordsIn extends InputStream {
		byte[] rec = new byte[Math.max(recordSize, 1 << 20)];
		int pos, count;

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (pos == count) {
				if (abort)
					throw new IOException("aborted");
				seekIfOutsideWindow(processed);
				count = in.read(rec, 0, rec.length);
				pos = 0;
				if (count <= 0) {
					count = 0;
					return -1;
				}
			}
			int k = Math.min(len, count - pos);
			System.arraycopy(rec, pos, b, off, k);
			pos += k;
			processed += k;
			return k;
		}
	}

	/**
	 * Data at offset outside DumpThread's window (a remote mover's starts empty) is asked for by a
	 * seek: offset, the rest of the stream (-1, NDMP's infinite length) and the mover's position.
	 */
	void seekIfOutsideWindow(long offset) throws IOException {
		long windowOffset, windowLen;
		try {
			windowOffset = field(thread, "windowOffset").getLong(thread);
			windowLen = field(thread, "windowLen").getLong(thread);
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
		if (offset >= windowOffset && (windowLen < 0 || offset < windowOffset + windowLen))
			return;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeLong(offset);
		o.writeLong(-1);
		o.writeLong(offset);
		pause(SEEK, b.toByteArray());
	}

	/** Asks DumpThread for another tape and waits for ndmpRestartSession (or an abort). */
	void tapeChange() throws IOException {
		pause(TAPE_CHANGE, new byte[] {0, 0, 0, 0});
	}

	void pause(int type, byte[] body) throws IOException {
		synchronized (this) {
			state = PAUSED;
		}
		send(type, body);
		synchronized (this) {
			while (state == PAUSED && !abort)
				try {
					wait();
				} catch (InterruptedException e) {
				}
		}
		if (abort)
			throw new IOException("aborted");
	}
}
