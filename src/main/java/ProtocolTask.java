/*
 * Reads a response stream in one of two modes chosen by the constructor. Raw mode (mode 0) streams
 * the body to the screen in chunks. Event mode (mode -1) reads tagged events, tracks open element
 * names on a stack, and pushes names, attribute arrays and text. Both report through
 * notifyProgress stage codes.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public class ProtocolTask extends NetworkTask {
    public int mode;

    /**
     * Raw mode reports the response as stage 4 and event mode as stage 9, each only if the task
     * was not cancelled meanwhile.
     */
    public void onResponse(String status, Vector headers) {
        if (mode != -1) {
            super.onResponse(status, headers);

            if (!cancelled) {
                notifyProgress(4);
            }

            return;
        }

        super.onResponse(status, headers);

        if (!cancelled) {
            notifyProgress(9);
        }
    }
    
    /**
     * Pushes the message, or a fixed text when it is null, then reports stage 7 in raw mode or 15
     * in event mode. A cancelled task only releases the screen lock.
     */
    public void onError(String message) {
        if (mode != -1) {
            screen.lock();
            if (cancelled) {
                screen.unlock();

                return;
            }

            screen.push( screen.newString( message != null ? message : "Unspecified error" ) );

            notifyProgress(7);

            return;
        }

        screen.lock();
        if (cancelled) {
            screen.unlock();

            return;
        }

        screen.push(screen.newString(message != null ? message : "Unspecified error"));
        notifyProgress(15);
    }

    public ProtocolTask(String url, Integer handle, String header, String data, boolean sendUaHeader) {
        super(url, handle, header, data, sendUaHeader, 0);
    }

    /**
     * Selects event mode with mode -1 and passes options 1 to the connection.
     */
    public ProtocolTask(String url, Integer handle, String header, String data, boolean sendUaHeader, String marker) {
        super(url, handle, header, data, sendUaHeader, 1);

        mode = -1;
    }

    /**
     * Each read of up to 10240 bytes becomes a new Host byte array that is pushed with stage 5. A
     * read of zero or less, or an EOFException, ends the body with stage 6. Cancellation is
     * checked after taking the screen lock, so a cancelled task pushes nothing.
     */
    public void readBody(DataInputStream in) throws IOException {
        int length;
        byte[] buf = new byte[10240];

        while (!cancelled) {
            try {
                length = in.read(buf);
            } catch (EOFException e) {
                length = -1;
            }
            if (length <= 0) {
                screen.lock();
                if (cancelled) {
                    screen.unlock();

                    break;
                }
                notifyProgress(6);
                break;
            }
            screen.lock();
            if (cancelled) {
                screen.unlock();

                break;
            }

            screen.newBytes(length);

            // Copies the chunk into the array referenced by Host.bytesHandle at its byte offset,
            // after newBytes was called with the chunk length.
            System.arraycopy(buf, 0, Host.getBytes(Host.bytesHandle), Host.getByteOffset(Host.bytesHandle), length);
            screen.push(screen.takeBytes());
            notifyProgress(5);
        }
    }

    /**
     * Both modes require a first byte of 1 followed by the response header.
     */
    public final void parse(DataInputStream in) throws IOException {
        if (mode != -1) {
            if (in.readByte() != 1) {
                onError("Unsupported encoding");

                return;
            }

            readResponse(in);

            // one byte separates the response header from the raw body
            in.read();
            readBody(in);

            return;
        }

        byte code;
        Stack levelData = new Stack();

        if (in.readByte() != 1) {
            onError("Unsupported encoding");

            return;
        }

        readResponse(in);

        // Each event is handled with the screen locked; code 5 ends the stream normally and code 6
        // ends it as an error.
        do {
            code = in.readByte();
            screen.lock();
            
            if( cancelled )
            {
                screen.unlock();
                
                return;
            }
        
            switch (code) {
                // Event codes 1 to 6 map to stages 10 to 15: codes 1 and 5 push nothing, codes 3
                // and 6 push one string, code 2 pushes a name plus an attribute array or 0, and
                // code 4 pushes the closed name.
                case 1:
                    notifyProgress(10);
                    break;

                case 2:
                    // element start: name followed by attribute name/value pairs
                    String name = in.readUTF();
                    levelData.push(name);
                    screen.push(screen.newString(name));
                    // The count is doubled because names and values alternate, so 2 attributes
                    // give a 4-slot array.
                    int attrCount = in.readShort() << 1;
                    if (attrCount > 0) {
                        Host.arrayHandle = screen.newArray(attrCount);
                        for (int i = 0; i < attrCount; i++) {
                            Host.elementHandle = screen.newString(in.readUTF());
                            Host.getWords(Host.arrayHandle)[Host.getWordOffset(Host.arrayHandle) + i] = Host.elementHandle;
                        }
                        screen.push(Host.arrayHandle);
                        Host.elementHandle = 0;
                        Host.arrayHandle = 0;
                    } else {
                        screen.push(0);
                    }
                    notifyProgress(11);
                    break;

                case 3:
                    screen.push(screen.newString(in.readUTF()));
                    notifyProgress(12);
                    break;

                case 4:
                    // element end: the name comes from the open element stack
                    screen.push(screen.newString((String)levelData.pop()));
                    notifyProgress(13);
                    break;

                case 5:
                    notifyProgress(14);
                    break;

                case 6:
                    screen.push(screen.newString(in.readUTF()));
                    notifyProgress(15);
                    break;

                // An unknown code is reported like an error event, and code is set to 6 so the
                // loop stops.
                default:
                    screen.push(screen.newString("Protocol error"));
                    notifyProgress(15);
                    code = 6;
                    break;
            }
    
        } while ((cancelled == false) && (code != 5) && (code != 6));
    }
}
