// Stand-in for the appliance's kernel: volumes and snapshots. A volume is a directory under /vol
// (the property kernel.vol names another place); a snapshot is a copy of the volume under
// <vol>/.snapshot/<name> that also holds "inofile": one 128-byte record per inode number, laid
// out as netapp.util.InodeFile reads them (native byte order; the volume's root is inode 64, the
// other files are numbered from 96 in name order, hard links share one number).
// The natives of netapp.io.Volume and SnapShot (stubs/native/volume.c) and the console's snap
// command call this. Results: 0 or -1.
package kernel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Snapshots {

	static final String SNAPDIR = ".snapshot";
	static final LinkOption NOFOLLOW = LinkOption.NOFOLLOW_LINKS;

	/** The directory of volume v: "vol0", "//vol0" and "/vol/vol0" all name /vol/vol0. */
	public static File volume(String v) {
		String root = System.getProperty("kernel.vol", "/vol");
		while (v.startsWith("/"))
			v = v.substring(1);
		if (v.startsWith("vol/"))
			v = v.substring(4);
		if ((v + "/").indexOf("../") >= 0)
			throw new IllegalArgumentException(v + ": bad volume name");
		return new File(root, v);
	}

	static boolean badName(String n) {
		return n == null || n.length() == 0 || n.startsWith(".") || n.indexOf('/') >= 0;
	}

	/** Names of the volumes, sorted. */
	public static String[] volumes() {
		String[] l = volume("").list();
		if (l == null)
			return new String[0];
		l = Arrays.stream(l).filter(n -> !n.startsWith(".") && volume(n).isDirectory()).toArray(String[]::new);
		Arrays.sort(l);
		return l;
	}

	public static int volCreate(String v) {
		String n = volume(v).getName();
		return !badName(n) && volume(v).mkdir() ? 0 : -1;
	}

	public static int volAdd(String v) {
		return volume(v).isDirectory() ? 0 : -1;
	}

	/** Removes the volume; the root volume (the one that holds etc/) the kernel keeps. */
	public static int volDestroy(String v) {
		File d = volume(v);
		if (!d.isDirectory() || new File(d, "etc").isDirectory())
			return -1;
		return remove(d.toPath()) ? 0 : -1;
	}

	/** Snapshot names of volume v, sorted; null if there is no such volume. */
	public static String[] list(String v) {
		if (!volume(v).isDirectory())
			return null;
		String[] l = new File(volume(v), SNAPDIR).list();
		if (l == null)
			return new String[0];
		l = Arrays.stream(l).filter(n -> !n.startsWith(".")).toArray(String[]::new);
		Arrays.sort(l);
		return l;
	}

	public static int create(String v, String snap) {
		File vol = volume(v);
		File dst = new File(new File(vol, SNAPDIR), snap);
		if (badName(snap) || !vol.isDirectory() || dst.exists())
			return -1;
		try {
			// the records first: copying reads the files and so would change their atimes
			TreeMap recs = new TreeMap();
			number(vol.toPath(), 64, new HashMap(), recs, new int[] { 96 });
			copy(vol.toPath(), dst.toPath(), true);
			FileOutputStream out = new FileOutputStream(new File(dst, "inofile"));
			try {
				int last = ((Integer) recs.lastKey()).intValue();
				for (int i = 0; i <= last; i++) {
					byte[] r = (byte[]) recs.get(new Integer(i));
					out.write(r != null ? r : new byte[128]);
				}
			} finally {
				out.close();
			}
			return 0;
		} catch (IOException e) {
			remove(dst.toPath());
			return -1;
		}
	}

	public static int delete(String v, String snap) {
		File d = new File(new File(volume(v), SNAPDIR), snap);
		return !badName(snap) && d.isDirectory() && remove(d.toPath()) ? 0 : -1;
	}

	public static int rename(String v, String snap, String to) {
		File s = new File(volume(v), SNAPDIR);
		File d = new File(s, to);
		return !badName(snap) && !badName(to) && !d.exists() && new File(s, snap).renameTo(d) ? 0 : -1;
	}

	/** Keeps the snapshot reserve (percent) of volume v in .snapshot/.reserve; returns it. */
	public static int reserve(String v, int pct) {
		File s = new File(volume(v), SNAPDIR);
		try {
			s.mkdir();
			Files.write(new File(s, ".reserve").toPath(), (pct + "\n").getBytes());
			return pct;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Gives p (and, for a directory, what it holds but .snapshot) inode numbers and records. */
	static void number(Path p, int ino, Map seen, TreeMap recs, int[] next) throws IOException {
		Map a = Files.readAttributes(p, "unix:*", NOFOLLOW);
		recs.put(new Integer(ino), record(a));
		if (!Files.isDirectory(p, NOFOLLOW))
			return;
		String[] names = p.toFile().list();
		if (names == null)
			throw new IOException("can't read " + p);
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++) {
			if (ino == 64 && names[i].equals(SNAPDIR))
				continue;
			Path c = p.resolve(names[i]);
			Object key = Files.readAttributes(c, "unix:dev,ino", NOFOLLOW).toString();
			Integer n = (Integer) seen.get(key);
			if (n != null)
				continue;	// another link to a file already numbered
			n = new Integer(next[0]++);
			seen.put(key, n);
			number(c, n.intValue(), seen, recs, next);
		}
	}

	static byte[] record(Map a) {
		ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.nativeOrder());
		int mode = ((Integer) a.get("mode")).intValue();
		long size = ((Long) a.get("size")).longValue();
		int[] types = { 0, 7, 4, 0, 2, 0, 3, 0, 1, 0, 5, 0, 6, 0, 0, 0 };	// S_IFMT >> 12 -> WAFL type
		b.put(0, (byte) 0);					// qtree id
		b.put(1, (byte) types[(mode >> 12) & 15]);
		b.putShort(2, (short) (mode & 07777));
		b.putShort(6, (short) ((Integer) a.get("nlink")).intValue());
		b.putInt(8, ((Integer) a.get("uid")).intValue());
		b.putInt(12, ((Integer) a.get("gid")).intValue());
		b.putInt(16, (int) size);
		b.putInt(20, (int) (size >>> 32));
		b.putInt(24, (int) ((size + 4095) / 4096));		// 4 KB blocks
		b.putInt(28, 1);					// generation
		time(b, 32, (FileTime) a.get("lastAccessTime"));
		time(b, 40, (FileTime) a.get("lastModifiedTime"));
		time(b, 48, (FileTime) a.get("ctime"));
		b.putInt(56, (int) ((FileTime) a.get("creationTime")).to(java.util.concurrent.TimeUnit.SECONDS));
		b.putInt(64, (int) ((Long) a.get("rdev")).longValue());
		return b.array();
	}

	static void time(ByteBuffer b, int off, FileTime t) {
		long us = t.to(java.util.concurrent.TimeUnit.MICROSECONDS);
		b.putInt(off, (int) (us / 1000000));
		b.putInt(off + 4, (int) (us % 1000000));
	}

	/** Copies src to dst with modes, owners and times; top leaves out the volume's .snapshot. */
	static void copy(Path src, Path dst, boolean top) throws IOException {
		if (top)
			Files.createDirectories(dst.getParent());
		if (Files.isRegularFile(src, NOFOLLOW)) {
			// a snapshot reads no file: copy0 (volume.c) leaves the atimes as they were
			Map a = Files.readAttributes(src, "unix:*", NOFOLLOW);
			if (copy0(src.toString(), dst.toString()) != 0)
				throw new IOException("can't copy " + src);
			Files.setAttribute(dst, "unix:uid", a.get("uid"));
			Files.setAttribute(dst, "unix:gid", a.get("gid"));
			Files.setAttribute(dst, "unix:mode", a.get("mode"));
			Files.getFileAttributeView(dst, BasicFileAttributeView.class).setTimes(
					(FileTime) a.get("lastModifiedTime"), (FileTime) a.get("lastAccessTime"), null);
			return;
		}
		Files.copy(src, dst, StandardCopyOption.COPY_ATTRIBUTES, NOFOLLOW);
		if (!Files.isDirectory(src, NOFOLLOW))
			return;
		String[] names = src.toFile().list();
		for (int i = 0; names != null && i < names.length; i++)
			if (!(top && names[i].equals(SNAPDIR)))
				copy(src.resolve(names[i]), dst.resolve(names[i]), false);
		Files.setLastModifiedTime(dst, Files.getLastModifiedTime(src, NOFOLLOW));
	}

	/** Copies the bytes of file from to a new file to, reading from without touching its atime. */
	static native int copy0(String from, String to);

	static boolean remove(Path p) {
		try {
			if (Files.isDirectory(p, NOFOLLOW)) {
				String[] names = p.toFile().list();
				for (int i = 0; names != null && i < names.length; i++)
					if (!remove(p.resolve(names[i])))
						return false;
			}
			Files.delete(p);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
