import javax.microedition.lcdui.Image;

public final class MenuBuilder implements Runnable {
    static MenuList menuBackground;
    static MenuList[] menuItems;
    static String pendingMessage;
    static int lastIndex;
    static int timer;

    static int counter;
    public static int lastAction;
    static String[] itemLabels;
    static MenuList okMenu;
    static MenuList cancelMenu;
    static Image leftIcon, rightIcon;

    static int itemHeight;
    static int[][] layoutTable;
    static int itemCount;

    public MenuBuilder() {
        // Empty constructor.
    }

    /**
     * Marks timer as -1 when the ad for pendingMessage cannot be shown.
     */
    public final void run() {
        if (!AdController.isAvailable(pendingMessage)) {
            timer = -1;
        }
    }

    /**
     * Every resource array must be at least as long as resIds. Only the non-null entries of items
     * get a menu, compacted in order, so menuItems[k] matches itemLabels[k].
     */
    public static void buildMenus(int[] resIds, int[] iconsLeft, int[] resIdsAlt, int[] iconsAlt, String[] items, int codeLeft, int codeRight) {
        String[] titles = new String[resIds.length];
        Image[] abtns = new Image[resIds.length];
        String[] chkTitles = new String[resIds.length];
        Image[] chkAbtns = new Image[resIds.length];
        int i = 0;
        while (i < titles.length) {
            titles[i] = Device.getString(resIds[i]);
            abtns[i] = Device.getImage(iconsLeft[i]);
            chkTitles[i] = Device.getString(resIdsAlt[i]);
            chkAbtns[i] = Device.getImage(iconsAlt[i]);
            i++;
        }
        Image[] chkAct = chkAbtns;
        String[] chkLabels = chkTitles;
        Image[] actions = abtns;
        String[] labels = titles;
        MenuBuilder.itemLabels = items;
        itemCount = 0;

        for (i = 0; i < items.length; i++) {
            if (items[i] != null) itemCount++;
        }

        itemHeight = 34;
        int buttonWidth = 0;
        // With more than one item, room is kept for the left and right arrow icons plus 10 pixels
        // of spacing.
        if (itemCount > 1) {
            leftIcon  = Device.getImage(65558);
            rightIcon = Device.getImage(65559);
            buttonWidth = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }
        MenuBuilder.itemLabels = new String[itemCount];
        menuItems = new MenuList[itemCount];
        int matchIdx = 0;

        for (i = 0; i < items.length; i++) {
            if (items[i] != null) {
                MenuBuilder.itemLabels[matchIdx] = items[i];
                int has = 0;
                Image img = null;
                if (actions[i] != null) img = actions[i];

                String name = null;
                if (labels[i] != null)  name = labels[i];

                Image chkImg = null;
                if (chkAct[i] != null) {
                    has = 1;
                    chkImg = chkAct[i];
                }

                String chkName = null;
                if (chkLabels[i] != null) {
                    chkName = chkLabels[i] + Device.getUnit(2);
                }

                MenuList list = new MenuList();

                list.initItems(1, 2, has);
                list.setTitle(name, img, 1);

                // With an icon, the icon takes slot 0 and the text slot 1; without one, the text
                // moves to slot 0.
                if (chkImg != null) {
                    list.setItem(0, 1, null, new Image[] {chkImg}, 0);
                    list.setItem(1, 1, chkName, null, 0);
                } else {
                    list.setItem(0, 1, chkName, null, 0);
                }

                list.setSoftKey(34, 0);
                list.setSoftKey(5, 1);

                list.relayout(Device.getScreenWidth() - buttonWidth, Device.getScreenHeight());
                menuItems[matchIdx] = list;
                matchIdx += 1;
            }
        }

        // The cancel and OK dialogs share title 50 and differ only in their single item.
        String title = Device.getString(50);

        cancelMenu = new MenuList();
        cancelMenu.initItems(1, 1, 0);
        cancelMenu.setTitle(title, (Image) null, 1);
        cancelMenu.setItem(0, 1, Device.getString(218), null, 0);
        cancelMenu.setSoftKey(1, 0);
        cancelMenu.relayout(Device.getScreenWidth(), Device.getScreenHeight());

        okMenu = new MenuList();
        okMenu.initItems(1, 1, 0);
        okMenu.setTitle(title, (Image) null, 1);
        okMenu.setItem(0, 1, Device.getString(219), null, 0);
        okMenu.setSoftKey(1, 0);
        okMenu.relayout(Device.getScreenWidth(), Device.getScreenHeight());
    }
}
