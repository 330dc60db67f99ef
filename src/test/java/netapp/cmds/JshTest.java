/*
 * Starts kernel.Boot in a child JVM with this JVM's arguments and class path, types command lines
 * on its standard input followed by exit, and checks the combined output. Two boots are compared.
 * They check cd, pwd, cp, mv and ls, error messages, running classes by name, and that option and
 * registry values set in the first run are still there in the second.
 */
package netapp.cmds;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// jsh as the program's start runs it: kernel.Boot on the host stand-in, typed lines on its terminal
public class JshTest {

	static String boot(String... lines) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("kernel.Boot");
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		// The child reads HTTP_PORT from its environment, as AppApi does for the appliances' web
		// port.
		pb.environment().put("HTTP_PORT", "8099");
		Process p = pb.start();
		OutputStream in = p.getOutputStream();
		for (String l : lines)
			in.write((l + "\n").getBytes());
		in.write("exit\n".getBytes());
		in.close();
		InputStream out = p.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		out.transferTo(b);
		p.waitFor();
		return b.toString();
	}

	static boolean listed(String out, String name) {
		// Matches a line that is exactly the name after any number of prompts, since output can
		// follow a prompt on the same line.
		return java.util.regex.Pattern.compile("(?m)^(jsh> )*" + name + "$").matcher(out).find();
	}

	@Test
	public void wordsConsoleCommandsClassesAndTheRegistryAcrossARestart() throws Exception {
		File d = new File(System.getProperty("java.io.tmpdir"), "jshtest" + System.nanoTime());
		d.mkdirs();
		new File(d, "f").createNewFile();
		String out = boot("cd " + d, "pwd", "cp f g", "mv g h", "ls",
			"cd /no/such/dir", "Debug",
			"options jshtest.value 42",
			"netapp.util.Registry",
			"netapp.util.Registry &",
			"registry set jshtest.kept yes");
		assertTrue(out, out.contains("jsh> " + d.getCanonicalPath()));
		assertTrue(out, listed(out, "h") && listed(out, "f") && !listed(out, "g"));
		assertTrue(out, out.contains("/no/such/dir : No such directory"));
		assertTrue(out, out.contains("Arg expected"));
		assertTrue(out, out.contains("Registry after get=that"));
		// The second boot is a new process, so finding 42 and "yes" shows that both values were
		// kept across the restart.
		out = boot("options jshtest.value", "registry get jshtest.kept", "nosuchword");
		assertTrue(out, java.util.regex.Pattern.compile("jshtest.value\\s+42").matcher(out).find());
		assertTrue(out, listed(out, "yes"));
		assertTrue(out, out.contains("No such class: netapp.cmds.nosuchword"));
	}
}
