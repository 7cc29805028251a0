/*
 * Runs one side-view game character as a Sprite, with one state machine shared by every type:
 * state 0 plays idle frames, 1 walks, 2 ducks, 4 falls, 5 dies and 6 attacks or recoils. The type
 * 0 actor is advanced by passing GameCanvas key bits to handleInput each frame. Positive types are
 * advanced by tick, which picks key bits from a target x and feeds them to the same handleInput.
 * setStage must run before any movement, because it fills the static wall and floor rectangles
 * that findPlatform tests; those rectangles and the hitting and attackLock flags are shared by
 * every Actor. strike lowers energy and calls die at zero, and the death frames then blink the
 * sprite before handleInput returns true or tick calls reset.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class Actor
extends Sprite {
	/**
	 * Shared by all actors; nonzero during the type 0 actor's falling attack, and while it is set
	 * strike ignores hits on that actor. handleInput sets it to 1, and landing, the end of the
	 * attack and die set it back to 0.
	 */
	private static int attackLock;
	/**
	 * Shared flag; strike sets it whenever a positive-type actor is hit, and it is cleared when
	 * the type 0 actor's attack ends or lands, or when that actor dies.
	 */
	static boolean hitting;
	boolean animDone;
	/**
	 * Hit points; reset restores 50, and strike subtracts from it, clamps it at 0 and then calls
	 * die.
	 */
	int energy = 50;
	int state;
	boolean facingRight;
	private boolean falling;
	boolean jumping;
	public boolean ducking;
	/**
	 * Index into jumpSpeeds for the current jump; walk ends the rise once it reaches 5.
	 */
	private int jumpStep = 0;
	private int[] jumpSpeeds;
	/**
	 * Index into walkSteps, so 0 to 3 while walking; it rises by one on each call with a direction
	 * held and falls by one on each call without a key.
	 */
	private int speedIndex = 0;
	private int[] walkSteps;
	/**
	 * Downward pixels per call while falling; it grows by 2 each call and goes back to 0 on
	 * landing.
	 */
	private int fallSpeed = 0;
	private int[] idleFrames;
	private int[] deathFrames;
	private int[] walkFrames;
	private int[] duckFrames;
	private int[] fallFrames;
	private int[] jumpFrames;
	private int[] sneezeFrames;
	int width;
	int height;
	private int type;
	int attackDamage;
	/**
	 * Energy a positive-type actor loses per strike, set per type in the constructor; the type 0
	 * actor keeps 0 here and loses strike's damageTaken instead.
	 */
	private int damage;
	/**
	 * Set when the type 0 actor starts the sneeze attack; on frame 1 of that attack handleInput
	 * shows GameScreen.particleFire.
	 */
	private boolean effectPending;
	boolean flagged = false;
	private int[][] idleTimings;
	private int[][] walkTimings;
	private int[][] jumpTimings;
	private int[][] attackTimings;
	private int[][] hurtTimings;
	private int[][] deathTimings;
	private int[][] spinTimings;
	private int[][] climbTimings;
	/**
	 * Parallel arrays for the current stage's blocking rectangles, filled by setStage and read at
	 * the same index by findPlatform.
	 */
	private static int[] hitXs;
	private static int[] hitYs;
	private static int[] hitWidths;
	private static int[] hitHeights;
	/**
	 * Counts the visibility toggles made after the last death frame.
	 */
	private int blinkCount;

	/**
	 * Starts from the type 0 frame sequences and overrides them for other types; the final
	 * setFrameSequence(idleFrames) call therefore has to come after all the overrides.
	 */
	Actor(Image image, int frameWidth, int frameHeight, int actorType) {
		super(image, frameWidth, frameHeight);
		this.idleTimings = new int[][]{new int[0], {20, 20, 14, 14, 14}, {39, 39, 24, 24, 24, 27, 27, 27, 27}, {14, 14, 8, 8, 8}, {24, 24, 23, 23, 23, 24, 24, 24, 24}, {30, 30, 16, 16, 16, 16}, {28, 28, 14, 14, 14, 14}};
		this.walkTimings = new int[][]{new int[0], {10, 10, 10, 10, 10}, {32, 32, 32, 32, 32, 32, 32, 32, 32}, {7, 7, 7, 7, 7}, {31, 31, 34, 34, 34, 35, 35, 35, 35}, {30, 30, 30, 30, 30, 30}, {39, 39, 39, 39, 39, 39}};
		this.jumpTimings = new int[][]{new int[0], {14, 14, 20, 20, 20}, {18, 18, 33, 33, 33, 30, 30, 30, 30}, {8, 8, 14, 14, 14}, {43, 43, 43, 43, 43, 43, 41, 41, 41, 41}, {54, 54, 68, 68, 68, 68}, {54, 54, 69, 69, 69, 69}};
		this.attackTimings = new int[][]{new int[0], {10, 10, 10, 10, 10}, {33, 33, 33, 33, 33, 34, 34, 34, 34}, {7, 7, 7, 7, 7}, {31, 31, 34, 34, 34, 34, 34, 34, 34}, {31, 31, 31, 31, 31, 31}, {40, 40, 40, 40, 40, 40}};
		this.hurtTimings = new int[][]{new int[0], {21, 21, 23, 23, 20, 20, 20, 20}, {35, 35, 39, 39, 35, 35, 38, 38}, {15, 15, 17, 17, 14, 14, 14, 14}, {34, 34, 47, 47, 35, 35, 25, 25}, {29, 29, 31, 31, 28, 28, 28, 28}, {28, 28, 28, 28, 28, 28, 29, 29}};
		this.deathTimings = new int[][]{new int[0], {10, 10, 10, 10, 9, 9, 10, 10}, {32, 32, 32, 32, 32, 32, 32, 32}, {7, 7, 7, 7, 6, 6, 7, 7}, {30, 30, 31, 31, 31, 31, 31, 31}, {8, 8, 8, 8, 8, 8, 9, 9}, {21, 21, 21, 21, 21, 21, 24, 24}};
		this.spinTimings = new int[][]{new int[0], {14, 14, 12, 12, 14, 14, 14, 14}, {22, 22, 18, 18, 22, 22, 19, 19}, {8, 8, 6, 6, 8, 8, 8, 8}, {27, 27, 14, 14, 27, 27, 37, 37}, {55, 55, 53, 53, 56, 56, 55, 55}, {55, 55, 54, 54, 55, 55, 53, 53}};
		this.climbTimings = new int[][]{new int[0], {10, 10, 10, 10, 9, 9, 10, 10}, {33, 33, 33, 33, 33, 33, 33, 33}, {7, 7, 7, 7, 6, 6, 7, 7}, {30, 30, 31, 31, 31, 31, 31, 31}, {9, 9, 10, 10, 10, 10, 10, 10}, {23, 23, 23, 23, 23, 23, 26, 26}};
		// Pixels risen per jump step; walk reads it through jumpStep.
		this.jumpSpeeds = new int[]{16, 16, 12, 12, 12, 10, 7, 5, 3, 1};
		// Horizontal pixels moved per call for each speedIndex.
		this.walkSteps = new int[]{0, 1, 3, 6};
		this.idleFrames = new int[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1};
		this.deathFrames = new int[]{6, 6, 7, 7, 8, 8};
		this.walkFrames = new int[]{0, 0, 1, 1};
		this.duckFrames = new int[]{2};
		this.fallFrames = new int[]{3};
		this.jumpFrames = new int[]{3};
		this.sneezeFrames = new int[]{4, 5};
		this.flagged = false;
		this.width = frameWidth;
		this.height = frameHeight;
		this.type = actorType;
		this.facingRight = true;
		this.ducking = false;
		// Positive types get their walk frames, attackDamage and the damage they take per strike.
		// With a starting energy of 50, damage 50 means one strike kills, 25 takes two, 10 takes
		// five, and 8 takes seven: after six strikes 2 energy is left, and the seventh brings it
		// to -6.
		if (this.type > 0) {
			this.idleFrames = new int[]{0, 0, 0, 0};
			this.fallFrames[0] = 0;
			this.duckFrames[0] = 1;
			this.attackDamage = 4;
			switch (this.type) {
				case 1: {
					this.attackDamage = 2;
					this.damage = 50;
					this.walkFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
					break;
				}
				case 2: {
					this.attackDamage = 2;
					this.damage = 25;
					this.walkFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
					break;
				}
				case 3: {
					// A type 3 actor whose frame width is 31 takes the lighter settings; reset,
					// die, startHit and strike repeat the same width check.
					if (this.width == 31) {
						this.attackDamage = 2;
						this.damage = 50;
						this.walkFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
						break;
					}
					this.attackDamage = 3;
					this.damage = 20;
					this.walkFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
					break;
				}
				case 4: {
					this.attackDamage = 4;
					this.damage = 10;
					this.walkFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
					break;
				}
				case 5: {
					this.attackDamage = 6;
					this.damage = 8;
					this.walkFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
					this.idleFrames = new int[]{4, 4, 4, 4};
					break;
				}
				case 6: {
					this.attackDamage = 8;
					this.damage = 8;
					this.walkFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
					this.idleFrames = new int[]{4, 4, 4, 4};
					break;
				}
			}
		} else if (this.type < 0) {
			if (this.type == -10) {
				this.idleFrames = new int[]{0, 1, 2, 3};
			} else {
				this.fallFrames[0] = 0;
				this.idleFrames = new int[]{3, 3, 3, 4, 4};
				this.walkFrames = new int[]{5, 6, 7, 8, 9};
			}
		}
		this.state = 0;
		this.setFrameSequence(this.idleFrames);
	}

	/**
	 * Builds three blocking rectangles: a left wall, a right wall and a floor. They go into the
	 * shared static arrays, so calling this on any one actor changes collisions for all of them.
	 * Stage -1 puts the walls 32 pixels in from each screen edge, stages 1 to 4 put the floor top
	 * 10 pixels above the screen bottom, and other stages put it 32 pixels above.
	 */
	final void setStage(int stage) {
		int[] heights;
		int[] widths;
		int[] ys;
		int[] xs;
		switch (stage) {
			case -1: {
				xs = new int[]{32, GameScreen.screenWidth - 32, 16};
				ys = new int[]{0, 0, 182};
				widths = new int[]{16, 16, GameScreen.screenWidth};
				heights = new int[]{GameScreen.screenHeight, GameScreen.screenHeight, 16};
				break;
			}
			case 1:
			case 2:
			case 3: 
			case 4: {
				xs = new int[]{0, GameScreen.levelWidth, 16};
				ys = new int[]{0, 0, GameScreen.screenHeight - 16 + 6};
				widths = new int[]{16, 16, GameScreen.levelWidth};
				heights = new int[]{900, GameScreen.screenHeight, 16};
				break;
			}
			default: {
				xs = new int[]{0, GameScreen.levelWidth, 16};
				ys = new int[]{0, 0, GameScreen.screenHeight - 32};
				widths = new int[]{16, 16, GameScreen.levelWidth};
				heights = new int[]{900, GameScreen.screenHeight, 16};
			}
		}
		Actor.hitXs = xs;
		Actor.hitYs = ys;
		Actor.hitWidths = widths;
		Actor.hitHeights = heights;
		this.setVisible(true);
	}

	/**
	 * Returns the index of the last rectangle that overlaps the actor's central column, or -1 when
	 * none does. A quarter of the width is trimmed from each side, so with x 100 and width 40 the
	 * test covers x 110 to 130. The comparisons are strict, so a block that only touches the
	 * actor's bottom edge does not count, and this is what lets a landed actor rest at hitYs -
	 * height.
	 */
	private int findPlatform() {
		int left = this.getX() + this.width / 4;
		int top = this.getY();
		int right = left + this.width / 2;
		int bottom = top + this.height;
		int index = hitXs.length - 1;
		while (index >= 0) {
			int blockLeft = hitXs[index];
			int blockTop = hitYs[index];
			int blockRight = blockLeft + hitWidths[index];
			int blockBottom = blockTop + hitHeights[index];
			if (blockLeft < right && blockTop < bottom && blockRight > left && blockBottom > top) {
				return index;
			}
			--index;
		}
		return -1;
	}

	/**
	 * Restores full energy, right facing and the idle frames. A positive-type actor is also made
	 * visible, moved right by a distance that depends on its type and, if it then overlaps a
	 * block, placed on top of that block.
	 */
	final void reset() {
		this.energy = 50;
		if (!this.facingRight) {
			this.setTransform(Sprite.TRANS_NONE);
			this.facingRight = true;
		}
		this.state = 0;
		this.setFrameSequence(this.idleFrames);
		if (this.type > 0) {
			int platform;
			this.setVisible(true);
			switch (this.type) {
				case 1:
				case 2: {
					this.setPosition(this.getX() + 250, this.getY());
					break;
				}
				case 3: {
					if (this.width == 31) {
						this.setPosition(this.getX() + 250, this.getY());
						break;
					}
					this.setPosition(this.getX() + 350, this.getY());
					break;
				}
				case 4:
				case 5: {
					this.setPosition(this.getX() + 450, this.getY());
					break;
				}
				case 6: {
					this.setPosition(this.getX() + 500, this.getY());
				}
			}
			if ((platform = this.findPlatform()) >= 0) {
				this.setPosition(this.getX(), hitYs[platform] - this.height);
			}
		}
	}

	/**
	 * Switches to state 5 with a death frame sequence; handleInput or tick then plays those frames
	 * and blinks the sprite.
	 */
	final void die() {
		if (this.type > 0) {
			this.state = 5;
			try {
				// Sound 2 is started only when volume is on and the clip is not already in the
				// STARTED state, so a clip that is already playing keeps running.
				if (GameScreen.soundVolume > 0 && GameScreen.sound[2].getState() != Player.STARTED) {
					GameScreen.sound[2].start();
				}
			}
			catch (MediaException mediaException) {
				mediaException.printStackTrace();
			}
			switch (this.type) {
				case 1: {
					this.deathFrames = new int[]{6, 6, 7};
					this.setFrameSequence(this.deathFrames);
					break;
				}
				case 2: {
					this.deathFrames = new int[]{7, 7, 8};
					this.setFrameSequence(this.deathFrames);
					break;
				}
				case 3: 
				case 6: {
					if (this.width == 31) {
						this.deathFrames = new int[]{6, 6, 7};
						this.setFrameSequence(this.deathFrames);
						break;
					}
					this.deathFrames = new int[]{8, 8, 9};
					this.setFrameSequence(this.deathFrames);
					break;
				}
				case 4: {
					this.deathFrames = new int[]{7, 7, 8};
					this.setFrameSequence(this.deathFrames);
					break;
				}
				case 5: {
					this.deathFrames = new int[]{8, 8, 9};
					this.setFrameSequence(this.deathFrames);
				}
			}
		} else {
			// A type 0 actor killed while jumping or falling is moved to a y of 130 pixels above
			// the screen bottom.
			if (this.jumping || this.state == 4) {
				this.setPosition(this.getX(), GameScreen.screenHeight - 130);
			}
			this.state = 5;
			this.setFrameSequence(this.deathFrames);
			this.energy = 0;
			// Clears the shared attack flags so they do not stay set when the attack is cut short
			// by death.
			attackLock = 0;
			hitting = false;
			this.animDone = false;
		}
	}

	/**
	 * Called after the facing flips. setTransform keeps the reference pixel in place, so flipping
	 * moves the sprite's box; the one-width move offsets that shift. The pixel loop then steps the
	 * actor out of any block it now overlaps.
	 */
	private void resolveCollision() {
		if (this.facingRight) {
			this.setTransform(Sprite.TRANS_NONE);
			this.move(- this.width, 0);
			while (this.findPlatform() >= 0) {
				this.move(1, 0);
			}
		} else {
			this.setTransform(Sprite.TRANS_MIRROR);
			this.move(this.width, 0);
			while (this.findPlatform() >= 0) {
				this.move(-1, 0);
			}
		}
	}

	/**
	 * Applies one horizontal step of walkSteps[speedIndex] and undoes it if it would enter a
	 * block. Then it applies one vertical step: a jump rise, a snap onto a block, or a one-pixel
	 * drop.
	 */
	private void walk(boolean right) {
		int platform;
		if (right != this.facingRight) {
			this.facingRight = right;
			this.speedIndex = 0;
			this.resolveCollision();
		}
		if (right) {
			this.move(this.walkSteps[this.speedIndex], 0);
			if (this.findPlatform() >= 0) {
				this.move(- this.walkSteps[this.speedIndex], 0);
			}
		} else {
			// A type 1 actor at x 10 or less is also given a right-key press through handleInput
			// before this leftward step.
			if (this.type == 1 && this.getX() <= 10) {
				this.handleInput(GameCanvas.RIGHT_PRESSED);
			}
			this.move(- this.walkSteps[this.speedIndex], 0);
			if (this.findPlatform() >= 0) {
				this.move(this.walkSteps[this.speedIndex], 0);
			}
		}
		if (this.jumping) {
			// Only the first five jumpSpeeds are used, so an unblocked jump rises 16+16+12+12+12 =
			// 68 pixels; the actor then enters state 4 to fall.
			if (this.jumpStep >= 5) {
				this.jumping = false;
				this.jumpStep = 0;
				this.fallSpeed = 0;
				this.state = 4;
				this.setFrameSequence(this.fallFrames);
				return;
			}
			this.move(0, - this.jumpSpeeds[this.jumpStep]);
			if ((platform = this.findPlatform()) < 0) {
				++this.jumpStep;
				return;
			}
			// Hitting a block while rising places the actor just below that block and starts the
			// fall.
			this.setPosition(this.getX(), hitYs[platform] + hitHeights[platform]);
			this.jumping = false;
			this.jumpStep = 0;
			this.fallSpeed = 0;
			this.state = 4;
			this.setFrameSequence(this.fallFrames);
		} else if ((platform = this.findPlatform()) >= 0) {
			this.setPosition(this.getX(), hitYs[platform] - this.height);
		} else {
			this.move(0, 1);
			if (this.findPlatform() >= 0) {
				this.move(0, -1);
			}
		}
	}

	/**
	 * Advances the actor by one frame from GameCanvas key bits. It returns true only after the
	 * dying animation has finished its blinks, and false otherwise; tick reaches it with single
	 * key constants.
	 */
	final boolean handleInput(int keys) {
		int platform;
		// In state 5 the remaining death frames play first. The sprite is then hidden on the next
		// call and shown on the one after, and the third call after the last frame returns true.
		if (this.state == 5) {
			if (this.getFrame() < this.deathFrames.length - 1) {
				this.nextFrame();
				this.blinkCount = 0;
			} else {
				if (this.blinkCount >= 2) {
					return true;
				}
				if (this.blinkCount % 2 == 0) {
					this.setVisible(false);
				} else {
					this.setVisible(true);
				}
				++this.blinkCount;
			}
			return false;
		}
		// map the pressed key bits to an action index
		int action = (keys & GameCanvas.FIRE_PRESSED) != 0 ? 6 : ((keys & GameCanvas.UP_PRESSED) != 0 ? ((keys & GameCanvas.LEFT_PRESSED) != 0 ? 4 : ((keys & GameCanvas.RIGHT_PRESSED) != 0 ? 5 : 2)) : ((keys & GameCanvas.LEFT_PRESSED) != 0 ? 0 : ((keys & GameCanvas.RIGHT_PRESSED) != 0 ? 1 : ((keys & GameCanvas.DOWN_PRESSED) != 0 ? 3 : -1))));
		// State 6: the type 0 actor's falling attack keeps dropping 2 pixels per call faster than
		// the call before, until it lands on a block and returns to idle.
		if (this.state == 6) {
			if (this.falling) {
				this.fallSpeed += 2;
				this.move(0, this.fallSpeed);
				if ((platform = this.findPlatform()) >= 0) {
					this.setPosition(this.getX(), hitYs[platform] - this.height);
					this.fallSpeed = 0;
					this.speedIndex = 0;
					this.state = 0;
					this.setFrameSequence(this.idleFrames);
					this.falling = false;
					hitting = false;
					attackLock = 0;
				}
			} else if (this.type == 0 && action > 6 && !hitting) {
				this.startHit(action);
			} else {
				// Otherwise the attack frames advance until the sequence wraps to frame 0, which
				// ends the attack and returns the actor to idle.
				this.nextFrame();
				if (this.getFrame() == 0) {
					this.state = 0;
					if (GameScreen.particleFire.isVisible()) {
						GameScreen.particleFire.setVisible(false);
						this.effectPending = false;
					}
					this.setFrameSequence(this.idleFrames);
					if (this.type == 0) {
						hitting = false;
						attackLock = 0;
					}
				}
				// On frame 1 of the sneeze, the particle effect is placed 60 pixels ahead of the
				// actor and 10 pixels above it, mirrored when the actor faces left.
				if (this.getFrame() == 1 && this.effectPending) {
					if (this.facingRight) {
						GameScreen.particleFire.setTransform(Sprite.TRANS_NONE);
						GameScreen.particleFire.setPosition(this.getX() + 60, this.getY() - 10);
					} else {
						GameScreen.particleFire.setTransform(Sprite.TRANS_MIRROR);
						GameScreen.particleFire.setPosition(this.getX() - 60, this.getY() - 10);
					}
					GameScreen.particleFire.setVisible(true);
				}
			}
			return false;
		}
		// Movement path for every action except fire, and for any action while jumping, so fire
		// cannot start an attack mid-jump.
		if (this.jumping || action < 6) {
			switch (this.state) {
				// Idle: left or right turns the actor if needed and switches it to walking without
				// moving it on this call. The up keys also switch to walking, and start a jump
				// only when GameScreen.powerGlow is visible or the game is in practice mode. Down
				// ducks.
				case 0: {
					switch (action) {
						case 0: {
							if (this.facingRight) {
								this.facingRight = false;
								this.speedIndex = 0;
								this.resolveCollision();
							}
							this.state = 1;
							this.setFrameSequence(this.walkFrames);
							break;
						}
						case 1: {
							if (!this.facingRight) {
								this.facingRight = true;
								this.speedIndex = 0;
								this.resolveCollision();
							}
							this.state = 1;
							this.setFrameSequence(this.walkFrames);
							break;
						}
						case 2: 
						case 4: 
						case 5: {
							if (this.jumping) break;
							if (keys == 5) {
								if (this.facingRight) {
									this.facingRight = false;
									this.speedIndex = 4;
									this.resolveCollision();
								}
							} else if (keys == 4 && !this.facingRight) {
								this.facingRight = true;
								this.speedIndex = 4;
								this.resolveCollision();
							}
							this.state = 1;
							if (!GameScreen.powerGlow.isVisible() && GameScreen.gameState != GameScreen.STATE_PRACTICE) break;
							this.jumping = true;
							this.setFrameSequence(this.jumpFrames);
							break;
						}
						case 3: {
							this.state = 2;
							this.ducking = true;
							this.setFrameSequence(this.duckFrames);
							break;
						}
						default: {
							this.nextFrame();
						}
					}
					break;
				}
				// Walking: each call with a direction held moves speedIndex up from 0 toward the
				// last walkSteps entry, giving 1, 3, 6, 6 pixels per call. With no key it drops
				// back one step per call (3, 1, 0) and then returns to idle. While jumping,
				// speedIndex is held at 3 or below and the actor keeps moving in the direction it
				// faces.
				case 1: {
					switch (action) {
						case 2: {
							if (!this.jumping) {
								if (!GameScreen.powerGlow.isVisible() && GameScreen.gameState != GameScreen.STATE_PRACTICE) break;
								this.jumping = true;
								this.ducking = false;
								this.setFrameSequence(this.jumpFrames);
								break;
							}
							if (this.speedIndex > 3) {
								--this.speedIndex;
							}
							this.walk(this.facingRight);
							break;
						}
						case 3: {
							if (this.jumping) break;
							this.state = 2;
							this.ducking = true;
							this.setFrameSequence(this.duckFrames);
							break;
						}
						// Up-right starts a jump when one is allowed, then falls through into the
						// right case so the actor also moves on this call; up-left falls through
						// into left the same way.
						case 5: {
							if (!this.jumping && (GameScreen.powerGlow.isVisible() || GameScreen.gameState == GameScreen.STATE_PRACTICE)) {
								this.jumping = true;
								this.setFrameSequence(this.jumpFrames);
							}
						}
						case 1: {
							if (this.jumping) {
								if (this.speedIndex > 3) {
									--this.speedIndex;
								}
								this.ducking = false;
								this.walk(this.facingRight);
								break;
							}
							++this.speedIndex;
							if (this.speedIndex >= this.walkSteps.length) {
								this.speedIndex = this.walkSteps.length - 1;
							}
							this.ducking = false;
							this.walk(true);
							this.nextFrame();
							break;
						}
						case 4: {
							if (!this.jumping && (GameScreen.powerGlow.isVisible() || GameScreen.gameState == GameScreen.STATE_PRACTICE)) {
								this.jumping = true;
								this.setFrameSequence(this.jumpFrames);
							}
						}
						case 0: {
							if (this.jumping) {
								if (this.speedIndex > 3) {
									--this.speedIndex;
								}
								this.ducking = false;
								this.walk(this.facingRight);
							} else {
								++this.speedIndex;
								if (this.speedIndex >= this.walkSteps.length) {
									this.speedIndex = this.walkSteps.length - 1;
								}
								this.walk(false);
								this.ducking = false;
								this.nextFrame();
							}
							break;
						}
						default: {
							if (this.speedIndex > 0) {
								--this.speedIndex;
								this.walk(this.facingRight);
								this.nextFrame();
								break;
							}
							if (this.jumping) {
								this.walk(this.facingRight);
								break;
							}
							this.state = 0;
							this.setFrameSequence(this.idleFrames);
						}
					}
					break;
				}
				// Falling: fall speed grows by 2 per call, so the actor drops 2, 4 and 6 pixels,
				// 12 in total after three calls. Any remaining horizontal speed carries on and
				// drops to 0 if it meets a wall. Landing snaps the actor onto the block and
				// returns it to idle.
				case 4: {
					this.fallSpeed += 2;
					if (this.speedIndex > 0) {
						this.move(this.facingRight ? this.walkSteps[this.speedIndex] : - this.walkSteps[this.speedIndex], 0);
						if (this.findPlatform() >= 0) {
							this.move(this.facingRight ? - this.walkSteps[this.speedIndex] : this.walkSteps[this.speedIndex], 0);
							this.speedIndex = 0;
						}
					}
					this.move(0, this.fallSpeed);
					if ((platform = this.findPlatform()) >= 0) {
						this.setPosition(this.getX(), hitYs[platform] - this.height);
						this.fallSpeed = 0;
						this.speedIndex = 0;
						this.state = 0;
						this.setFrameSequence(this.idleFrames);
						this.setPosition(this.getX(), hitYs[platform] - this.height);
					}
					break;
				}
				// Ducking: pressing toward the other side only turns the actor, which stays
				// ducked. Pressing the side it faces starts walking, and any up key returns it to
				// idle.
				case 2: {
					switch (action) {
						case 0: {
							if (this.facingRight) {
								this.facingRight = false;
								this.speedIndex = 0;
								this.resolveCollision();
								break;
							}
							this.state = 1;
							this.setFrameSequence(this.walkFrames);
							break;
						}
						case 1: {
							if (!this.facingRight) {
								this.facingRight = true;
								this.speedIndex = 0;
								this.resolveCollision();
								break;
							}
							this.state = 1;
							this.setFrameSequence(this.walkFrames);
							break;
						}
						case 5: 
						case 2: 
						case 4: {
							this.state = 0;
							this.setFrameSequence(this.idleFrames);
							break;
						}
						default: {
							break;
						}
					}
					break;
				}
				case 5: {
					if (this.getFrame() >= this.deathFrames.length - 1) break;
					this.nextFrame();
				}
			}
		} else if (this.state == 4) {
			if (this.type == 0) {
				this.falling = true;
				attackLock = 1;
				this.setFrameSequence(new int[]{7});
				this.state = 6;
			}
		} else if (this.state != 6) {
			this.startHit(action);
		}
		return false;
	}

	/**
	 * Enters state 6; positive types choose their attack frames by type. The type 0 actor gets the
	 * sneeze frames and a pending particle effect only for action 6, and otherwise keeps its
	 * current frames.
	 */
	private void startHit(int action) {
		if (this.type > 0) {
			switch (this.type) {
				case 1: {
					this.setFrameSequence(new int[]{4, 4, 5, 5, 5});
					break;
				}
				case 2: 
				case 3: {
					if (this.width == 31) {
						this.setFrameSequence(new int[]{4, 4, 5, 5, 5});
						break;
					}
					this.setFrameSequence(new int[]{4, 4, 5, 5, 5, 6, 6, 6, 6});
					break;
				}
				case 4: {
					this.setFrameSequence(new int[]{4, 4, 5, 5, 5, 6, 6, 6, 6});
					break;
				}
				case 5: 
				case 6: {
					this.setFrameSequence(new int[]{6, 6, 7, 7, 7, 7});
				}
			}
		} else {
			switch (action) {
				case 6: {
					this.effectPending = true;
					this.setFrameSequence(this.sneezeFrames);
				}
			}
		}
		this.state = 6;
	}

	/**
	 * Rectangle overlap test on the full frame, unlike findPlatform, which uses only the central
	 * half. The comparisons are strict, so rectangles that only share an edge do not intersect.
	 */
	final boolean intersects(int left, int top, int right, int bottom) {
		int myLeft = this.getX();
		int myRight = this.getX() + this.width;
		int myTop = this.getY();
		int myBottom = this.getY() + this.height;
		if (myLeft < right && myTop < bottom && myRight > left && myBottom > top) {
			return true;
		}
		return false;
	}

	/**
	 * Per-frame update for positive types. After the death frames it toggles visibility ten times
	 * (five hidden, five shown) and then calls reset to respawn. An attack by a type above 1 runs
	 * here until its sequence wraps, while type 1 leaves its attack frames to handleInput.
	 */
	final void tick(int targetX, boolean keepDistance) {
		if (this.state == 5) {
			if (this.getFrame() < this.deathFrames.length - 1) {
				this.nextFrame();
				this.blinkCount = 0;
			} else if (this.blinkCount < 10) {
				if (this.blinkCount % 2 == 0) {
					this.setVisible(false);
				} else {
					this.setVisible(true);
				}
				++this.blinkCount;
			} else {
				this.reset();
			}
			return;
		}
		if (this.state == 6 && this.type > 1) {
			this.nextFrame();
			if (this.getFrame() == 0) {
				this.state = 0;
				this.setFrameSequence(this.idleFrames);
				this.animDone = false;
			}
			return;
		}
		switch (this.type) {
			case 1: 
			case 2: 
			case 3: 
			case 4: 
			case 5: 
			case 6: {
				int x = this.getX();
				int y = this.getY();
				// reach is the right edge of a 60-pixel band that starts at targetX; with targetX
				// 100 the band runs from 100 to 160.
				int reach = targetX + 60;
				// With keepDistance, an actor inside the wider band from targetX - 60 to reach +
				// 60 presses left if its x is below targetX + 30 and right otherwise. Outside that
				// band it goes idle.
				if (keepDistance) {
					if (this.intersects(targetX - 60, y, reach + 60, y + this.height)) {
						if (x < targetX + 30) {
							this.handleInput(GameCanvas.LEFT_PRESSED);
						} else {
							this.handleInput(GameCanvas.RIGHT_PRESSED);
						}
					} else {
						this.state = 0;
						this.setFrameSequence(this.idleFrames);
					}
				} else if (this.intersects(targetX, y, reach, y + this.height)) {
					if (this.facingRight) {
						if (x < targetX + 30) {
							if (this.type == 1) {
								this.setPosition(reach - 20, this.getY());
							} else {
								this.setPosition(targetX - this.width / 3, this.getY());
							}
							this.handleInput(GameCanvas.FIRE_PRESSED);
						} else {
							this.handleInput(GameCanvas.RIGHT_PRESSED);
						}
					} else if (x < targetX + 30) {
						this.handleInput(GameCanvas.LEFT_PRESSED);
					} else if (GameScreen.nextRandom(10) < 3) {
						this.setPosition(reach - this.width / 3, this.getY());
						this.handleInput(GameCanvas.FIRE_PRESSED);
					} else {
						this.handleInput(GameCanvas.DOWN_PRESSED);
					}
				} else if (reach < x) {
					this.handleInput(GameCanvas.LEFT_PRESSED);
				} else if (targetX > x) {
					this.handleInput(GameCanvas.RIGHT_PRESSED);
				} else {
					// The values 32 and 4 equal GameCanvas.RIGHT_PRESSED and LEFT_PRESSED, so the
					// actor keeps walking the way it faces. This branch is reached when x equals
					// reach exactly.
					this.handleInput(this.facingRight ? 32 : 4);
				}
			}
		}
	}

	/**
	 * Applies a hit and returns true, except that the type 0 actor returns false while jumping or
	 * while attackLock is set. A positive-type actor adds 5 to GameScreen.score and loses its
	 * per-type damage. The type 0 actor loses damageTaken unless it is ducking, and paints
	 * GameScreen.garbageBuilding near itself. Energy at or below zero is clamped to 0 and die is
	 * called.
	 */
	final boolean strike(int origin, boolean fromRight, int damageTaken) {
		// Effect position: 35 pixels right of and 5 pixels below the actor's top-left corner.
		int effectX = this.getX() + 35;
		int effectY = this.getY() + 5;
		if (this.type > 0) {
			hitting = true;
			try {
				if (GameScreen.soundVolume > 0 && GameScreen.sound[1].getState() != Player.STARTED) {
					GameScreen.sound[1].start();
				}
			}
			catch (MediaException mediaException) {
				mediaException.printStackTrace();
			}
			if (this.type == 5 || this.type == 6) {
				GameScreen.score += 5;
				this.energy -= this.damage;
			} else {
				GameScreen.score += 5;
				this.energy -= this.damage;
			}
			// A walking positive-type actor keeps walking; only actors in other states switch to
			// the recoil frames.
			if (this.state != 1) {
				switch (this.type) {
					case 1: {
						int[] frames = new int[]{4, 4, 5, 5, 5};
						this.state = 6;
						this.setFrameSequence(frames);
						break;
					}
					case 2: {
						this.state = 6;
						this.setFrameSequence(new int[]{4, 4, 5, 5, 5, 6, 6, 6, 6});
						break;
					}
					case 3: {
						if (this.width == 31) {
							int[] frames = new int[]{4, 4, 5, 5};
							this.state = 6;
							this.setFrameSequence(frames);
							break;
						}
						int[] frames = new int[]{5, 5, 6, 6, 7, 7};
						this.state = 6;
						this.setFrameSequence(frames);
						break;
					}
					case 4: {
						int[] frames = new int[]{4, 4, 5, 5, 5, 6, 6, 6, 6};
						this.state = 6;
						this.setFrameSequence(frames);
						break;
					}
					case 5: 
					case 6: {
						int[] frames = new int[]{6, 6, 7, 7, 7, 7};
						this.state = 6;
						this.setFrameSequence(frames);
					}
				}
			}
		} else {
			if (this.jumping || attackLock != 0) {
				return false;
			}
			if (this.state != 2) {
				this.energy -= damageTaken;
			}
			GameScreen.garbageBuilding.setPosition(effectX, effectY);
			GameScreen.garbageBuilding.paint(GameScreen.graphics);
		}
		if (this.energy <= 0) {
			this.energy = 0;
			this.die();
		}
		return true;
	}
}
