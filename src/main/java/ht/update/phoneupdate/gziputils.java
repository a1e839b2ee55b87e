/*
 * Gzip-compresses a byte array in memory; closing the stream before reading the buffer is what
 * writes the gzip trailer.
 */
package ht.update.phoneupdate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class gziputils
{
	public static byte[] compress(byte[] data) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		gzip.close();
		return out.toByteArray();
	}
}
