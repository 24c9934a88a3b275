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
public class Host implements CommandListener {
    /**
     * getScreen fills screen on first use; start works on view, which only the twelve-int
     * constructor sets.
     */
    public static Host mainScreen, records, screen;
    public static int screenWidth, screenHeight;
    public static long memorySize;
    public static int maxProbeBlocks = 512;
    public static boolean f_3;
    public static String codeChecksum, resourceChecksum;
    public static Hashtable tasks = new Hashtable();
    /**
     * bytesHandle holds the last handle from newBytes until takeBytes hands it out; 0 means none,
     * since store never gives out 0.
     */
    public static int arrayHandle, elementHandle, bytesHandle;

    public boolean engineReady;

    private Host view;
    private Form form;
    private TextField input;

    // By handle: a String, or { 0 or 1, start, length } of an array whose elements live in
    // words (handles) or bytes.
    private static Object[] values = new Object[16];
    /**
     * words and bytes are used like stacks: each new array goes on top at wordsUsed or bytesUsed,
     * and only an array ending at the top gives its space back when freed.
     */
    private static int[] words = new int[64];
    private static byte[] bytes = new byte[1024];
    private static int wordsUsed, bytesUsed, result, nextPin;
    private static Vector pushed = new Vector();
    private static Hashtable pins = new Hashtable();
    private static Thread owner;

    /** As a stream host: the bytes written for the stream, and whether more will come. */
    public BufferStream written = new BufferStream();
    public boolean inputEnded;

    public Host(int a, int b) {
    }

    public Host(Host view, int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k, int l) {
        this.view = view;
    }

    public Host(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k, int l, int m, int n, int o) {
    }

    /**
     * Made once; later calls return the same Host and Form.
     */
    public static Host getScreen() {
        if (screen == null) {
            screen = new Host(0, 0);
            screen.form = new Form("Browser");
        }
        return screen;
    }

    public final int getWidth() {
        return form.getWidth();
    }

    public final int getHeight() {
        return form.getHeight();
    }

    public final void start() {
        MemoryManager.estimateMemory();
        view.engineReady = true;
        view.input = new TextField("Input", "", 256, TextField.ANY);
        view.form.append(view.input);
        String[] labels = { "Open", "Markup", "Update", "Resource", "Stop", "Exit" };
        for (int i = 0; i < labels.length; i++) {
            // The priority is the label's position plus one, so the menu keeps this order; Stop
            // and Exit get their own command types.
            view.form.addCommand(new Command(labels[i], i == 5 ? Command.EXIT : i == 4 ? Command.STOP : Command.SCREEN, i + 1));
        }
        view.form.setCommandListener(this);
        Browser.display.setCurrent(view.form);
    }

    public void commandAction(Command command, Displayable displayable) {
        String label = command.getLabel(), text = view.input.getString();
        // Item 0 is the input field; the lines of the previous command are removed before this one
        // runs.
        while (view.form.size() > 1) {
            view.form.delete(1);
        }
        if (label.equals("Stop")) {
            for (Enumeration e = tasks.elements(); e.hasMoreElements();) {
                ((NetworkTask) e.nextElement()).cancel();
            }
        } else if (label.equals("Exit")) {
            Browser.instance.notifyDestroyed();
        } else {
            try {
                // Resource runs on this thread and shows its body or error at once; the other
                // commands run as started tasks.
                if (label.equals("Resource")) {
                    UpdateTask task = new UpdateTask(text);
                    task.run();
                    view.line(task.result != null ? new String(task.result) : task.errorMessage);
                    return;
                }
                // The handle is made while holding the engine lock; its text, the label and the
                // input, becomes the title when the task's callback runs.
                view.lock();
                Integer handle = new Integer(view.newString(label + " " + text));
                view.unlock();
                NetworkTask task = label.equals("Open") ? new ProtocolTask(text, handle, null, null, false)
                        : label.equals("Markup") ? new ProtocolTask(text, handle, null, null, false, "events")
                        : new UpdateTask(new String[] { text }, handle);
                task.start();
            } catch (IOException e) {
                view.line(e.toString());
            }
        }
    }

    private void line(String text) {
        if (form != null && text != null) {
            form.append(text);
        }
    }

    /** Takes the engine's lock, waiting while another thread holds it. */
    public final void lock() {
        // The lock is per thread, not counted: the owner may take it again without waiting, and a
        // single unlock frees it however many times it was taken.
        synchronized (pushed) {
            // A loop, since notifyAll wakes every waiter and another thread may take the lock
            // first.
            while (owner != null && owner != Thread.currentThread()) {
                try {
                    pushed.wait();
                } catch (InterruptedException e) {
                }
            }
            owner = Thread.currentThread();
        }
    }

    public final void unlock() {
        synchronized (pushed) {
            owner = null;
            pushed.notifyAll();
        }
    }

    public final void push(int h) {
        pushed.addElement(new Integer(h));
    }

    public final void setResult(int value) {
        result = value;
    }

    public final int newString(String text) {
        return store(text);
    }

    public final int newArray(int n) {
        if (wordsUsed + n > words.length) {
            // Grows to twice the space needed: 60 used and 10 more gives 140 words. Only the used
            // part is copied over.
            int[] more = new int[2 * (wordsUsed + n)];
            System.arraycopy(words, 0, more, 0, wordsUsed);
            words = more;
        }
        wordsUsed += n;
        // The handle records { 0, start, n }, start being the old top.
        return store(new int[] { 0, wordsUsed - n, n });
    }

    public final void newBytes(int n) {
        if (bytesUsed + n > bytes.length) {
            byte[] more = new byte[2 * (bytesUsed + n)];
            System.arraycopy(bytes, 0, more, 0, bytesUsed);
            bytes = more;
        }
        bytesUsed += n;
        bytesHandle = store(new int[] { 1, bytesUsed - n, n });
    }

    public final int takeBytes() {
        int h = bytesHandle;
        bytesHandle = 0;
        return h;
    }

    /**
     * Every handle's elements share this one array, so h is not needed. Growth replaces the array,
     * so fetch it again after newArray or newBytes.
     */
    public static int[] getWords(int h) {
        return words;
    }

    public static int getWordOffset(int h) {
        return ((int[]) values[h])[1];
    }

    public static byte[] getBytes(int h) {
        return bytes;
    }

    public static int getByteOffset(int h) {
        // Byte arrays keep their start at index 1, as word arrays do.
        return getWordOffset(h);
    }

    private static synchronized int store(Object value) {
        // Handle 0 is never given out, so it can mean none.
        int h = 1;
        while (h < values.length && values[h] != null) {
            h++;
        }
        // When the table is full it doubles, and the free slot is the first new one.
        if (h == values.length) {
            Object[] more = new Object[2 * h];
            System.arraycopy(values, 0, more, 0, h);
            values = more;
        }
        values[h] = value;
        return h;
    }

    /**
     * Freeing a word array frees its element handles too, recursively.
     */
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

    /**
     * A String is returned as it is. Byte arrays are decoded with the platform's default charset.
     * Word arrays join their elements' text with single spaces, recursively.
     */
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
    public final void call(int fn, int stage) {
        runCallback(fn, null);
    }

    /** Calls callback fn with the result that setResult set, then gives the lock back. */
    public final void callWithResult(int fn) {
        runCallback(fn, String.valueOf(result));
    }

    /**
     * The caller must hold the lock; it is released in finally, even when a handle's text fails.
     * Each pushed handle is shown, then freed, so it must not be used after the call.
     */
    private void runCallback(int fn, String resultText) {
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
            unlock();
        }
    }

    /** Calls callback id with the stream's event. */
    public final void notifyEvent(int id, int event) {
        // Takes the lock that callWithResult gives back.
        lock();
        setResult(event);
        callWithResult(id);
    }

    /**
     * Pins are numbered from 1 by a counter that is never reset; unpin frees the pinned handle as
     * well.
     */
    public static Integer pin(Integer h) {
        Integer pin = new Integer(++nextPin);
        pins.put(pin, h);
        return pin;
    }

    public static int getPinned(Integer pin) {
        // A pin not in the table gives a NullPointerException on unboxing.
        return ((Integer) pins.get(pin)).intValue();
    }

    public static void unpin(Integer pin) {
        free(((Integer) pins.remove(pin)).intValue());
    }

    /** Posts the request to the gateway named by the Gateway setting; null when none answers 200. */
    public static Response post(Object[] p, int[] k) {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(Browser.instance.getAppProperty("Gateway"));
            connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream out = connection.openDataOutputStream();
            // Request body: two bytes from k, the string p[53], then p[42] or an empty string,
            // then p[44] raw when present.
            out.writeByte(k[29]);
            out.writeByte(k[37]);
            out.writeUTF((String) p[53]);
            out.writeUTF(p[42] != null ? (String) p[42] : "");
            if (p[44] != null) {
                out.write((byte[]) p[44]);
            }
            out.close();
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                // On 200 the connection stays open and the Response owns it.
                return new Response(connection, connection.openInputStream());
            }
        } catch (IOException e) {
        }
        // Any other code, or an IOException, ends here, closing the connection if it was opened.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        return null;
    }

    /** The jar's resource; for /a, the code patch that an update stored, when there is one. */
    public static InputStream getResource(String name) throws IOException {
        // Only /a can be replaced by a stored patch.
        byte[] code = name.equals("/a") ? patch("code.patch", false) : null;
        return code != null ? new ByteArrayInputStream(code) : Host.class.getResourceAsStream(name);
    }

    /** Adler-32 of all the stream's bytes, in hex. */
    public static String checksum(InputStream in) throws IOException {
        // a starts at 1 and b at 0, both taken mod 65521, the largest prime below 65536. For a
        // single byte of 1, a = b = 2, giving "20002"; leading zeros are not printed. The stream
        // is closed.
        int a = 1, b = 0, c;
        while ((c = in.read()) != -1) {
            a = (a + c) % 65521;
            b = (b + a) % 65521;
        }
        in.close();
        return Integer.toHexString(b << 16 | a);
    }

    public static String describeClient() {
        return "width=" + screenWidth + "&height=" + screenHeight + "&memory=" + memorySize;
    }

    /** The resource table in force: the patch that an update stored, else /r. */
    public static byte[] getResourceTable() throws IOException {
        // A stored resource patch wins over the jar's /r.
        byte[] table = patch("resource.patch", false);
        if (table != null) {
            return table;
        }
        InputStream in = getResource("/r");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static String storeName(int type) {
        return "store" + type;
    }

    public static String recordName(int type, String name) {
        return type + "/" + name;
    }

    public static void dropCodePatch() throws IOException {
        patch("code.patch", true);
    }

    public static void dropResourcePatch() throws IOException {
        patch("resource.patch", true);
    }

    /** Writes the named record of the store, in place of an earlier one of that name. */
    public final void writeRecord(String store, String name, byte[] data, int off, int len) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        // Each record starts with its name in modified UTF-8, which record matches on; the data
        // follows.
        out.writeUTF(name);
        out.write(data, off, len);
        record(store, name, record.toByteArray(), false);
    }

    /** The stored patch of that name, or null; with drop, the record is deleted. */
    private static byte[] patch(String name, boolean drop) throws IOException {
        // Patches are records of store10 named 10/ plus the patch name, as in 10/code.patch.
        byte[] record = record(storeName(10), recordName(10, name), null, drop);
        if (record == null || drop) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // Skips the name. For a byte array stream, available() is the count of bytes left, so the
        // rest is the patch.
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
            // Opening with create true makes an empty store on first use, so a missing store reads
            // as no record.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                int id = 0;
                byte[] found = null;
                // Takes the first record whose leading UTF name matches. Every record in the store
                // must begin with one, or readUTF throws.
                for (RecordEnumeration e = store.enumerateRecords(null, null, false); found == null && e.hasNextElement();) {
                    id = e.nextRecordId();
                    found = store.getRecord(id);
                    if (!new DataInputStream(new ByteArrayInputStream(found)).readUTF().equals(name)) {
                        found = null;
                    }
                }
                // The record found is returned even when it is replaced or deleted.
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
            // Record store failures reach callers as IOException.
            throw new IOException(e.toString());
        }
    }

    /** Skips exactly n bytes. */
    public static void skipFully(DataInputStream in, int n) throws IOException {
        while (n > 0) {
            int skipped = (int) in.skip(n);
            // skip may return 0 before the end. Reading a byte then moves on, or throws
            // EOFException at the end, so the loop cannot spin.
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /** Waits on the object, at most ms. */
    public static void waitOn(Object object, int ms) {
        synchronized (object) {
            try {
                object.wait(ms);
            } catch (InterruptedException e) {
            }
        }
    }

    /** The inflater's input is used up: lets other threads run, one of which hands more in. */
    public final void waitForInput(boolean wait) {
        Thread.yield();
    }

    /** Posts the stream's request to its host. */
    public static void request(InflateStream s) {
        s.host.serve(s);
    }

    /**
     * Serves the stream's request from the bytes written for it: at most s.inPos bytes into
     * s.codeLens at s.inEnd; s.inPos becomes the count. With nothing left and no more to come,
     * the stream is at its end.
     */
    public final synchronized void serve(InflateStream s) {
        // On entry s.inPos is the count wanted. With no buffer to fill, or nothing written yet
        // while more may come, it returns without waking the stream, which keeps waiting.
        int n = Math.min(s.inPos, written.size());
        if (s.codeLens == null || n == 0 && !inputEnded) {
            return;
        }
        byte[] buffer = written.getBuffer();
        System.arraycopy(buffer, 0, s.codeLens, s.inEnd, n);
        // The bytes not yet served move to the front: with 5 written and 1 wanted, 1 is copied out
        // and the other 4 shift down.
        System.arraycopy(buffer, n, buffer, 0, written.size() - n);
        written.setCount(written.size() - n);
        s.inPos = n;
        // n is 0 here only after input has ended, so this marks the end of the stream.
        s.eof = n == 0;
        // Clearing codeLens under the stream's own monitor marks the request as served and wakes
        // the thread waiting on it.
        synchronized (s) {
            s.codeLens = null;
            s.notifyAll();
        }
    }

    public final void clearInput() {
        written.reset();
    }

    /** After a stream is disposed; with gc, runs the collector. */
    public static void disposed(boolean gc) {
        if (gc) {
            System.gc();
        }
    }
}
