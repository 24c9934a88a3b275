/**
 * Checked exception that carries only a message text.
 */
public final class ConnectionException extends Exception {
    public ConnectionException(String text) {
        super(text);
    }
}
