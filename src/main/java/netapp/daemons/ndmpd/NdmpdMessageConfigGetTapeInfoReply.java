/*
 * Reports the tape devices found on up to ten numbered adapters. execute first probes Tape.getInfo
 * with each adapter's l-suffixed no-rewind name and, where that returns properties, also the m, h
 * and a variants. Then, under the output lock, it writes the error code, the number of adapters
 * found, and for each found adapter a model string and twelve device records. writeLog only
 * reports the error code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.util.Properties;

import netapp.device.Tape;

class NdmpdMessageConfigGetTapeInfoReply
	extends NdmpdMessage
	{
	private int errcode;

	protected void readBody()
		throws IOException
		{
		}

	protected void execute()
		throws IOException
		{
		int i,j;
		int tapeCount = 0;
		// Adapter numbers 0 to 9 are probed; a drive on any higher number is not reported.
		int adapterCount = 10;
		String id;
		Properties[][] devInfo;

		devInfo = new Properties[adapterCount][4];
		for (j=0; j < adapterCount; j++)
			{
			id = "nrst" + j + "l";
			devInfo[j][0] = Tape.getInfo(id);
			// Only the l variant decides whether an adapter counts; the other three lookups are
			// made just for adapters that pass this test.
			if (devInfo[j][0] != null)
				{
				tapeCount++;
				devInfo[j][1] = Tape.getInfo("nrst" + j + "m");
				devInfo[j][2] = Tape.getInfo("nrst" + j + "h");
				devInfo[j][3] = Tape.getInfo("nrst" + j + "a");
				}
			}

		errcode = NdmpCons.NDMP_NO_ERR;
		synchronized(output)
			{
			output.markStartRec();
			writeHeader();

			output.putLong(errcode);
			// tapeCount must equal the number of adapters written below, and it does because both
			// are driven by the same non-null test on devInfo[j][0].
			output.putLong(tapeCount);

			for (j=0; j < adapterCount; j++) /* Scan "adapters" */
				{
				if (devInfo[j][0] != null) /* Found one */
					{
					output.putString(devInfo[j][0].getProperty("MODEL"));

					/* Each device gets 12 configuration records: three
					   rewind modes for each of the densities l, m, h, a. */
					output.putLong(12); /* dev_cnt */

					// i % 3 picks the name prefix and flags, and i / 3 picks the density suffix
					// and the properties row. For i = 7, 7 % 3 = 1 gives prefix n with no flags
					// and 7 / 3 = 2 gives suffix h, so the name is nrst{j}h and DENSITY comes from
					// devInfo[j][2].
					for (i=0;i < 12;i++) /* For each record, */
						{
						int mtype=0;
						String stripped="";
						String suffix = "";

						/* dev_flags: rewind, no-rewind, unload */
						switch (i % 3)
							{
							case 0: /* rst0l */
								mtype |= NdmpCons.NDMP_TAPE_ATTR_REWIND;
								break;
							case 1: /* nrst0l */
								stripped = "n";
								break;
							case 2: /* urst0l */
								mtype |= NdmpCons.NDMP_TAPE_ATTR_UNLOAD;
								stripped = "u";
								break;
							}

						switch (i / 3)
							{
							case 0: /* rst[nu]0l */
								suffix = "l";
								break;
							case 1: /* rst[nu]0m */
								suffix = "m";
								break;
							case 2: /* rst[nu]0h */
								suffix = "h";
								break;
							// i / 3 reaches 3 for i = 9 to 11, and this default maps those records
							// to the a suffix.
							default:
								suffix = "a";
								break;
							}

						output.putString(stripped + "rst" + j + suffix); /* dev_name */

						output.putLong(mtype); /* mtype */

						String key="DENSITY";
						// Each record carries exactly one key/value pair, so the count is fixed at
						// 1.
						output.putLong(1); /* dev_ndev ** implied (k,v)elements */
						output.putString(key); /* dev_k1 */
						output.putString(devInfo[j][i / 3].getProperty(key)); /* dev_v1 */
						}
					}
				}

			output.markEndRec();
			}
		}

	protected void writeLog(NdmpDebug dbg)
		{
		dbg.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
		}

	protected NdmpdMessageConfigGetTapeInfoReply(int sequence, NdmpdInput input, NdmpdOutput output)
		{
		super(sequence);
		this.method = NdmpCons.NDMP_CONFIG_GET_TAPE_INFO;
		this.name = "NDMP_CONFIG_GET_TAPE_INFO";
		this.input = input;
		this.output = output;
		}
	}
