package netapp.servlet;

/**
 * A list of thread groups of finished requests, waiting to be destroyed.
 */
class GroupList {
	ServletGroup group;
	/**
	 * Singly linked; next is the following entry.
	 */
	GroupList next;
}
