// Stand-in for the appliance's kernel: the boot step after "Jaf -parse" that starts each installed
// service (etc.installed.service.<name>) whose option <name>.enable is on, through Jaf.
package kernel;

import netapp.jaf.Jaf;
import netapp.jaf.JafUtil;

public class Services {

	public static void start() throws java.io.IOException {
		String prefix = "etc.installed.service.";
		java.util.Vector names = new java.util.Vector();
		String cookie = RegistryStore.walkinit(prefix);
		String key;
		while ((key = RegistryStore.walknext(cookie)) != null)
			if (key.indexOf('!') < 0)
				names.addElement(key.substring(prefix.length()));
		for (int i = 0; i < names.size(); i++) {
			String svc = (String) names.elementAt(i);
			if (JafUtil.getBooleanOption(svc + ".enable"))
				Jaf.serviceEnable(svc, true, false);
		}
	}
}
