/*
 * Copies a registry subtree with RegCopy and checks that keys at every depth arrive under the new
 * prefix, while a copy into a prefix inside the source writes nothing there.
 */
package netapp.cmds;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import netapp.util.Registry;

// RegCopy between registry subtrees of this host
public class RegCopyTest {
	@Test
	public void regCopyCopiesASubtreeButNotIntoItself() throws Exception {
		Registry.set("test.regcopy.a.x", "1");
		Registry.set("test.regcopy.a.y.z", "2");
		RegCopy.main(new String[] { "test.regcopy.a.", "test.regcopy.b." });
		assertEquals("1", Registry.get("test.regcopy.b.x"));
		assertEquals("2", Registry.get("test.regcopy.b.y.z"));
		RegCopy.main(new String[] { "test.regcopy.a.", "test.regcopy.a.c." });
		assertEquals(null, Registry.get("test.regcopy.a.c.x"));
	}
}
