/*
 * Maps numeric ids to names: sort copies entries into an array ordered by id through Sorter, and
 * byid binary-searches such an array, returning the first name with that id.
 */
package netapp.util;

import java.util.Vector;


class Ent {
	String name;
	int id;

	public static Ent[] sort(Vector v) {
		Ent[] ents = new Ent[v.size()];
		v.copyInto(ents);
		Sorter.sort(ents, new Sorter.Comparer() {
			public int compare(Object a, Object b) {
				return ((Ent)a).id - ((Ent)b).id;
			}
		});
		return ents;
	}

	public static String byid(Ent[] ents, int id) {
		int lowerbound = 0;
		int upperbound = ents.length;

		while (upperbound > lowerbound) {
			int ix = (lowerbound + upperbound) / 2;
			Ent ent = ents[ix];
			if (ent.id == id) {
				// step back to the first entry with this id
				while (ix > 0) {
					Ent preid = ents[ix-1];
					if (preid.id != id) {
						break;
					}
					ix--;
					ent = preid;
				}
				return ent.name;
			} else if (ent.id > id) {
				upperbound = ix;
			} else {
				lowerbound = ix + 1;
			}
		}
		// An unknown id falls back to its decimal text, e.g. 42 gives "42".
		return String.valueOf(id);
	}

	Ent(String name, int id) {
		this.name = name;
		this.id = id;
	}
}
