/*
 * Keeps a manifest of CRC-32 checksums for files, grouped by directory, and can save it to or load
 * it from a compact binary file. Each group holds a path and a map from bare file name to
 * checksum. Callers either add entries one by one or load a saved manifest, then look up single
 * checksums or list them all by full name. Static helpers compute checksums of a whole file, a
 * byte range, or an APK cut short before its trailing comment. The range and APK helpers zero the
 * last two bytes of the final piece before folding it into the checksum.
 */
package ht.update.phoneupdate;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class VerifyCRC {

	/**
	 * Pairs a full file name with its checksum; only GetAllFilesCrc builds these. Being a
	 * non-static inner class, it needs an enclosing VerifyCRC instance.
	 */
	public class StringAndLong {
		public String First;
		public long Second;
		public StringAndLong() {
			
		}
		public StringAndLong(String First, long Second) {
			this.First = First;
			this.Second = Second;
		}
	}
	/**
	 * One directory group: the path, or "Root" for names without a slash, and a map from bare file
	 * name to checksum.
	 */
	public class StringAndMap {
		public String first;
		public HashMap<String, Long> second = new HashMap<String, Long>();
	}
	
	/**
	 * AddCRC32ToPackage keeps at most one group per path, ignoring case, and every lookup stops at
	 * the first group whose path matches.
	 */
	public ArrayList<StringAndMap> PackageCRC = new ArrayList<StringAndMap>();
	
	/**
	 * \brief    获取已经添加到清单中的文件数目
	 * \return   添加到清单中的文件数目
	 */
	public long GetSize() {
		// Counts directory groups, not individual files: three files in one directory give 1.
		return this.PackageCRC.size();
	}
	/**
	 * \brief    从清单中获取文件的校验码
	 * \param    Pathname 文件所属的目录
	 * \param    Filename 文件名
	 * \return   文件的校验码,如果返回0,表示不存在
	 */
	public long GetCRC32FromPackage(String Pathname, String Filename) {
		int nIndex;
		long Ret = 0;
		StringAndMap Pair;
		Long OutCrc;
		
		// The path is matched ignoring case, but the file name must match exactly because it is a
		// HashMap key.
		for (nIndex = 0; nIndex < this.PackageCRC.size(); nIndex++) {
			Pair = PackageCRC.get(nIndex);
			if (Pair.first.compareToIgnoreCase(Pathname) == 0) {
				OutCrc = Pair.second.get(Filename);
				if (OutCrc != null) {
					Ret = OutCrc;
				}
				// The search ends at the first matching group even if that group lacks the file,
				// so the result is 0 in that case too.
				break;
			}
		}

		return Ret;
	}
	/**
	 * \brief    从清单中获取文件的校验码
	 * \param    FileNameFull 带路径全限定文件名
	 * \return   文件的校验码,如果返回0,表示不存在
	 */
	public long GetCRC32FromPackage(String FileNameFull) {
		long Ret = 0;

		if (this.PackageCRC.size() != 0) {
			int nIndex = 0;
			String Path = "Root";
			String Filename = FileNameFull;
			
			// Splits at the last slash: "lib/arm/a.so" gives path "lib/arm" and name "a.so", while
			// "a.so" keeps the path "Root".
			int pos = FileNameFull.lastIndexOf("/");
			if (pos != -1) {
				Path = FileNameFull.substring(0, pos);
				Filename = FileNameFull.substring(pos + 1, FileNameFull.length());
			}
			
			StringAndMap Pair;
			Long OutCrc;
			for (nIndex = 0; nIndex < PackageCRC.size(); nIndex++) {
				Pair = PackageCRC.get(nIndex);
				if (Pair.first.compareToIgnoreCase(Path) == 0) {
					OutCrc = Pair.second.get(Filename);
					if (OutCrc != null) {
						Ret = OutCrc;
					}
					break;
				}
			}
		}
		
		return Ret;
	}
	/**
	 * Rebuilds a full name for every stored entry, in group order; within a group the order
	 * follows HashMap iteration, not the order entries were added.
	 */
	public ArrayList<StringAndLong> GetAllFilesCrc() {
		int index = 0;
		long crc = 0;
		String strFull;
		String strPath;
		String strFile;
		
		ArrayList<StringAndLong> FilesCrcs = new ArrayList<StringAndLong>();
		
		StringAndMap Pair;
		for (index = 0; index < PackageCRC.size(); index++) {
			Pair = PackageCRC.get(index);
			strPath = Pair.first;
			
			for (Map.Entry<String, Long> entry : Pair.second.entrySet()) {
				strFile = entry.getKey();
			    crc = entry.getValue();
			    
			    // Entries in a "Root" group, in any letter case, get no prefix, which undoes the
			    // split made when they were added.
			    if (strPath.compareToIgnoreCase("Root") != 0) {
			    	strFull = new String(strPath);
			    	strFull += "/";
				}
				else {
					strFull = "";
				}
			    strFull += strFile;
			    
			    StringAndLong temp = new StringAndLong();
			    temp.First = strFull;
			    temp.Second = crc;
			    
			    FilesCrcs.add(temp);
			}
		}
		
		return FilesCrcs;
	}
	/**
	 * \brief    添加文件的数据到CRC中
	 * \param    FileNameFull 带路径全限定文件名
	 * \param    Crc          文件校验码
	 * \return   总是返回true
	 */
	public boolean AddCRC32ToPackage(String FileNameFull, long Crc) {
		int nIndex = 0;
		String Path = "Root";
		String FileName = FileNameFull;

		// Uses the same last-slash split as the lookup, so an added name can be found again by the
		// same full string.
		int pos = FileNameFull.lastIndexOf("/");
		if (pos != -1) {
			Path = FileNameFull.substring(0, pos);
			FileName = FileNameFull.substring(pos+1,FileNameFull.length());
		}
		
		StringAndMap Pair;
		for (nIndex = 0; nIndex < this.PackageCRC.size(); nIndex++) {
			Pair = PackageCRC.get(nIndex);
			// An existing name in the matching group is overwritten with the new checksum; the
			// group keeps the letter case of its first path.
			if (Pair.first.compareToIgnoreCase(Path) == 0) {
				Pair.second.put(FileName, Crc);
				PackageCRC.set(nIndex, Pair); // 使用SET或者原地修改即可
				return true;
			}
		}
		
		// No group matched, so a new group is appended, holding this single entry.
		StringAndMap Item = new StringAndMap();
		Item.first = new String(Path);
		Item.second.put(FileName, Crc);
		PackageCRC.add(Item);
		
		return true;
	}
	/**
	 * \brief    从File中加载清单
	 * \param    FileName 要加载的清单文件
	 * \return   是否成功
	 */
	public boolean LoadFromFile(String FileName) {
		DataInputStream dis = null;
		try {
			// Empties the manifest first. If reading fails partway, the groups read before the
			// failure stay in the list.
			this.PackageCRC.removeAll(this.PackageCRC);
			InputStream fis = new FileInputStream(FileName);
	        dis = new DataInputStream(fis);   
	  
	        int b;
	        boolean bRead = true;
	        
	        // Format: one length byte and that many GB2312 path bytes, a two-byte entry count,
	        // then for each entry a length byte, its name bytes and four checksum bytes.
	        b = dis.readUnsignedByte();
	        byte[] buf = new byte[b];
	        dis.read(buf, 0, b);
	        
	        String Path = new String(buf, "GB2312");
	        // After each group, one byte is read: a nonzero value is the next path's length, while
	        // zero ends the file.
	        while (bRead) {
	        	// 文件数目以小端序存储,需要交换字节
	        	char c = dis.readChar();
	        	int i = c;
	        	int j = 0;
	        	// readChar reads big-endian, so the two bytes are swapped: bytes 0x03 0x01 read as
	        	// 0x0301 and become 0x0103, which is 259 entries.
	        	j = (i & 0xff) <<8;
	        	i = (i & 0xff00) >>8;
	        	i += j;
	        	c = (char)i;
	        	
				// A count of zero ends loading at once, without reading a further path byte.
				if (c != '\0') {
					StringAndMap Item = new StringAndMap();
					Item.first = Path;
					
					for (c = 0; c < i; c++) {
						b = dis.readUnsignedByte();
						byte[] bname = new byte[b];
						dis.read(bname, 0, b);
						String Key = new String(bname, "GB2312");

				        // The four checksum bytes are stored least significant first and are put
				        // together by DwordBytesToLong.
				        int d1 = dis.read();
				        int d2 = dis.read();
				        int d3 = dis.read();
				        int d4 = dis.read();
				        int[] dd = {d1,d2,d3,d4};
				        
						long Value = DwordBytesToLong(dd);
						
						Item.second.put(Key, Value);

					}
					this.PackageCRC.add(Item);
					b = dis.readUnsignedByte();
					if (b != '\0')	{
						byte[] bpath = new byte[b];
						dis.read(bpath, 0, b);					
						Path = new String(bpath, "GB2312");
					}
					
					if (b != '\0') {
						bRead = true;
					} else {
						bRead = false;
					}
				} else
					break;
			}
	        dis.close();
	        
			
		} catch (IOException e) {
			e.printStackTrace(); 
			return false;
		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (IOException e) {
			}
		}
		return true;
	}
	/**
	 * \brief    保存清单到File中
	 * \param    FileName 要保存的目的文件
	 * \return   是否成功
	 */
	public boolean SaveToFile(String FileName) {
		try {
			StringAndMap Pair;
			OutputStream fos = new FileOutputStream(FileName);
	        DataOutputStream dos = new DataOutputStream(fos);
	        
	        // Writes the layout LoadFromFile reads. Each group's path-length byte also serves as
	        // the nonzero marker the loader checks between groups.
	        for (int nIndex = 0; nIndex < PackageCRC.size(); nIndex++) {
				Pair = PackageCRC.get(nIndex);
				byte[] bpath = Pair.first.getBytes("GB2312");
				dos.writeByte(bpath.length);
				dos.write(bpath);
				
				// The entry count goes out as two bytes, low byte first, to match the byte swap in
				// LoadFromFile; 259 entries are written as 0x03 then 0x01.
				Integer Count = Pair.second.size();
				Count = Count & 0xFF;
				int i = Pair.second.size();
				
				dos.writeByte(Count&0xff);
				dos.writeByte(i>>8&0xff);

				for (Map.Entry<String, Long> entry : Pair.second.entrySet()) {
					byte[] bname = entry.getKey().getBytes("GB2312");
					dos.writeByte(bname.length);
					dos.write(bname);
				    long value = entry.getValue(); 
				    
				    // Only the low 8 bits of each element are written, giving the checksum least
				    // significant byte first.
				    int[] de = LongToDwordBytes(value);
				    dos.writeByte(de[0]&0xff);
				    dos.writeByte(de[1]&0xff);
				    dos.writeByte(de[2]&0xff);
				    dos.writeByte(de[3]&0xff);
				}
				
			}
			// A closing zero byte tells LoadFromFile that no further group follows.
			dos.writeByte(0);
	        dos.close();
	  
		} catch (IOException e) {
			e.printStackTrace();  
			return false;
		}
		return true;
	}

	
	
	/**
	 * Builds a value from four bytes, least significant first: {0x78, 0x56, 0x34, 0x12} gives
	 * 0x12345678. Elements must already be in 0..255, because nothing is masked here.
	 */
	public static long DwordBytesToLong(int[] Dwords) {
		long result = 0;
		
		result = (long)Dwords[3]<<24;
		result += (long)Dwords[2]<<16;
		result += (long)Dwords[1]<<8;
		result += (long)Dwords[0];
		
		return result;
	}
	/**
	 * Element i is the value shifted right by 8*i and cast to int, so its upper bits are not
	 * cleared. For 0x12345678, element 1 is 0x00123456, which is why callers mask each element
	 * with 0xff.
	 */
	public static int[] LongToDwordBytes(long Dword) {
		int[] Ret = new int[4];
		int i = 0;
		for (i = 0; i < Ret.length; i++) {
			Ret[i] = (int)(Dword>>(i*8));
		}
		return Ret;
	}

	/**
	 * \brief    获取单个文件的CRC值
	 * \param    file 传入的文件
	 * \return   文件的校验码
	 */
	public static long GetCRC32(File file) {
		// Reads the whole file into a buffer of file.length() bytes with a single read call and
		// checksums it. It returns 0 on any IOException, including a missing file.
		long crc32code = 0;
		
		try {
			FileReader fileReader = new FileReader(file);
			int length = (int) file.length();
			byte[] buffers = new byte[length];
			fileReader.close();
			
			InputStream InputFileStream = new FileInputStream(file);
			DataInputStream DIStream = new DataInputStream(InputFileStream);
      
			
			DIStream.read(buffers);
			DIStream.close();
			CRC32 zipcrc32 = new CRC32();
			zipcrc32.update(buffers);
			crc32code = zipcrc32.getValue();
			
	
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		
		return crc32code;
	}
	/**
	 * Table-driven checksum over the first len bytes, resumed from a previous result; len must not
	 * exceed bytes.length.
	 */
	public static int getCRC32(byte[] bytes, int len, int Crc32reservation) {
		int[] crc_table = new int[256];

		crc_table[0] = 0x00000000;      crc_table[1] = 0x77073096;      crc_table[2] = 0xee0e612c;      crc_table[3] = 0x990951ba; 
		crc_table[4] = 0x076dc419;      crc_table[5] = 0x706af48f;      crc_table[6] = 0xe963a535;      crc_table[7] = 0x9e6495a3; 
		crc_table[8] = 0x0edb8832;      crc_table[9] = 0x79dcb8a4;      crc_table[10] = 0xe0d5e91e;     crc_table[11] = 0x97d2d988; 
		crc_table[12] = 0x09b64c2b;     crc_table[13] = 0x7eb17cbd;     crc_table[14] = 0xe7b82d07;     crc_table[15] = 0x90bf1d91; 
		crc_table[16] = 0x1db71064;     crc_table[17] = 0x6ab020f2;     crc_table[18] = 0xf3b97148;     crc_table[19] = 0x84be41de;
		crc_table[20] = 0x1adad47d;     crc_table[21] = 0x6ddde4eb;     crc_table[22] = 0xf4d4b551;     crc_table[23] = 0x83d385c7; 
		crc_table[24] = 0x136c9856;     crc_table[25] = 0x646ba8c0;     crc_table[26] = 0xfd62f97a;     crc_table[27] = 0x8a65c9ec;
		crc_table[28] = 0x14015c4f;     crc_table[29] = 0x63066cd9;     crc_table[30] = 0xfa0f3d63;     crc_table[31] = 0x8d080df5;
		crc_table[32] = 0x3b6e20c8;     crc_table[33] = 0x4c69105e;     crc_table[34] = 0xd56041e4;     crc_table[35] = 0xa2677172; 
		crc_table[36] = 0x3c03e4d1;     crc_table[37] = 0x4b04d447;     crc_table[38] = 0xd20d85fd;     crc_table[39] = 0xa50ab56b; 
		crc_table[40] = 0x35b5a8fa;     crc_table[41] = 0x42b2986c;     crc_table[42] = 0xdbbbc9d6;     crc_table[43] = 0xacbcf940; 
		crc_table[44] = 0x32d86ce3;     crc_table[45] = 0x45df5c75;     crc_table[46] = 0xdcd60dcf;     crc_table[47] = 0xabd13d59;
		crc_table[48] = 0x26d930ac;     crc_table[49] = 0x51de003a;     crc_table[50] = 0xc8d75180;     crc_table[51] = 0xbfd06116;
		crc_table[52] = 0x21b4f4b5;     crc_table[53] = 0x56b3c423;     crc_table[54] = 0xcfba9599;     crc_table[55] = 0xb8bda50f; 
		crc_table[56] = 0x2802b89e;     crc_table[57] = 0x5f058808;     crc_table[58] = 0xc60cd9b2;     crc_table[59] = 0xb10be924;
		crc_table[60] = 0x2f6f7c87;     crc_table[61] = 0x58684c11;     crc_table[62] = 0xc1611dab;     crc_table[63] = 0xb6662d3d;
		crc_table[64] = 0x76dc4190;     crc_table[65] = 0x01db7106;     crc_table[66] = 0x98d220bc;     crc_table[67] = 0xefd5102a;
		crc_table[68] = 0x71b18589;     crc_table[69] = 0x06b6b51f;     crc_table[70] = 0x9fbfe4a5;     crc_table[71] = 0xe8b8d433; 
		crc_table[72] = 0x7807c9a2;     crc_table[73] = 0x0f00f934;     crc_table[74] = 0x9609a88e;     crc_table[75] = 0xe10e9818;
		crc_table[76] = 0x7f6a0dbb;     crc_table[77] = 0x086d3d2d;     crc_table[78] = 0x91646c97;     crc_table[79] = 0xe6635c01;
		crc_table[80] = 0x6b6b51f4;     crc_table[81] = 0x1c6c6162;     crc_table[82] = 0x856530d8;     crc_table[83] = 0xf262004e; 
		crc_table[84] = 0x6c0695ed;     crc_table[85] = 0x1b01a57b;     crc_table[86] = 0x8208f4c1;     crc_table[87] = 0xf50fc457;
		crc_table[88] = 0x65b0d9c6;     crc_table[89] = 0x12b7e950;     crc_table[90] = 0x8bbeb8ea;     crc_table[91] = 0xfcb9887c;
		crc_table[92] = 0x62dd1ddf;     crc_table[93] = 0x15da2d49;     crc_table[94] = 0x8cd37cf3;     crc_table[95] = 0xfbd44c65;
		crc_table[96] = 0x4db26158;     crc_table[97] = 0x3ab551ce;     crc_table[98] = 0xa3bc0074;     crc_table[99] = 0xd4bb30e2;
		crc_table[100] = 0x4adfa541;    crc_table[101] = 0x3dd895d7;    crc_table[102] = 0xa4d1c46d;    crc_table[103] = 0xd3d6f4fb;
		crc_table[104] = 0x4369e96a;    crc_table[105] = 0x346ed9fc;    crc_table[106] = 0xad678846;    crc_table[107] = 0xda60b8d0;
		crc_table[108] = 0x44042d73;    crc_table[109] = 0x33031de5;    crc_table[110] = 0xaa0a4c5f;    crc_table[111] = 0xdd0d7cc9;
		crc_table[112] = 0x5005713c;    crc_table[113] = 0x270241aa;    crc_table[114] = 0xbe0b1010;    crc_table[115] = 0xc90c2086;
		crc_table[116] = 0x5768b525;    crc_table[117] = 0x206f85b3;    crc_table[118] = 0xb966d409;    crc_table[119] = 0xce61e49f;
		crc_table[120] = 0x5edef90e;    crc_table[121] = 0x29d9c998;    crc_table[122] = 0xb0d09822;    crc_table[123] = 0xc7d7a8b4;
		crc_table[124] = 0x59b33d17;    crc_table[125] = 0x2eb40d81;    crc_table[126] = 0xb7bd5c3b;    crc_table[127] = 0xc0ba6cad;
		crc_table[128] = 0xedb88320;    crc_table[129] = 0x9abfb3b6;    crc_table[130] = 0x03b6e20c;    crc_table[131] = 0x74b1d29a;
		crc_table[132] = 0xead54739;    crc_table[133] = 0x9dd277af;    crc_table[134] = 0x04db2615;    crc_table[135] = 0x73dc1683;
		crc_table[136] = 0xe3630b12;    crc_table[137] = 0x94643b84;    crc_table[138] = 0x0d6d6a3e;    crc_table[139] = 0x7a6a5aa8;
		crc_table[140] = 0xe40ecf0b;    crc_table[141] = 0x9309ff9d;    crc_table[142] = 0x0a00ae27;    crc_table[143] = 0x7d079eb1;
		crc_table[144] = 0xf00f9344;    crc_table[145] = 0x8708a3d2;    crc_table[146] = 0x1e01f268;    crc_table[147] = 0x6906c2fe;
		crc_table[148] = 0xf762575d;    crc_table[149] = 0x806567cb;    crc_table[150] = 0x196c3671;    crc_table[151] = 0x6e6b06e7;
		crc_table[152] = 0xfed41b76;    crc_table[153] = 0x89d32be0;    crc_table[154] = 0x10da7a5a;    crc_table[155] = 0x67dd4acc;
		crc_table[156] = 0xf9b9df6f;    crc_table[157] = 0x8ebeeff9;    crc_table[158] = 0x17b7be43;    crc_table[159] = 0x60b08ed5; 
		crc_table[160] = 0xd6d6a3e8;    crc_table[161] = 0xa1d1937e;    crc_table[162] = 0x38d8c2c4;    crc_table[163] = 0x4fdff252;
		crc_table[164] = 0xd1bb67f1;    crc_table[165] = 0xa6bc5767;    crc_table[166] = 0x3fb506dd;    crc_table[167] = 0x48b2364b;
		crc_table[168] = 0xd80d2bda;    crc_table[169] = 0xaf0a1b4c;    crc_table[170] = 0x36034af6;    crc_table[171] = 0x41047a60;
		crc_table[172] = 0xdf60efc3;    crc_table[173] = 0xa867df55;    crc_table[174] = 0x316e8eef;    crc_table[175] = 0x4669be79; 
		crc_table[176] = 0xcb61b38c;    crc_table[177] = 0xbc66831a;    crc_table[178] = 0x256fd2a0;    crc_table[179] = 0x5268e236;
		crc_table[180] = 0xcc0c7795;    crc_table[181] = 0xbb0b4703;    crc_table[182] = 0x220216b9;    crc_table[183] = 0x5505262f; 
		crc_table[184] = 0xc5ba3bbe;    crc_table[185] = 0xb2bd0b28;    crc_table[186] = 0x2bb45a92;    crc_table[187] = 0x5cb36a04;
		crc_table[188] = 0xc2d7ffa7;    crc_table[189] = 0xb5d0cf31;    crc_table[190] = 0x2cd99e8b;    crc_table[191] = 0x5bdeae1d;
		crc_table[192] = 0x9b64c2b0;    crc_table[193] = 0xec63f226;    crc_table[194] = 0x756aa39c;    crc_table[195] = 0x026d930a;
		crc_table[196] = 0x9c0906a9;    crc_table[197] = 0xeb0e363f;    crc_table[198] = 0x72076785;    crc_table[199] = 0x05005713;
		crc_table[200] = 0x95bf4a82;    crc_table[201] = 0xe2b87a14;    crc_table[202] = 0x7bb12bae;    crc_table[203] = 0x0cb61b38;
		crc_table[204] = 0x92d28e9b;    crc_table[205] = 0xe5d5be0d;    crc_table[206] = 0x7cdcefb7;    crc_table[207] = 0x0bdbdf21;
		crc_table[208] = 0x86d3d2d4;    crc_table[209] = 0xf1d4e242;    crc_table[210] = 0x68ddb3f8;    crc_table[211] = 0x1fda836e;
		crc_table[212] = 0x81be16cd;    crc_table[213] = 0xf6b9265b;    crc_table[214] = 0x6fb077e1;    crc_table[215] = 0x18b74777;
		crc_table[216] = 0x88085ae6;    crc_table[217] = 0xff0f6a70;    crc_table[218] = 0x66063bca;    crc_table[219] = 0x11010b5c;
		crc_table[220] = 0x8f659eff;    crc_table[221] = 0xf862ae69;    crc_table[222] = 0x616bffd3;    crc_table[223] = 0x166ccf45; 
		crc_table[224] = 0xa00ae278;    crc_table[225] = 0xd70dd2ee;    crc_table[226] = 0x4e048354;    crc_table[227] = 0x3903b3c2;
		crc_table[228] = 0xa7672661;    crc_table[229] = 0xd06016f7;    crc_table[230] = 0x4969474d;    crc_table[231] = 0x3e6e77db;   
		crc_table[232] = 0xaed16a4a;    crc_table[233] = 0xd9d65adc;    crc_table[234] = 0x40df0b66;    crc_table[235] = 0x37d83bf0;
		crc_table[236] = 0xa9bcae53;    crc_table[237] = 0xdebb9ec5;    crc_table[238] = 0x47b2cf7f;    crc_table[239] = 0x30b5ffe9; 
		crc_table[240] = 0xbdbdf21c;    crc_table[241] = 0xcabac28a;    crc_table[242] = 0x53b39330;    crc_table[243] = 0x24b4a3a6;
		crc_table[244] = 0xbad03605;    crc_table[245] = 0xcdd70693;    crc_table[246] = 0x54de5729;    crc_table[247] = 0x23d967bf;
		crc_table[248] = 0xb3667a2e;    crc_table[249] = 0xc4614ab8;    crc_table[250] = 0x5d681b02;    crc_table[251] = 0x2a6f2b94;
		crc_table[252] = 0xb40bbe37;    crc_table[253] = 0xc30c8ea1;    crc_table[254] = 0x5a05df1b;    crc_table[255] = 0x2d02ef8d;

		int onecrc;
		int lpdata;
		// Inverting the incoming value before the loop and the result after it lets an earlier
		// result be passed back in to continue over more bytes; passing 0 starts with all bits
		// set.
		int Crc32value = (Crc32reservation ^ 0xffffffff);
		
		for (int nIndex = 0; nIndex < len; nIndex++) {		
			onecrc = bytes[nIndex];
			// The byte is sign-extended when widened to int, but the & 0xff keeps only the low 8
			// bits, so negative bytes index the table correctly.
			lpdata = (Crc32value ^ onecrc) & 0xff;

			// The unsigned shift >>> fills the top with zeros; a signed >> would copy the sign bit
			// downward.
			Crc32value = ((Crc32value >>> 8) ^ crc_table[lpdata]);
		}		
		
		return Crc32value ^ 0xffffffff;
	}
	public static long GetCRC32(String Filename) { // 非APK专用
		long crc32code = 0;
		
		try {
	        CRC32 crc32 = new CRC32();
	        byte[] buf = new byte[KB_16];
	        InputStream fis = new FileInputStream(Filename);
	        CheckedInputStream cis = new CheckedInputStream(fis,crc32);
			// The loop body is empty on purpose: each read through CheckedInputStream updates
			// crc32 with the bytes read.
			while (cis.read(buf) != -1) {

	        }
			fis.close();
			cis.close();
			crc32code = crc32.getValue();
		} catch (IOException e)	{
			e.printStackTrace(); 
			return 0;
		}
		
		return crc32code;
	}
	/**
	 * Chunk size of 16384 bytes, shared by the streaming checksum methods.
	 */
	static final int KB_16 = 16 * 1024;
	/**
	 * Checksums Length bytes starting at Offset, with the last two bytes of the range counted as
	 * zero.
	 */
	public static long GetCRC32Offsetex(String Filename,int Offset, int Length) {
		int ndata = 0;
		long crc32code = 0;
		
		
		try {
	        CRC32 crc32 = new CRC32();
	        byte[] buf = new byte[KB_16];
	        InputStream fis = new FileInputStream(Filename);
	        fis.skip(Offset);
	        CheckedInputStream cis = new CheckedInputStream(fis,crc32);
	        int readlen = 0;
			// Example with Length 40000 and full reads: after two reads ndata is 32768, and 32768
			// + 16384 >= 40000 ends the loop, leaving 7232 bytes for the tail. When Length <=
			// 16384 the loop never runs and the whole range is the tail.
			while ((ndata + KB_16) < Length) {
				readlen = cis.read(buf);
				// If the stream ends early, the checksum covers only the bytes read so far and no
				// bytes are zeroed.
				if (readlen == -1) {
					fis.close();
					cis.close();
					return crc32.getValue();
				}
				ndata+=readlen;
				if ((ndata + KB_16) >= Length) {
					break;
				}
	        }	
			readlen = Length - ndata;
			
			// Saved before reading the tail, because that read also updates crc32 with the
			// unmodified tail bytes; the saved value excludes them.
			long bkcrc = crc32.getValue();
			cis.read(buf, 0, readlen);
		    // Zeroing these bytes needs readlen >= 2; both lie within the tail being checksummed.
		    buf[readlen-1] = 0;
		    buf[readlen-2] = 0;

		    bkcrc = VerifyCRC.getCRC32(buf, readlen, (int)bkcrc);
		    
		    // getCRC32 returns an int that is widened with sign extension. Masking each byte and
		    // putting them back together gives the unsigned 32-bit value: -1 becomes 4294967295.
		    int[] un = VerifyCRC.LongToDwordBytes(bkcrc);
		    for (int n = 0; n <  4; n++)
		    	un[n] = un[n]&0xff;
		    crc32code = VerifyCRC.DwordBytesToLong(un);
			fis.close();
			cis.close();
		} catch (IOException e)	{
			e.printStackTrace(); 
			return 0;
		}
		
		
		return crc32code;
	}
	/**
	 * Checksums Length bytes at Offset in one read, starting from 0, and returns 0 if the range
	 * goes past available().
	 */
	public static long GetCRC32Offset(String Filename,int Offset, int Length) {
		int len = 0;
		int Crc32value = 0;
		long crc32code = 0;
		
		try {
			byte[] crcbuf = new byte[Length];
			InputStream fis = new FileInputStream(Filename);
			// available() on a freshly opened file stream is used here as the file length.
			len = fis.available();
			if ((Offset+Length) <= len) {
				fis.skip(Offset);
			}
			else {
				fis.close();
				return 0;
			}
			fis.read(crcbuf);
			
			new String(crcbuf,"GB2312");
			
			// Starting from 0 means the register begins with all bits set, as the inversion in
			// getCRC32 shows.
			Crc32value =getCRC32(crcbuf,Length,Crc32value);
		
			// Same unsigned conversion as in GetCRC32Offsetex: masking and rebuilding turns a
			// negative int into its unsigned 32-bit value.
			int[] un = VerifyCRC.LongToDwordBytes(Crc32value);
			for (int n = 0; n < 4; n++) {
				un[n] = un[n]&0xff;
			}
			
			crc32code = VerifyCRC.DwordBytesToLong(un);
			
			fis.close();
		} catch (IOException e)	{
			e.printStackTrace(); 
			return 0;
		}	
		
		
		
		return crc32code;
	}
	
	/**
	 * Reports available() of a new stream as the file size, or 0 if opening fails.
	 */
	public static long GetApkFileSize(String Filename) {
		long fileSize = 0;
		
		try {
			InputStream fis = new FileInputStream(Filename);
			fileSize = fis.available();
			fis.close();
		} catch (IOException e)	{
			e.printStackTrace(); 
			return 0;
		}
		
		return fileSize;
	}
	/**
	 * Checksums the file up to filelen, which excludes the comment length reported by ziputil,
	 * zeroing the last two bytes, but only once the marker "channelId" is seen in the final chunk.
	 */
	public static long GetCRC32Check(String Filename) { // APK专用CRC获取接口.返回APK文件渠道CRC校验码
		long crc32code = 0;
		
		try {
			int readlen;
			int ndata = 0;
	        CRC32 crc32 = new CRC32();
	        byte[] buf = new byte[KB_16];
	        InputStream fis = new FileInputStream(Filename);
	        int filelen = fis.available();

			int Commlen = ziputil.extractZipCommentLength(Filename);
			Log.e("<Dark>",String.format("----------------Commlen<%d>.",Commlen));
			// When -1 is reported, the last 20 bytes are treated as the excluded part.
			if (-1 == Commlen)
				Commlen = 20;//没有找到这个值时候,取最后的20字节
			filelen = filelen - Commlen;
			

	        CheckedInputStream cis = new CheckedInputStream(fis,crc32);
			// Example with a 50000-byte file, Commlen 30 and full reads: filelen is 49970, and
			// after three reads ndata is 49152, so 49152 + 16384 >= 49970 starts the tail check.
			while (true) {
				readlen = cis.read(buf,0,KB_16);
				// End of stream without finding the marker returns the plain checksum of every
				// byte read.
				if (readlen == -1) {
					fis.close();
					cis.close();
					return crc32.getValue();
				}
				ndata+=readlen;
				if ((ndata + KB_16) >= filelen) {
					// Saved before the next read, which also feeds crc32, so the tail can be
					// re-added with its two bytes zeroed.
					long bkcrc = crc32.getValue();
					cis.read(buf, 0, KB_16);
					
					String strcheck = new String(buf,"GB2312");			
					// The search covers the whole 16 KB buffer after decoding it as GB2312.
					int index = strcheck.lastIndexOf("channelId");
					
					if (-1 != index) {
						// In the example, the tail is 49970 - 49152 = 818 bytes; the final 30
						// bytes are left out of the checksum.
						readlen = filelen - ndata;
						byte temp[] = new byte[readlen];
						for (ndata = 0; ndata<readlen; ndata++)					
							temp[ndata] = buf[ndata];					
						// The tail must be at least two bytes long for these writes to stay inside
						// temp.
						temp[readlen-1] = 0;
						temp[readlen-2] = 0;

						bkcrc = VerifyCRC.getCRC32(temp, readlen, (int)bkcrc);
						
						// Masking and rebuilding gives the unsigned 32-bit checksum, as in
						// GetCRC32Offsetex.
						int[] un = VerifyCRC.LongToDwordBytes(bkcrc);
					    for (int n = 0; n <  4; n++)
					    	un[n] = un[n]&0xff;
					    crc32code = VerifyCRC.DwordBytesToLong(un);
					    
					    Log.e("<Dark>",String.format("----------------发现渠道ID,APK包CRC=[%d].",crc32code));
					    fis.close();
					    cis.close();
					    return crc32code;
					}
				}
	        }
		} catch (IOException e)	{
			e.printStackTrace(); 
			return 0;
		}
	}


}
