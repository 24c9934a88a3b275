import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 * The gateway's answer to one request: the response body, read from the open connection.
 */
public final class Response extends InputStream {
    private HttpConnection connection;
    private InputStream in;

    public Response(HttpConnection connection, InputStream in) {
        this.connection = connection;
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    /** Closes the body and the connection. */
    public void close(boolean close) throws IOException {
        in.close();
        connection.close();
    }
}
