/*
 * Checks two block helpers directly: padding a partly filled block and reading the pad back, and
 * what a BlockDigest subclass is handed. Recorder copies every block it receives and keeps the bit
 * length, so each test can compare exact bytes and counts after finish.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** BlockPadding's pad and unpad, and the blocks and bit length a BlockDigest subclass gets. */
public class BlockTest {

    @Test
    public void padFillsTheUnusedBytesWithTheirCountAndUnpadReturnsIt() throws Exception {
        BlockPadding padding = new BlockPadding();
        byte[] block = {1, 2, 3, 4, 5, 0, 0, 0};
        // Five used bytes in an eight-byte block leave three, so padBlock writes 3 into each free
        // byte and returns that count.
        assertEquals(3, padding.padBlock(block, 5));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 3, 3, 3}, block);
        assertEquals(3, padding.unpadBlock(block));
        // The first block claims a 3-byte pad but holds 2 and 9 inside it; the second claims 9,
        // more than the block's eight bytes.
        for (byte[] corrupt : new byte[][] {{1, 2, 3, 4, 5, 2, 9, 3}, {1, 2, 3, 4, 5, 6, 7, 9}}) {
            try {
                padding.unpadBlock(corrupt);
                fail("a corrupt pad was taken");
            } catch (PaddingException expected) {
                // the pad count or a padded byte does not match
            }
        }
    }

    private static final class Recorder extends BlockDigest {
        final ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        long bits = -1;

        public void processBlock(byte[] buffer, int offset) {
            // Copies four bytes per call, the block size the assertions below expect.
            blocks.write(buffer, offset, 4);
        }

        public void processLength(long bitLength) {
            bits = bitLength;
        }

        public void completeBlock() {
        }
    }

    @Test
    public void theDigestGetsFourByteBlocksThenTheBitLengthAfterThePadding() {
        Recorder digest = new Recorder();
        digest.update((byte) 'h');
        digest.update("ello world".getBytes(), 0, 10);
        digest.finish();
        // Eleven bytes fill two blocks plus three bytes; the 0x80 marker completes the third
        // block, and the length goes to processLength as 11 × 8 = 88 bits.
        assertArrayEquals("hello world\u0080".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
                digest.blocks.toByteArray());
        assertEquals(88, digest.bits);
        Recorder whole = new Recorder();
        whole.update("12345678".getBytes(), 0, 8);
        whole.finish();
        // Eight bytes fill two blocks exactly, so the 0x80 marker opens a third block filled with
        // zeros; 8 bytes give 64 bits.
        assertArrayEquals(new byte[] {'1', '2', '3', '4', '5', '6', '7', '8', (byte) 0x80, 0, 0, 0},
                whole.blocks.toByteArray());
        assertEquals(64, whole.bits);
    }
}
