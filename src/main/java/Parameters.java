/**
 * Marker for the values a BlockCipher is set up with.
 */
public interface Parameters {
}
