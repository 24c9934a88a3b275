/**
 * Checked exception that carries only a message text.
 */
public final class ResponseException extends Exception {
    public ResponseException(String text) {
        super(text);
    }
}
