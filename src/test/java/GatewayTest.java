/*
 * Runs the network commands end to end against a gateway server started as a separate java process
 * on Emulator.PORT, which serves a temporary copy of the stubs folder. Each test gives a command
 * through Emulator and compares the lines shown under the input field with files in that copy. The
 * update test also reads back what Host stored in the record store. stopGateway drops the stored
 * patches and checksums, so later tests see the jar's own resources.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The network jobs against the gateway stand-in, run as its own process on a copy of stubs/. */
public class GatewayTest {
    private static final String PAGE = "http://localhost/index.html";
    private static Path folder;
    private static Process gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        Emulator.start();
        folder = Files.createTempDirectory("stubs");
        try (Stream<Path> files = Files.walk(Path.of("stubs"))) {
            // Files.walk yields each directory before its contents, so Files.copy creates every
            // directory empty before its files arrive. The root maps to the folder itself, which
            // already exists and is skipped.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = folder.resolve(Path.of("stubs").relativize(file).toString());
                if (!Files.exists(copy)) {
                    Files.copy(file, copy);
                }
            }
        }
        // The server runs in source-file mode from the repository's stubs/Gateway.java. It gets
        // the port and the copied folder as arguments and shares this process's console.
        gateway = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/Gateway.java", "" + Emulator.PORT, folder.toString()).inheritIO().start();
        // Retries the connection every 100 ms and fails after 300 tries, about 30 seconds, if the
        // server never starts listening.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", Emulator.PORT)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue(i < 300);
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        gateway.destroy();
        gateway.waitFor();
        Host.dropCodePatch();
        Host.dropResourcePatch();
        Host.codeChecksum = Host.resourceChecksum = null;
    }

    private static String file(String name) throws Exception {
        return Files.readString(folder.resolve(name));
    }

    @Test
    public void openShowsStatusHeadersAndThePage() throws Exception {
        String page = file("www/index.html");
        // The expected lines are the status, then the headers, then the whole page, each line
        // ended by a newline.
        assertEquals("200 OK\ncontent-type text/html content-length " + page.length() + "\n" + page + "\n",
                Emulator.run("Open", PAGE));
    }

    @Test
    public void markupShowsElementsAttributesAndTextInOrder() throws Exception {
        assertEquals("200 OK\ncontent-type text/html content-length " + file("www/index.html").length() + "\n"
                + "html\nxmlns http://www.w3.org/1999/xhtml\nhead\ntitle\nStand-in page\ntitle\nhead\n"
                + "body\np\nclass note\nServed by the gateway stand-in.\np\nbody\nhtml\n", Emulator.run("Markup", PAGE));
    }

    @Test
    public void missingAndBrokenPagesShowTheirErrors() throws Exception {
        assertEquals("404 Not Found\n", Emulator.run("Open", "http://localhost/missing.html"));
        // Only the end of the output is compared, so any lines shown before the error don't
        // matter.
        assertTrue(Emulator.run("Markup", "http://localhost/broken.html")
                .endsWith("Not closed\nThe element type \"p\" must be terminated by the matching end-tag \"</p>\".\n"));
        assertEquals("404 Not Found\n", Emulator.run("Resource", "missing.txt"));
    }

    @Test
    public void resourceShowsTheFile() throws Exception {
        // Host.commandAction runs a Resource task directly with run, so its text is already on
        // screen when the command returns.
        assertEquals(file("www/res/5.0.15650/hello.txt") + "\n", Emulator.run("Resource", "hello.txt"));

        // a reply that ends before its content-length is an error
        UpdateTask cut = new UpdateTask("hello.txt");
        cut.contentLength = 5;
        try {
            cut.readBody(new DataInputStream(new ByteArrayInputStream(new byte[] { 1, 2 })));
            fail();
        } catch (EOFException e) {
        }
    }

    @Test
    public void updateStoresThePatchesThenSendsTheirChecksums() throws Exception {
        String head = "200 OK\ncontent-type application/octet-stream content-length ";
        // After the first update, getResource and getResourceTable return exactly the bytes of the
        // two files.
        assertEquals(head + "27\n1\n", Emulator.run("Update", "images"));
        assertArrayEquals(Files.readAllBytes(folder.resolve("update/code.bin")), Host.getResource("/a").readAllBytes());
        assertArrayEquals(Files.readAllBytes(folder.resolve("update/resource.bin")), Host.getResourceTable());

        Host.codeChecksum = Host.resourceChecksum = null; // as on the next start
        assertEquals(head + "8\n1\n", Emulator.run("Update", "images"));

        Files.delete(folder.resolve("update/code.bin"));
        Host.codeChecksum = null;
        assertEquals(head + "8\n1\n", Emulator.run("Update", "images"));
        // Once code.bin is deleted, the update leaves /a yielding no bytes, while the stored
        // resource table is kept.
        assertEquals(-1, Host.getResource("/a").read());
        assertArrayEquals(Files.readAllBytes(folder.resolve("update/resource.bin")), Host.getResourceTable());

        // a reply that ends inside the code patch stores none of it
        try {
            new UpdateTask(new String[] { "images" }, null).readBody(
                    new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, 5, 1, 2 })));
            fail();
        } catch (EOFException e) {
        }
        // The cut-off reply changed nothing stored, so /a still yields no bytes.
        assertEquals(-1, Host.getResource("/a").read());
    }

    @Test
    public void stopCancelsTheRunningTask() throws Exception {
        // Both commands are given while this thread holds NetworkTask.lock. Each command clears
        // the lines under the input, so an empty result means nothing was shown after Stop.
        synchronized (NetworkTask.lock) {
            Emulator.give("Open", PAGE);
            Emulator.give("Stop", "");
        }
        assertEquals("", Emulator.lines());
    }
}
