/*
 * MIDlet entry point: builds a GameScreen, loads its assets in the constructor, shows it on start,
 * and passes vibration requests to the Display through vibra.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class H1N1
extends MIDlet {
	private GameScreen canvas = new GameScreen(this);
	private Display display = Display.getDisplay(this);

	public H1N1() {
		this.canvas.createGameAssets();
	}

	public void startApp() {
		this.display.setCurrent(this.canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void vibra(int duration) {
		this.display.vibrate(duration);
	}
}
