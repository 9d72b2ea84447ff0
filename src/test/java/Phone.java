import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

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
 * without the frame-loop thread, so a test drives RollRush.tick itself.
 */
final class Phone implements MicroEmulator {
    static final Phone PHONE = new Phone();

    final Properties properties = new Properties();

    final Vector openedLinks = new Vector();

    boolean destroyed;

    private final RecordStoreManager records = new MemoryRecordStoreManager();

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
        PHONE.properties.clear();
        try {
            FileInputStream in = new FileInputStream(jad);
            PHONE.properties.load(in);
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        PHONE.openedLinks.removeAllElements();
        PHONE.destroyed = false;
        new Launcher();
        RollRush game = new RollRush();
        Device.setCanvas(game);
        return game;
    }

    public RecordStoreManager getRecordStoreManager() {
        return records;
    }

    public org.microemu.app.launcher.Launcher getLauncher() {
        return null;
    }

    public String getAppProperty(String key) {
        return properties.getProperty(key);
    }

    public InputStream getResourceAsStream(String name) {
        return Phone.class.getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context) {
        destroyed = true;
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    public int checkPermission(String permission) {
        return 1;
    }

    public boolean platformRequest(String url) {
        openedLinks.addElement(url);
        return false;
    }
}
