package netapp.cmds;

// Bucket class to assist in tallying disk bytes
class Totals
{
	long total_kb;
	long key;
	long count;

	public Totals()
    {
		total_kb = 0;
		count = 0;
		// key -1 marks a bucket that has not yet been given a key.
		key = -1;
	}
}
