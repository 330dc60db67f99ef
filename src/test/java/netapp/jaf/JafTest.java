/*
 * Tests the descriptor parser and the service switch: a descriptor is parsed and translated into
 * registry keys under etc.installed, and Jaf and JafUtil then find command and service classes
 * through those keys. The nested ServiceControl classes count the init, start, stop and destroy
 * calls made on them in static fields. Tests therefore read the counts after acting through Jaf,
 * without holding an instance. All tests share the static Registry, and each installs a package
 * and services under names of its own.
 */
package netapp.jaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import netapp.util.Registry;

import org.junit.BeforeClass;
import org.junit.Test;

public class JafTest
{
	/** Counts the calls Jaf makes; found by name through the descriptor below. */
	public static class Counter extends ServiceControl
	{
		/**
		 * Static so the counts cover whatever instance Jaf creates; nothing in this class resets
		 * them, so they add up over every test that drives this control.
		 */
		static int starts, stops, destroys;
		/**
		 * Per instance, so getProperty reports "on" only between this instance's start and stop.
		 */
		boolean on;

		public boolean init(String service) { return service.equals("counter"); }
		public void start() { starts++; on = true; }
		public void stop() { stops++; on = false; }
		public void destroy() { destroys++; }
		/**
		 * Answers only the "enable" property, from the on flag; any other name gives null.
		 */
		public String getProperty(String name) { return name.equals("enable") ? (on ? "on" : "off") : null; }
	}

	/** Counts its inits; its start throws while fail is set. */
	public static class Restartable extends ServiceControl
	{
		static int inits;
		/**
		 * Set by one test and never cleared here, so every later start of this control throws.
		 */
		static boolean fail;

		/**
		 * Counting inits lets a test see whether enabling after a destroy builds a new control.
		 */
		public boolean init(String service) { inits++; return true; }
		public void start() { if (fail) throw new IllegalStateException("cannot start"); }
		public void stop() { }
		public void destroy() { }
		public String getProperty(String name) { return null; }
	}

	/** Not a ServiceControl, so Jaf must refuse to run it as a service. */
	public static class NotAControl
	{
		/**
		 * Has the same init signature as a control, so only its type can make Jaf refuse it.
		 */
		public boolean init(String service) { return true; }
	}

	/** The registry key the appliance answers its kind from: a filer. */
	@BeforeClass
	public static void filer() throws Exception
	{
		// Runs once before the tests in this class, so every test sees the appliance as this kind.
		Registry.set("snmp.1.3.6.1.2.1.1.2.0", ".1.3.6.1.4.1.789.2.1");
	}

	private static void install(String jaf) throws Exception
	{
		// The registry assertions in these tests are made only after translate has run on the
		// parsed descriptor.
		JafParser p = new JafParser();
		p.parse(new StringReader(jaf));
		p.translate();
	}

	@Test
	public void shippedDescriptorInstallsItsKeys() throws Exception
	{
		JafParser p = new JafParser();
		// The path is relative, so the test must run from the project's root directory.
		p.parse(new FileReader("src/main/resources/netapp.jaf"));
		p.translate();

		// Keys are etc.installed.<kind>.<name>; keys ending in "!" hold attributes, such as the
		// package a command came from and a package's class path.
		assertEquals("netapp.cmds.DiskUsage", Registry.get("etc.installed.command.filestats"));
		assertEquals("netapp", Registry.get("etc.installed.command.filestats.package!"));
		assertEquals("netapp.daemons.ftpd.FtpdAdmin", Registry.get("etc.installed.service.ftpd"));
		assertEquals("netapp.daemons.ndmpd.NdmpAdmin", Registry.get("etc.installed.service.ndmpd"));
		assertEquals("ftpd", Registry.get("etc.installed.option.ftpd.enable"));
		assertEquals("netapp.daemons.ndmpd.NdmpAdmin", Registry.get("etc.installed.snmp.ndmpd"));
		// The class path joins a zip and a directory with ':'.
		assertEquals("/etc/java/netapp.zip:/etc/java/ndmpd/", Registry.get("etc.installed.package.netapp.classpath!"));
		// Every class the descriptor names exists, and services are ServiceControls.
		assertTrue(ServiceControl.class.isAssignableFrom(Class.forName(Registry.get("etc.installed.service.ftpd"))));
		assertTrue(ServiceControl.class.isAssignableFrom(Class.forName(Registry.get("etc.installed.service.ndmpd"))));
		// Class.forName throws if a class is missing, and getMethod throws NoSuchMethodException
		// if it has no main(String[]); either fails the test.
		String[] cmds = { "filestats", "ChangedSince", "RegCopy", "Setup", "ndmpd", "timed", "cftimed", "SntpClient" };
		for (int i = 0; i < cmds.length; i++)
			Class.forName(Registry.get("etc.installed.command." + cmds[i])).getMethod("main", new Class[] { String[].class });
	}

	/**
	 * Only a ParseException passes, and its lineno must equal the given line, counting from 1 at
	 * the start of the string; any other exception propagates and fails the test.
	 */
	private static void assertBadAt(String jaf, int line) throws Exception
	{
		try {
			new JafParser().parse(new StringReader(jaf));
			fail("parsed: " + jaf);
		} catch (JafParser.ParseException e) {
			assertEquals(line, e.lineno);
		}
	}

	@Test
	public void malformedDescriptorsAreRejectedWithTheirLine() throws Exception
	{
		// Each case breaks one rule: a nested package, a command outside any package, a mismatched
		// end tag, an unquoted attribute value, a command with no class, a package left open at
		// end of input (reported on the last line, 2), and a comment.
		assertBadAt("<package name=\"a\">\n<package name=\"b\"/>\n</package>", 2);
		assertBadAt("<command name=\"x\" class=\"y\"/>", 1);
		assertBadAt("<package name=\"a\">\n<command name=\"x\" class=\"y\"></option>\n</package>", 2);
		assertBadAt("<package name=a>", 1);
		assertBadAt("<package name=\"a\">\n<command name=\"x\"/>\n</package>", 2);
		assertBadAt("<package name=\"a\">\n<service name=\"x\" class=\"y\"/>", 2);
		assertBadAt("<package name=\"a\">\n<!-- no -->\n</package>", 2);
	}

	@Test
	public void unknownCommandIsNotInstalled() throws Exception
	{
		// stderr is swapped for a buffer so Jaf's message can be read; the finally puts it back
		// even if main throws.
		PrintStream err = System.err;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setErr(new PrintStream(b, true));
		try {
			Jaf.main(new String[] { "nosuchcmd", "x" });
		} finally {
			System.setErr(err);
		}
		// trim drops any line end around the message.
		assertEquals("nosuchcmd is not installed.", b.toString().trim());
	}

	@Test
	public void serviceEnableRunsTheControlAndPersists() throws Exception
	{
		// Two services: counter, whose class is a ServiceControl, and bogus, whose class is not.
		install("<package name=\"jaftest\" noclassloader=\"1\">"
			+ "<service name=\"counter\" class=\"netapp.jaf.JafTest$Counter\"/>"
			+ "<service name=\"bogus\" class=\"netapp.jaf.JafTest$NotAControl\"/></package>");

		// Before any enable, the control reports off through getProperty.
		assertEquals("off", Jaf.serviceGet("counter", "enable"));
		assertTrue(Jaf.serviceEnable("counter", true, false));
		// A second enable of a running service still calls start, so starts reaches 2.
		assertTrue(Jaf.serviceEnable("counter", true, false));
		assertEquals(2, Counter.starts);
		// Enabling persists "on" under options.service.<name>.enable.
		assertEquals("on", Registry.get("options.service.counter.enable"));
		assertEquals("on", Jaf.serviceGet("counter", "enable"));

		// The third argument asks for a destroy after the stop; one stop and one destroy are
		// counted.
		assertTrue(Jaf.serviceEnable("counter", false, true));
		assertEquals(1, Counter.stops);
		assertEquals(1, Counter.destroys);
		// destroy leaves the persisted setting alone
		assertEquals("on", Registry.get("options.service.counter.enable"));
		assertEquals("off", Jaf.serviceGet("counter", "enable"));

		// A class that is not a ServiceControl is refused, and the refusal persists "off".
		assertTrue(!Jaf.serviceEnable("bogus", true, false));
		assertEquals("off", Registry.get("options.service.bogus.enable"));
		// A name with no installed class gives false and no property value.
		assertTrue(!Jaf.serviceEnable("nosuchservice", true, false));
		assertNull(Jaf.serviceGet("nosuchservice", "enable"));
	}

	@Test
	public void enableAfterDestroyInitsAgainAndAFailedStartIsOff() throws Exception
	{
		install("<package name=\"jaftest3\" noclassloader=\"1\">"
			+ "<service name=\"again\" class=\"netapp.jaf.JafTest$Restartable\"/></package>");
		// Enable, disable with destroy, then enable again: the second enable inits a new control,
		// so inits is 2.
		assertTrue(Jaf.serviceEnable("again", true, false));
		assertTrue(Jaf.serviceEnable("again", false, true));
		assertTrue(Jaf.serviceEnable("again", true, false));
		assertEquals(2, Restartable.inits);
		// With start throwing, enable returns false instead of propagating the exception, and the
		// setting is persisted as off.
		Restartable.fail = true;
		assertTrue(!Jaf.serviceEnable("again", true, false));
		assertEquals("off", Registry.get("options.service.again.enable"));
	}

	@Test
	public void optionsOnlyForInstalledNames() throws Exception
	{
		install("<package name=\"jaftest2\" noclassloader=\"1\">"
			+ "<service name=\"svc\" class=\"netapp.jaf.JafTest$Counter\"/></package>");
		// JafUtil works on the same installed names as Jaf: starting, the running state and the
		// enable option.
		assertTrue(JafUtil.startService("svc"));
		assertTrue(JafUtil.isServiceRunning("svc"));
		assertEquals("on", JafUtil.getOption("svc.enable"));
		assertTrue(JafUtil.stopService("svc"));
		assertTrue(!JafUtil.isServiceRunning("svc"));
		// An uninstalled name cannot start and has no option value.
		assertTrue(!JafUtil.startService("nosuchsvc"));
		assertNull(JafUtil.getOption("nosuchsvc.enable"));
		// checkBooleanValue maps "YES" to "on", the empty string to "off" and a word it does not
		// know to null.
		assertEquals("on", JafUtil.checkBooleanValue("YES", false));
		assertEquals("off", JafUtil.checkBooleanValue("", false));
		assertNull(JafUtil.checkBooleanValue("maybe", false));
	}

	@Test
	public void zippedDescriptorParsesWithoutAnError() throws Exception
	{
		// The zip must sit under the absolute path /etc/java, so the test needs write access
		// there; the no-argument parse finds the .jaf entry inside it, as the zipcmd key shows.
		new File("/etc/java").mkdirs();
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream("/etc/java/jaftest.zip"));
		z.putNextEntry(new ZipEntry("jaftest.jaf"));
		z.write("<package name=\"zipped\"><command name=\"zipcmd\" class=\"x.Y\"/></package>".getBytes());
		z.close();
		JafParser p = new JafParser();
		p.parse();
		p.translate();
		assertEquals("x.Y", Registry.get("etc.installed.command.zipcmd"));
		File log = new File("/etc/messages");
		// The log may not exist at all; if it does, it must hold no "unzipping" message.
		assertTrue(!log.exists() || new String(Files.readAllBytes(log.toPath())).indexOf("unzipping") < 0);
	}
}
