import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The program's merged class: the screen, the record store, the host of the streams, the gateway
 * connection and the script engine's values.
 *
 * The engine part is a stand-in: this client's script code is not in the repository, so a
 * callback is plain. The screen takes the callback's string as its title and shows each value
 * handed to it as a line.
 */
public class B implements CommandListener {
    public static B m_2, v_4, w_4;
    public static int n_5, o_2;
    public static long Z_18;
    public static int bp = 512;
    public static boolean f_3;
    public static String f_6, g_6;
    public static Hashtable a_8 = new Hashtable();
    public static int W, X_2, ad;

    public boolean I_12;

    private B screen;
    private Form form;
    private TextField input;

    // By handle: a String, or { 0 or 1, start, length } of an array whose elements live in
    // words (handles) or bytes.
    private static Object[] values = new Object[16];
    private static int[] words = new int[64];
    private static byte[] bytes = new byte[1024];
    private static int wordsUsed, bytesUsed, result, nextPin;
    private static Vector pushed = new Vector();
    private static Hashtable pins = new Hashtable();
    private static Thread owner;

    /** As a stream host: the bytes written for the stream, and whether more will come. */
    public BufferStream written = new BufferStream();
    public boolean inputEnded;

    public B(int a, int b) {
    }

    public B(B screen, int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k, int l) {
        this.screen = screen;
    }

    public B(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k, int l, int m, int n, int o) {
    }

    public static B c_6() {
        if (w_4 == null) {
            w_4 = new B(0, 0);
            w_4.form = new Form("Browser");
        }
        return w_4;
    }

    public final int e_7() {
        return form.getWidth();
    }

    public final int f_5() {
        return form.getHeight();
    }

    public final void ae() {
        MemoryManager.estimateMemory();
        screen.I_12 = true;
        screen.input = new TextField("Input", "", 256, TextField.ANY);
        screen.form.append(screen.input);
        String[] labels = { "Open", "Markup", "Update", "Resource", "Stop", "Exit" };
        for (int i = 0; i < labels.length; i++) {
            screen.form.addCommand(new Command(labels[i], i == 5 ? Command.EXIT : i == 4 ? Command.STOP : Command.SCREEN, i + 1));
        }
        screen.form.setCommandListener(this);
        Browser.display.setCurrent(screen.form);
    }

    public void commandAction(Command command, Displayable displayable) {
        String label = command.getLabel(), text = screen.input.getString();
        while (screen.form.size() > 1) {
            screen.form.delete(1);
        }
        if (label.equals("Stop")) {
            for (Enumeration e = a_8.elements(); e.hasMoreElements();) {
                ((NetworkTask) e.nextElement()).cancel();
            }
        } else if (label.equals("Exit")) {
            Browser.instance.notifyDestroyed();
        } else {
            try {
                if (label.equals("Resource")) {
                    UpdateTask task = new UpdateTask(text);
                    task.run();
                    screen.line(task.result != null ? new String(task.result) : task.errorMessage);
                    return;
                }
                screen.o();
                Integer handle = new Integer(screen.Z_15(label + " " + text));
                screen.p();
                NetworkTask task = label.equals("Open") ? new ProtocolTask(text, handle, null, null, false)
                        : label.equals("Markup") ? new ProtocolTask(text, handle, null, null, false, "events")
                        : new UpdateTask(new String[] { text }, handle);
                task.start();
            } catch (IOException e) {
                screen.line(e.toString());
            }
        }
    }

    private void line(String text) {
        if (form != null && text != null) {
            form.append(text);
        }
    }

    /** Takes the engine's lock, waiting while another thread holds it. */
    public final void o() {
        synchronized (pushed) {
            while (owner != null && owner != Thread.currentThread()) {
                try {
                    pushed.wait();
                } catch (InterruptedException e) {
                }
            }
            owner = Thread.currentThread();
        }
    }

    public final void p() {
        synchronized (pushed) {
            owner = null;
            pushed.notifyAll();
        }
    }

    public final void C(int h) {
        pushed.addElement(new Integer(h));
    }

    public final void a(int value) {
        result = value;
    }

    public final int Z_15(String text) {
        return store(text);
    }

    public final int c_4(int n) {
        if (wordsUsed + n > words.length) {
            int[] more = new int[2 * (wordsUsed + n)];
            System.arraycopy(words, 0, more, 0, wordsUsed);
            words = more;
        }
        wordsUsed += n;
        return store(new int[] { 0, wordsUsed - n, n });
    }

    public final void c_2(int n) {
        if (bytesUsed + n > bytes.length) {
            byte[] more = new byte[2 * (bytesUsed + n)];
            System.arraycopy(bytes, 0, more, 0, bytesUsed);
            bytes = more;
        }
        bytesUsed += n;
        ad = store(new int[] { 1, bytesUsed - n, n });
    }

    public final int e_3() {
        int h = ad;
        ad = 0;
        return h;
    }

    public static int[] Code_35(int h) {
        return words;
    }

    public static int e_2(int h) {
        return ((int[]) values[h])[1];
    }

    public static byte[] I_19(int h) {
        return bytes;
    }

    public static int o(int h) {
        return e_2(h);
    }

    private static synchronized int store(Object value) {
        int h = 1;
        while (h < values.length && values[h] != null) {
            h++;
        }
        if (h == values.length) {
            Object[] more = new Object[2 * h];
            System.arraycopy(values, 0, more, 0, h);
            values = more;
        }
        values[h] = value;
        return h;
    }

    private static synchronized void free(int h) {
        Object value = values[h];
        values[h] = null;
        if (value instanceof int[]) {
            int[] array = (int[]) value;
            int end = array[1] + array[2];
            if (array[0] == 1) {
                if (end == bytesUsed) {
                    bytesUsed = array[1];
                }
                return;
            }
            for (int i = array[1]; i < end; i++) {
                free(words[i]);
            }
            if (end == wordsUsed) {
                wordsUsed = array[1];
            }
        }
    }

    private static String text(int h) {
        Object value = values[h];
        if (!(value instanceof int[])) {
            return (String) value;
        }
        int[] array = (int[]) value;
        if (array[0] == 1) {
            return new String(bytes, array[1], array[2]);
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < array[2]; i++) {
            text.append(i > 0 ? " " : "").append(text(words[array[1] + i]));
        }
        return text.toString();
    }

    /** Calls callback fn with the values pushed since the last call, then gives the lock back. */
    public final void J_12(int fn, int stage) {
        call(fn, null);
    }

    /** Calls callback fn with the result that a set, then gives the lock back. */
    public final void J_11(int fn) {
        call(fn, String.valueOf(result));
    }

    private void call(int fn, String resultText) {
        try {
            if (form != null) {
                form.setTitle(text(fn));
            }
            for (int i = 0; i < pushed.size(); i++) {
                int h = ((Integer) pushed.elementAt(i)).intValue();
                line(text(h));
                free(h);
            }
            pushed.removeAllElements();
            line(resultText);
        } finally {
            p();
        }
    }

    /** Calls callback id with the stream's event. */
    public final void h(int id, int event) {
        o();
        a(event);
        J_11(id);
    }

    public static Integer Code(Integer h) {
        Integer pin = new Integer(++nextPin);
        pins.put(pin, h);
        return pin;
    }

    public static int Code_73(Integer pin) {
        return ((Integer) pins.get(pin)).intValue();
    }

    public static void I(Integer pin) {
        free(((Integer) pins.remove(pin)).intValue());
    }

    /** Posts the request to the gateway named by the Gateway setting; null when none answers 200. */
    public static Code Code(Object[] p, int[] k) {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(Browser.instance.getAppProperty("Gateway"));
            connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream out = connection.openDataOutputStream();
            out.writeByte(k[29]);
            out.writeByte(k[37]);
            out.writeUTF((String) p[53]);
            out.writeUTF(p[42] != null ? (String) p[42] : "");
            if (p[44] != null) {
                out.write((byte[]) p[44]);
            }
            out.close();
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                return new Code(connection, connection.openInputStream());
            }
        } catch (IOException e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        return null;
    }

    /** The jar's resource; for /a, the code patch that an update stored, when there is one. */
    public static InputStream Code_48(String name) throws IOException {
        byte[] code = name.equals("/a") ? patch("code.patch", false) : null;
        return code != null ? new ByteArrayInputStream(code) : B.class.getResourceAsStream(name);
    }

    /** Adler-32 of all the stream's bytes, in hex. */
    public static String Code_60(InputStream in) throws IOException {
        int a = 1, b = 0, c;
        while ((c = in.read()) != -1) {
            a = (a + c) % 65521;
            b = (b + a) % 65521;
        }
        in.close();
        return Integer.toHexString(b << 16 | a);
    }

    public static String g() {
        return "width=" + n_5 + "&height=" + o_2 + "&memory=" + Z_18;
    }

    /** The resource table in force: the patch that an update stored, else /r. */
    public static byte[] I_30() throws IOException {
        byte[] table = patch("resource.patch", false);
        if (table != null) {
            return table;
        }
        InputStream in = Code_48("/r");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static String c(int type) {
        return "store" + type;
    }

    public static String Code(int type, String name) {
        return type + "/" + name;
    }

    public static void ah() throws IOException {
        patch("code.patch", true);
    }

    public static void ai() throws IOException {
        patch("resource.patch", true);
    }

    /** Writes the named record of the store, in place of an earlier one of that name. */
    public final void Code(String store, String name, byte[] data, int off, int len) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeUTF(name);
        out.write(data, off, len);
        record(store, name, record.toByteArray(), false);
    }

    /** The stored patch of that name, or null; with drop, the record is deleted. */
    private static byte[] patch(String name, boolean drop) throws IOException {
        byte[] record = record(c(10), Code(10, name), null, drop);
        if (record == null || drop) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        in.readUTF();
        byte[] data = new byte[in.available()];
        in.readFully(data);
        return data;
    }

    /**
     * Finds the named record of the store and returns it, or null; writes newRecord in its place
     * when one is given, or deletes it with drop.
     */
    private static byte[] record(String storeName, String name, byte[] newRecord, boolean drop) throws IOException {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                int id = 0;
                byte[] found = null;
                for (RecordEnumeration e = store.enumerateRecords(null, null, false); found == null && e.hasNextElement();) {
                    id = e.nextRecordId();
                    found = store.getRecord(id);
                    if (!new DataInputStream(new ByteArrayInputStream(found)).readUTF().equals(name)) {
                        found = null;
                    }
                }
                if (newRecord != null && found != null) {
                    store.setRecord(id, newRecord, 0, newRecord.length);
                } else if (newRecord != null) {
                    store.addRecord(newRecord, 0, newRecord.length);
                } else if (drop && found != null) {
                    store.deleteRecord(id);
                }
                return found;
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }

    /** Skips exactly n bytes. */
    public static void Code(DataInputStream in, int n) throws IOException {
        while (n > 0) {
            int skipped = (int) in.skip(n);
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /** Waits on the object, at most ms. */
    public static void Code(Object object, int ms) {
        synchronized (object) {
            try {
                object.wait(ms);
            } catch (InterruptedException e) {
            }
        }
    }

    /** The inflater's input is used up: lets other threads run, one of which hands more in. */
    public final void J(boolean wait) {
        Thread.yield();
    }

    /** Posts the stream's request to its host. */
    public static void Code_61(InflateStream s) {
        s.host.Code(s);
    }

    /**
     * Serves the stream's request from the bytes written for it: at most s.inPos bytes into
     * s.codeLens at s.inEnd; s.inPos becomes the count. With nothing left and no more to come,
     * the stream is at its end.
     */
    public final synchronized void Code(InflateStream s) {
        int n = Math.min(s.inPos, written.size());
        if (s.codeLens == null || n == 0 && !inputEnded) {
            return;
        }
        byte[] buffer = written.getBuffer();
        System.arraycopy(buffer, 0, s.codeLens, s.inEnd, n);
        System.arraycopy(buffer, n, buffer, 0, written.size() - n);
        written.setCount(written.size() - n);
        s.inPos = n;
        s.eof = n == 0;
        synchronized (s) {
            s.codeLens = null;
            s.notifyAll();
        }
    }

    public final void E() {
        written.reset();
    }

    /** After a stream is disposed; with gc, runs the collector. */
    public static void b(boolean gc) {
        if (gc) {
            System.gc();
        }
    }
}
