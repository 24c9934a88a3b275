import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {

	public static boolean started;
	public static boolean loaded;
	public boolean paused;
	public static Browser instance;
	public static Host host;
	public static Display display;

	public void startApp() {
		instance = this;
		display = Display.getDisplay(this);
		if (paused) {
			paused = false;
		} else if (!started) {
			// Initialisation runs once per process; a resume after pauseApp only clears the flag,
			// so the host is not rebuilt.
			started = true;
			Host.mainScreen = Host.getScreen();
			Host.screenWidth = Host.mainScreen.getWidth();
			Host.screenHeight = Host.mainScreen.getHeight();
			Host.records = new Host(0, 0);
			host = new Host(Host.getScreen(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			host.start();
		}
	}

	public void destroyApp(boolean flag) {
		started = false;
	}

	public void pauseApp() {
		paused = true;
	}
}
