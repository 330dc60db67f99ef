/*
 * Performs registry operations on a remote host: each method builds a Pairs request with
 * obj=registry, an action and its arguments, sends it through AppApi.invoke with the stored host,
 * login and password, and checks the reply's status. Walks keep state here: walkinit stores the
 * cookie and empties the buffer walked, and walknextitem serves buffered items before fetching up
 * to walksize more in one request.
 */
package netapp.util;

import java.io.IOException;
import java.util.Vector;

public class RemoteRegistry {
    /**
     * Shared by all instances; sets both the repeat count sent and how many keyN/valueN indices
     * are read back.
     */
    public static int walksize = 50;

    String host;
    String login;
    String password;
    String cookie;
    Vector walked;

    /**
     * Only status "0" passes; a missing status, or any other value, throws an IOException carrying
     * the reply's message when present.
     */
    private void checkStatus(Pairs p, String method)
	throws java.io.IOException
    {
	String status = p.get("status");
	if (status == null)
	    throw new IOException("No status value in Api output for method="+method+" ?");
	else if (!status.equals("0")) {
	    String message = p.get("message");
	    if (message == null) message = "No error description";
	    throw new IOException("RemoteRegistry error: method="+method+" status="+status+" error="+message);
	}
    }

    public String get(String key)
	throws java.io.IOException
    {
	Pairs iparms = new Pairs();
	iparms.set("obj", "registry");
	iparms.set("action","get");
	iparms.set("key", key);

	Pairs ret = AppApi.invoke(host, login, password, iparms);
	checkStatus(ret, "get");
	// Null when the reply has no value entry.
	return ret.get("value");
    }

    public void set(String key, String value)
	throws java.io.IOException
    {
	Pairs iparms = new Pairs();
	iparms.set("obj", "registry");
	iparms.set("action","set");
	iparms.set("key", key);
	iparms.set("value", value);

	Pairs ret = AppApi.invoke(host, login, password, iparms);
	try {
	    ret = AppApi.invoke(host, login, password, iparms);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	checkStatus(ret, "set");
    }

    public void delete(String key)
	throws java.io.IOException
    {
	Pairs iparms = new Pairs();
	iparms.set("obj", "registry");
	iparms.set("action","delete");
	iparms.set("key", key);

	Pairs ret = AppApi.invoke(host, login, password, iparms);
	checkStatus(ret, "delete");
    }

    public void walkinit(String prefix)
	throws java.io.IOException
    {
	Pairs iparms = new Pairs();
	iparms.set("obj", "registry");
	iparms.set("action","walkinit");
	iparms.set("prefix", prefix);

	Pairs ret = AppApi.invoke(host, login, password, iparms);
	checkStatus(ret, "walkinit");

	cookie = ret.get("cookie");
	walked = new Vector();

	// walked is already reset when this throws, so buffered items from an earlier walk are
	// discarded either way.
	if (cookie == null) throw new IOException("No cookie from walkinit for prefix="+prefix);
    }

    public String walknext()
	throws java.io.IOException
    {
	RegistryItem r = walknextitem();
	if (r == null) {
	    return null;
	} else {
	    return r.key;
	}
    }

    public RegistryItem walknextitem()
	throws java.io.IOException
    {
	if (walked.size() > 0) {
	    RegistryItem r = (RegistryItem) walked.firstElement();
	    walked.removeElementAt(0);
	    return r;
	}

	Pairs iparms = new Pairs();
	iparms.set("obj", "registry");
	iparms.set("action", "walknext");
	iparms.set("repeat", Integer.toString(walksize));
	iparms.set("cookie", cookie);

	Pairs ret = AppApi.invoke(host, login, password, iparms);
	checkStatus(ret, "walknext");

	// Reads key0/value0, key1/value1 and so on, stopping at the first index missing either half; a
	// reply holding indices 0 to 2 buffers three items.
	for (int i = 0; i < walksize; i++) {
	    String s = Integer.toString(i);
	    String k = ret.get("key"+s);
	    String v = ret.get("value"+s);
	    if (k==null || v==null) {
		break;
	    } else {
		walked.addElement(new RegistryItem(k, v));
	    }
	}
	/* nothing fetched means the walk is done; otherwise hand out the first fetched item */
	if (walked.size()==0)
	    return null;
	else
	    return walknextitem();
    }

    public void walkend(String cookie)
	throws java.io.IOException
    {
	Pairs iparms = new Pairs();
	iparms.set("obj", "registry");
	iparms.set("action","walkend");
	iparms.set("cookie", cookie);
	
	Pairs ret = AppApi.invoke(host, login, password, iparms);
	checkStatus(ret, "walkend");
    }

    public void commit()
	throws java.io.IOException
    {
	Pairs iparms = new Pairs();
	iparms.set("obj", "registry");
	iparms.set("action","commit");

	Pairs ret = AppApi.invoke(host, login, password, iparms);
	checkStatus(ret, "commit");
    }

    /**
     * Parses "host[:login[:password]]", defaulting to login root and an empty password; only the
     * first colon after the login splits, so "h:u:p:q" gives login "u" and password "p:q".
     */
    public RemoteRegistry(String server)
    {
	int i;
	i = server.indexOf(":");
	if (i < 0) {
	    this.host = server;
	    this.login = "root";
	    this.password = "";
	} else {
	    this.host = server.substring(0, i);
	    this.login = server.substring(i+1);
	    i = this.login.indexOf(":");
	    if (i < 0) {
		this.password = "";
	    } else {
		this.password = this.login.substring(i+1);
		this.login = this.login.substring(0, i);
	    }
	}
	this.walked = new Vector();
    }

    /**
     * walked stays null here, so walkinit must run before walknext or walknextitem.
     */
    public RemoteRegistry(String host, String login, String password)
    {
	this.host = host;
	this.login = login;
	this.password = password;
    }
}
