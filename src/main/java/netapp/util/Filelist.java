package netapp.util;

/** A singly linked list of file names, as Glob builds it. */
class Filelist {
	String name;
	Filelist next;

	Filelist(String name) {
		this.name = name;
	}

	/** Links the list l on at the end of this list. */
	void append(Filelist l) {
		// Walks to the end each time, so appending costs the length of this list.
		Filelist at = this;
		while (at.next != null)
			at = at.next;
		at.next = l;
	}

	/** The names of this list, sorted. */
	String[] sort() {
		// This node counts too, so the array is never empty.
		int n = 0;
		for (Filelist at = this; at != null; at = at.next)
			n++;
		String[] names = new String[n];
		n = 0;
		for (Filelist at = this; at != null; at = at.next)
			names[n++] = at.name;
		Sorter.sort(names);
		return names;
	}
}
