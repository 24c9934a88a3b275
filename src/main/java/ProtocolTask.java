import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public class ProtocolTask extends NetworkTask {
    public int mode;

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
    
    public void onError(String message) {
        if (mode != -1) {
            screen.o();
            if (cancelled) {
                screen.p();

                return;
            }

            screen.C( screen.Z_15( message != null ? message : "Unspecified error" ) );

            notifyProgress(7);

            return;
        }

        screen.o();
        if (cancelled) {
            screen.p();

            return;
        }

        screen.C(screen.Z_15(message != null ? message : "Unspecified error"));
        notifyProgress(15);
    }

    public ProtocolTask(String url, Integer handle, String header, String data, boolean sendUaHeader) {
        super(url, handle, header, data, sendUaHeader, 0);
    }

    public ProtocolTask(String url, Integer handle, String header, String data, boolean sendUaHeader, String marker) {
        super(url, handle, header, data, sendUaHeader, 1);

        mode = -1;
    }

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
                screen.o();
                if (cancelled) {
                    screen.p();

                    break;
                }
                notifyProgress(6);
                break;
            }
            screen.o();
            if (cancelled) {
                screen.p();

                break;
            }

            screen.c_2(length);

            System.arraycopy(buf, 0, B.I_19(B.ad), B.o(B.ad), length);
            screen.C(screen.e_3());
            notifyProgress(5);
        }
    }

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

        do {
            code = in.readByte();
            screen.o();
            
            if( cancelled )
            {
                screen.p();
                
                return;
            }
        
            switch (code) {
                case 1:
                    notifyProgress(10);
                    break;

                case 2:
                    // element start: name followed by attribute name/value pairs
                    String name = in.readUTF();
                    levelData.push(name);
                    screen.C(screen.Z_15(name));
                    int attrCount = in.readShort() << 1;
                    if (attrCount > 0) {
                        B.W = screen.c_4(attrCount);
                        for (int i = 0; i < attrCount; i++) {
                            B.X_2 = screen.Z_15(in.readUTF());
                            B.Code_35(B.W)[B.e_2(B.W) + i] = B.X_2;
                        }
                        screen.C(B.W);
                        B.X_2 = 0;
                        B.W = 0;
                    } else {
                        screen.C(0);
                    }
                    notifyProgress(11);
                    break;

                case 3:
                    screen.C(screen.Z_15(in.readUTF()));
                    notifyProgress(12);
                    break;

                case 4:
                    // element end: the name comes from the open element stack
                    screen.C(screen.Z_15((String)levelData.pop()));
                    notifyProgress(13);
                    break;

                case 5:
                    notifyProgress(14);
                    break;

                case 6:
                    screen.C(screen.Z_15(in.readUTF()));
                    notifyProgress(15);
                    break;

                default:
                    screen.C(screen.Z_15("Protocol error"));
                    notifyProgress(15);
                    code = 6;
                    break;
            }
    
        } while ((cancelled == false) && (code != 5) && (code != 6));
    }
}
