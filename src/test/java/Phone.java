import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * A headless phone for the tests: MicroEmulator's MIDP implementation on its default device, the
 * application properties of a JAD, a record store in memory that outlives one start, and the
 * links the game asked the phone to open. start() creates the game the way Launcher.startApp does,
 * without the frame-loop thread: a test drives it with tick(), the keys and the soft keys, and
 * reads the scene's frame from Display.state.
 */
final class Phone implements MicroEmulator {
    /**
     * One phone for the whole run: the emulator device and bridge are set once, in the
     * constructor.
     */
    static final Phone PHONE = new Phone();

    final Properties properties = new Properties();

    final Vector openedLinks = new Vector();

    boolean destroyed;

    /**
     * This store is kept across start and restart, so saves carry over from one start to the next.
     */
    private final RecordStoreManager records = new MemoryRecordStoreManager();

    private RollRush game;

    private Image screen;

    private Phone() {
        final EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            // The context opens no links; the phone's own platformRequest records them instead.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        try {
            DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        records.init(this);
        MIDletBridge.setMicroEmulator(this);
    }

    /**
     * A fresh start with the properties of the given JAD, keeping the record store.
     */
    static RollRush start(String jad) {
        // Properties from an earlier start are dropped, so a setting made in one test does not
        // leak into the next.
        PHONE.properties.clear();
        try {
            // The JAD is read as a properties file, relative to the working directory.
            FileInputStream in = new FileInputStream(jad);
            PHONE.properties.load(in);
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        PHONE.openedLinks.removeAllElements();
        PHONE.destroyed = false;
        // The Launcher is created but never started, so no frame-loop thread runs beside the test.
        new Launcher();
        PHONE.game = new RollRush();
        Device.setCanvas(PHONE.game);
        // The off-screen image that tick paints into and colours reads.
        PHONE.screen = Image.createImage(Device.getWidth(), Device.getHeight());
        return PHONE.game;
    }

    /**
     * Quits and starts again on the same record store, as a new process would: the upsell's
     * launch counter (a Device singleton) is made anew.
     */
    static RollRush restart(String jad) {
        try {
            // Clearing Device.menu by reflection makes the next start build it, and its launch
            // counter, anew.
            java.lang.reflect.Field menu = Device.class.getDeclaredField("menu");
            menu.setAccessible(true);
            menu.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Without this, a cheat switched on in one run would carry into the next.
        GameScreen.cheatActivated = false;
        return start(jad);
    }

    /**
     * From a fresh start to the main menu the way a user goes: sound on, then OK on the trial
     * screen.
     */
    static void toMainMenu() {
        waitFor(1);
        fire();
        waitFor(44);
        softKey(1);
        waitFor(0);
    }

    /**
     * The number of different colours in the last painted screen.
     */
    static int colours() {
        int[] pixels = new int[Device.getWidth() * Device.getHeight()];
        PHONE.screen.getRGB(pixels, 0, Device.getWidth(), 0, 0, Device.getWidth(), Device.getHeight());
        java.util.HashSet seen = new java.util.HashSet();
        for (int i = 0; i < pixels.length; i++) {
            seen.add(new Integer(pixels[i]));
        }
        return seen.size();
    }

    /**
     * One pass of the Launcher loop: a 50 ms tick, then a paint when the game asks for one.
     */
    static void tick() {
        // Always a 50 ms step, so game time is the tick count times 50 ms.
        PHONE.game.tick(50);
        // The flag is cleared before painting, so a request made during the paint is kept for the
        // next tick.
        if (AdController.repaintRequested) {
            AdController.repaintRequested = false;
            PHONE.game.paint(PHONE.screen.getGraphics());
        }
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /**
     * Ticks until the scene shows the frame; fails after ten minutes of game time.
     */
    static void waitFor(int frame) {
        // 12000 ticks of 50 ms is ten minutes of game time.
        for (int i = 0; i < 12000 && Display.state != frame; i++) {
            tick();
        }
        if (Display.state != frame) {
            throw new AssertionError("frame " + frame + " not reached; at frame " + Display.state);
        }
    }

    /**
     * A press and a release of a phone key, as the platform delivers them.
     */
    static void press(int keyCode) {
        PHONE.game.keyPressed(keyCode);
        // A tick between press and release lets the game see the key held for one frame.
        tick();
        PHONE.game.keyReleased(keyCode);
        tick();
    }

    static void pressGame(int gameAction) {
        press(PHONE.game.getKeyCode(gameAction));
    }

    static void fire() {
        pressGame(Canvas.FIRE);
    }

    static void down(int times) {
        for (int i = 0; i < times; i++) {
            pressGame(Canvas.DOWN);
        }
    }

    /**
     * Chooses the soft key the canvas shows with the label of the text id, as the phone's soft
     * key button does.
     */
    static void softKey(int textId) {
        // Soft keys are matched by label, so the id must give the exact label the game shows.
        String label = Device.getText(textId);
        // A new screen shows its soft keys within a few ticks.
        for (int wait = 0; wait < 20; wait++) {
            Vector shown = commands();
            for (int i = 0; i < shown.size(); i++) {
                Command command = (Command) shown.elementAt(i);
                if (command.getLabel().equals(label)) {
                    // Sent as the platform would send it, then one tick so it takes effect.
                    PHONE.game.commandAction(command, PHONE.game);
                    tick();
                    return;
                }
            }
            tick();
        }
        // 20 ticks is one second of game time.
        throw new AssertionError("no soft key " + label + " on frame " + Display.state);
    }

    static Vector commands() {
        try {
            // getCommands is not public, so it is called by reflection.
            Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            return (Vector) method.invoke(PHONE.game);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public RecordStoreManager getRecordStoreManager() {
        return records;
    }

    public org.microemu.app.launcher.Launcher getLauncher() {
        // No emulator launcher; start creates the game directly.
        return null;
    }

    public String getAppProperty(String key) {
        return properties.getProperty(key);
    }

    public InputStream getResourceAsStream(String name) {
        return Phone.class.getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context) {
        // Records the MIDlet's exit for the exit tests to check.
        destroyed = true;
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    public int checkPermission(String permission) {
        // Every permission is granted.
        return 1;
    }

    public boolean platformRequest(String url) {
        openedLinks.addElement(url);
        // Records the link and returns false, meaning the MIDlet need not exit for the link to
        // open.
        return false;
    }
}
