/**
 * Pairs a Parameters reference with a Buffer created on the first getBuffer call and reused
 * afterwards.
 */
public final class ParameterHolder
implements Parameters {
    private Buffer buffer;
    public Parameters parameters;

    public final Buffer getBuffer() {
        if (this.buffer == null) {
            this.buffer = new Buffer();
        }
        return this.buffer;
    }
}
