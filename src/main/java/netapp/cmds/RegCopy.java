/*
 * Copies every registry entry under one key prefix to another prefix, replacing the source prefix
 * with the destination prefix in each key. Each argument is either key or key@host, and at most
 * one side may name a host; that choice selects a local-to-remote, remote-to-local or local copy.
 * Each copy walks the source, sets each rewritten item on the destination and commits once at the
 * end.
 */
package netapp.cmds;

import java.io.IOException;

import netapp.util.Pairs;
import netapp.util.Registry;
import netapp.util.RegistryItem;
import netapp.util.RemoteRegistry;

public class RegCopy {
	public static void main(String[] argv) {
		new Pairs();
		boolean debug = false;

		int idx = 0;
		boolean keepgoing = true;
		// Leading arguments that start with '-' are consumed as options, and the first non-option
		// stops the scan; only -d has an effect.
		while (idx < argv.length && keepgoing) {
			String arg = argv[idx];

			keepgoing = false;
			if (arg.startsWith("-")) {
				idx++;
				keepgoing = true;
				if (arg.equals("-d"))
					debug = true;
			}
		}
	
		//	Default: local to this host, a copy Registry to another key
		int remainingargs = argv.length - idx;
		if (remainingargs < 2) {
			usage();
			return;
		}

		String first = argv[idx++];
		String second = argv[idx++];

		String host1 = null;
		String host2 = null;

		int at;
		// A result greater than 0 means an '@' at position 0 is not a host separator;
		// sys.opts@hostA gives key sys.opts and host hostA.
		if ((at = first.indexOf("@")) > 0) {
			host1 = first.substring(at + 1);
			first = first.substring(0, at);
		}


		if ((at = second.indexOf("@")) > 0) {
			host2 = second.substring(at + 1);
			second = second.substring(0, at);
		}

		if (host1 != null && host2 != null) {
			//	I can't do remote-to-remote copies
			System.out.println("Can't copy between remote hosts");
			return;
		}

		try {
			if (host2 != null) {
				local2RemoteCopy(first, second, host2);
				return;
			}
			if (host1 != null) {
				// Do Remote to local Copy
				remote2LocalCopy(first, host1, second);
				return;
			}

			// local to local copy
			localCopy(first, second);
		} catch (IOException e) {
			System.out.println("Registry error: " + e.getMessage());
		}
	}

	private static void localCopy(String key1, String key2) throws IOException {
		// Rejects either key being a prefix of the other, for example copying a to a.b.
		if (key2.startsWith(key1) || key1.startsWith(key2)) {
			throw new IOException("localCopy: cannot copy from/to the same prefix");
		}

		String walkhandle = Registry.walkinit(key1.toString());

		RegistryItem item;
		while ((item = Registry.walknextitem(walkhandle)) != null) {
			// Strips the source prefix and prepends the destination: walking a. with item a.x into
			// b. writes b.x. This relies on each walked key starting with key1.
			String key = item.key.substring(key1.length());
			Registry.set(key2 + key, item.value);
		}

		Registry.commit();
	}

	private static void local2RemoteCopy(String key1, String key2, String host) throws IOException {
		RemoteRegistry r = new RemoteRegistry(host);

		String walkhandle = Registry.walkinit(key1.toString());

		RegistryItem item;
		while ((item = Registry.walknextitem(walkhandle)) != null) {
			String key = item.key.substring(key1.length());
			r.set( key2 + key, item.value);
		}
		r.commit();
	}

	private static void remote2LocalCopy(String key1, String host, String key2) throws IOException {
		RemoteRegistry r = new RemoteRegistry(host);

		r.walkinit(key1.toString());

		RegistryItem item;
		while ((item = r.walknextitem()) != null) {
			String key = item.key.substring(key1.length());
			Registry.set(key2 + key, item.value);
		}
		Registry.commit();
	}

	private static void usage() {
		System.out.println("Usage: RegCopy {from} {to}");
	}
}
