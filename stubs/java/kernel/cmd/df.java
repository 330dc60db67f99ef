// Stand-in for the appliance's kernel: the console's "df": for each volume (directory under /vol)
// the bytes its files take and what its file system has free, and the same for its .snapshot.
// keep() puts the same figures in the registry (status.vols.<v>.sizetotal.bytes, sizeused.bytes,
// filestotal, filesused), as NDMP's file-system query reads them.
package kernel.cmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Arrays;

import kernel.Command;
import kernel.Console;
import kernel.RegistryStore;

public class df implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		String[] vols = new File(Console.VOLS).list();
		if (vols == null)
			vols = new String[0];
		Arrays.sort(vols);
		out.println("Filesystem               kbytes       used      avail capacity  Mounted on");
		for (int i = 0; i < vols.length; i++) {
			File v = new File(Console.VOLS, vols[i]);
			if (argv.length > 1 && !argv[1].equals(vols[i]) && !argv[1].equals(v.getPath()))
				continue;
			if (!v.isDirectory())
				continue;
			long avail = v.getUsableSpace() / 1024;
			line(out, v.getPath() + "/", size(v, true) / 1024, avail);
			line(out, v.getPath() + "/.snapshot", size(new File(v, ".snapshot"), false) / 1024, avail);
		}
		return 0;
	}

	/** Each volume's status.vols.<v>.* sizes: df's kbytes in bytes; its files, plus free inodes. */
	public static void keep() {
		String[] vols = new File(Console.VOLS).list();
		for (int i = 0; vols != null && i < vols.length; i++) {
			File v = new File(Console.VOLS, vols[i]);
			if (!v.isDirectory())
				continue;
			long[] sum = new long[2];
			walk(v, true, sum);
			long used = sum[0] / 1024, total = used + v.getUsableSpace() / 1024, files = sum[1];
			String k = "status.vols." + vols[i] + ".";
			try {
				Process p = new ProcessBuilder(new String[] { "stat", "-f", "-c", "%d", v.getPath() }).start();
				BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String free = r.readLine();
				r.close();
				p.waitFor();
				RegistryStore.set(k + "sizetotal.bytes", Long.toString(total * 1024));
				RegistryStore.set(k + "sizeused.bytes", Long.toString(used * 1024));
				RegistryStore.set(k + "filesused", Long.toString(files));
				RegistryStore.set(k + "filestotal", Long.toString(files + Long.parseLong(free.trim())));
			} catch (Exception e) {
				// no free-inode count: the sizes stay as they were
			}
		}
	}

	private static void line(PrintStream out, String fs, long used, long avail) {
		long total = used + avail;
		out.println(pad(fs, -20) + pad("" + total, 11) + pad("" + used, 11) + pad("" + avail, 11)
			+ pad((total == 0 ? 0 : used * 100 / total) + "%", 9) + "  " + fs);
	}

	private static String pad(String s, int n) {
		StringBuffer b = new StringBuffer(s);
		while (b.length() < Math.abs(n))
			if (n < 0)
				b.append(' ');
			else
				b.insert(0, ' ');
		return b.toString();
	}

	/** Bytes in the tree, symbolic links not followed; the top's .snapshot left out when asked. */
	private static long size(File f, boolean skipSnapshot) {
		long[] sum = new long[2];
		walk(f, skipSnapshot, sum);
		return sum[0];
	}

	/** Adds the tree's bytes to sum[0] and its files and directories to sum[1]. */
	private static void walk(File f, boolean skipSnapshot, long[] sum) {
		sum[1]++;
		if (!Files.isDirectory(f.toPath(), LinkOption.NOFOLLOW_LINKS)) {
			if (Files.isRegularFile(f.toPath(), LinkOption.NOFOLLOW_LINKS))
				sum[0] += f.length();
			return;
		}
		String[] names = f.list();
		for (int i = 0; names != null && i < names.length; i++)
			if (!(skipSnapshot && names[i].equals(".snapshot")))
				walk(new File(f, names[i]), false, sum);
	}
}
