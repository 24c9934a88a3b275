/*
 * Fetches updates in two ways. The type-list constructor posts checksums, a client description and
 * the requested types, then stores the returned code and resource patches and calls back with
 * result 1, or -1 on error. The file constructor downloads a body of exactly content-length bytes
 * into result, recording any error in errorMessage. This class declares its own mode field, hiding
 * ProtocolTask's, so the inherited parse always runs in raw mode while these overrides branch on
 * this field.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class UpdateTask extends ProtocolTask {
    public String errorMessage;
    public int contentLength;
    public int mode;

    public byte[] result;
    public int bytesRead;

    public final void onResponse(String status, Vector headers) {
        if (mode != -1) {
            super.onResponse(status, headers);

            return;
        }

        // Any status that does not start with 200 becomes the error message.
        if (!status.startsWith("200")) {
            onError(status);

            return;
        }
        // Names and values alternate, and the first case-insensitive content-length match sets
        // contentLength. A non-numeric value throws NumberFormatException, which run passes to
        // onError.
        Enumeration e = headers.elements();
        while (e.hasMoreElements()) {
            String name = (String)e.nextElement();
            String value = (String)e.nextElement();
            if (name.toLowerCase().equals("content-length")) {
                contentLength = Integer.parseInt(value);

                return;
            }
        }
        onError("Content-length header not found");
    }

    /**
     * In patch mode, calls the pinned callback with result -1. In file mode, it only records the
     * message and sets contentLength to -1, so readBody reads nothing.
     */
    public final void onError(String message) {
        if (mode != -1) {
            screen.lock();
            screen.setResult(-1);
            screen.callWithResult(Host.getPinned(handle));

            return;
        }

        contentLength = -1;

        errorMessage = message;
    }

    public UpdateTask(String[] types, Integer handle) throws IOException {
        super("http://wap.igma.tv.updates.example/power/m/http/10.30.2.71/cgi-bin/extension.rb", handle, "content-type:application/x-www-form-urlencoded", null, false);

        // Checksums are computed once and cached in Host statics. types must not be empty, and {a,
        // b} ends the post body with extensions=a,b.
        postData = "code=" + ( ( Host.codeChecksum != null ) ? Host.codeChecksum : ( Host.codeChecksum = Host.checksum( Host.getResource( "/a" ) ) ) ) +
                   "&resource=" + ( ( Host.resourceChecksum != null ) ? Host.resourceChecksum : ( Host.resourceChecksum = Host.checksum( new ByteArrayInputStream(Host.getResourceTable()) ) ) ) +
                   "&" + Host.describeClient() +
                   "&extensions=" + types[0];

        for(int i = 1; i < types.length; i ++) {
            postData += "," + types[i];
        }
    }
    
    public UpdateTask(String file) throws IOException {
        super( "http://wap.igma.tv@mini5resource.opera-mini.net/res/5.0.15650/" + file, null, null, null, true);
		
		// Only this field changes, so this task runs as a plain file download without a handle.
		mode = -1;
    }

    public final void readBody(DataInputStream in) throws IOException {
        if (mode != -1) {
            // Each patch is sent as a length followed by its bytes
            int codeLength = in.readInt();
            // A positive length stores that many bytes as a record in store type 10, zero drops
            // the stored patch, and a negative length leaves it as it is.
            if (codeLength > 0) {
                PatchStream patch = PatchStream.create(10, "code.patch");
                while (codeLength-- > 0) {
                    patch.write(in.readByte());
                }
                patch.close();
            } else if (codeLength == 0) {
                Host.dropCodePatch();
            }

            int resourceLength = in.readInt();
            if (resourceLength > 0) {
                PatchStream patch = PatchStream.create(10, "resource.patch");
                while (resourceLength-- > 0) {
                    patch.write(in.readByte());
                }
                patch.close();
            } else if (resourceLength == 0) {
                Host.dropResourcePatch();
            }

            // Reports success to the pinned callback once both patches are handled.
            screen.lock();
            screen.setResult(1);
            screen.callWithResult(Host.getPinned(handle));

            return;
        }

        if (contentLength > 0) {
            int bytesRead;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream(contentLength);
            // The local bytesRead holds each read while the field accumulates the total, so 2500
            // bytes arrive as 1024, 1024 and 452.
            while ((this.bytesRead < contentLength) && (( bytesRead = in.read(buffer) ) != -1)) {
                out.write(buffer, 0, bytesRead);
                this.bytesRead += bytesRead;
            }
            out.close();
            // A stream that ends early throws, leaving result null.
            if (this.bytesRead < contentLength)
                throw new EOFException();
            result = out.toByteArray();
        } else {
            // Sets this message only when no earlier error exists, so the first reason is kept.
            if (errorMessage == null) {
                onError("Invalid content length");
            }
        }
    }
}
