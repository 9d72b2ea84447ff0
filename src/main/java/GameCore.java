import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Glue between the frame script and one run: loads the cell's track through PlayerStats, starts,
 * retries and replays runs, and turns key events into the two run keys.
 */
public final class GameCore {
    /** LevelData.table row, board row, board column and flat cell. */
    public static int level, cellRow, cellCol, cellIndex;

    public static boolean running, quitRequested, replaying, primaryKeyDown, secondaryKeyDown;

    private static boolean keyPressed;

    /**
     * Number of load steps per group: group 2 runs changeMode 0 to 11, group 9 one step.
     */
    public static int loadStepCount(int role) {
        // Every other group has no load steps.
        return role == 2 ? 12 : role == 9 ? 1 : 0;
    }

    public static void dispatchCommand(int cmd, int step) {
        BoardState b = Display.boards[Display.frameCount];
        if (cmd == 2) {
            if (step == 0) {
                // Step 0 stops any run and fixes the flat cell before the track loads.
                running = replaying = false;
                cellIndex = cellRow * b.width + cellCol;
            }
            // Board 1 plays tracks 60 to 84.
            PlayerStats.changeMode(Display.frameCount == 0 ? cellIndex : 60 + cellIndex, step);
            // The run starts only after the last of the 12 steps.
            if (step == 11) {
                start();
            }
        } else if (cmd == 9 && PlayerStats.session != null) {
            // Replays the last run from its recorded keys (state DEAD).
            Track.resetState();
            // The recorded queue is read again from its first entry.
            Effects.headIndex = 0;
            PlayerStats.startSession();
            replaying = running = true;
            releaseKeys();
        }
    }

    static void start() {
        Track.resetState();
        Effects.headIndex = 0;
        PlayerStats.resetState();
        running = true;
        replaying = false;
        releaseKeys();
    }

    /**
     * 0 goes on, 2 ends the level (crash or finish), 4 quits or ends a replay; a quit is not
     * recorded.
     */
    public static int update(int dt) {
        // Nothing advances until both the session and the scene exist.
        if (PlayerStats.session == null || PlayerStats.scene == null) {
            return 0;
        }
        int r = PlayerStats.advance(dt);
        PlayerStats.session.tickPowerUps(dt);
        // Checked after the advance, so the tick still runs before the quit.
        if (quitRequested) {
            quitRequested = false;
            running = false;
            return 4;
        }
        // Clearing running makes only the first nonzero result end the level.
        if (running && r != 0) {
            running = false;
            // A DEAD run returns 4, the same as a quit.
            return PlayerStats.state == PlayerStats.DEAD ? 4 : 2;
        }
        return 0;
    }

    /**
     * Frame 53 leaves on 2 only: when the run ends or on any key.
     */
    public static int handleKey(int dt) {
        if (PlayerStats.session == null) {
            return 2;
        }
        int r = update(dt);
        // keyPressed stays set until releaseKeys, so one press leaves the frame.
        return (r != 0 || keyPressed) ? 2 : 0;
    }

    public static void paint(Graphics g) {
        if (PlayerStats.scene != null && PlayerStats.session != null) {
            PlayerStats.draw(g);
        }
    }

    /**
     * '2', '6' and '5' accelerate, '8' and '4' brake. Soft key 9 (Menu) pauses through Keypad.
     */
    public static void applyKey(int keyCode, int mode) {
        // In mode 3 only the Menu soft key counts.
        if (mode == 3) {
            if (keyCode == 9) {
                Keypad.press(1);
            }
            return;
        }
        // 0 is a press, 1 a release; other modes are ignored.
        if (mode > 1) {
            return;
        }
        boolean down = mode == 0;
        int action = Device.getKeyAction(keyCode);
        if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM6 || action == Canvas.KEY_NUM5) {
            primaryKeyDown = down;
        } else if (action == Canvas.KEY_NUM8 || action == Canvas.KEY_NUM4) {
            secondaryKeyDown = down;
        }
        // Only presses set keyPressed; a release never clears it.
        if (down) {
            keyPressed = true;
        }
    }

    public static void onEvent(int type) {
        if (type == 2) {
            running = false;
            releaseKeys();
        }
    }

    public static void onEvent(int code, int type) {
        // Any such event drops held keys and asks for a full repaint.
        releaseKeys();
        FrameCounter.redraw = true;
    }

    public static void retry() {
        if (PlayerStats.session != null) {
            start();
        }
    }

    /**
     * Moves to the next cell of the board, wrapping after the last.
     */
    public static void nextCell() {
        BoardState b = Display.boards[Display.frameCount];
        // With 25 cells, cell 24 wraps to 0.
        cellIndex = (cellIndex + 1) % b.size;
        cellCol = cellIndex % b.width;
    }

    public static void advance() {
        if (!GameLoop.paused) {
            Display.boards[Display.frameCount].advance();
        }
    }

    public static void finish() {
        running = false;
    }

    public static boolean isPaused() {
        return !running;
    }

    private static void releaseKeys() {
        // A pending quit is dropped too, so a quit raised before a start has no effect.
        primaryKeyDown = secondaryKeyDown = keyPressed = quitRequested = false;
    }
}
