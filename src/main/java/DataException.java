/**
 * Checked exception that can carry an optional detail message.
 */
public class DataException extends Exception {
    public DataException() {
    }

    public DataException(String message) {
        super(message);
    }
}
