package ht.update.phoneupdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips packages and reads or writes the channel block kept in an APK's zip comment. The block is
 * the channel text (holding "channelId"), its length as 2 bytes and CHANNEL_MAGIC as 4 bytes, all
 * little-endian.
 */
public class ziputil
{
	public static final int CHANNEL_MAGIC = 0x4C4E4843;
	private static final int EOCD_SIGNATURE = 0x06054b50;
	private static final int EOCD_SIZE = 22;

	public static class ChannelIdStruct
	{
		public int CommentLen;
		public int Magic;
		public int StrLen;
		public String Comment;
	}

	/**
	 * Extracts every entry of zipFile under destDir and reports each one to the callback as
	 * (name, crc, index, count).
	 */
	public static void unZip(String zipFile, String destDir, DownloadCallback callback) throws IOException
	{
		ZipFile zip = new ZipFile(zipFile);
		try {
			int total = zip.size();
			int index = 0;
			byte[] buf = new byte[VerifyCRC.KB_16];
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				index++;
				File out = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream os = new FileOutputStream(out);
					int len;
					while ((len = in.read(buf)) != -1) {
						os.write(buf, 0, len);
					}
					os.close();
					in.close();
				}
				if (callback != null) {
					callback.OnDownloadSucceeded(entry.getName(), entry.getCrc(), index, total);
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Length of the zip's end-of-central-directory comment, -1 when it has none or is no zip.
	 */
	public static int extractZipCommentLength(String file)
	{
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				long pos = findEndOfCentralDir(raf);
				if (pos < 0) {
					return -1;
				}
				int len = (int) (raf.length() - pos - EOCD_SIZE);
				return len > 0 ? len : -1;
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			GlobalUtils.LogError("extractZipCommentLength: " + e.getMessage());
			return -1;
		}
	}

	/**
	 * The channel block of the APK's zip comment, null when there is none.
	 */
	public static ChannelIdStruct extractZipCommentStruct(String apk)
	{
		try {
			RandomAccessFile raf = new RandomAccessFile(apk, "r");
			try {
				long pos = findEndOfCentralDir(raf);
				int len = pos < 0 ? 0 : (int) (raf.length() - pos - EOCD_SIZE);
				if (len < 6) {
					return null;
				}
				byte[] comment = new byte[len];
				raf.seek(pos + EOCD_SIZE);
				raf.readFully(comment);
				ChannelIdStruct idstruct = new ChannelIdStruct();
				idstruct.CommentLen = len;
				idstruct.StrLen = readLittleEndian(comment, len - 6, 2);
				idstruct.Magic = readLittleEndian(comment, len - 4, 4);
				if (idstruct.Magic != CHANNEL_MAGIC || idstruct.StrLen != len - 6) {
					return null;
				}
				idstruct.Comment = new String(comment, 0, idstruct.StrLen, "UTF-8");
				return idstruct.Comment.contains("channelId") ? idstruct : null;
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			GlobalUtils.LogError("extractZipCommentStruct: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Replaces the zip comment of apk with the channel block.
	 */
	public static void writeCommentStr(String apk, ChannelIdStruct idstruct)
	{
		try {
			byte[] text = idstruct.Comment.getBytes("UTF-8");
			byte[] comment = new byte[text.length + 6];
			System.arraycopy(text, 0, comment, 0, text.length);
			writeLittleEndian(comment, text.length, 2, text.length);
			writeLittleEndian(comment, text.length + 2, 4, CHANNEL_MAGIC);
			RandomAccessFile raf = new RandomAccessFile(apk, "rw");
			try {
				long pos = findEndOfCentralDir(raf);
				if (pos < 0) {
					GlobalUtils.LogError("writeCommentStr: not a zip " + apk);
					return;
				}
				byte[] lenField = new byte[2];
				writeLittleEndian(lenField, 0, 2, comment.length);
				raf.seek(pos + EOCD_SIZE - 2);
				raf.write(lenField);
				raf.write(comment);
				raf.setLength(pos + EOCD_SIZE + comment.length);
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			GlobalUtils.LogError("writeCommentStr: " + e.getMessage());
		}
	}

	// Offset of the end-of-central-directory record whose comment runs to the end of the file
	private static long findEndOfCentralDir(RandomAccessFile raf) throws IOException
	{
		long length = raf.length();
		int scan = (int) Math.min(length, EOCD_SIZE + 0xFFFF);
		byte[] tail = new byte[scan];
		raf.seek(length - scan);
		raf.readFully(tail);
		for (int i = scan - EOCD_SIZE; i >= 0; i--) {
			if (readLittleEndian(tail, i, 4) == EOCD_SIGNATURE
					&& readLittleEndian(tail, i + 20, 2) == scan - i - EOCD_SIZE) {
				return length - scan + i;
			}
		}
		return -1;
	}

	private static int readLittleEndian(byte[] buf, int offset, int size)
	{
		int value = 0;
		for (int i = size - 1; i >= 0; i--) {
			value = (value << 8) | (buf[offset + i] & 0xff);
		}
		return value;
	}

	private static void writeLittleEndian(byte[] buf, int offset, int size, int value)
	{
		for (int i = 0; i < size; i++) {
			buf[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
