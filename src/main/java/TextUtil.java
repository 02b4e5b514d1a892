/*
 * Text helpers for splitting, replacing, wrapping to a font width and decoding UTF-8, plus
 * wrappers around the MIDP RecordStore that keep strings as byte records. String records are
 * written through stringToBytes and read back through decodeString, which share a two-byte or
 * one-byte layout chosen by a leading "<ENG>" marker. The record-store helpers open the store for
 * each call, close it before returning and catch the store's exceptions, so callers see failures
 * only as no effect or an empty result.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class TextUtil
{

	public static String[] splitString(String s, String s1)
	{
		int i = 0;
		int j = 0;
		Vector vector = new Vector();
		// Each delimiter found at or after i closes a piece; the loop ends when indexOf returns -1
		// and the tail is always added, so "a||b" gives "a", "", "b", "a|" gives "a", "", and ""
		// gives one empty string.
		while(j > -1)
		{
			if((j = s.indexOf(s1, i)) >= i)
			{
				vector.addElement(s.substring(i, j));
				i = j + s1.length();
			}
		}
		vector.addElement(s.substring(i, s.length()));
		String parts[] = new String[vector.size()];
		for(int k = 0; k < parts.length; k++)
			parts[k] = (String)vector.elementAt(k);

		return parts;
	}

	public static String replaceAll(String s, String s1, String s2)
	{
		int i = 0;
		int j = 0;
		StringBuffer stringbuffer = new StringBuffer(copyString(s));
		String s3 = s;
		String s4 = s1;

		// Searching resumes after the inserted replacement, so a replacement containing the
		// pattern is not matched again: replacing "a" with "aa" in "aa" yields "aaaa".
		do
		{
			if((j = s3.indexOf(s4, i)) <= -1)
				break;
			if(j >= i)
			{
				stringbuffer.delete(j, j + s1.length());
				stringbuffer.insert(j, s2);
				i = j + s2.length();
				s3 = stringbuffer.toString();
				s4 = s1;
			}
		} while(true);

		return stringbuffer.toString();
	}

	// data starting with "<ENG>" holds one byte per char, otherwise two bytes (big endian)
	private static char[] bytesToChars(byte bytes[], int i, int j)
	{
		boolean matches = true;
		boolean isEnglish = false;
		// The marker test reads bytes 0 to 4 whatever the offset i, and the marker bytes are
		// decoded as text too, so with i of 0, as readStringRecords passes, the "<ENG>" prefix
		// stays in the decoded string.
		if(bytes.length >= "<ENG>".length())
		{
			matches = true;
			char marker[] = "<ENG>".toCharArray();
			for(int l = 0; l < marker.length; l++)
				if((char)bytes[l] != marker[l])
				{
					matches = false;
					break;
				}

			if(matches)
				isEnglish = true;
		}
		char chars[] = null;
		if(!isEnglish)
		{
			chars = new char[j / 2];
			for(int k = 0; k < chars.length; k++)
				chars[k] = (char)((bytes[i + k * 2] & 0xff) << 8 | bytes[i + k * 2 + 1] & 0xff);

		} else
		{
			// A byte of 0x80 or more sign-extends when cast, so in this layout only characters
			// below 0x80 come back as written.
			chars = new char[j];
			for(int k = 0; k < chars.length; k++)
				chars[k] = (char)bytes[i + k];

		}
		return chars;
	}

	private static byte[] charsToBytes(char chars[])
	{
		byte bytes[] = null;
		boolean matches = false;
		boolean twoBytes = true;
		if(chars.length >= "<ENG>".length())
		{
			matches = true;
			char marker[] = "<ENG>".toCharArray();
			for(int j = 0; j < marker.length; j++)
				if(chars[j] != marker[j])
				{
					matches = false;
					break;
				}

			if(matches)
				twoBytes = false;
		}
		if(twoBytes)
		{
			// High byte then low byte, the layout bytesToChars reads; the settings string "5|1|0"
			// becomes 10 bytes.
			bytes = new byte[chars.length * 2];
			for(int i = 0; i < chars.length; i++)
			{
				bytes[i * 2] = (byte)((0xff00 & chars[i]) >> 8);
				bytes[i * 2 + 1] = (byte)(0xff & chars[i]);
			}

		} else
		{
			// Only the low 8 bits of each char are kept.
			bytes = new byte[chars.length];
			for(int k = 0; k < chars.length; k++)
				bytes[k] = (byte)chars[k];

		}
		return bytes;
	}

	private static String decodeString(byte bytes[], int i, int j)
	{
		String s = new String(bytesToChars(bytes, i, j));
		return s;
	}

	private static byte[] stringToBytes(String s)
	{
		char chars[] = s.toCharArray();
		byte bytes[] = null;
		bytes = charsToBytes(chars);
		return bytes;
	}

	public static String[] wrapText(Font font, String s, int maxWidth)
	{
		// Null font, null text or empty text gives an empty array.
		if(font == null || s == null || s.equals(""))
			return new String[0];
		String lines[] = null;
		try
		{
			Vector vector = new Vector();
			// Entry 0 is a placeholder; each later entry is the index of the last character of a
			// line, and the next line starts one past it.
			vector.addElement(new Integer(0));
			int lineCount = 1;
			int lineWidth = 0;
			char chars[] = s.toCharArray();
			int breakPos = 0;
			int widthAtBreak = 0;
			for(int pos = 0; pos < chars.length; pos++)
			{
				int charWidth = font.charWidth(chars[pos]);
				if(chars[pos] == '\n')
				{
					vector.addElement(new Integer(pos - 1));
					lineWidth = 0;
					widthAtBreak = 0;
					lineCount++;
					breakPos = pos + 1;
					continue;
				}
				// a line break written as the two characters '\' and 'n'
				if(chars[pos] == '\\' && pos + 1 < chars.length)
				{
					if(chars[pos + 1] == 'n')
					{
						vector.addElement(new Integer(pos - 1));
						lineWidth = 0;
						widthAtBreak = 0;
						lineCount++;
						pos++;
						breakPos = pos + 1;
						continue;
					}
				}
				if(lineWidth + charWidth > maxWidth)
				{
					// Breaking at the last break point ends the line with that character included
					// and carries the width after it onto the new line. With 10 per char and
					// maxWidth 30, "ab cd" records the space at 2 with widthAtBreak 20, 'c'
					// overflows, boundary 2 is added and lineWidth becomes 20, giving "ab " and
					// "cd".
					if(widthAtBreak > 0)
					{
						vector.addElement(new Integer(breakPos));
						lineWidth = (lineWidth + charWidth) - widthAtBreak;
						widthAtBreak = 0;
					} else
					{
						// With no break point the line is cut right before this character, which
						// starts the next line.
						vector.addElement(new Integer(pos - 1));
						lineWidth = charWidth;
						widthAtBreak = 0;
						breakPos = pos + 1;
					}
					lineCount++;
				} else
				{
					// A space, hyphen, tab or any character above 0xFF marks a break point, so
					// wide-character text can wrap between any two characters; position 0 never
					// does.
					if(((chars[pos] & 0xff00) > 0 || chars[pos] == ' ' || chars[pos] == '-' || chars[pos] == '\t') && pos != 0)
					{
						breakPos = pos;
						widthAtBreak = lineWidth;
					}
					lineWidth += charWidth;
				}
			}

			vector.addElement(new Integer(s.length() - 1));
			lines = new String[lineCount];
			int line = 0;
			do
			{
				if(line >= lines.length)
					break;
				int end = line >= lines.length - 1 ? s.length() - 1 : ((Integer)vector.elementAt(line + 1)).intValue();
				int start = line <= 0 ? 0 : ((Integer)vector.elementAt(line)).intValue() + 1;
				// A line starting at a newline or at the two characters '\' 'n' skips past it, and
				// a start beyond the end gives an empty line: "a\n\nb" wraps into "a", "" and "b".
				if(chars[start] == '\n')
					start++;
				else
				if(chars[start] == '\\' && start + 1 < chars.length)
				{
					if(chars[start + 1] == 'n')
						start += 2;
				}
				if(start > end)
					lines[line] = "";
				else
					lines[line] = s.substring(start, end + 1);
				System.out.println(lines[line]);
				line++;
			} while(true);
		}
		catch(Exception exception)
		{
			// Any exception while wrapping returns one line holding that exception's message.
			lines = new String[] {
				exception.getMessage()
			};
		}
		return lines;
	}

	private static String copyString(String s)
	{
		char chars[] = s.toCharArray();
		char copy[] = new char[s.length()];
		for(int i = 0; i < chars.length; i++)
			copy[i] = chars[i];

		return new String(copy);
	}

	public static String decodeUtf8(byte bytes[])
	{
		String s = null;
		if(bytes == null)
		{
			return "";
		} else
		{
			StringBuffer stringbuffer = new StringBuffer();
			// Bytes widen to int with sign extension, so lead tests mask with high bits set: 0xC3
			// becomes 0xFFFFFFC3, and masking with 0xFFFFFFE0 gives 0xFFFFFFC0, a two-byte lead.
			// Null input returned an empty string above.
			for(int j = 0; j < bytes.length; j++)
				if((bytes[j] & 0xffffff80) == 0)
				{
					char c = (char)bytes[j];
					stringbuffer.append(new Character(c));
				} else
				if((bytes[j] & 0xffffffe0) == 0xffffffc0)
				{
					if(bytes.length > j + 1 && (bytes[j + 1] & 0xffffffc0) == 0xffffff80)
					{
						// For C3 A9 this gives (0x03 << 6) | 0x29 = 0xE9.
						char c1 = (char)(((char)(bytes[j] & 0x1f) << 6) | (char)(bytes[j + 1] & 0x3f));
						stringbuffer.append(new Character(c1));
						j++;
					} else
					{
						// A missing or bad continuation byte appends "?" and consumes only the
						// lead byte, so each following continuation byte falls to the last branch
						// and adds its own "?".
						stringbuffer.append("?");
					}
				} else
				if((bytes[j] & 0xfffffff0) == 0xffffffe0)
				{
					if(bytes.length > j + 2 && (bytes[j + 1] & 0xffffffc0) == 0xffffff80 && (bytes[j + 2] & 0xffffffc0) == 0xffffff80)
					{
						char c2 = (char)(((char)(bytes[j] & 0xf) << 12) | (char)(bytes[j + 1] & 0x3f) << 6 | (char)(bytes[j + 2] & 0x3f));
						stringbuffer.append(new Character(c2));
						j += 2;
					} else
					{
						stringbuffer.append("?");
					}
				} else
				if((bytes[j] & 0xfffffff8) == 0xfffffff0)
				{
					if(bytes.length > j + 3 && (bytes[j + 1] & 0xffffffc0) == 0xffffff80 && (bytes[j + 2] & 0xffffffc0) == 0xffffff80 && (bytes[j + 3] & 0xffffffc0) == 0xffffff80)
					{
						// Subtracting 0x10000 leaves 20 bits split into two halves of ten: F0 9F
						// 98 80 (U+1F600) gives c3 0xF600 and the pair 0xD83D, 0xDE00.
						int c3 = (((char)(bytes[j] & 7) << 18) | (char)(bytes[j + 1] & 0x3f) << 12 | (char)(bytes[j + 2] & 0x3f) << 6 | (char)(bytes[j + 3] & 0x3f)) - 0x10000;
						// past the basic plane: a surrogate pair
						stringbuffer.append((char)(0xd800 | c3 >> 10)).append((char)(0xdc00 | c3 & 0x3ff));
						j += 3;
					} else
					{
						stringbuffer.append("?");
					}
				} else
				if((bytes[j] & 0xfffffffc) == 0xfffffff8)
				{
					if(bytes.length > j + 4 && (bytes[j + 1] & 0xffffffc0) == 0xffffff80 && (bytes[j + 2] & 0xffffffc0) == 0xffffff80 && (bytes[j + 3] & 0xffffffc0) == 0xffffff80 && (bytes[j + 4] & 0xffffffc0) == 0xffffff80)
					{
						char c4 = (char)(((char)(bytes[j] & 3) << 24) | (char)(bytes[j + 1] & 0x3f) << 18 | (char)(bytes[j + 2] & 0x3f) << 12 | (char)(bytes[j + 3] & 0x3f) << 6 | (char)(bytes[j + 4] & 0x3f));
						stringbuffer.append(new Character(c4));
						j += 4;
					} else
					{
						stringbuffer.append("?");
					}
				} else
				if((bytes[j] & 0xfffffffe) == 0xfffffffc)
				{
					if(bytes.length > j + 5 && (bytes[j + 1] & 0xffffffc0) == 0xffffff80 && (bytes[j + 2] & 0xffffffc0) == 0xffffff80 && (bytes[j + 3] & 0xffffffc0) == 0xffffff80 && (bytes[j + 4] & 0xffffffc0) == 0xffffff80 && (bytes[j + 5] & 0xffffffc0) == 0xffffff80)
					{
						char c5 = (char)(((char)(bytes[j] & 3) << 30) | (char)(bytes[j + 1] & 0x3f) << 24 | (char)(bytes[j + 2] & 0x3f) << 18 | (char)(bytes[j + 3] & 0x3f) << 12 | (char)(bytes[j + 4] & 0x3f) << 6 | (char)(bytes[j + 5] & 0x3f));
						stringbuffer.append(new Character(c5));
						j += 5;
					} else
					{
						stringbuffer.append("?");
					}
				} else
				{
					stringbuffer.append("?");
				}

			s = stringbuffer.toString();
			return s;
		}
	}

	/**
	 * 주어진 이름으로 record store를 생성한다.
	 * @param s 생성할 record store의 이름
 	 */
	public static void createRecordStore(String s)
	{
		RecordStore recordstore = null;
		try
		{
			// Creating and closing right away leaves an empty store; any failure is ignored, so
			// recordStoreExists is the way to confirm it.
			recordstore = RecordStore.openRecordStore(s, true);
			recordstore.closeRecordStore();
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	/**
	 * 주어진 이름의 record store를 삭제한다.
	 * @param s 삭제할 record store의 이름
 	 */
	public static void deleteRecordStore(String s)
	{
		try
		{
			// Deleting a missing store or one that is still open raises an exception, which is
			// ignored.
			RecordStore.deleteRecordStore(s);
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	/**
	 * 주어진 이름의 record store가 있는지 확인한다.
	 * @param s record store의 이름
	 */
	public static boolean recordStoreExists(String s)
	{
		RecordStore recordstore = null;
		try
		{
			// Opening without create makes a missing store throw, which returns false.
			recordstore = RecordStore.openRecordStore(s, false);
			recordstore.closeRecordStore();
			return true;
		}
		catch(Exception exception)
		{
			if(recordstore != null)
				try
				{
					recordstore.closeRecordStore();
				}
				catch(Exception exception1) { }
		}
		return false;
	}

	/**
	 * record store에 주어진 레코드를 추가한다.
 	 * @param s record store의 이름
	 * @param records record store안에 넣고자 하는 byte 배열
 	 * @param offsets 각 byte 배열에서 데이터가 시작하는 offset으로 구성된 배열
 	 * @param lengths offset으로부터의 길이(bytes)로 구성된 배열
 	 */
	private static void writeRecords(String s, byte records[][], int offsets[], int lengths[])
	{
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore(s, false);
			// offsets and lengths need at least as many entries as records; a failure partway
			// leaves the records already added in place.
			for(int i = 0; i < records.length; i++)
				recordstore.addRecord(records[i], offsets[i], lengths[i]);

			recordstore.closeRecordStore();
			return;
		}
		catch(Exception exception)
		{
			if(recordstore != null)
				try
				{
					recordstore.closeRecordStore();
				}
				catch(Exception exception1) { }
		}
	}

	/**
	 * 주어진 이름의 record store안의 record를 수정한다.
 	 * @param s record store의 이름
	 * @param records record store안에 넣고자 하는 byte 배열
 	 * @param recordIds 수정할 record의 id로 구성된 배열
 	 */
	private static void updateRecords(String s, byte records[][], int recordIds[])
	{
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore(s, false);
			// An unknown id throws, the remaining records are not written, and the error is
			// swallowed.
			for(int i = 0; i < records.length; i++)
				recordstore.setRecord(recordIds[i], records[i], 0, records[i].length);

			recordstore.closeRecordStore();
			return;
		}
		catch(Exception exception)
		{
			if(recordstore != null)
				try
				{
					recordstore.closeRecordStore();
				}
				catch(Exception exception1) { }
		}
	}

	/**
	 * 주어진 이름의 record store에서 record를 읽는다.
 	 * @param s record store의 이름
	 * @param recordIds 읽을 record의 id로 구성된 배열
 	 * @return 각 항목당 record의 byte값으로 구성된 배열
 	 */
	private static byte[][] readRecords(String s, int recordIds[])
	{
		byte records[][] = new byte[recordIds.length][];
		// An empty id list returns at once without opening the store.
		if(records.length == 0)
			return new byte[0][0];
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore(s, false);
			// A failure on any id discards what was read and returns an empty array, which callers
			// indexing by position, such as initTrial, meet as an index error.
			for(int i = 0; i < recordIds.length; i++)
				records[i] = recordstore.getRecord(recordIds[i]);

			recordstore.closeRecordStore();
		}
		catch(Exception exception)
		{
			if(recordstore != null)
				try
				{
					recordstore.closeRecordStore();
				}
				catch(Exception exception1) { }
			return (new byte[0][0]);
		}
		return records;
	}

	/**
	 * 주어진 이름의 record store에 주어진 레코드를 추가한다.
	 * @param s record store의 이름
	 * @param strings record store안에 넣고자 하는 string 배열
	 */
	public static void addStringRecords(String s, String strings[])
	{
		byte records[][] = new byte[strings.length][];
		int offsets[] = new int[strings.length];
		int lengths[] = new int[strings.length];
		for(int i = 0; i < strings.length; i++)
		{
			// Each string becomes one record holding its whole encoded form from offset 0.
			records[i] = stringToBytes(strings[i]);
			offsets[i] = 0;
			lengths[i] = records[i].length;
		}

		writeRecords(s, records, offsets, lengths);
	}

	/**
	 * 주어진 이름의 record store안의 record를 수정한다.
 	 * @param s record store의 이름
	 * @param strings record store에 넣고자 하는 string 배열
 	 * @param recordIds 수정할 record의 id로 구성된 배열
 	 */
	public static void updateStringRecords(String s, String strings[], int recordIds[])
	{
		byte records[][] = new byte[strings.length][];
		for(int i = 0; i < strings.length; i++)
			records[i] = stringToBytes(strings[i]);

		updateRecords(s, records, recordIds);
	}

	/**
	 * 주어진 이름의 record store에서 record를 읽는다.
 	 * @param s record store의 이름
	 * @param recordIds 읽을 record의 id로 구성된 배열
 	 * @return 각 record를 문자열로 변환한 배열
 	 */
	public static String[] readStringRecords(String s, int recordIds[])
	{
		byte records[][] = readRecords(s, recordIds);
		String strings[] = new String[records.length];
		// Each record is decoded in the layout chosen by its own leading bytes, the same rule used
		// when it was written.
		for(int i = 0; i < records.length; i++)
			strings[i] = decodeString(records[i], 0, records[i].length);

		return strings;
	}
}
