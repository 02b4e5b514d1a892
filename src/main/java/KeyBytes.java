/**
 * Holds its own copy of a byte array as Parameters; later changes to the source array leave data
 * unchanged.
 */
public final class KeyBytes
implements Parameters {
    public byte[] data;

    public KeyBytes(byte[] data) {
        this(data, 0, data.length);
    }

    private KeyBytes(byte[] src, int srcPos, int srcLen) {
        this.data = new byte[srcLen];
        System.arraycopy(src, srcPos, this.data, 0, srcLen);
    }
}
