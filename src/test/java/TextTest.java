/*
 * Tests TextUtil's splitting, replacing and UTF-8 decoding on small literal inputs, and checks
 * that an MjStats record written by toDataString() reads back through parseStats() only at its
 * full length of 37 counters.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** TextUtil's string rules and MjStats' record string (line wrapping is checked on the help page). */
public class TextTest {

    @Test
    public void splitKeepsEmptyFieldsAndTheTextAfterTheLastSeparator() {
        // A separator at the end yields a trailing empty field, and two adjacent separators yield
        // an empty field between them.
        assertArrayEquals(new String[] {"a", "", "b", ""}, TextUtil.splitString("a||b|", "|"));
        // Only the whole two-character separator splits, so the single "&" stays inside the second
        // field.
        assertArrayEquals(new String[] {"1", "2&3"}, TextUtil.splitString("1&&2&3", "&&"));
        assertArrayEquals(new String[] {"plain"}, TextUtil.splitString("plain", "|"));
    }

    @Test
    public void replaceAllDoesNotMatchInsideWhatItInserted() {
        // Scanning resumes after each inserted "XX", so the result grows only once per original
        // "X".
        assertEquals("aXXbXX", TextUtil.replaceAll("aXbX", "X", "XX"));
        assertEquals("a-b-c", TextUtil.replaceAll("a, b, c", ", ", "-"));
    }

    @Test
    public void utf8DecodesMultiByteCharactersAndMarksBrokenOnes() throws Exception {
        assertEquals("é中", TextUtil.decodeUtf8("é中".getBytes("UTF-8")));
        // The lead byte 0xC3 is followed by 'b', not a continuation byte. It becomes one '?' and
        // 'b' is still decoded.
        assertEquals("a?b", TextUtil.decodeUtf8(new byte[] {'a', (byte) 0xC3, 'b'}));
        // The three-byte sequence is cut short, and only the first character is checked.
        assertEquals("?", TextUtil.decodeUtf8(new byte[] {(byte) 0xE4, (byte) 0xB8}).substring(0, 1));
        assertEquals("", TextUtil.decodeUtf8(null));
    }

    @Test
    public void statsRoundTripThirtySevenCountersAndRejectOtherLengths() throws Exception {
        MjStats stats = new MjStats();
        stats.counts[0] = 12;
        stats.counts[36] = 3;
        String data = stats.toDataString();
        // The length lost by removing every "|" counts the separators: 36 separators join 37
        // fields.
        assertEquals(36, data.length() - data.replace("|", "").length());
        MjStats read = new MjStats();
        read.parseStats(data);
        assertArrayEquals(stats.counts, read.counts);
        try {
            // Dropping the last field leaves 36, which parseStats must reject by throwing.
            read.parseStats(data.substring(0, data.lastIndexOf('|')));
            fail("36 fields were taken");
        } catch (Exception expected) {
            // a record of another length is refused
        }
    }
}
