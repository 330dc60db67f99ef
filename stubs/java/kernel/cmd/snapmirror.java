// Stand-in for the appliance's kernel: the console's "snapmirror". on|off is option
// snapmirror.enable; store copies a volume onto a tape and retrieve copies it back (a tape is a
// zip file: an absolute path, or a name under the directory the property kernel.tapes names,
// default /vol/.tapes); abort and continue act on no transfer, as the stand-in runs transfers to
// the end at once. Success prints nothing.
// snapmirror on|off | abort FILER:VOL | store [-short] VOL TAPE[,TAPE] | retrieve [-hdr] VOL TAPE[,TAPE] | continue VOL
package kernel.cmd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kernel.Command;
import kernel.RegistryStore;
import kernel.Snapshots;

public class snapmirror implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		String op = argv.length > 1 ? argv[1] : "";
		int i = argv.length > 2 && (argv[2].equals("-short") || argv[2].equals("-hdr")) ? 3 : 2;
		if ((op.equals("on") || op.equals("off")) && argv.length == 2) {
			RegistryStore.set("options.snapmirror.enable", op);
			RegistryStore.commit(null);
			return 0;
		}
		String v = i < argv.length ? argv[i] : "";
		if (op.equals("abort") && v.indexOf(':') > 0)
			v = v.substring(v.indexOf(':') + 1);
		File vol = Snapshots.volume(v);
		if (v.length() == 0 || !vol.isDirectory() || vol.getName().startsWith(".")) {
			err.println("snapmirror " + op + ": no volume named '" + v + "'");
			return 1;
		}
		if (op.equals("abort") || op.equals("continue"))
			return 0;
		if (i + 2 != argv.length || !(op.equals("store") || op.equals("retrieve"))) {
			err.println("usage: snapmirror on|off|abort|store|retrieve|continue ...");
			return 1;
		}
		String t = argv[i + 1].split(",")[0];
		File tape = t.startsWith("/") ? new File(t) : new File(System.getProperty("kernel.tapes", "/vol/.tapes"), t);
		if (op.equals("store")) {
			tape.getParentFile().mkdirs();
			ZipOutputStream z = new ZipOutputStream(new FileOutputStream(tape));
			z.setComment("snapmirror store of volume " + vol.getName() + ", " + new java.util.Date());
			for (Iterator it = Files.walk(vol.toPath()).iterator(); it.hasNext(); ) {
				Path p = (Path) it.next();
				String name = vol.toPath().relativize(p).toString();
				if (!Files.isRegularFile(p) || name.startsWith(".snapshot"))
					continue;
				z.putNextEntry(new ZipEntry(name));
				Files.copy(p, z);
				z.closeEntry();
			}
			z.close();
		} else if (!tape.isFile()) {
			err.println("snapmirror retrieve: tape " + t + " not found");
			return 1;
		} else if (argv[2].equals("-hdr")) {
			ZipFile z = new ZipFile(tape);
			out.println(z.getComment() + ", " + z.size() + " files");
			z.close();
		} else {
			ZipInputStream z = new ZipInputStream(new FileInputStream(tape));
			ZipEntry e;
			while ((e = z.getNextEntry()) != null) {
				File f = new File(vol, e.getName());
				if (!f.getCanonicalPath().startsWith(vol.getCanonicalPath() + File.separator))
					continue;
				f.getParentFile().mkdirs();
				Files.copy(z, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			z.close();
		}
		return 0;
	}
}
