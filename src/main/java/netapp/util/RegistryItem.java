package netapp.util;

/** <B>RegistryItem</B>
 * One key and its value, as a registry walk returns them.
 */
public class RegistryItem {

    public String key;
    public String value;

    /**
     * Keeps the given references as they are, with no check for null.
     */
    public RegistryItem(String key, String value) {
	this.key = key;
	this.value = value;
    }
}
