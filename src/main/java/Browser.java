import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {

	public static boolean started;
	public static boolean loaded;
	public boolean paused;
	public static Browser instance;
	public static B game;
	public static Display display;

	public void startApp() {
		instance = this;
		display = Display.getDisplay(this);
		if (paused) {
			paused = false;
		} else if (!started) {
			// Initialisation runs once per process; a resume after pauseApp only clears the flag,
			// so the game is not rebuilt.
			started = true;
			B.m_2 = B.c_6();
			B.n_5 = B.m_2.e_7();
			B.o_2 = B.m_2.f_5();
			B.v_4 = new B(0, 0);
			game = new B(B.c_6(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			game.ae();
		}
	}

	public void destroyApp(boolean flag) {
		started = false;
	}

	public void pauseApp() {
		paused = true;
	}
}
