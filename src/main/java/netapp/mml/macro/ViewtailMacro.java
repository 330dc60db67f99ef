/*
 * Writes the tail of a file, covering the number of lines given in the scope's "numlines" entry,
 * to the output. It reads the file backwards in 4096-byte blocks and counts newlines until enough
 * are seen. It then finds where the wanted lines start inside the last block read and streams from
 * there to the end.
 */
package netapp.mml.macro;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

public class ViewtailMacro extends Macro {
    public void expand (Parser parser, NestedPairs scope, Writer out) throws IOException {
	String filename = scope.getNoRecursion ("filename");
	String numlinestr = scope.getNoRecursion ("numlines");

	RandomAccessFile raf = new RandomAccessFile (filename, "r");
	try {
	byte [] buf = new byte [4096];

	int linesInBuffer = 0, linesInFile = 0;
	long rafLength = raf.length(), bytesWritten = 0;
	int startOffset = 0;
	// A non-numeric "numlines" value throws NumberFormatException here.
	Integer numlines = new Integer (numlinestr);
	if (rafLength == 0) {
	    return;
	}

	// Read backwards in blocks until enough lines have been seen
	while ((rafLength > 0) && (linesInBuffer + linesInFile < numlines.intValue())) {
	    // The previous block's count is folded in here, so after the loop the newest count covers
	    // only the block still in buf.
	    linesInFile += linesInBuffer;

	    linesInBuffer = 0;

	    long bytesToWrite = 0;

	    // A file shorter than one block, e.g. 1000 bytes, is read whole from offset 0.
	    if (rafLength - (long)buf.length < 0) {
		bytesToWrite = rafLength;
		rafLength = 0;
	    } else {
		bytesToWrite = (long)buf.length;
		rafLength -= (long)buf.length;
	    }

	    raf.seek (rafLength);
	    raf.readFully (buf, 0, (int)bytesToWrite);

	    for (int i = 0; i < bytesToWrite; i++) {
		char c = (char)buf [i];
		if (c == '\n') linesInBuffer++;
	    }
	}

	// Example: numlines 10 and 12 newlines counted, so the first 2 newlines in buf are skipped; a
	// negative value skips nothing.
	int differenceInLines = linesInBuffer + linesInFile - numlines.intValue(); // Lines we need to skip
	for (int i = 0, linesSeen = 0; linesSeen < differenceInLines; i++) {
	    char c = (char)buf [i];
	    if (c == '\n') linesSeen++;
	    startOffset = i + 1;
	}

	// rafLength now marks where the block in buf begins.
	long bytesToSkip = rafLength + startOffset;
	long bytesToWrite = raf.length() - bytesToSkip;
	raf.seek (bytesToSkip);
	while (bytesWritten < bytesToWrite) {
	    long amount = bytesToWrite-bytesWritten;
	    if (amount > 4096) amount = 4096;
	    raf.readFully (buf, 0, (int)amount);
	    // Bytes are decoded with the platform default charset.
	    out.write (new String (buf, 0, (int)amount));
	    bytesWritten += amount;
	}
	} finally {
	    raf.close();
	}
    }

    public ViewtailMacro() { super ("viewtail", false); }
}
