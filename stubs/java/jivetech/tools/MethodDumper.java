/*
 * Stand-in for jivetech's MethodDumper (outside code, not served by any registry): hands the
 * class on to the JDK's javap and prints its disassembly, only the named method's if one is given.
 * args: arch class [method]
 */
package jivetech.tools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.spi.ToolProvider;

public class MethodDumper
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
			throw new IllegalArgumentException("usage: arch class [method]");
		ToolProvider javap = ToolProvider.findFirst("javap").orElseThrow(() -> new Exception("javap not found"));
		StringWriter out = new StringWriter();
		StringWriter err = new StringWriter();
		int rc = javap.run(new PrintWriter(out), new PrintWriter(err), "-c", "-p",
				"-cp", System.getProperty("java.class.path"), args[1]);
		if (rc != 0)
			throw new Exception((err.toString() + out.toString()).trim());
		String method = args.length > 2 ? args[2] : null;
		boolean in = method == null, found = false;
		for (String line : out.toString().split("\n")) {
			// a member header is indented two spaces; its code ends at a blank line
			if (method != null && line.startsWith("  ") && !line.startsWith("   "))
				in = line.contains(" " + method + "(") || line.startsWith("  " + method + "(");
			if (in) {
				System.out.println(line);
				found = true;
			}
		}
		if (!found)
			throw new Exception("no method " + method + " in " + args[1]);
	}
}
