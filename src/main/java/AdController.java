/*
 * An abstract Canvas base that routes the platform's key, command and visibility callbacks into
 * three abstract hooks, and holds the static state for a paged link screen. buildMenus fills links
 * and menuItems in step from the non-null items, and builds two one-line dialogs, okMenu and
 * cancelMenu. openLink passes a link to the Launcher held in midlet, so that constructor must have
 * run first. run, as the Runnable entry point, sets timer to -1 when currentLink is unusable.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.*;

public abstract class AdController extends Canvas implements Runnable, CommandListener {
    static MenuList activePanel;
    static MenuList[] menuItems;
    static String currentLink;
    static int lastIndex;
    static int timer;

    static int elapsed;
    public static int previousIndex;
    static String[] links;
    static MenuList okMenu;
    static MenuList cancelMenu;
    static Image leftIcon, rightIcon;

    static int confirmKey;
    static int[][] layoutTable;
    static int pageCount;

    /**
     * Set by the Launcher constructor.
     */
    static Launcher midlet;

    /**
     * The Launcher loop repaints when this is set, then clears it.
     */
    static boolean repaintRequested;

    /**
     * Registering itself as listener is what makes commandAction receive this Canvas's commands.
     */
    public AdController() {
        setCommandListener(this);
    }

    /**
     * Marks timer as -1 when the ad for currentLink cannot be shown.
     */
    public final void run() {
        // isAvailable rejects null and the marker strings nolink and none.
        if (!AdController.isAvailable(currentLink)) {
            timer = -1;
        }
    }

    /**
     * Every resource array must be at least as long as resIds. Only the non-null entries of items
     * get a menu, compacted in order, so menuItems[k] matches links[k].
     */
    public static void buildMenus(int[] resIds, int[] iconsLeft, int[] resIdsAlt, int[] iconsAlt, String[] items, int codeLeft, int codeRight) {
        // The resource arrays are read at every index of items, so items must be no longer than
        // resIds.
        String[] titles = new String[resIds.length];
        Image[] abtns = new Image[resIds.length];
        String[] chkTitles = new String[resIds.length];
        Image[] chkAbtns = new Image[resIds.length];
        int i = 0;
        while (i < titles.length) {
            titles[i] = Device.getText(resIds[i]);
            abtns[i] = Device.getImage(iconsLeft[i]);
            chkTitles[i] = Device.getText(resIdsAlt[i]);
            chkAbtns[i] = Device.getImage(iconsAlt[i]);
            i++;
        }
        Image[] chkAct = chkAbtns;
        String[] chkLabels = chkTitles;
        Image[] actions = abtns;
        String[] labels = titles;
        AdController.links = items;
        pageCount = 0;

        // Counts the non-null items; for items {a, null, b} pageCount is 2.
        for (i = 0; i < items.length; i++) {
            if (items[i] != null) pageCount++;
        }

        confirmKey = 34;
        int buttonWidth = 0;
        // Arrow images load only when there is more than one page. Their widths plus 10 are taken
        // off the screen width at relayout, so a single page lays out at full width.
        if (pageCount > 1) {
            leftIcon  = Device.getImage(65558);
            rightIcon = Device.getImage(65559);
            buttonWidth = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }
        AdController.links = new String[pageCount];
        menuItems = new MenuList[pageCount];
        // matchIdx compacts the pages: for {a, null, b}, links[0] is a and links[1] is b, with
        // their menus at 0 and 1.
        int matchIdx = 0;

        for (i = 0; i < items.length; i++) {
            if (items[i] != null) {
                AdController.links[matchIdx] = items[i];
                int has = 0;
                Image img = null;
                if (actions[i] != null) img = actions[i];

                String name = null;
                if (labels[i] != null)  name = labels[i];

                Image chkImg = null;
                // has becomes 1 only when a check image exists, and it is passed as the third
                // argument to initItems.
                if (chkAct[i] != null) {
                    has = 1;
                    chkImg = chkAct[i];
                }

                String chkName = null;
                if (chkLabels[i] != null) {
                    // The check label gets Device.getUnit(2) appended, and only when a label
                    // exists.
                    chkName = chkLabels[i] + Device.getUnit(2);
                }

                MenuList list = new MenuList();

                list.initItems(1, 2, has);
                list.setTitle(name, img, 1);

                // With a check image, item 0 holds the image and item 1 the text; without one,
                // item 0 holds the text.
                if (chkImg != null) {
                    list.setItem(0, 1, null, new Image[] {chkImg}, 0);
                    list.setItem(1, 1, chkName, null, 0);
                } else {
                    list.setItem(0, 1, chkName, null, 0);
                }

                // Soft key 34 is the same value stored in confirmKey above.
                list.setSoftKey(34, 0);
                list.setSoftKey(5, 1);

                list.relayout(Device.getWidth() - buttonWidth, Device.getHeight());
                menuItems[matchIdx] = list;
                matchIdx += 1;
            }
        }

        // Both dialogs share title text 50 and differ only in their body text, and they lay out at
        // full screen width.
        String title = Device.getText(50);

        cancelMenu = new MenuList();
        cancelMenu.initItems(1, 1, 0);
        cancelMenu.setTitle(title, (Image) null, 1);
        cancelMenu.setItem(0, 1, Device.getText(218), null, 0);
        cancelMenu.setSoftKey(1, 0);
        cancelMenu.relayout(Device.getWidth(), Device.getHeight());

        okMenu = new MenuList();
        okMenu.initItems(1, 1, 0);
        okMenu.setTitle(title, (Image) null, 1);
        okMenu.setItem(0, 1, Device.getText(219), null, 0);
        okMenu.setSoftKey(1, 0);
        okMenu.relayout(Device.getWidth(), Device.getHeight());
    }

    /**
     * Asks the host to open url. False when url is null or the host cannot open it.
     */
    static boolean openLink(String url) {
        if (url == null) {
            return false;
        }
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            return false;
        }
        return true;
    }

    static boolean isAvailable(String url) {
        return url != null && !"nolink".equals(url) && !"none".equals(url);
    }

    /**
     * Asks for a repaint so the first scene frame gets painted.
     */
    final void onLoaded() {
        repaintRequested = true;
    }

    // Event types: 0 press, 1 release, 2 repeat, 3 command.
    protected final void keyPressed(int keyCode) {
        onKeyEvent(keyCode, 0);
    }

    protected final void keyReleased(int keyCode) {
        onKeyEvent(keyCode, 1);
    }

    protected final void keyRepeated(int keyCode) {
        onKeyEvent(keyCode, 2);
    }

    public final void commandAction(Command c, Displayable d) {
        onKeyEvent(Device.getCommandId(c), 3);
    }

    /**
     * Becoming visible sends soft key 1 and becoming hidden sends 5, the same value registered as
     * the second soft key on each page menu.
     */
    protected final void showNotify() {
        handleSoftKey(1);
    }

    protected final void hideNotify() {
        handleSoftKey(5);
    }

    public abstract void tick(int dt);

    public abstract void onKeyEvent(int key, int type);

    public abstract void handleSoftKey(int key);
}
