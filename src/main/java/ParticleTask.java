import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;

// builds the pieces of the current stage's background, one a run, each a third of the level
final class ParticleTask
extends TimerTask {
	private static final int COLUMNS = 3792 / 3 / 16;
	private static final int ROWS = 13;
	private Particle[] particles;
	int activeCount;

	ParticleTask(Particle[] particles) {
		this.particles = particles;
	}

	public final void run() {
		for (int i = 0; i < this.particles.length; ++i) {
			if (this.particles[i] == null) {
				try {
					// the ground row starts at the floor that Actor.setStage puts at screenHeight - 10
					this.particles[i] = new Particle(Image.createImage("/tiles" + GameScreen.stage + ".png"), i * COLUMNS << 4, GameScreen.screenHeight - 10 - (ROWS - 1 << 4), COLUMNS, ROWS);
					++this.activeCount;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
		}
		this.cancel();
	}
}
