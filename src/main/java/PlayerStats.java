/*
 * Holds the static run state: the racer session and scene, an input record of two bits per tick,
 * per-run counters and a combo score. update runs each tick to record the two keys while PLAYING,
 * or to feed them back from the record in DEAD and REPLAY. advance then steps the racer and scene,
 * updates the counters and combo, and moves the state from GAME_INTRO to PLAYING to DEATH_INTRO.
 * changeMode stages setup, and mode 1 must have created the scene before startSession, resetState
 * or advance use it. startSession rewinds the record cursor and, outside REPLAY, sets DEAD, so the
 * new session reads back what PLAYING wrote.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PlayerStats {
	public static final byte PLAYING = 1;
	public static final byte DEAD = 2;
	public static final byte DEATH_INTRO = 3;
	public static final byte REPLAY = 4;
	public static final byte GAME_INTRO = 0;

	static {
		new Random();
	}

	public static int state = GAME_INTRO;
	public static Racer session;

	public static FrameCounter scene;

	private static int timer = 0;
	// recorded input, four 2-bit entries per byte
	private static byte[] stateBits = new byte[2250];
	/**
	 * Index of the next two-bit entry: entry n sits in byte n >> 2 at bit (n & 3) * 2, so the 2250
	 * bytes hold 9000 entries.
	 */
	private static int bitCursor;

	private static boolean secondaryDown;
	private static boolean primaryDown;

	private static int racerSegments;
	private static int racerQuality;
	/**
	 * GameplayScreen divides by fullBarHundreds * 100 for its bar width and treats 0 as an empty
	 * bar; this is set in changeMode mode 2.
	 */
	public static int fullBarHundreds;

	/**
	 * One slot, -1 when clear; advance stores the first segment index of an airborne crash while
	 * PLAYING with GameLoop.netState 0.
	 */
	private static int[] lastCollected = new int[1];

	private static int gridSize = 12;
	private static int[] sineTable;
	private static final int SINE_STEP = 50;
	private static final int SINE_SIZE = 512;
	private static final int SINE_SCALE = 4096;
	private static final int SINE_SHIFT = 12;

	private static final int COMBO_IDLE = 0;
	private static final int COMBO_RISING = 1;
	private static final int COMBO_FALLING = 2;
	/**
	 * IDLE becomes RISING when vertical speed turns positive, RISING becomes FALLING when it
	 * stops, and FALLING returns to IDLE once comboTimer passes 500.
	 */
	private static int comboState = COMBO_IDLE;
	private static int comboTimer = 0;
	private static int comboBase = 0;
	public static int comboScore = 0;
	private static final int COMBO_TIMEOUT_MS = 500;
	private static final int COMBO_BASE_SCORE = 100;

	public static int playTime;
	public static int lastMoveDistance;
	private static int airborneTime;
	public static int segmentsPassed;
	public static int frames;
	public static int maxFlip;
	public static int bestDistance;

	public static int peakSpeed;

	public static void resetBuffer(){
		PlayerStats.clearLastCollected();
	}
	public static final void clearLastCollected() {
		for (int i = 0; i < PlayerStats.lastCollected.length; i++) {
			PlayerStats.lastCollected[i] = -1;
		}
	}

	public static final boolean isPlaying() {
		if (state == PlayerStats.PLAYING) {
			return true;
		}
		return false;
	}

	public static final int getScore() {
		// Cheat path: takes the goal for the board's cursor cell, from the easy table when
		// Display.frameCount is 0 and the hard one otherwise, scaled by Difficulty.level. A goal
		// of 400 gives 100 at level 1, 300 at level 3 and 400 at level 5; any other level falls
		// through to the normal score.
		if (GameScreen.cheatActivated) {
			BoardState profile;
			profile = Display.boards[Display.frameCount];
			int value = Display.frameCount == 0 ? LevelData.easyGoals[profile.cursorRow][profile.cursorCol]
					: LevelData.hardGoals[profile.cursorRow][profile.cursorCol];
			if (Difficulty.level == 1) {
				return value >> 2;
			} else if (Difficulty.level == 3) {
				return (value >> 1) + (value >> 2);
			} else if (Difficulty.level == 5) {
				return value;
			}
		}

		// Zero while the racer is in the air with GameLoop.netState 0; otherwise the racer's
		// distance.
		if (PlayerStats.session.isAirborne() && GameLoop.netState == 0) {
			return 0;
		}
		return PlayerStats.session.getDistance();
	}

	private static final void writeBits(byte bits) {
		int slot;
		int index = PlayerStats.bitCursor >> 2;
		// Slot 0 overwrites the whole byte, clearing the three slots still holding an older
		// recording. Slots 1 to 3 OR in at bit slot * 2, so cursor 5 writes bits 2-3 of byte 1.
		// Past the buffer end the write is dropped and the cursor stops.
		if ((slot = PlayerStats.bitCursor & 0x3) == 0) {
			if (index < stateBits.length) {
				PlayerStats.stateBits[index] = bits;
				PlayerStats.bitCursor++;
			}
			return;
		}
		if (index < stateBits.length) {
			PlayerStats.stateBits[index] = (byte) (PlayerStats.stateBits[index] | (bits << (slot << 1)));
			PlayerStats.bitCursor++;
		}
	}

	private static final byte readBits() {
		byte[] data;
		int cursor;
		int index = (cursor = PlayerStats.bitCursor) >> 2;
		int slot = cursor & 0x3;
		// Cursor 6 reads bits 4-5 of byte 1, and the mask drops any sign bits from shifting the
		// byte. Past the end it returns 1 (only the secondary key down) and leaves the cursor
		// where it is.
		if (index < (data = PlayerStats.stateBits).length) {
			cursor++;
			byte value = (byte) ((data[index] >> (slot << 1)) & 0x3);
			PlayerStats.bitCursor = cursor;
			return value;
		}
		return (byte) 1;
	}

	public static final void update() {
		if (state == PlayerStats.PLAYING) {
			boolean secondary = GameCore.secondaryKeyDown;
			boolean primary = GameCore.primaryKeyDown;
			// Bit 0 is the secondary key and bit 1 the primary; isDown and isUp return those
			// latched values.
			int bits = 0;
			if (secondary) {
				bits = 1;
			}
			if (primary) {
				bits |= 2;
			}
			PlayerStats.writeBits((byte) bits);
			PlayerStats.secondaryDown = secondary;
			PlayerStats.primaryDown = primary;
			return;
		}
		// DEAD and REPLAY read the same record, so a session started after recording replays the
		// keys written while PLAYING.
		if (state == PlayerStats.DEAD) {
			int bits;
			PlayerStats.secondaryDown = ((bits = PlayerStats.readBits()) & 0x1) != 0;
			PlayerStats.primaryDown = (bits & 0x2) != 0;
			return;
		}
		if (state == PlayerStats.REPLAY) {
			int bits;
			PlayerStats.secondaryDown = ((bits = PlayerStats.readBits()) & 0x1) != 0;
			PlayerStats.primaryDown = (bits & 0x2) != 0;
			return;
		}
		// Each tick in DEATH_INTRO appends six entries, five with the primary bit and a final
		// secondary one, while reporting only the secondary key as down.
		if (state == PlayerStats.DEATH_INTRO) {
			PlayerStats.writeBits((byte) 2);
			PlayerStats.writeBits((byte) 2);
			PlayerStats.writeBits((byte) 2);
			PlayerStats.writeBits((byte) 2);
			PlayerStats.writeBits((byte) 2);
			PlayerStats.writeBits((byte) 1);
			PlayerStats.secondaryDown = true;
			PlayerStats.primaryDown = false;
			return;
		}
		// GAME_INTRO reports no keys.
		PlayerStats.secondaryDown = false;
		PlayerStats.primaryDown = false;
	}

	public static final boolean isDown() {
		return PlayerStats.secondaryDown;
	}

	public static final boolean isUp() {
		return PlayerStats.primaryDown;
	}

	/**
	 * fullBarHundreds receives the tileWidths entry for the level; an index past the
	 * table keeps the previous value but still loads the segment.
	 */
	public static final void changeMode(int levelIndex, int mode) {
		int effectType;
		switch (mode) {
			case 0:
				// Defaults for racers built later: 3 segments and quality 6, with the per-run
				// counters cleared.
				PlayerStats.racerSegments = 3;
				PlayerStats.racerQuality = 6;
				PlayerStats.playTime = 0;
				PlayerStats.airborneTime = 0;
				PlayerStats.lastMoveDistance = 0;
				PlayerStats.segmentsPassed = 0;
				return;
			case 1:
				// Created once; later calls keep the same scene.
				if (PlayerStats.scene == null) {
					PlayerStats.scene = new FrameCounter();
				}
				return;
			case 2:
				if (levelIndex < LevelData.tileWidths.length) {
					PlayerStats.fullBarHundreds = LevelData.tileWidths[levelIndex];
				}
				Track.loadSegment(levelIndex);
				return;
			case 3:
				return;
			case 4:
				return;
			case 5:
				// Clears the recording and the combo state ready for a fresh GAME_INTRO;
				// comboScore is not reset here.
				PlayerStats.state = PlayerStats.GAME_INTRO;
				PlayerStats.timer = 0;
				PlayerStats.bitCursor = 0;
				PlayerStats.clearBits();
				PlayerStats.resetCombo();
				return;
			default:
				// Modes 6 to 11 apply scene effects 0 to 5; 12 and above do nothing.
				if ((effectType = mode - 6) < 6) {
					PlayerStats.scene.applyEffect(effectType);
				}
				break;
		}
	}

	private static final void clearBits() {
		for (int i = 0; i < PlayerStats.stateBits.length; i++) {
			PlayerStats.stateBits[i] = 0;
		}
	}

	public static final void beginPlayback() {
		// REPLAY is set before startSession so it stays REPLAY; the buffer is first overwritten
		// with a fixed pattern, so the earlier recording is not what plays.
		for (int i = 0; i < PlayerStats.stateBits.length; i++) {
			PlayerStats.stateBits[i] = -86;
		}
		PlayerStats.state = PlayerStats.REPLAY;
		PlayerStats.startSession();
		PlayerStats.scene.update(0);
	}

	public static final void startSession() {
		PlayerStats.bitCursor = 0;
		// Keeps REPLAY when beginPlayback set it; any other state becomes DEAD, so advance reads
		// keys back from the start of the record.
		if (PlayerStats.state != PlayerStats.REPLAY) {
			PlayerStats.state = PlayerStats.DEAD;
		}
		PlayerStats.timer = 0;
		// scene must already exist through changeMode mode 1.
		PlayerStats.session = new Racer(PlayerStats.racerSegments, PlayerStats.racerQuality, Track.coordY[0]);
		PlayerStats.scene.attach(PlayerStats.session, null);
	}

	public static final void recreateSession() {
		PlayerStats.session = new Racer(PlayerStats.racerSegments, PlayerStats.racerQuality, Track.coordY[0]);
		PlayerStats.scene.attach(PlayerStats.session, null);
	}

	public static final void resetState() {
		// Starts a clean recording run in GAME_INTRO with a new racer; comboScore, peakSpeed and
		// bestDistance keep their values.
		PlayerStats.bitCursor = 0;
		PlayerStats.airborneTime = 0;
		PlayerStats.lastMoveDistance = 0;
		PlayerStats.playTime = 0;
		PlayerStats.segmentsPassed = 0;
		PlayerStats.clearBits();
		PlayerStats.state = PlayerStats.GAME_INTRO;
		PlayerStats.timer = 0;
		PlayerStats.bitCursor = 0;
		PlayerStats.airborneTime = 0;
		PlayerStats.lastMoveDistance = 0;
		PlayerStats.playTime = 0;
		PlayerStats.segmentsPassed = 0;
		PlayerStats.clearBits();
		PlayerStats.state = PlayerStats.GAME_INTRO;
		PlayerStats.timer = 0;
		PlayerStats.session = new Racer(PlayerStats.racerSegments, PlayerStats.racerQuality, Track.coordY[0]);
		PlayerStats.scene.attach(PlayerStats.session, null);
		PlayerStats.resetCombo();
	}

	public static int advance(int delta) {
		// Returns 0 to keep going, 1 when the run or its replay is over, and 2 for a crash while
		// airborne in any state.
		PlayerStats.timer += delta;
		if (PlayerStats.state == PlayerStats.DEATH_INTRO || PlayerStats.state == PlayerStats.PLAYING
				|| PlayerStats.state == PlayerStats.DEAD || PlayerStats.state == PlayerStats.REPLAY) {
			if (PlayerStats.scene.followMode == -1) {
				PlayerStats.scene.trickPoints = PlayerStats.session.targetHeight;
			}
			PlayerStats.session.advanceTime(delta);
			if (PlayerStats.state == PlayerStats.PLAYING) {
				PlayerStats.playTime += delta;
				if (GameLoop.netState == 0) {
					int elapsed = delta;
					if (!PlayerStats.session.airborne) {
						// Set only on the ground, so lastMoveDistance holds the last grounded move
						// scaled by Track.distanceScale while airborneTime counts the time since
						// leaving it.
						PlayerStats.lastMoveDistance = FixedMath.divide(
								Math.abs(
										FixedMath.approxMagnitude(PlayerStats.session.getMoveX(),
												PlayerStats.session.getMoveY())),
								Track.distanceScale);
						PlayerStats.airborneTime = 0;
					} else {
						PlayerStats.airborneTime += elapsed;
					}
					int speed = PlayerStats.session.speed;
					// speed × 30 >> 12, so speed 8192 gives 60.
					int scaledSpeed = (speed * 30) >> 12;
					if (PlayerStats.peakSpeed < scaledSpeed) {
						PlayerStats.peakSpeed = scaledSpeed;
					}
					int passed;
					if ((passed = PlayerStats.session.getSegmentsPassed()) > 0) {
						PlayerStats.segmentsPassed += passed;
					}
				}
			}
		}
		// The scene animates in every state, including GAME_INTRO.
		PlayerStats.scene.setActive(true);
		PlayerStats.scene.animate(delta);
		PlayerStats.scene.update(delta);
		if (PlayerStats.state == PlayerStats.PLAYING) {
			int elapsed = delta;
			switch (PlayerStats.comboState) {
				case COMBO_IDLE:
					if (PlayerStats.session.getVerticalSpeed() > 0) {
						PlayerStats.comboState = PlayerStats.COMBO_RISING;
						PlayerStats.comboTimer = 0;
						PlayerStats.comboBase = PlayerStats.session.getHeight();
					}
					break;
				case COMBO_RISING:
					if (PlayerStats.session.getVerticalSpeed() <= 0) {
						PlayerStats.comboState = PlayerStats.COMBO_FALLING;
						PlayerStats.comboTimer = 0;
					}
					break;
				case COMBO_FALLING:
					if (PlayerStats.comboTimer > PlayerStats.COMBO_TIMEOUT_MS) {
						PlayerStats.comboState = PlayerStats.COMBO_IDLE;
						PlayerStats.comboTimer = 0;
					}
					break;
			}
			PlayerStats.comboTimer += elapsed;
			// Added on every PLAYING tick whatever comboState is: 100 plus the height gained since
			// comboBase, times elapsed, divided by 256. A gain of 28 with delta 64 adds (128 × 64)
			// >> 8 = 32.
			PlayerStats.comboScore += ((PlayerStats.COMBO_BASE_SCORE + PlayerStats.session.getHeight()
					- PlayerStats.comboBase) * elapsed) >> 8;
		}
		if (PlayerStats.session.isCrashed()) {
			if (PlayerStats.session.isAirborne()) {
				if (PlayerStats.state == PlayerStats.PLAYING && GameLoop.netState == 0) {
					int index = PlayerStats.session.segmentIndices[0];
					PlayerStats.lastCollected[0] = index;
				}
				return 2;
			}
			if (PlayerStats.state == PlayerStats.DEAD) {
				return 1;
			}
		}
		// In DEAD the run also ends once all 9000 recorded entries have been read.
		if (PlayerStats.state == PlayerStats.DEAD && (PlayerStats.bitCursor >> 2) >= PlayerStats.stateBits.length) {
			return 1;
		}
		switch (PlayerStats.state) {
			case GAME_INTRO:
				// The primary key starts play and zeroes the timer that DEATH_INTRO later counts
				// toward 2500.
				if (GameCore.primaryKeyDown) {
					PlayerStats.state = PlayerStats.PLAYING;
					PlayerStats.timer = 0;
				}
				break;
			case PLAYING:
				if (PlayerStats.session.isDead()) {
					PlayerStats.state = PlayerStats.DEATH_INTRO;
					PlayerStats.timer = 0;
				}
				break;
			case DEATH_INTRO:
				// After 2500 units of timer in the death intro, the height is snapped and the run
				// reports 1.
				if (PlayerStats.timer > 2500) {
					PlayerStats.session.snapHeight();
					PlayerStats.timer = 0;
					return 1;
				}
				break;
		}
		return 0;
	}

	public static void draw(Graphics graphics) {
		int screenWidth = Display.getScreenWidth();
		int screenHeight = Device.getHeight();
		// Live states draw the full scene with its overlay; DEAD and REPLAY draw it letterboxed
		// instead.
		if (PlayerStats.state == PlayerStats.PLAYING || PlayerStats.state == PlayerStats.GAME_INTRO
				|| PlayerStats.state == PlayerStats.DEATH_INTRO) {
			if (graphics == null) {
				System.out.println("No render target was given, bailing!");
				return;
			}
			PlayerStats.scene.drawBackground(graphics);
			PlayerStats.scene.drawScenery(graphics);
			PlayerStats.scene.drawForeground(graphics);
			Display.getScreenWidth();
			Device.getHeight();
			PlayerStats.scene.drawOverlay(graphics);
			return;
		}
		PlayerStats.scene.drawBackground(graphics);
		// Black bands an eighth of the screen height at top and bottom, so height 320 gives 40.
		int barHeight = screenHeight >> 3;
		PlayerStats.scene.drawScenery(graphics);
		PlayerStats.scene.drawForeground(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, barHeight);
		graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
		// In DEAD with Display.state 47, an R blinks: it shows while the low ten bits of the clock
		// exceed 511, about half of each 1024 ms. The margin is width / 32, so 7 at width 240.
		if (PlayerStats.state == PlayerStats.DEAD && Display.state == 47
				&& (System.currentTimeMillis() & 1023L) > 511L) {
			int margin = screenWidth >> 5;
			Display.tertiaryFont.drawString(graphics, "R", margin, margin - 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static final void resetCombo() {
		PlayerStats.comboState = PlayerStats.COMBO_IDLE;
		PlayerStats.comboTimer = 0;
	}

	public static boolean isComboActive() {
		// True in RISING and in FALLING until its timeout passes.
		if (PlayerStats.comboState != PlayerStats.COMBO_IDLE) {
			return true;
		}
		return false;
	}

	public static void buildSineTable() {
		int sine = 0;
		int cosine = SINE_SCALE;
		// Built once: 512 entries scaled by 4096, stepping the angle by 50/4096 rad, about 6.25
		// rad in total, close to one turn. Cosine is updated before sine uses it, which keeps the
		// amplitude near 4096.
		if (PlayerStats.sineTable == null) {
			PlayerStats.sineTable = new int[SINE_SIZE];
			for (int i = 0; i < SINE_SIZE; i++) {
				int sineStep = (sine * SINE_STEP) >> SINE_SHIFT;
				PlayerStats.sineTable[i] = sine;
				cosine -= sineStep;
				int cosineStep = (cosine * SINE_STEP) >> SINE_SHIFT;
				sine += cosineStep;
			}
		}
	}

	public static void setRacerSegments(int segments) {
		// Takes effect at the next racer built by startSession, recreateSession or resetState.
		PlayerStats.racerSegments = segments;
	}

	public static void setRacerQuality(int quality) {
		PlayerStats.racerQuality = quality;
	}
}
