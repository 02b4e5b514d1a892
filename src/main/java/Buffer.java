/**
 * The buffer a ParameterHolder creates on first use.
 */
public final class Buffer {
}
