/*
 * Connects the device's timer ticks, key events and commands to GameCore, Keypad, Effects and
 * Display. handleKey is called with the elapsed time on each tick. It first handles any pending
 * mode change or refresh, and then runs GameCore.update at most once per 16 time units, with the
 * step capped at 333. onAction turns key presses and releases into a bitmask of held keys for
 * Keypad, and also forwards the raw key to GameCore. The static flags exitRequested, paused and
 * netState are shared with other code, and netState decides how an exit result is reported.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameLoop {

    /**
     * One bit per held key, set on press and cleared on release in onAction; clearPending zeroes
     * it.
     */
    private int keyMask;

    private int pendingKey = -1;

    private int mode;

    /**
     * Starts at 0 rather than -1, so the first handleKey call takes the mode-change branch with
     * mode 0, just as a call to reset would.
     */
    private int pendingFrame;

    /**
     * Holds time passed in since the last GameCore.update, so short ticks add up until a whole
     * frame is due.
     */
    private int frameTimer;

    private boolean needsRefresh;

    public static boolean exitRequested;

    public static boolean paused;

    public static int netState;

    public static int linkStatus;

    private static boolean initialized = false;

    /**
     * Effects are re-initialised on every call, but the FixedMath tables only on the first.
     */
    public static void initAll() {
        Effects.init();
        if (!initialized) {
            FixedMath.initTables();
            initialized = true;
        }
        // Keypad is cleared last on every call, so no key state survives a restart.
        Keypad.clear();
    }

    public static void handleCommand(int command, int step) {
        switch (command) {
            // Command 9 goes straight to GameCore; any command other than 2 or 9 is ignored.
            case 9:
                GameCore.dispatchCommand( command, step);
                break;
            default:
                return;
            case 2:
                // For command 2 the board at Display.frameCount supplies the cursor; level is the
                // cursor row modulo 3, so it is 0 to 2 for a non-negative row.
                BoardState boardstate = Display.boards[Display.frameCount];
                if (step == 0) {
                    initAll();
                }
                // step == 0 resets everything before the cursor is restored, so the restored values
                // are not cleared by initAll.
                GameCore.level = boardstate.cursorRow % 3;
                GameCore.cellRow = boardstate.cursorRow;
                GameCore.cellCol = boardstate.cursorCol;
                GameCore.dispatchCommand( command, step);
                return;
        }
    }

    public static void dispatchEvent(int type) {
        switch (type) {
            case 2:
                Effects.stop();
                break;
            default:
                break;
        }
        GameCore.onEvent(type);
    }

    public final int handleKey(int dt) {
        // A pending mode is applied, and the call returns 0 without updating the game. Entering
        // mode 0 also clears the exit and pause flags, and processPending shows that mode's text.
        if (pendingFrame != -1) {
            mode = pendingFrame;
            pendingFrame = -1;
            if (mode == 0) {
                exitRequested = false;
                paused = false;
            }
            clearPending();
            processPending();
            return 0;
        }
        if (needsRefresh) {
            processPending();
            needsRefresh = false;
        }
        // Pending key 9 makes handleKey return 1 before any timing is done; any other pending key
        // is just dropped.
        if (pendingKey != -1) {
            int key = pendingKey;
            clearPending();
            if (key == 9)
                return 1;
        }
        // For example, ticks of 10 then 10 give 10, below 16, so the first returns 0 and the
        // second updates with 20. A single tick of 500 updates with 333.
        frameTimer += dt;
        if (frameTimer < 16)
            return 0;
        if (frameTimer > 333)
            dt = 333;
        else
            dt = frameTimer;
        frameTimer = 0;
        int result = GameCore.update(dt);
        // Any nonzero keypad input replaces the result of update and is then cleared, so it is
        // reported once.
        int input = Keypad.poll();
        if (input != 0) {
            result = input;
            Keypad.clear();
        }
        // Result 4 sets exitRequested and result 2 clears it. netState 0 or 1 then gives 12,
        // netState 2 gives -260, and any other netState returns the result unchanged.
        if (result == 4 || result == 2) {
            exitRequested = (result == 4);
            if (netState == 0 || netState == 1)
                return 12;
            if (netState == 2)
                return -260;
        }
        return result;
    }

    public static void paint(Graphics g) {
        GameCore.paint(g);
    }

    public final void onAction(int keyCode, int mode) {
        // Mode 0 sets the action's bit and mode 1 clears it, with 4, 6, 2, 8, 5, star, pound and 0
        // mapping to 1, 2, 4, 8, 16, 32, 64 and 128. Other actions give mask 0 and change nothing,
        // and other modes skip the mask, but the key is still forwarded below.
        if (mode == 0 || mode == 1) {
            int action = Device.getKeyAction(keyCode);
            int mask = 0;
            switch (action) {
                case Canvas.KEY_NUM4:
                    mask = 1;
                    break;
                case Canvas.KEY_NUM2:
                    mask = 4;
                    break;
                case Canvas.KEY_NUM6:
                    mask = 2;
                    break;
                case Canvas.KEY_NUM8:
                    mask = 8;
                    break;
                case Canvas.KEY_NUM5:
                    mask = 16;
                    break;
                case Canvas.KEY_STAR:
                    mask = 32;
                    break;
                case Canvas.KEY_POUND:
                    mask = 64;
                    break;
                case Canvas.KEY_NUM0:
                    mask = 128;
                    break;
            }
            if (mode == 0)
                keyMask |= mask;
            else
                keyMask &= ~mask;
        }
        Keypad.setMask(keyMask);
        GameCore.applyKey(keyCode, mode);
        // keyMask keeps the held keys; only the pending key is dropped.
        pendingKey = -1;
    }

    public static void shutdown() {
        Keypad.release();
    }

    /**
     * Drops pending input, flags a display refresh for the next handleKey and stops the midlet
     * held by AdController.
     */
    public final void clear() {
        clearPending();
        needsRefresh = true;
        AdController.midlet.stop();
    }

    /**
     * The next handleKey will switch to mode 0, clear exitRequested and paused, and refresh the
     * display.
     */
    public final void reset() {
        needsRefresh = true;
        pendingFrame = 0;
    }

    private void clearPending() {
        pendingKey = -1;
        keyMask = 0;
    }

    /**
     * After refreshing Display, mode 0 shows text 1 while GameCore is replaying and text 9
     * otherwise; other modes show nothing more.
     */
    private void processPending() {
        Display.refresh();
        switch (mode) {
            case 0:
                if (GameCore.replaying) {
                    Display.showText(1);
                    return;
                }
                Display.showText(9);
                break;
            default:
                break;
        }
    }

}
