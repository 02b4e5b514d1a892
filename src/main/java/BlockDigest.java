/**
 * Buffers incoming bytes into four-byte blocks and hands each full block to a subclass through
 * processBlock, counting every byte it takes in. Whole blocks from an array go to processBlock
 * straight from the caller's array, without copying. finish pads the last block, reports the
 * length in bits from before padding through processLength, then calls completeBlock. reset clears
 * the count and the buffer so the digest can be reused.
 */
public abstract class BlockDigest {
    
    private byte[] buffer = new byte[4];
    private int bufferPos = 0;
    private long totalBytes = 0;
    
    public final void update(byte b) {
        buffer[bufferPos++] = b;
        if (bufferPos == buffer.length) {
            processBlock(buffer, 0);
            bufferPos = 0;
        }
        totalBytes += 1;
    }
    
    public final void update(byte[] b, int offset, int length) {
        while ((bufferPos != 0) && (length > 0)) {
            update(b[offset]);
            offset++;
            length--;
        }
        while (length > buffer.length) {
            processBlock(b, offset);
            offset += buffer.length;
            length -= buffer.length;
            totalBytes += buffer.length;
        }
        while (length > 0) {
            update(b[offset]);
            offset++;
            length--;
        }
    }
    
    // pads with 0x80 and zeros to a full block, then appends the message length in bits
    public final void finish() {
        // Taken before padding because the padding bytes below also pass through update and raise
        // totalBytes; 3 bytes give 24 bits.
        long bitLength = totalBytes << 3;
        
        update((byte) 128);
        while (bufferPos != 0)
            update((byte) 0);
        
        processLength(bitLength);
        
        completeBlock();
    }
    
    public void reset() {
        totalBytes = 0;
        bufferPos = 0;
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = 0;
    }
    
    public abstract void processBlock(byte[] buffer, int offset);
    
    public abstract void processLength(long bitLength);
    
    public abstract void completeBlock();
    
}
