/*
 * Drives every screen of the game through one set of callbacks, each keyed by an integer frame,
 * state or command id: the callbacks update logic, draw, take keys, set up menu forms and apply
 * menu selections. Each id is routed to the game loop, the game core, the link and ad pages held
 * in AdController, the menu state, or one of two sub-screens. Two boards, one per slot, live in
 * the inherited static boards array; the inherited frameCount picks the current one, and the
 * boards are saved to the records "gamedata0" and "gamedata1". handleCommand stores the entered
 * form and state, which onFrameChange, paintOverlay and handleKey read later. onLoad creates the
 * sub-screens and splash that the handleKey and paint cases rely on, and onUnload drops them
 * again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Overrides the Display callbacks; primaryFont, secondaryFont, tertiaryFont, boards, frameCount,
 * state and pendingSelection are all inherited from Display.
 */
public final class GameScreen extends Display {
    /**
     * Per-screen game loop instance; much of GameLoop is also used through its static members,
     * such as netState, paint and paused.
     */
    private GameLoop gameLoop = new GameLoop();
    /**
     * Splash animation, created by onLoad slot 5, advanced in frame 39 and dropped when state 5
     * unloads.
     */
    private AnimatedSprite splash;
    /**
     * Milliseconds left before the intro frame 40 moves on. A back key sets it to 0, which also
     * ends frame 39 early.
     */
    private int timeout;
    /**
     * Intro text already wrapped to the screen width by onLoad slot 10 and drawn as a centred
     * block in frame 40.
     */
    private String[] introLines;
    private Menu2 menuState;
    /**
     * Index 0 holds the HubScreen and index 1 the GameplayScreen; onLoad sizes the array to 1 or
     * 2, so callers check for null before using an entry.
     */
    private SubScreen[] subScreens;
    /**
     * Milliseconds until the cheat confirmation dialog is cleared; handleKey counts it down.
     */
    private int dialogTimer;
    /**
     * True when device property 5 exists, the same property that onAction splits into link cues.
     */
    private boolean hasLinks;
    /**
     * True when device property 23 exists; it enables the versioned text 53 and action 10 on
     * screen 0.
     */
    private boolean hasExtraText;
    /**
     * When true, getText answers argument 3 in context 0 with text 27 instead of the requested id.
     */
    private boolean useAltLabel;
    private BitmapFont infoFont;
    /**
     * Set by ignoreNextKey; the next handleKey call does nothing and returns 0.
     */
    private boolean suppressKey;
    /**
     * Form handed to the latest handleCommand; onFrameChange reads selections and values from it.
     */
    private MenuList currentForm;
    /**
     * Menu drawn under the current menu by paintOverlay while overlayShown is true; it is cleared
     * by command types 13 and 62.
     */
    private ScrollMenu activeOverlay;
    private boolean overlayShown;
    /**
     * Set by every handleCommand that reaches its end, and cleared by onFrameChange ids 21 and 27;
     * paintOverlay only draws the game behind certain states while it is set.
     */
    private boolean needsRedraw;
    /**
     * Set by activate so that the first handleKey after activation can resume or quit frame 47, or
     * else reset audio tracking.
     */
    private boolean keyPending;
    /**
     * Last key posted through Device.post by handleCommand; -1 means none, so the next key that is
     * not -1 is always posted.
     */
    private int lastAudioKey;
    /**
     * Set when the ad screen ends with an opened link; the next handleCommand then leaves audio
     * untouched and clears this flag.
     */
    private boolean skipNext;
    // key sequence "326437" that unlocks the cheat mode
    private static final int[] cheatCode = new int[] { '3', '2', '6', '4', '3', '7' };
    /**
     * Static so the static saveSlot can see it. While set, no slot is saved, cells are not marked,
     * and Keypad.pending is cleared when frame 47 ends.
     */
    public static boolean cheatActivated;
    /**
     * Ring buffer of the last cheatCode.length key actions, allocated on the first key press in
     * frame 0.
     */
    private int[] keyHistory;
    /**
     * Count of recorded presses; keyIndex modulo the buffer length is the next slot to write.
     */
    private int keyIndex;
    /**
     * Small one-item dialog shown after the cheat sequence; paintOverlay draws it only in frame 0.
     */
    private MenuList dialog;
    /**
     * Result of menuState.isNavigable(2), taken when slot 3 loads; it answers condition 59 and
     * gates menuState.buildScreens.
     */
    private boolean continueEnabled;
    /**
     * True when the cursor cell's stored weight is above 2; it hides action 0 on screen 24.
     */
    private boolean threeStars;
    /**
     * Set by onFrameChange 35; after that, key codes 49, 51 and 53 in frame 47 go straight to
     * Keypad.press.
     */
    private boolean extraUnlocked;
    /**
     * Stored as byte 3 of the settings record; on screen 0 it decides whether action 1 or action 7
     * is offered.
     */
    private boolean soundEnabled;
    /**
     * Text id for each row label; rows 0 to 5 have ids, and the slot menus use at most 6 rows.
     */
    private static int[] messageIds = { 122, 123, 124, 125, 126, 127, -1, -1, -1 };
    /**
     * Set once by command type 53; drawProgressBar then draws its own bar.
     */
    private boolean endingShown;

    {
        // The initializer runs before the constructor body, so these values are in place before
        // any property or record is read.
        timeout = 3000;
        useAltLabel = false;
        lastAudioKey = -1;
        endingShown = false;
    }

    /**
     * Sets up fonts and device flags, loads or creates both slot boards, applies the saved
     * settings and initialises level data.
     */
    public GameScreen(RollRush main, BitmapFont primary, BitmapFont secondary, BitmapFont tertiary) {
        setFonts(primary, secondary, tertiary);
        // A missing property leaves hasLinks false, which hides link actions 1 and 7 on screen 0.
        hasLinks = Device.getProperty(5) != null;
        hasExtraText = Device.getProperty(23) != null;
        menuState = Device.getMenu();
        // layout is 4 exactly when the menu state has a link, so useAltLabel simply copies
        // hasLink.
        int layout = menuState.hasLink ? 4 : 2;
        useAltLabel = layout == 4;
        try {
            // A small monospace system font for info forms; if the constructor throws, infoFont
            // stays null.
            infoFont = new BitmapFont(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
        }
        // frameCount selects the board that PlayerStats.resetBuffer, reset and saveSlot work on. It is
        // switched to each slot in turn here and restored after the loop.
        int savedFrame = frameCount;
        // Each slot gets a board with its own fixed dimensions before any saved state is read into
        // it.
        boards[0] = new BoardState(10, 6);
        boards[1] = new BoardState(5, 5);
        for (int i = 0; i < 2; i++) {
            // A missing record means this slot has never been saved; a fresh board is then built
            // and written at once.
            byte[] data = Device.loadRecord("gamedata" + i);
            if (data != null) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    // Skips the leading byte that saveSlot writes before the board data.
                    dis.read();
                    // An IOException in the middle of the read leaves the board with whatever was
                    // read before it.
                    boards[i].readState(dis);
                } catch (IOException ex) {
                }
            } else {
                // Points frameCount at the slot being created so the three calls that follow all
                // work on that slot.
                frameCount = i;
                PlayerStats.resetBuffer();
                boards[frameCount].reset();
                saveSlot(frameCount);
            }
        }
        frameCount = savedFrame;
        lastAudioKey = -1;
        // The settings record has 4 bytes; byte 1 is the difficulty setting and byte 3 is the
        // soundEnabled flag, matching saveSettings.
        byte[] settings = Device.loadRecord("settings");
        if (settings != null) {
            byte mode = settings[1];
            // The same byte sets both mode and level, as setDifficulty and onFrameChange
            // 16/17/37/38 also do.
            Device.setMode(mode);
            Device.setLevel(mode);
            soundEnabled = (settings[3] == 1);
        }
        // Level data is initialised only after both boards and the settings are loaded.
        LevelData.init();
    }

    /**
     * Marks the screen as freshly activated and forgets the last audio key, so the next
     * handleCommand posts its key again.
     */
    @Override
	public final void activate() {
        keyPending = true;
        lastAudioKey = -1;
    }

    /**
     * Advances the logic of frame by dt milliseconds. Returns 0 when the call is swallowed, -1 to
     * stay, -2 or -3 to move on, 10 from the game frame, or any non-zero value a sub-screen or the
     * game loop reports.
     */
    @Override
	public final int handleKey(int frame, int dt) {
        // Consumes one call requested by ignoreNextKey without advancing anything.
        if (suppressKey) {
            suppressKey = false;
            return 0;
        }
        if (keyPending) {
            keyPending = false;
            // The first tick back in frame 47 after activation either requests quit (netState 2)
            // or returns 10; no game logic runs on that tick.
            if (frame == 47) {
                if (GameLoop.netState == 2) {
                    GameCore.quitRequested = true;
                    return -1;
                }
                return 10;
            }
            // For other frames, activation only resets audio tracking and re-shows the stored
            // overlay, and the tick then proceeds normally.
            lastAudioKey = -1;
            overlayShown = true;
        }
        switch (frame) {
        // Frame 39 never decrements timeout; it leaves when the splash finishes or when a back key
        // has set timeout to 0.
        case 39:
            splash.advance(dt);
            if (!splash.isFinished() && timeout != 0) {
                break;
            }
            return -2;
        case 40:
            // For example, with timeout 5000 and dt 50, 100 ticks bring it to exactly 0 and the
            // 101st tick makes it -50, which returns -2.
            timeout = timeout - dt;
            if (timeout < 0) {
                return -2;
            }
            break;
        case 41:
        case 42:
        case 43:
        case 48:
        case 51:
        {
            // Frames 41, 42, 43, 48 and 51 show the ad and link pages held in AdController.
            Launcher.busy = true;
            int outcome = 0;
            // The running total drives the arrow bounce in paint.
            AdController.elapsed += dt;
            int status;
            // With no links there is nothing to show, so status 2 ends the screen on this tick.
            if (AdController.links.length == 0) {
                status = 2;
            } else {
                MenuList panel = null;
                // timer selects the panel: 0 or more is a page index, -1 is the cancel panel and
                // -2 is the ok panel; any other value leaves panel null.
                if (AdController.timer >= 0) {
                    panel = AdController.menuItems[AdController.timer];
                } else if (AdController.timer == -1) {
                    panel = AdController.cancelMenu;
                } else if (AdController.timer == -2) {
                    panel = AdController.okMenu;
                }
                // A panel is only updated once it is the active panel; when timer points
                // elsewhere, the else branch switches and resets the panel, and updates start on
                // the next tick.
                if (AdController.activePanel != null && AdController.activePanel == panel) {
                    int[] event = AdController.activePanel.update(dt);
                    if (event != null) {
                        // A negative lastIndex means the cancel or ok panel is showing: any event
                        // on the ok panel returns to the saved page, while an event on the cancel
                        // panel ends with outcome 2.
                        if (AdController.lastIndex < 0) {
                            if (AdController.lastIndex == -2) {
                                AdController.timer = AdController.previousIndex;
                            } else {
                                outcome = 2;
                            }
                        } else if (event[1] == AdController.confirmKey) {
                            // A page whose link is "nolink" shows the ok panel and remembers the
                            // page, so the ok panel can return to it.
                            if ((AdController.currentLink = AdController.links[AdController.lastIndex]).equals("nolink")) {
                                AdController.previousIndex = AdController.lastIndex;
                                AdController.timer = -2;
                            } else {
                                // A link that opens ends the screen with outcome 1; a failure
                                // switches to the cancel panel instead.
                                boolean opened = AdController.openLink(AdController.currentLink);
                                if (opened) {
                                    outcome = 1;
                                } else {
                                    AdController.timer = -1;
                                }
                            }
                        } else {
                            outcome = 2;
                        }
                    }
                } else {
                    AdController.lastIndex = AdController.timer;
                    AdController.activePanel = panel;
                    panel.reset();
                }
                if (outcome != 0) {
                    // leaving the ad screen: release everything it holds
                    AdController.lastIndex = 0;
                    AdController.timer = 0;
                    Device.repaint();
                    AdController.activePanel = null;
                    AdController.menuItems = null;
                    AdController.cancelMenu = null;
                    AdController.okMenu = null;
                    AdController.leftIcon = null;
                    AdController.rightIcon = null;
                }
                status = outcome;
            }
            // Outcome 1 (a link opened) also sets skipNext. Any non-zero status leaves with -3; 0
            // keeps the pages showing.
            if (status != 0) {
                skipNext = status == 1;
                return -3;
            }
        }
        break;
        case 44:
        case 45:
        case 46:
        case 49:
        case 50:
        {
            // Frames 44, 45, 46, 49 and 50 run the menu state; a non-zero result ends them, and
            // result 4 makes later labels use the alternate text.
            int result = menuState.step(dt);
            if (result != 0) {
                useAltLabel = result == 4;
                if (frame == 46) {
                    return -3;
                }
                return -2;
            }
        }
        break;
        case 47:
        {
            // Game loop result 1 maps to 10, 2 maps to -2, and any other non-zero value is
            // returned unchanged.
            int result = gameLoop.handleKey(dt);
            if (result == 1) {
                return 10;
            } else if (result == 2) {
                if (cheatActivated) {
                    Keypad.pending = -1;
                }
                return -2;
            }
            else if (result != 0) {
                return result;
            }
        }
        break;
        case 52:
        case 65538:
        case 65540:
        {
            // In frame 52 the game loop keeps running under the gameplay screen; frames 65538 and
            // 65540 show that screen alone.
            if (frame == 52) {
                gameLoop.handleKey(dt);
            }
            int result = subScreens[1].handleKey(dt);
            if (result != 0) {
                // A sub-screen result of -3 means save the current slot and stay, so it falls
                // through to the dialog countdown and returns -1.
                if (result == -3) {
                    saveSlot(frameCount);
                    break;
                }
                return result;
            }
        }
        break;
        case 53:
        {
            // Frame 53 returns before the dialog countdown: -2 when the core reports 2, and -1
            // otherwise.
            int result = GameCore.handleKey(dt);
            if (result == 2) {
                return -2;
            }
            return -1;
        }
        case 54:
        case 65536:
        case 65537:
        case 65539:
        {
            // Same handling as the gameplay case, but for the hub screen at index 0.
            int result = subScreens[0].handleKey(dt);
            if (result != 0) {
                if (result == -3) {
                    saveSlot(frameCount);
                    break;
                }
                return result;
            }
        }
        break;
        default:
            break;
        }
        // The cheat dialog is cleared once its timer runs out; for example, 2000 ms at dt 40
        // clears it on the 50th tick that gets here.
        if (dialogTimer > 0) {
            dialogTimer -= dt;
            if (dialogTimer <= 0 && dialog != null) {
                dialog.clearAll();
                dialog = null;
            }
        }
        return -1;
    }

    /**
     * Draws the frame with one switch on the frame id. Each branch needs the objects that onLoad
     * made for that frame; any exception is printed and that frame's drawing is skipped.
     */
    @Override
	public final void paint(int frame, Graphics g) {
        try {
            switch (frame) {
            case 39:
                // 16777215 is 0xFFFFFF, so the splash sits on a white screen.
                g.setColor(16777215);
                g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                splash.paint(g, Device.getWidth() >> 1, Device.getHeight() >> 1);
                return;
            case 40:
            {
                g.setColor(16777215);
                g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                // The wrapped lines form a block centred vertically, with lines lineHeight + 1
                // apart; with height 208, 4 lines and lineHeight 12, the top is (208 - 48) / 2 =
                // 80 and the lines start at 80, 93, 106 and 119.
                int lineHeight = primaryFont.getLineHeight();
                for (int j = 0; j < introLines.length; ++j) {
                    primaryFont.drawString(g, introLines[j], Device.getWidth() >> 1,
                            ((Device.getHeight() - introLines.length * lineHeight >> 1) + j * (lineHeight + 1)), Graphics.HCENTER | Graphics.TOP);
                }
                return;
            }
            case 41:
            case 42:
            case 43:
            case 48:
            case 51:
            {
                // Gradient background shared by all the ad frames and by the progress bar after
                // the ending.
                ScrollMenu.fillGradient(g, 0, 0, Device.getWidth(), Device.getHeight(), 1263616, 667136, 3);
                // The cancel and ok panels are drawn at the origin with no arrows.
                if (AdController.lastIndex < 0) {
                    if (AdController.lastIndex == -1) {
                        AdController.cancelMenu.paintAt(g, 0, 0);
                    }
                    if (AdController.lastIndex == -2) {
                        AdController.okMenu.paintAt(g, 0, 0);
                    }
                    return;
                }
                if (AdController.activePanel != null) {
                    int offset = 0;
                    // With more than one page, the panel is shifted right by the arrow width plus
                    // 5 pixels to leave room for the left arrow.
                    if (AdController.pageCount > 1) {
                        offset = AdController.rightIcon.getWidth() + 5;
                    }
                    AdController.activePanel.paintAt(g, offset, 0);
                    if (AdController.lastIndex > -1 && AdController.pageCount > 1) {
                        // arrows bounce sideways over time
                        int shift = AdController.elapsed / 120 % 5;
                        g.drawImage(AdController.leftIcon, 5 - shift, Device.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                        g.drawImage(AdController.rightIcon, Device.getWidth() - 5 + shift, Device.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
                    }
                }
                return;
            }
            case 44:
            case 45:
            case 46:
            case 49:
            case 50:
                // Menu frames clear to white, and draw the current menu screen only when the menu
                // state has a link.
                clearScreen(g);
                if (menuState.hasLink && menuState.current != null) {
                    menuState.current.paintAt(g, 0, 0);
                }
                return;
            case 47:
                GameLoop.paint(g);
                return;
            // Frame 52 draws the game under the gameplay screen, mirroring handleKey.
            case 52:
            case 65538:
            case 65540:
                if (frame == 52) {
                    GameLoop.paint(g);
                }
                subScreens[1].paint(g);
                break;
            case 53:
                GameCore.paint(g);
                return;
            // Hub frames 54 to 57 draw only the hub screen.
            case 54:
            case 55:
            case 56:
            case 57:
                subScreens[0].paint(g);
                return;
            // Frame 65539 draws the game with the hub screen over it.
            case 65539:
                GameLoop.paint(g);
                subScreens[0].paint(g);
                return;
            default:
                break;
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Called when a form is entered with command code and state type. It first sets up the form
     * for that type, then picks the audio key, and finally records the form and type as
     * currentForm and state.
     */
    @Override
	public final void handleCommand(int code, int type, MenuList form) {
        switch (type) {
        case 0:
            // The cast requires forms of type 0 to be ScrollMenu instances.
            Device.fireEvent(65551);
            ((ScrollMenu) form).relayout(form.width, form.height);
            break;
        case 13:
            activeOverlay = null;
            break;
        case 19:
        case 65536:
        {
            // Slot row labels: there are 5 rows until row 5 is done, then 6. A row that is done
            // gets its plain label and flag 0; any other row gets text 28 added in parentheses and
            // flag 1.
            MenuList menu = form;
            new AnimatedSprite(ImageLoader.loadSequences(new int[] { -1, -1, -1 }, true), false);
            if (!boards[frameCount].rowDone[5]) {
                menu.itemCount = 5;
            } else {
                menu.itemCount = 6;
            }
            for (int i = 0; i < menu.itemCount; ++i) {
                if (boards[frameCount].rowDone[i]) {
                    menu.setTextItem(i, 0,
                            Device.getText(messageIds[i]),
                            menu.getItemValue(i));
                    menu.setItemEnabled(i, 0);
                } else {
                    menu.setTextItem(i, 0,
                            Device.getText(messageIds[i]) + " ("
                                    + Device.getText(28) + ")",
                            menu.getItemValue(i));
                    menu.setItemEnabled(i, 1);
                }
            }
            menu.relayout(Device.getWidth(), Device.getHeight());
            form.setTitle(Device.getText(82).toUpperCase(), null, 3);
            form.relayout(Device.getWidth(), Device.getHeight());
            // Reopening the list puts the selection back on the board's saved row.
            form.selectItem(boards[frameCount].cursorRow);
            break;
        }
        case 20:
        case 65537:
            // Same labelling as type 19, but the form's existing item count is kept.
            populateSlots(form);
            form.setTitle(Device.getText(82).toUpperCase(), null, 3);
            form.relayout(Device.getWidth(), Device.getHeight());
            form.selectItem(boards[frameCount].cursorRow);
            break;
        case 21:
            // Only command 70 (and 73 for type 22) moves the column cursor by the rule in
            // populateLevels.
            populateLevels(form, code == 70);
            break;
        case 22:
            populateLevels(form, code == 73);
            break;
        case 24:
            GameCore.finish();
            break;
        case 29:
        case 31:
        {
            form.setTextItem(0, 1, Device.getText(-1), -1);
            form.setStyle(4);
            // Centres a dialog with 6-pixel side margins in the area above the soft keys; with
            // width 176, height 208, soft keys 20 and a preferred height of 60, it is 164 wide at
            // y = (208 - 20 - 60) / 2 = 64.
            int width = Device.getWidth() - 12;
            // The first placement gives the form its width so getPreferredHeight can measure
            // wrapped text.
            form.setPosition(6, 0, width, Device.getHeight());
            int recommendedHeight = form.getPreferredHeight(width, Device.getHeight() - Device.getSoftKeyHeight());
            form.setPosition(6, (Device.getHeight() - Device.getSoftKeyHeight()
                    - recommendedHeight) / 2, width, recommendedHeight);
            break;
        }
        case 30:
        case 32:
        {
            // The message text follows netState: 120 when it is 0, and 121 otherwise.
            if (GameLoop.netState == 0) {
                ((ScrollMenu) form).setItem(0, 1,
                        Device.getText(120), null, -1);
            } else {
                ((ScrollMenu) form).setItem(0, 1,
                        Device.getText(121), null, -1);
            }
            int width = Device.getWidth() - 12;
            form.setPosition(6, 0, width, Device.getHeight());
            int recommendedHeight = ((ScrollMenu) form).getPreferredHeight(width,
                    Device.getHeight() - Device.getSoftKeyHeight());
            int top = (Device.getHeight() - Device.getSoftKeyHeight() - recommendedHeight) / 2;
            ((ScrollMenu) form).setPosition(6, top, width, recommendedHeight);
            break;
        }
        case 39:
            // Entering the splash state initialises the whole game loop first.
            GameLoop.initAll();
            break;
        case 40:
            // The intro screen stays for 5000 ms unless a back key ends it.
            timeout = 5000;
            break;
        case 47:
            // Every command except 10 forces a redraw before the core handles it.
            if (code != 10) {
                FrameCounter.redraw = true;
            }
            GameCore.onEvent(code, type);
            break;
        // The casts require subScreens[1] to be a GameplayScreen here.
        case 52:
            ((GameplayScreen) subScreens[1]).clear();
            ((GameplayScreen) subScreens[1]).refresh();
            break;
        case 53:
            // Once set, endingShown makes drawProgressBar draw its own bar instead of the
            // default progress display.
            endingShown = true;
            // fall through
        case 65539:
            FrameCounter.redraw = true;
            GameCore.onEvent(code, type);
            break;
        case 54:
            // Refreshes the hub screen when it is entered.
            subScreens[0].refresh();
            break;
        case 62:
            activeOverlay = null;
            break;
        case 70:
        case 71:
        case 73:
        case 74:
            // currentForm still holds the previous form at this point, since it is only replaced
            // at the end, so the form being left becomes the overlay; it must be a ScrollMenu.
            Display.refresh();
            activeOverlay = (ScrollMenu) currentForm;
            overlayShown = true;
            break;
        default:
            break;
        }
        // Each listed type maps to audio key 65556; type 23 and any type not listed keep -1, which
        // releases audio. A key equal to lastAudioKey is not posted again.
        if (!skipNext) {
            int key = -1;
            switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 24:
            case 25:
            case 27:
            case 34:
            case 40:
            case 52:
            case 53:
            case 54:
            case 65536:
            case 65537:
            case 65538:
            case 65540:
                key = 65556;
                break;
            case 23:
                key = -1;
                break;
            case 47:
            case 65539:
                key = 65556;
                break;
            case 62:
            case 66:
            case 75:
                // These states keep the current audio and lastAudioKey untouched.
                currentForm = form;
                state = type;
                needsRedraw = true;
                return;
            default:
                break;
            }
            // For example, two type 19 commands in a row post 65556 once, because the second sees
            // lastAudioKey already at 65556.
            if (key == -1) {
                Device.releaseAudio();
            } else if (key != lastAudioKey) {
                Device.post(key, -1);
            }
            lastAudioKey = key;
        } else {
            // skipNext affects only one handleCommand call.
            skipNext = false;
        }
        // These are the fields that onFrameChange and paintOverlay read for the form just entered.
        currentForm = form;
        state = type;
        needsRedraw = true;
    }

    /**
     * Handles a key event in frame. back is true for a press (event 0) mapping to the KEY_NUM5
     * action, or for event 3 when the action type is 0.
     */
    @Override
	public final void handlePointer(int frame, int keyCode, int eventType) {
        int action = Device.getKeyAction(keyCode);
        boolean back = (eventType == 0 && action == Canvas.KEY_NUM5) || (eventType == 3 && Device.getActionType(keyCode) == 0);
        switch (frame) {
        case 0:
            // The sequence is only tracked in frame 0, on press events, when device property 16
            // exists.
            if (eventType == 0 && Device.getProperty(16) != null) {
                if (keyHistory == null) {
                    keyHistory = new int[cheatCode.length];
                }
                // The newest action is written at keyIndex modulo the buffer length; the check
                // then reads the next six positions, wrapping round, which runs from the oldest
                // action to the newest. For example, at keyIndex 5 it writes slot 5 and compares
                // slots 0 to 5 in order.
                keyHistory[keyIndex % cheatCode.length] = action;
                boolean miss = false;
                for (int i = 0; i < cheatCode.length && !miss; ++i) {
                    if (keyHistory[(keyIndex + i + 1) % cheatCode.length] != cheatCode[i]) {
                        miss = true;
                    }
                }
                // On a full match, cheat mode is turned on, the game loop is shut down, and a
                // confirmation dialog is shown for 2000 ms.
                if (!miss) {
                    cheatActivated = true;
                    GameLoop.shutdown();
                    // The dialog is three quarters of the width and height, less the soft-key
                    // height; with 176 by 208 and soft keys 20, that gives width 132 at x 22 and
                    // height 136 at y 36.
                    int x1 = Device.getWidth() - (Device.getWidth() >> 2);
                    int y1 = Device.getHeight() - (Device.getHeight() >> 2)
                            - Device.getSoftKeyHeight();
                    int x2 = Device.getWidth() - x1 >> 1;
                    int y2 = Device.getHeight() - y1 >> 1;
                    dialogTimer = 2000;
                    dialog = new MenuList();
                    dialog.initItems(1, 1, 3);
                    dialog.setItem(0, 1, Device
                            .getText(29), null, -1);
                    dialog.setSoftKey(1, 0);
                    dialog.setStyle(4);
                    dialog.setPosition(x2, y2, x1, y1);
                }
                ++keyIndex;
                return;
            }
            break;
        // Frame 7 ignores all keys.
        case 7:
            return;
        case 8:
        case 44:
        case 45:
        case 46:
        case 49:
        case 50:
            // Menu keys go to the current menu screen only while there is a link and the menu
            // state has not finished.
            if (menuState.hasLink && !menuState.finished) {
                if (menuState.current != null) {
                    menuState.current.onKey(keyCode, eventType);
                }
                return;
            }
            return;
        case 39:
        case 40:
            // A back key zeroes the countdown, which ends both the splash (39) and the intro (40)
            // on the next tick.
            if (back) {
                timeout = 0;
                return;
            }
            break;
        case 41:
        case 42:
        case 43:
        case 48:
        case 51:
            // Left and right cycle through the pages with wraparound; for example, with 3 pages,
            // left from page 0 goes to 2. handleKey switches to the new panel on its next tick.
            if (AdController.activePanel != null) {
                if (AdController.menuItems != null) {
                    int pressed = 0;
                    if (eventType == 0) {
                        pressed = Device.getKeyAction(keyCode);
                    }
                    if (AdController.lastIndex >= 0) {
                        if (pressed == Canvas.KEY_NUM4) {
                            if (--AdController.timer < 0) {
                                AdController.timer = AdController.menuItems.length - 1;
                            }
                        } else if (pressed == Canvas.KEY_NUM6 && ++AdController.timer > AdController.menuItems.length - 1) {
                            AdController.timer = 0;
                        }
                    }
                }
                AdController.activePanel.onKey(keyCode, eventType);
            }
            return;
        case 47:
            // The game loop always sees the action first; the keypad shortcuts follow it.
            gameLoop.onAction(keyCode, eventType);
            // After extraUnlocked is set in onFrameChange 35, these three actions go straight to the
            // keypad and skip the rest of the handling.
            if (extraUnlocked) {
                if (keyCode == 49) {
                    Keypad.press(49);
                    return;
                }
                if (keyCode == 51) {
                    Keypad.press(51);
                    return;
                }
                if (keyCode == 53) {
                    Keypad.press(53);
                    return;
                }
            }
            break;
        case 52:
        case 65538:
        case 65540:
            // Gameplay keys go to subScreens[1] only after onLoad slot 2 has created it.
            if (subScreens != null && subScreens[1] != null) {
                subScreens[1].onEvent(keyCode, eventType);
            }
            break;
        case 53:
        case 55:
        case 56:
        case 57:
            // Core frames 53, 55, 56 and 57 pass every key to GameCore.
            GameCore.applyKey(keyCode, eventType);
            return;
        case 54:
        case 65539:
            // Hub keys go to subScreens[0] when it exists.
            if (subScreens != null && subScreens[0] != null) {
                subScreens[0].onEvent(keyCode, eventType);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Answers the yes/no question with id frame for the menu flow, using net and link state, the
     * current board and the menu state; unlisted ids give false.
     */
    @Override
	public final boolean checkCondition(int frame) {
        switch (frame) {
        case 60:
            return true;
        case 65:
            if (GameLoop.netState == 2) {
                return true;
            }
            return false;
        case 65543:
            if (GameLoop.netState == 1) {
                return true;
            }
            return false;
        case 68:
            return true;
        case 65545:
            if (GameLoop.linkStatus == 1) {
                return true;
            }
            return false;
        case 78:
        case 72:
        case 69:
        case 58:
        case 61:
        {
            return false;
        }
        case 59:
            return continueEnabled;
        case 76:
        case 64:
        {
            boolean result;
            // started is read only once: when it is true, it is cleared and the slot is saved
            // before true is returned.
            if (result = boards[frameCount].started) {
                boards[frameCount].started = false;
                saveSlot(frameCount);
            }
            return result;
        }
        case 67:
            return boards[frameCount].stepped;
        case 77:
            // True only while slot 1 is the current board.
            if (frameCount == 1) {
                return true;
            }
            return false;
        case 62:
            return menuState.isNavigable(3);
        case 63:
            return menuState.isNavigable(5);
        case 70:
        case 73:
            // True when the row under the cursor is not yet done.
            if (!boards[frameCount].rowDone[boards[frameCount].cursorRow]) {
                return true;
            }
            return false;
        case 75:
            return GameLoop.paused;
        case 74:
        case 71:
            // Reports whether the cell under the cursor is filled.
            return boards[frameCount].cellFilled[boards[frameCount].cursorRow]
                    [boards[frameCount].cursorCol];
        case 66:
            return GameLoop.exitRequested;
        default:
            return false;
        }
    }

    /**
     * Draws a menu frame: the background unless the form is wide, the game or the stored overlay
     * behind it, the menu itself, and the cheat dialog in frame 0.
     */
    @Override
	public final void paintOverlay(int frame,
            Graphics g, ScrollMenu menu) {
        if (!isWideForm(menu)) {
            clearScreen(g);
            // Frames 7 and 8 also fill a colour band the height of the soft keys at the bottom of
            // the screen.
            if (frame == 8 || frame == 7) {
                g.setColor(9486550);
                g.fillRect(0, Device.getHeight()
                        - Device.getSoftKeyHeight(), Device.getWidth(), Device
                        .getSoftKeyHeight());
            }
        }
        // In these game-related states the game is drawn behind the menu; otherwise the stored
        // overlay is drawn when it is shown.
        if ((state == 10 || state == 11 || state == 23
                || state == 33 || state == 24 || state == 35 || state == 36)
                && needsRedraw) {
            GameLoop.paint(g);
        } else if (activeOverlay != null && overlayShown) {
            activeOverlay.paint(g);
        }
        // The menu is always drawn after whatever is behind it.
        menu.paint(g);
        if (frame == 0 && dialog != null) {
            dialog.paint(g);
        }
    }

    /**
     * Applies the effect of menu selection id to the current board or to global game state. It
     * reads currentForm, so it relies on handleCommand having stored the form the selection came
     * from.
     */
    @Override
	public final void onFrameChange(int id) {
        switch (id) {
        case -284:
            // The selected index modulo the board height gives the row; for example, with height
            // 6, index 8 selects row 2.
            boards[frameCount].cursorRow = currentForm.getSelectedIndex()
                    % boards[frameCount].height;
            return;
        case -283:
            boards[frameCount].cursorRow = currentForm.getSelectedIndex()
                    % boards[frameCount].height;
            return;
        case -281:
            subScreens[1].refresh();
            return;
        case -277:
            return;
        case -276:
            // Each of the 40 input fields must hold a decimal integer, because Integer.parseInt
            // throws on any other text.
            for (int i = 0; i < 40; ++i) {
                Effects.values[i] = Integer.parseInt(currentForm.getInputText(i));
            }
            break;
        case -275:
        case -274:
        case -273:
        case -272:
        case -271:
        case -270:
        case -269:
        case -268:
        case -267:
            return;
        case -266:
        {
            BoardState board = boards[frameCount];
            // Marks every column of the cursor row as filled.
            for (int col = 0; col < board.width; ++col) {
                board.cellFilled[board.cursorRow][col] = true;
            }
        }
        break;
        case -265:
            LevelData.reset();
            return;
        case -261:
            // Recomputes whether the cursor cell already holds more than 2 stars.
            threeStars = boards[frameCount].cellWeights[boards[frameCount].cursorRow]
                    [boards[frameCount].cursorCol] > 2;
            return;
        case -260:
            return;
        case 3:
            return;
        case 4:
            soundEnabled = true;
            break;
        case 5:
            // Slot 0 always runs with netState 0 and no link status.
            frameCount = 0;
            // Selecting slot 0 resets the link and net state before the game loop is reset.
            GameLoop.linkStatus = -1;
            GameLoop.netState = 0;
            gameLoop.reset();
            // Puts the row cursor on row 0 when the board is complete, and on the target row
            // otherwise.
            populate();
            return;
        case 6:
        case 41:
        case 45:
            Launcher.instance.fetchRequested = true;
            return;
        case 7:
            GameLoop.linkStatus = -1;
            // For slot 1, the selected list index becomes netState.
            frameCount = 1;
            GameLoop.netState = currentForm.getSelectedIndex();
            gameLoop.reset();
            populate();
            return;
        case 8:
            boards[frameCount].cursorRow = currentForm.getSelectedIndex()
                    % boards[frameCount].height;
            return;
        case 9:
            // Stores the chosen column and refreshes threeStars for the new cell.
            boards[frameCount].cursorCol = currentForm.getSelectedIndex();
            threeStars = boards[frameCount].cellWeights[boards[frameCount].cursorRow]
                    [boards[frameCount].cursorCol] > 2;
            return;
        case 12:
        case 14:
        {
            // End of a round: play time is always added. Unless the player exited, the cursor cell
            // is marked, its cost count goes up, and its best score and star rating are updated.
            boards[frameCount].timer += PlayerStats.playTime;
            if (!GameLoop.exitRequested) {
                if (!cheatActivated && !boards[frameCount].cellMarked
                        [boards[frameCount].cursorRow]
                        [boards[frameCount].cursorCol]) {
                    boards[frameCount].cellMarked[boards[frameCount].cursorRow]
                            [boards[frameCount].cursorCol] = true;
                }
                boards[frameCount].cellCosts[boards[frameCount].cursorRow]
                        [boards[frameCount].cursorCol]++;
                // Slot 0 reads its goals from the easy table and slot 1 from the hard table, both
                // indexed by cursor row and column.
                int scoreGoal = frameCount == 0 ? LevelData.easyGoals
                        [boards[frameCount].cursorRow]
                        [boards[frameCount].cursorCol]
                        : LevelData.hardGoals[boards[frameCount].cursorRow]
                                [boards[frameCount].cursorCol];
                int score = PlayerStats.getScore();
                GameplayScreen.stars = 0;
                // Stars follow the fraction of the goal reached, in steps of 20 percent; with goal
                // 1000, a score of 650 gives 3 stars and a score of 150 gives 0.
                if (score >= scoreGoal) {
                    GameplayScreen.stars = 5;
                } else if (score >= scoreGoal * 0.8f) {
                    GameplayScreen.stars = 4;
                } else if (score >= scoreGoal * 0.6f) {
                    GameplayScreen.stars = 3;
                } else if (score >= scoreGoal * 0.4f) {
                    GameplayScreen.stars = 2;
                } else if (score >= scoreGoal * 0.2f) {
                    GameplayScreen.stars = 1;
                }
                // cellIds keeps the best score for the cell; GameplayScreen.score shows that best
                // score after any update.
                GameplayScreen.score = boards[frameCount].cellIds
                        [boards[frameCount].cursorRow]
                        [boards[frameCount].cursorCol];
                if (score > GameplayScreen.score) {
                    boards[frameCount].cellIds[boards[frameCount].cursorRow]
                            [boards[frameCount].cursorCol] = score;
                    GameplayScreen.score = score;
                }
                // The stored weight only grows, so a weaker replay never lowers a cell's star
                // count.
                if (GameplayScreen.stars
                        > boards[frameCount].cellWeights
                                [boards[frameCount].cursorRow]
                                [boards[frameCount].cursorCol]) {
                    boards[frameCount].cellWeights[boards[frameCount].cursorRow]
                            [boards[frameCount].cursorCol] = GameplayScreen.stars;
                }
                GameplayScreen.maxScore = score;
                GameplayScreen.cellIndex = GameCore.cellIndex;
                GameplayScreen.finished = false;
                // 3 or more stars pauses the loop and advances the board; fewer stars clears
                // stepped, so condition 67 reports false.
                if (boards[frameCount].cellWeights[boards[frameCount].cursorRow]
                        [boards[frameCount].cursorCol] >= 3) {
                    GameLoop.paused = true;
                    boards[frameCount].advance();
                } else {
                    GameLoop.paused = false;
                    boards[frameCount].stepped = false;
                }
                // The bonuses are moved into the board and then zeroed, so each collected bonus is
                // counted only once.
                boards[frameCount].score += Effects.scoreBonus;
                boards[frameCount].multiplier += Effects.multiplierBonus;
                boards[frameCount].level += Effects.levelBonus;
                boards[frameCount].penalty += Effects.penaltyBonus;
                boards[frameCount].combo += Effects.comboBonus;
                Effects.scoreBonus = 0;
                Effects.multiplierBonus = 0;
                Effects.levelBonus = 0;
                Effects.penaltyBonus = 0;
                Effects.comboBonus = 0;
                PlayerStats.update();
            } else {
                GameplayScreen.finished = false;
            }
            // These totals are added even when the player exited, and the slot is saved in both
            // cases.
            boards[frameCount].lives += PlayerStats.comboScore;
            boards[frameCount].savedCounter += PlayerStats.segmentsPassed;
            saveSlot(frameCount);
            return;
        }
        case 15:
        case 18:
        case 19:
        case 39:
        case 40:
            gameLoop.clear();
            return;
        case 16:
        case 17:
        case 37:
        case 38:
        {
            // The difficulty item is at index 1 for id 38 and index 2 otherwise; its selected
            // value becomes both mode and level, is posted, and is saved.
            int difficulty = id == 38 ? 1 : 2;
            Device.setMode(difficulty = currentForm.getItemValueIndex(difficulty));
            Device.setLevel(difficulty);
            Device.post(65557, 1);
            saveSettings();
            return;
        }
        case 20:
        case 28:
            PlayerStats.update();
            // Statistics are updated before the core advances, and the slot is saved afterwards.
            GameCore.advance();
            saveSlot(frameCount);
            return;
        case 21:
        {
            // Moves to the next cell and turns its flat index into a row and column; with width 6
            // and height 10, index 14 gives row 2 and column 2.
            GameCore.nextCell();
            if (subScreens[1] != null) {
                ((GameplayScreen) subScreens[1]).restart();
            }
            BoardState board = boards[frameCount];
            int flatIndex = GameCore.cellIndex;
            int row = flatIndex / board.width % board.height;
            board.cursorRow = row;
            board.cursorCol = flatIndex - row * board.width;
            FrameCounter.redraw = true;
            // Clearing needsRedraw stops paintOverlay drawing the game behind the menu until the
            // next handleCommand.
            needsRedraw = false;
            return;
        }
        case 24:
            GameCore.running = false;
            return;
        case 25:
            GameCore.advance();
            saveSlot(frameCount);
            return;
        case 27:
        {
            // Same as id 21.
            GameCore.nextCell();
            if (subScreens[1] != null) {
                ((GameplayScreen) subScreens[1]).restart();
            }
            BoardState board = boards[frameCount];
            int flatIndex = GameCore.cellIndex;
            int row = flatIndex / board.width % board.height;
            board.cursorRow = row;
            board.cursorCol = flatIndex - row * board.width;
            FrameCounter.redraw = true;
            needsRedraw = false;
            return;
        }
        case 29:
            // Moves the cursor to the board's target cell.
            boards[frameCount].cursorRow = boards[frameCount].targetRow;
            boards[frameCount].cursorCol = boards[frameCount].targetCol;
            return;
        case 30:
            if (boards[frameCount].stepped) {
                // Only after a step is the cursor synced to the core's current cell.
                boards[frameCount].cursorRow = GameCore.cellIndex
                        / boards[frameCount].width % boards[frameCount].height;
                boards[frameCount].cursorCol = GameCore.cellCol;
                return;
            }
            break;
        case 31:
            GameCore.retry();
            return;
        case 32:
            boards[frameCount].cursorRow = currentForm.getSelectedIndex()
                    % boards[frameCount].height;
            return;
        case 33:
            boards[frameCount].cursorCol = currentForm.getSelectedIndex();
            threeStars = boards[frameCount].cellWeights[boards[frameCount].cursorRow]
                    [boards[frameCount].cursorCol] > 2;
            return;
        case 35:
        {
            // Option 0 set to 1 fills every cell and row, so moveCount becomes width times height
            // (25 on a 5 by 5 board), and the target moves to the last cell.
            if (currentForm.getItemValueIndex(0) == 1) {
                BoardState board = boards[frameCount];
                board.moveCount = 0;
                for (int j = 0; j < board.height; ++j) {
                    board.rowDone[j] = true;
                    for (int k = 0; k < board.width; ++k) {
                        board.cellFilled[j][k] = true;
                        ++board.moveCount;
                    }
                }
                board.targetRow = board.height - 1;
                board.targetCol = board.width - 1;
            }
            if (currentForm.getItemValueIndex(1) == 1) {
                extraUnlocked = true;
            }
            // Sets the bits 2 and 4 in lastValue when option 1 is set.
            if (currentForm.getItemValueIndex(1) == 1) {
                BoardState board = boards[frameCount];
                board.lastValue |= 2;
                board.lastValue |= 4;
            }
            // Ceiling and floor come from columns 4 and 5 of the current track's table row, scaled
            // by 1024; a table value of 3 gives 3072.
            PlayerStats.session.ceiling
                    = LevelData.table[PlayerStats.session.trackIndex][4] << 10;
            PlayerStats.session.floor
                    = LevelData.table[PlayerStats.session.trackIndex][5] << 10;
            LevelData.load();
            return;
        }
        case 42:
        {
            // Resets both slots and saves each, then clears and restarts the hub; the casts
            // require subScreens[0] to be a HubScreen.
            PlayerStats.resetBuffer();
            for (int i = 0; i < 2; ++i) {
                boards[i].reset();
                saveSlot(i);
            }
            ((HubScreen) subScreens[0]).clear();
            ((HubScreen) subScreens[0]).restart();
            return;
        }
        case 43:
            setDifficulty(true);
            return;
        case 44:
            setDifficulty(false);
            return;
        default:
            break;
        }
    }

    /**
     * Resolves the text for a request, mostly Device.getText(checkType). The special cases are the
     * alternate label for argument 3, the link URL or null for argument 0, and a version-formatted
     * text 53.
     */
    @Override
	public final String getText(int argument, int checkType,
            int context) {
        if (argument == 3) {
            if (context == 0 && useAltLabel) {
                checkType = 27;
            }
        } else if (checkType != 95 || argument != 5) {
            if (argument == 0) {
                if (context == 0) {
                    return menuState.getLinkUrl();
                }
                if (context == 12) {
                    return null;
                }
                if (context == 4) {
                    return null;
                }
            } else if (checkType == 53 && hasExtraText) {
                // Text 53 is formatted with the device version as its only parameter.
                return Device.formatText(Device.getText(checkType), new String[] { Device.getVersion() });
            }
        }
        return Device.getText(checkType);
    }

    /**
     * In state 1, role 7 forms use infoFont for their second and third fonts; in state 2, role 4
     * and role 10 forms select the current setting in item 1 or item 2.
     */
    @Override
	public final void styleForm(int role, MenuList target,
            int stateIndex) {
        if (stateIndex != 0) {
            if (stateIndex == 1) {
                switch (role) {
                case 9:
                    return;
                case 8:
                    return;
                case 7:
                    target.setFonts(null, infoFont, infoFont);
                }
            } else if (stateIndex == 2) {
                int val = Device.getSetting();
                switch (role) {
                case 4:
                    target.setItemValueIndex(1, val);
                    break;
                case 10:
                    target.setItemValueIndex(2, val);
                }
            }
        }
    }

    /**
     * Actions 8 and 9 are refused; all others are allowed.
     */
    @Override
	public final boolean allowsAction(int action) {
        switch (action) {
        case 8:
        case 9:
            return false;
        }
        return true;
    }

    /**
     * Only role 0 with base action 1 counts as a confirm.
     */
    @Override
	public final boolean isConfirm(int role, int baseAction) {
        switch (role) {
        case 0:
            if (baseAction == 1) {
                return true;
            }
            // fall through
        default:
            return false;
        }
    }

    /**
     * Returns the number of entries for a role; roles 2 and 9 ask GameCore, and unlisted roles
     * give 0.
     */
    @Override
	public final int getSlotCount(int role) {
        // Every call clears pendingSelection, whatever the role.
        pendingSelection = -1;
        switch (role) {
        case 8:
        case 6:
            return 6;
        case 0:
        case 7:
            return 3;
        case 3:
            return 4;
        case 2:
        case 9:
            return GameCore.loadStepCount(role);
        case 5:
            return 20;
        case 10:
            return 1;
        }
        return 0;
    }

    /**
     * Builds or steps the resources for slot. Command 0 creates them, and other commands are
     * mostly forwarded to the objects already created. Exceptions are printed and the step is
     * dropped.
     */
    @Override
	public final void onLoad(int slot, int command) {
        try {
            switch (slot) {
            case 0:
                if (command == 0) {
                    // The hub screen always gets slot 0's board, whatever frameCount is.
                    subScreens = new SubScreen[1];
                    subScreens[0] = new HubScreen(primaryFont, tertiaryFont, secondaryFont, boards[0]);
                }
                if (subScreens != null) {
                    subScreens[0].enter(command);
                    return;
                }
                break;
            case 2:
                // Only netState 0 or 1 gets a gameplay screen; otherwise subScreens[1] stays null,
                // and the check below skips it.
                GameLoop.handleCommand(slot, command);
                if (command == 0) {
                    subScreens = new SubScreen[2];
                    if (GameLoop.netState == 0 || GameLoop.netState == 1) {
                        subScreens[1] = new GameplayScreen(primaryFont, tertiaryFont, secondaryFont, boards[frameCount]);
                        subScreens[1].restart();
                    }
                }
                if (subScreens[1] != null) {
                    subScreens[1].enter(command);
                }
                return;
            case 3:
                if (command == 0) {
                    Device.getText(181);
                    // Caches whether the menu may continue; command 1 builds its screens only if
                    // it may.
                    continueEnabled = menuState.isNavigable(2);
                    return;
                }
                if (command == 1) {
                    if (continueEnabled) {
                        menuState.buildScreens();
                        return;
                    }
                    break;
                }
                if (command != 2 && command != 3 && command != 4 && command == 5) {
                    return;
                }
                break;
            case 5:
                if (command == 0) {
                    // Loads the splash frames from a fixed resource id.
                    splash = new AnimatedSprite(ImageLoader.load(65583, true),
                            false);
                    return;
                }
                break;
            case 7:
                if (command == 0) {
                    // Slot 7 only allocates an empty one-element array, so enter runs only if an
                    // entry is put in later.
                    subScreens = new SubScreen[1];
                }
                if (subScreens[0] != null) {
                    subScreens[0].enter(command);
                }
                break;
            case 9:
                if (command == 0) {
                    Device.getText(181);
                }
                GameLoop.handleCommand(slot, command);
                return;
            case 10:
                if (command == 0) {
                    // The intro text is wrapped 8 pixels narrower than the screen.
                    introLines = MenuList.wrapText(Device.getText(54),
                            primaryFont, Device.getWidth() - 8);
                    return;
                }
                break;
            default:
                break;
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Releases what the state oldCode held. States 2, 6, 7 and 8 dispose and drop every
     * sub-screen, and state 5 drops the splash and intro; the game loop is told about every
     * unload.
     */
    @Override
	public final void onUnload(int oldCode, int newCode) {
        switch (oldCode) {
        case 7:
        case 6:
        case 2:
        case 8:
            if (subScreens != null) {
                for (int i = 0; i < subScreens.length; ++i) {
                    if (subScreens[i] != null) {
                        subScreens[i].dispose();
                        subScreens[i] = null;
                    }
                }
                subScreens = null;
            }
            break;
        case 5:
            splash = null;
            introLines = null;
            break;
        }
        GameLoop.dispatchEvent(oldCode);
    }

    /**
     * Ids 41, 42, 43 and 46 cost 100; every other id is free.
     */
    @Override
	public final int getPrice(int id) {
        switch (id) {
        case 41:
        case 42:
        case 43:
        case 46:
            return 100;
        default:
            break;
        }
        return 0;
    }

    /**
     * Toggles the pause state of the screen.
     */
    @Override
	public final void setPaused(boolean active) {
        // Resuming restarts audio and resets lastAudioKey, so the next handleCommand posts its key
        // again.
        if (active) {
            Device.releaseAudio();
            Device.initAudio();
            lastAudioKey = -1;
        } else {
            // Pausing only cancels the launcher and leaves audio as it is.
            Launcher.instance.cancel();
        }
    }

    /**
     * Handles an action confirmed in slot 1: 41 and 46 rebuild the menu screens, while 42 and 43
     * read the ad layout, build the link cues and then construct the ad menus.
     */
    @Override
	public final void onAction(int action, int slot) {
        switch (action) {
        case 41:
        case 46:
            if (slot == 1) {
                // The isNavigable(4) result is ignored here; only the call itself matters before
                // the screens are rebuilt.
                menuState.isNavigable(4);
                menuState.buildScreens();
            }
            break;
        case 42:
        case 43:
            if (slot != 1) {
                break;
            }
            byte[] config = Device.loadResource(65560);
            // Device.loadResource must return data here. The layout record is one count byte followed
            // by count groups of 4 ints, stored as layoutTable[i][j]. A short record leaves the
            // rest of the table at 0.
            ByteArrayInputStream bais = new ByteArrayInputStream(config);
            DataInputStream dis = new DataInputStream(bais);
            try {
                byte count = dis.readByte();
                // The table has 4 rows of count entries; for count 2, eight ints are read, row 0
                // to 3 for entry 0 and then for entry 1.
                AdController.layoutTable = new int[4][count];
                for (int j = 0; j < count; ++j) {
                    for (int i = 0; i < 4; ++i) {
                        AdController.layoutTable[i][j] = dis.readInt();
                    }
                }
                dis.close();
                bais.close();
            } catch (IOException ignored) {
            }
            // An entry is registered before the property is split into cues.
            Device.registerEntry(34, 216, null, 0);
            String value = Device.getProperty(5);
            String[] cues;
            if (value != null) {
                // the property holds link segments separated by "!.!"
                int total = 0;
                int idx;
                // Counts the segments: "a!.!b" gives 2, while "a!.!" gives 1, because the loop
                // stops once pos reaches the end; an empty value gives 0.
                for (int pos = 0; pos < value.length(); pos = idx + "!.!".length()) {
                    ++total;
                    if ((idx = value.indexOf("!.!", pos)) == -1) {
                        break;
                    }
                }
                cues = new String[total];
                int start = 0;
                String lang = Device.getText(217);
                // An empty segment becomes "nolink", "none" becomes null, and "nolink" is kept;
                // any other segment gets the missing query parameters appended.
                for (int j = 0; j < total; ++j) {
                    int end = value.indexOf("!.!", start);
                    if (end == -1) {
                        end = value.length();
                    }
                    if (start < end) {
                        String segment = value.substring(start, end);
                        if ("none".equals(segment)) {
                            cues[j] = null;
                        } else if (!"nolink".equals(segment)) {
                            if (segment.indexOf("aid=") == -1) {
                                segment = segment + "&aid=1111";
                            }
                            if (segment.indexOf("clk=") == -1) {
                                segment = segment + "&clk=0";
                            }
                            if (segment.indexOf("car=") == -1) {
                                segment = segment + "&car=" + Device.getProperty(2);
                            }
                            // This check has no "=", so "lng" anywhere in the segment prevents the
                            // language parameter from being added.
                            if (segment.indexOf("lng") == -1) {
                                segment = segment + "&lng=" + lang;
                            }
                            cues[j] = segment;
                        } else {
                            cues[j] = "nolink";
                        }
                    } else {
                        cues[j] = "nolink";
                    }
                    // A non-empty attribute for this index replaces the cue; trimmed "none", or a
                    // value equal to property 25, replaces it with null.
                    String removed = Device.getAttribute("DCHOC-GMG-" + j);
                    if (removed != null && !removed.equals("")) {
                        removed = removed.trim();
                        if (removed.equals("none")
                                || removed.equals(Device.getProperty(25))) {
                            removed = null;
                        }
                        cues[j] = removed;
                    }
                    // Jumps past the separator to the start of the next segment.
                    start = end + "!.!".length();
                }
            } else {
                // Without the property, there is a single "none" cue.
                cues = new String[] { "none" };
            }
            // The layout rows are passed in the order 1, 3, 0, 2.
            AdController.buildMenus(AdController.layoutTable[1], AdController.layoutTable[3], AdController.layoutTable[0], AdController.layoutTable[2], cues, 34, 5);
            saveSettings();
            return;
        default:
            break;
        }
    }

    /**
     * Hard mode keeps a level that is not 0 and turns level 0 into 3; for example, level 2 stays
     * 2. Easy mode always sets 0.
     */
    private static void setDifficulty(boolean hard) {
        int level = Device.getSetting();
        if (hard) {
            if (level == 0) {
                level = 3;
            }
        } else {
            level = 0;
        }
        Device.setLevel(level);
        Device.setMode(level);
    }

    /**
     * Writes the 4-byte settings record that the constructor reads; bytes 0 and 2 stay 0.
     */
    private void saveSettings() {
        byte[] data = new byte[4];
        data[1] = (byte) Device.getSetting();
        data[3] = soundEnabled ? (byte) 1 : (byte) 0;
        Device.saveRecord("settings", data, 1);
    }

    /**
     * Saves one slot's board as a leading 0 byte followed by its state; nothing is saved in cheat
     * mode, and an IOException drops the save.
     */
    private static void saveSlot(int slot) {
        if (!cheatActivated) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.write(0);
                // Closing the stream returned by writeState flushes it before the bytes are taken.
                boards[slot].writeState(dos).close();
                byte[] data = baos.toByteArray();
                Device.saveRecord("gamedata" + slot, data, 0);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Makes handleKey swallow its next call.
     */
    @Override
	public final void ignoreNextKey() {
        suppressKey = true;
    }

    /**
     * Styles 4 and 5 are the dialog-like forms that are centred at their preferred size rather
     * than filling the screen.
     */
    private static boolean isWideForm(MenuList form) {
        if (form.getStyle() == 4 || form.getStyle() == 5) {
            return true;
        }
        return false;
    }

    /**
     * Filters which items a screen builds, by screen id and action; any combination not listed is
     * allowed.
     */
    private boolean isActionAllowed(int baseAction, int action) {
        switch (baseAction) {
        case 10:
            if (action == 1) {
                return false;
            }
            if (action == 2) {
                return true;
            }
            if (action == 4) {
                return false;
            }
            if (action == 3) {
                return false;
            }
            if (action == 5) {
                if (GameLoop.netState == 0 || GameLoop.netState == 1) {
                    return true;
                }
                return false;
            }
            break;
        case 2:
            if (action == 5) {
                return false;
            }
            if (action == 8) {
                return false;
            }
            if (action == 6) {
                return false;
            }
            if (action == 3) {
                return false;
            }
            if (action == 4) {
                return true;
            }
            break;
        case 4:
            if (action == 0) {
                return false;
            }
            if (action == 1) {
                return true;
            }
            if (action == 2) {
                return false;
            }
            if (action == 4) {
                return false;
            }
            if (action == 3) {
                return false;
            }
            break;
        case 0:
            if (action == 8) {
                return false;
            }
            if (action == 1) {
                // Actions 1 and 7 both need links, and they exclude each other on soundEnabled.
                if (hasLinks && !soundEnabled) {
                    return true;
                }
                return false;
            }
            if (action == 7) {
                if (hasLinks && soundEnabled) {
                    return true;
                }
                return false;
            }
            if (action == 4) {
                return false;
            }
            // Action 0 appears only when the menu state has a link URL.
            if (action == 0) {
                if (menuState.getLinkUrl() != null) {
                    return true;
                }
                return false;
            }
            if (action == 12) {
                return false;
            }
            if (action == 5) {
                return false;
            }
            if (action == 2) {
                return false;
            }
            if (action == 3) {
                return true;
            }
            if (action == 10) {
                return hasExtraText;
            }
            if (action == 5) {
                return false;
            }
            if (action == 11) {
                return true;
            }
            break;
        case 24:
            // Action 0 on screen 24 is hidden when the cell already has more than 2 stars or the
            // cursor is on the last column.
            if (action == 0) {
                if (threeStars || boards[frameCount].cursorCol
                        == boards[frameCount].width - 1) {
                    return false;
                }
                return true;
            }
            if (action == 3) {
                return false;
            }
            break;
        case 13:
            if (action == 1) {
                return false;
            }
            if (action == 2) {
                return true;
            }
            break;
        }
        return true;
    }

    /**
     * Delegates directly to the form.
     */
    @Override
	public final void initItems(MenuList form, int mode, int itemCount,
            int options) {
        form.initItems(mode, itemCount, options);
    }

    /**
     * When an icon is given, the text is dropped and only the icon is shown.
     */
    @Override
	public final void setTitle(MenuList form, String str,
            Image icon, int align) {
        form.setTitle(icon == null ? str : null, icon, align);
    }

    @Override
	public final void setSoftKey(MenuList form, int command,
            int slot) {
        form.setSoftKey(command, slot);
    }

    /**
     * Adds the option only if isActionAllowed permits it; option 1 on screen 0 also gets a fixed
     * blink pattern.
     */
    @Override
	public final void addOption(int screenId, MenuList form,
            int key, int type, String label, Image[] images, int layoutFlag) {
        if (isActionAllowed(screenId, key)) {
            form.setItem(key, type, label, images, layoutFlag);
            if (screenId == 0 && key == 1) {
                form.setItemBlinkSpans(key, new int[] { 300, 300, 300, 300, 1000, 300 });
            }
        }
    }

    /**
     * Adds the choice row only if isActionAllowed permits it for this screen.
     */
    @Override
	public final void addMenuItem(int screenId, MenuList form,
            int row, String title, Image[] icons, String[] descs, Image[] descIcons,
            int descLayoutFlag) {
        if (isActionAllowed(screenId, row)) {
            form.setChoiceItem(row, title, icons, descs, descIcons, descLayoutFlag);
        }
    }

    /**
     * Adds the level row only if isActionAllowed permits it for this screen.
     */
    @Override
	public final void addCountItem(int screenId, MenuList form,
            int row, String label, Image[] images, int level, int maxLevel, int target) {
        if (isActionAllowed(screenId, row)) {
            form.setLevelItem(row, label, images, level, maxLevel, target);
        }
    }

    /**
     * Text input rows are always added, with no action filter.
     */
    @Override
	public final void addTextItem(MenuList form, int row,
            int mode, String label, String currentText, Image[] images, int maxLength, int target) {
        form.setInputItem(row, mode, label, currentText, images, maxLength, target);
    }

    @Override
	public final void setStyle(MenuList form, int style) {
        form.setStyle(style);
    }

    /**
     * Wide forms are centred at their preferred size above the soft keys; a 120-wide form on a
     * 176-wide screen goes at x 28. All other forms fill the screen.
     */
    @Override
	public final void layoutOverlay(MenuList form) {
        int menuWidth = Device.getWidth(), menuHeight = Device.getHeight();
        int x = 0, y = 0;
        if (isWideForm(form)) {
            int fullWidth = Device.getWidth();
            int areaHeight = Device.getHeight() - Device.getSoftKeyHeight();
            menuWidth = form.getPreferredWidth(fullWidth);
            menuHeight = form.getPreferredHeight(menuWidth, areaHeight);
            x = fullWidth - menuWidth >> 1;
            y = areaHeight - menuHeight >> 1;
        }
        ((ScrollMenu) form).setPosition(x, y, menuWidth, menuHeight);
    }

    /**
     * The splash, intro and frames 7 and 8 are not navigable.
     */
    @Override
	public final boolean isNavigable(int frame) {
        switch (frame) {
        case 39:
        case 40:
        case 7:
        case 8:
            return false;
        }
        return true;
    }

    /**
     * Fills the whole screen with white.
     */
    private static void clearScreen(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
    }

    /**
     * Until endingShown is set, the default bar is drawn. After that, a bar scaled from a 176 by
     * 208 layout is drawn: on that screen it is 88 by 8 at x 44, y 100, and 50 percent fills (88 -
     * 4) * 50 / 100 = 42 pixels.
     */
    @Override
	public final void drawProgressBar(Graphics g, int percent) {
        int width = Device.getWidth(), height = Device.getHeight();
        if (!endingShown) {
            RollRush.drawProgressBar(g, percent);
        } else {
            ScrollMenu.fillGradient(g, 0, 0, width, height, 1263616, 667136, 3);
            secondaryFont.getLineHeight();
            secondaryFont.getLineHeight();
            int barWidth = Device.getWidth() * 88 / 176;
            int barHeight = Device.getHeight() * 8 / 208;
            // The bar is never less than 5 pixels high, which keeps room inside the 2-pixel inset.
            if (barHeight < 5) {
                barHeight = 5;
            }
            int barX = Device.getWidth() - barWidth >> 1;
            int barY = Device.getHeight() - barHeight >> 1;
            int fillW = (barWidth - 4) * percent / 100;
            g.setColor(16776960);
            g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            g.fillRect(barX + 2, barY + 2, fillW, barHeight - 4);
            // Restores a full-screen clip before the clock ticks.
            g.setClip(0, 0, width, height);
            Clock.tick();
        }
    }

    /**
     * Labels each slot row as done or not, using the same rules as command type 19, over the
     * form's current item count.
     */
    private static void populateSlots(MenuList form) {
        new AnimatedSprite(ImageLoader.loadSequences(new int[] { -1, -1, -1 }, true), false);
        for (int i = 0; i < form.itemCount; ++i) {
            if (boards[frameCount].rowDone[i]) {
                form.setTextItem(i, 0, Device.getText(messageIds[i]),
                        form.getItemValue(i));
                form.setItemEnabled(i, 0);
            } else {
                form.setTextItem(i, 0,
                        Device.getText(messageIds[i]) + " ("
                                + Device.getText(28) + ")",
                        form.getItemValue(i));
                form.setItemEnabled(i, 1);
            }
        }
        form.relayout(Device.getWidth(), Device.getHeight());
    }

    /**
     * Labels every column of the cursor row as done or not, numbered from 1, and selects
     * cursorCol; when skipToFree is set, cursorCol is moved first.
     */
    private static void populateLevels(MenuList form, boolean skipToFree) {
        BoardState board = boards[frameCount];
        new AnimatedSprite(ImageLoader.loadSequences(new int[] { -1, -1, -1 }, true), false);
        for (int col = 0; col < board.width; ++col) {
            String label;
            if (board.cellFilled[board.cursorRow][col]) {
                label = Device.getText(128) + " " + (col + 1);
                form.setItemEnabled(col, 0);
            } else {
                label = Device.getText(128) + " " + (col + 1) + " ("
                        + Device.getText(28) + ")";
                form.setItemEnabled(col, 1);
            }
            form.setTextItem(col, 0, label, form.getItemValue(col));
        }
        form.relayout(Device.getWidth(), Device.getHeight());
        // freeCol ends at the first filled column, or at width if none is filled. Outside netState
        // 2, the cursor goes to targetCol only when on the target row with some column filled; in
        // every other case it goes to column 0.
        if (skipToFree) {
            int freeCol = 0;
            for (; freeCol < boards[frameCount].width; ++freeCol) {
                if (board.cellFilled[board.cursorRow][freeCol]) {
                    break;
                }
            }
            if (GameLoop.netState == 2) {
                board.cursorCol = 0;
            } else {
                if (board.cursorRow == board.targetRow && freeCol != boards[frameCount].width) {
                    board.cursorCol = 0;
                    if (board.cursorRow == board.targetRow) {
                        board.cursorCol = board.targetCol;
                    }
                } else {
                    board.cursorCol = 0;
                }
            }
        }
        form.selectItem(board.cursorCol);
    }

    /**
     * Sets the row cursor for a newly selected slot: row 0 when every cell is filled, and the
     * target row otherwise.
     */
    private static void populate() {
        boolean allFilled = true;
        for (int row = 0; row < boards[frameCount].height; ++row) {
            for (int col = 0; col < boards[frameCount].width; ++col) {
                if (!boards[frameCount].cellFilled[row][col]) {
                    allFilled = false;
                    break;
                }
            }
            if (!allFilled) {
                break;
            }
        }
        if (allFilled) {
            boards[frameCount].cursorRow = 0;
        } else {
            boards[frameCount].cursorRow = boards[frameCount].targetRow;
        }
    }
}
