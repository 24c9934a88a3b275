/*
 * Drives the MIDlet inside the emulator and checks its screen. After start it should show the
 * input field and the six commands. With nothing listening on the gateway port, Open and Update
 * should leave their lines and a title. Pausing and then resuming should keep the same Form
 * current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class BrowserTest {
    @Test
    public void startsAndShowsTheInputAndCommands() throws Exception {
        Form screen = Emulator.start();
        assertTrue(screen.get(0) instanceof TextField);
        List<String> labels = new ArrayList<String>();
        for (Command command : Emulator.commands(screen)) {
            labels.add(command.getLabel());
        }
        // The expected order is the order in which Host.start adds the commands.
        assertEquals(List.of("Open", "Markup", "Update", "Resource", "Stop", "Exit"), labels);
    }

    @Test
    public void withoutGatewayOpenShowsTheErrorAndUpdateMinusOne() throws Exception {
        assertEquals("Can not open connection\n", Emulator.run("Open", "http://localhost/index.html"));
        // commandAction stores the label and input, joined by a space, as a string handle before
        // starting the task, and the screen then carries that string as its title.
        assertEquals("Open http://localhost/index.html", Browser.display.getCurrent().getTitle());
        assertEquals("-1\n", Emulator.run("Update", "images"));
    }

    @Test
    public void pauseAndResumeKeepTheScreen() throws Exception {
        Form screen = Emulator.start();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(screen, Browser.display.getCurrent());
        // start launches nothing once Browser.instance is set, so it returns the same Form.
        assertSame(screen, Emulator.start());
    }
}
