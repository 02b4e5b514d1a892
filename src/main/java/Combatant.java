/*
 * Holds one player's card, avatar, score and two status lines, plus an image cache shared by all
 * instances and filled from one packed resource. loadChunks reads a header of little-endian 24-bit
 * values (a chunk count, then a type and a size per chunk), turns the sizes into running end
 * offsets, and reads every chunk's bytes into chunkData. loadDeck then decodes only the listed
 * images from that array and drops the rest. loadChunks must run before loadDeck, since both use
 * the static table and array.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Combatant  {

    public int cardId;
    public int avatarId;
    public int score;
    public int scoreDelta;
    public String name;
    public String statusTop;
    public String statusBottom;
    public static byte[] chunkData;
    /**
     * Row i holds chunk i's type in [0] and its running end offset in [1]; sizes 100 and 50 give
     * ends 100 and 150.
     */
    private static int[][] chunkTable = null;
    public static Image[] images = null;

    public Combatant() {
    }
    
    public static void loadChunks(String resName) {
        InputStream is = null;
        try {
            is = new Object().getClass().getResourceAsStream(resName);
            // A missing resource leaves the stream null; readLittleEndian24 catches that failure
            // and returns 0, so the cache ends up with no images.
            int numImages = readLittleEndian24(is);
            images = new Image[numImages];
                
            chunkTable = new int[numImages][2];
            int size = 0;
            for (int i = 0; i < numImages; i++) {
                chunkTable[i][0] = readLittleEndian24(is);
                size += readLittleEndian24(is);
                chunkTable[i][1] = size;
            }
                
            chunkData = new byte[size];
               
            // A single read may return fewer bytes than asked, so this loops until the array is
            // full or read reports the end of the stream.
            for (int offset = 0, bytesRead = 0; offset < size
                    && (bytesRead = is.read(chunkData, offset, size - offset)) > 0; offset += bytesRead) {
                ;
            }
            
            for (int i = 0; i < numImages; i++) {
                images[i] = null;
            }               
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ignored) {
			}
        }
    }
    private static int readLittleEndian24(InputStream is) {
        int value = 0;
        try {
            // Bytes 0x10, 0x02, 0x00 give 0x10 | 0x200 = 528; at the end of the stream every read
            // returns -1, which makes the result -1.
            value = is.read() | (is.read() << 8) | (is.read() << 16);
        } catch (Exception e) {
                e.printStackTrace();
        }
        return value;
    }
    
    /**
     * With ends 100 and 150, chunk 1 starts at 100, the end of chunk 0; chunk 0 starts at 0.
     */
    private static int getChunkStart(int index) {
        if (index > 0) {
            return chunkTable[index-1][1];
        }
        else return 0;
    }

    private static int getChunkLength(int index) {
        if (index > 0) {
            return chunkTable[index][1] - chunkTable[index-1][1];
        }
        else return chunkTable[index][1];
    }

    private static void loadImage(int index) throws Exception {
        if (images[index] == null) {
            images[index] = Image.createImage(chunkData, getChunkStart(index), 
                    getChunkLength(index));
        }
    }

    /**
     * Keeps any decoded image whose index is listed and nulls the rest so they can be collected,
     * then decodes the listed ones still missing; an index outside images throws.
     */
    public static void loadDeck(int[] emphemeralImageIDs) throws Exception {
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                boolean isEmphemeral = true;
                for (int j = 0; j < emphemeralImageIDs.length; j++) {
                    if (i == emphemeralImageIDs[j]) {
                        isEmphemeral = false;
                        break;
                    }
                }
                if (isEmphemeral) {
                    images[i] = null;
                }
            }
        }
        for (int i = 0; i < emphemeralImageIDs.length; i++) {
            if (images[emphemeralImageIDs[i]] == null) { // まだ読み込まれていなければ
                loadImage(emphemeralImageIDs[i]);
            }
        }
    }
}
