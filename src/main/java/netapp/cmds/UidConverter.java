/*
 * Maps a uid to its user name, using the parent KeyConverter's conversion when the lookup throws
 * IOException or yields null.
 */
package netapp.cmds;

import java.io.IOException;

import netapp.util.Uid;

class UidConverter extends KeyConverter
{
	Uid m_uid;

	public String convert(long uid)
	{
		String uname;
		try {
			uname = m_uid.toUsername((int)uid);
		} catch (IOException e) {
			uname = null;
		}
		if (uname == null)
			return super.convert(uid);

		return uname;
	}

	public UidConverter()
	{
		m_uid = new Uid();
	}
}
