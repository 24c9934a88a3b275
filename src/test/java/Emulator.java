/*
 * Runs the MIDlet once per test JVM and acts as its user. start launches it and waits for its
 * Form. give types into the input field and fires a command through the emulator's display. lines
 * joins the running network tasks and reads back the lines the program appended under the field.
 * Tests mostly call run, which is give followed by lines.
 */
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet once, in the emulator's Headless runner, from Browser.jad with its Gateway on PORT. */
final class Emulator {
    static final int PORT = freePort();

    /**
     * Synchronized so that two callers cannot both see Browser.instance as null and launch twice;
     * later calls only wait for the current screen.
     */
    static synchronized Form start() throws Exception {
        if (Browser.instance == null) {
            Path jad = Files.createTempFile("browser", ".jad");
            // The copied descriptor points Gateway at localhost on PORT, the port where
            // GatewayTest starts its server.
            Files.writeString(jad, Files.readString(Path.of("Browser.jad"))
                    .replaceAll("Gateway: .*", "Gateway: http://localhost:" + PORT + "/"));
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.toString(), "Browser" });
        }
        // Polls up to 100 times at 50 ms each, about five seconds, then returns whatever is
        // current, which may be null.
        for (int i = 0; i < 100 && Browser.display.getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        return (Form) Browser.display.getCurrent();
    }

    static Vector<Command> commands(Displayable screen) throws ReflectiveOperationException {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector<Command>) commands.invoke(screen);
    }

    /** Types the input and gives the command as the emulator does. */
    static void give(String label, String input) throws Exception {
        Form screen = start();
        ((TextField) screen.get(0)).setString(input);
        for (Command command : commands(screen)) {
            if (command.getLabel().equals(label)) {
                // Every command with that label is fired, in the order the screen holds them.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, screen);
            }
        }
    }

    /** Waits for the running tasks; returns the lines shown under the input field. */
    static String lines() throws Exception {
        // The values are copied first so the table can change while the tasks run; each join waits
        // at most ten seconds.
        for (Object task : new ArrayList<Object>(Host.tasks.values())) {
            ((Thread) task).join(10000);
        }
        Form screen = start();
        StringBuilder lines = new StringBuilder();
        // Index 0 is the input field; each line after it was added by Form.append(String), which
        // wraps the text in a StringItem.
        for (int i = 1; i < screen.size(); i++) {
            lines.append(((StringItem) screen.get(i)).getText()).append('\n');
        }
        return lines.toString();
    }

    static String run(String label, String input) throws Exception {
        give(label, input);
        return lines();
    }

    private static int freePort() {
        // Port 0 lets the system pick a free port, and the socket is closed so the gateway can
        // bind it afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
