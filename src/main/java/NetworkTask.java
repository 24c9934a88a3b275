/*
 * Runs one request on its own thread and delivers results by pushing values onto the Host screen
 * and calling a pinned callback with stage codes. The constructor pins the handle and registers
 * the task in Host.tasks. run calls connect, which encodes headers, posts through Host.post under
 * a lock shared by all tasks, and hands the stream to the subclass parse. Failures go to onError,
 * and run then unpins the handle and unregisters the task.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class NetworkTask extends Thread {
    /**
     * Shared by all instances, so only one connection is opened and parsed at a time.
     */
    public static Object lock = new Object();

    public boolean sendUaHeader;
    public int options;

    public boolean cancelled;
    public String url;

    public ByteArrayOutputStream headers;
    public String header, postData;
    public Integer taskId, handle;
    public Response connection;
    public Host screen;

    /**
     * Source of taskId values, which are the keys in Host.tasks.
     */
    private static int nextId;

    public abstract void parse(DataInputStream in) throws IOException;

    public void onError(String message) {}

    /**
     * Appends one record made of the first four bytes of name, a one-byte tag, an optional length
     * and the value. Tag 2 marks a single byte, 3 a four-byte value, 0 up to 254 bytes after a
     * one-byte length, and 1 a longer value after a four-byte length. A single byte 0xFF fails the
     * first test and goes out as tag 0 with length 1.
     */
    public final void addHeader(String name, byte[] value) {
        if (headers == null) headers = new ByteArrayOutputStream();
        headers.write(name.getBytes(), 0, 4);
        if (value.length == 1 && (value[0] & 0xff) <= 254) {
            headers.write(2);
        } else if (value.length == 4) {
            headers.write(3);
        } else if (value.length <= 254) {
            headers.write(0);
            headers.write(value.length);
        } else {
            headers.write(1);
            // Writes the length most significant byte first, so 300 becomes 00 00 01 2C.
            for (int i = 0; i < 4; i ++) {
                headers.write((value.length >> ((3 - i) << 3)) & 0xff);
            }
        }
        headers.write(value, 0, value.length);
    }

    /**
     * Calls the pinned callback with the stage code; a task without a handle reports nothing.
     */
    public final void notifyProgress(int stage) {
        if (handle != null) {
            screen.call(Host.getPinned(handle), stage);
        }
    }

    /**
     * Reads a short status, skips one UTF string, reads the message, then reads count pairs of UTF
     * strings, so the list alternates name and value. For example, status 200 with message OK is
     * passed on as "200 OK".
     */
    public final void readResponse(DataInputStream in) throws IOException {
        String status = String.valueOf(in.readShort());
        in.readUTF();
        String message = in.readUTF();
        int headerCount = in.readShort() << 1;
        Vector headers = new Vector(headerCount);
        for (int i = 0; i < headerCount; i++) {
            headers.addElement(in.readUTF());
        }
        onResponse(status + " " + message, headers);
    }

    /**
     * Except when cancelled, returns with the screen still locked after pushing the status and
     * then either 0 or a string array of the headers.
     */
    public void onResponse(String status, Vector headers) {
        if (handle == null) {
            return;
        }
        screen.lock();
        if (cancelled) {
            screen.unlock();

            return;
        }

        screen.push(screen.newString(status));

        if (headers == null || headers.isEmpty()) {
            screen.push(0);

            return;
        }

        // The array and element handles sit in Host statics while strings are allocated, and are
        // zeroed once the array is pushed.
        Host.arrayHandle = screen.newArray(headers.size());
        Enumeration e = headers.elements();
        int idx = 0;
        while(e.hasMoreElements()) {
            Host.elementHandle = screen.newString( (String)e.nextElement() );
            
            Host.getWords(Host.arrayHandle)[Host.getWordOffset(Host.arrayHandle) + idx ++] = Host.elementHandle;
        }
        screen.push(Host.arrayHandle);
        
        Host.elementHandle = 0;
        Host.arrayHandle = 0;
    }

    /**
     * Captures the current Host screen, pins the callback handle until run ends, and registers the
     * task under a new id.
     */
    public NetworkTask(String url, Integer handle) {
        this.url = url;
        screen = Host.screen;
        if (handle != null) {
            this.handle = Host.pin(handle);
        }

        this.taskId = new Integer(nextId ++);

        Host.tasks.put(taskId, this);
    }

    public NetworkTask(String url, Integer handle, String header, String data, boolean sendUaHeader, int options) {
        this(url, handle);
        this.header = header;
        this.postData = data;
        this.sendUaHeader = sendUaHeader;
        this.options = options;
    }

    /**
     * Only sets a flag: connect skips parsing, and the callbacks return early once they see it.
     */
    public final void cancel() {
       cancelled = true;
    }

    /**
     * Any exception from connect reaches onError, with toString used when there is no message;
     * unpinning and unregistering happen in every case.
     */
    public void run() {
        try {
            connect();
        } catch (Exception e) {
            String text = e.getMessage();
            onError(text != null ? text : e.toString());
        }
        if (handle != null) {
            Host.unpin(handle);
        }
        Host.tasks.remove(taskId);
    }

    /**
     * Fills the 63-slot arrays passed to Host.post: key 29 is 3 with post data or 1 without, key
     * 37 carries options, and the parameter slots hold the data, url and encoded headers.
     */
    public final void connect() throws IOException {
        Object[] parameters = new Object[63];
        int keys[] = new int[63];
        if (header != null) {
            addHeader("xhth", header.getBytes());
        }
        if (sendUaHeader) {
            addHeader("xhwh", new byte[] { 1 });
        }
        
        if (postData != null) {
            keys[29] = 3;
            parameters[42] = postData;
        } else {
            keys[29] = 1;
        }
        keys[37] = options;
		parameters[53] = url;
        if (headers != null) {
            parameters[44] = headers.toByteArray();
        }

        // A null connection becomes an IOException for run to report, and the connection is closed
        // even when parse throws.
        synchronized (NetworkTask.lock) {
            connection = Host.post(parameters, keys);
            if (connection == null) {
                throw new IOException("Can not open connection");
            }
            try {
                if (!cancelled) {
                    parse(new DataInputStream(connection));
                }
            } finally {
                connection.close(true);
            }
        }
    }
}
