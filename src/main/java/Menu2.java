/*
 * Runs a three-screen menu built from MenuList that offers a link and counts launches. The
 * constructor reads device properties 10 to 12 as the link, a timeout in seconds and a launch
 * limit, and it stores an incremented launch count in record "pc". step is called with input each
 * frame. It builds the screens lazily, shows screens[screenIndex] and turns soft-key choices into
 * a result, opening the link or ending the midlet. isNavigable lets callers jump to screen 0, 1 or
 * 2.
 */
import javax.microedition.lcdui.Image;

public final class Menu2
    implements Runnable {
    MenuList current;

    private MenuList screens[];

    private String linkUrl;

    int screenIndex;

    int retries;

    int timeoutMs;

    boolean exitPending;

    private int launchCount;

    private int maxLaunches;

    private boolean linkAllowed;

    boolean hasLink;

    boolean finished;

    /**
     * Integer.parseInt throws NumberFormatException for a property that is not numeric. A timeout
     * of "5" gives 5000 ms.
     */
    public Menu2() {
        screenIndex = 0;
        linkUrl = Device.getProperty(10);
        hasLink = linkUrl != null;
        linkAllowed = !"nolink".equals(linkUrl);
        String timeoutStr = Device.getProperty(11);
        if (timeoutStr != null) {
            timeoutMs = Integer.parseInt(timeoutStr) * 1000;
        }
        timeoutStr = Device.getProperty(12);
        if (timeoutStr != null) {
            maxLaunches = Integer.parseInt(timeoutStr);
            if (maxLaunches != 0) {
                // With no stored record the count starts at 0 and becomes 1. For example, a limit
                // of 3 with 3 stored gives 4, which is over the limit, so screen 1 is chosen.
                byte byteData[] = Device.loadRecord("pc");
                if (byteData != null) {
                    // The count is a single signed byte, so it stops at 127 instead of wrapping.
                    launchCount = byteData[0];
                } else {
                    byteData = new byte[1];
                }
                launchCount = Math.min(launchCount + 1, 127);
                byteData[0] = (byte) launchCount;
                Device.saveRecord("pc", byteData, 1);
                if (launchCount > maxLaunches) {
                    screenIndex = 1;
                }
            }
        }
    }

    /**
     * Returns false whenever there is no link. Action 2 resets the records and picks screen 1 or 0
     * according to the launch limit. Action 4 goes to screen 2 and clears exitPending. Other
     * actions return false.
     */
    public final boolean isNavigable(int action) {
        if (!hasLink)
            return false;
        if (action == 2) {
            Device.resetRecords();
            if (launchCount > maxLaunches) {
                screenIndex = 1;
            } else {
                screenIndex = 0;
            }
            return true;
        }
        if (action == 4) {
            exitPending = false;
            screenIndex = 2;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 2 when there is no link, 0 once finished, and 4 when the user picks soft key 1 or 5.
     */
    public final int step(int input) {
        if (!hasLink)
            return 2;
        if (finished)
            return 0;
        int result = 0;
        if (screens == null)
            buildScreens();
        // On a change of screen the new one is only reset, so input is first passed to it on the
        // next call.
        if (current == null
                || current != screens[screenIndex]) {
            current = screens[screenIndex];
            current.reset();
        } else {
            int result2[];
            // Element 1 of the update result is the chosen soft-key id: 1 or 5 exits with result
            // 4, 24 opens the link and finishes, and 6 finishes.
            if ((result2 = current.update(input)) != null) {
                if (result2[1] != 1) {
                    if (result2[1] == 24) {
                        // Open the link
                        AdController.openLink(linkUrl);
                        finished = true;
                    } else if (result2[1] == 5) {
                        exitPending = true;
                        result = 4;
                    } else if (result2[1] == 6) {
                        finished = true;
                    }
                } else {
                    exitPending = true;
                    result = 4;
                }
            }
        }
        // A nonzero result goes back to screen 0 and drops the screens, so buildScreens runs again
        // on the next call.
        if (result != 0) {
            screenIndex = 0;
            Device.flushRecords();
            current = null;
            screens = null;
        }
        // Because finished makes later calls return at once, destroyApp is reached only on the
        // call that sets it; its exceptions are ignored.
        if (finished) {
            try {
                AdController.midlet.destroyApp(false);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public void run() {
    }

    /**
     * The count in text 221 is maxLaunches - launchCount + 1, so a limit of 5 after 2 launches
     * shows 4. Text 222 replaces 223 once the limit is passed.
     */
    public final void buildScreens() {
        String header = Device.getText(220);
        String status;
        if (maxLaunches > 0) {
            header += "\\n" + Device.formatText(Device.getText(221), new String[] {
                    "" + ((maxLaunches - launchCount) + 1)
            });
            if (launchCount > maxLaunches) {
                status = Device.getText(222);
            } else {
                status = Device.getText(223);
            }
        } else {
            status = Device.getText(223);
        }
        String linkDesc;
        String acceptPrompt;
        if (linkAllowed) {
            Device.registerEntry(24, 224, null, 0);
            linkDesc = status + "\\n" + Device.getText(225);
            acceptPrompt = Device.getText(226);
        } else {
            acceptPrompt = Device.getText(227);
            linkDesc = status + "\\n" + acceptPrompt;
        }
        screens = new MenuList[3];
        String menuTitle = Device.getText(228);
        screens[0] = new MenuList();
        screens[0].initItems(1, 2, 0);
        screens[0].setTitle(menuTitle, (Image) null, 1);
        screens[0].setItem(1, 1, header, null, 0);
        screens[0].setSoftKey(1, 0);
        screens[0].setFonts(Display.primaryFont, Display.secondaryFont, null);
        screens[0].relayout(Device.getWidth(), Device.getHeight());
        screens[1] = new MenuList();
        screens[1].initItems(1, 2, 0);
        screens[1].setTitle(menuTitle, (Image) null, 1);
        screens[1].setItem(1, 1, linkDesc, null, 0);
        if (linkAllowed)
            screens[1].setSoftKey(24, 0);
        screens[1].setSoftKey(6, 1);
        screens[1].setFonts(Display.primaryFont, Display.secondaryFont, null);
        screens[1].relayout(Device.getWidth(), Device.getHeight());

        screens[2] = new MenuList();
        screens[2].initItems(1, 2, 0);
        screens[2].setTitle(menuTitle, (Image) null, 1);
        screens[2].setItem(1, 1, acceptPrompt, null, 0);
        if (linkAllowed)
            screens[2].setSoftKey(24, 0);

        // Over the limit, screen 2 offers soft key 6, which finishes; otherwise it offers 5, which
        // returns result 4.
        if (launchCount > maxLaunches) {
            screens[2].setSoftKey(6, 1);
        } else {
            screens[2].setSoftKey(5, 1);
        }
        screens[2].setFonts(Display.primaryFont, Display.secondaryFont, null);
        screens[2].relayout(Device.getWidth(), Device.getHeight());
    }

    /**
     * When a link exists this returns text entry 49, not the stored property value.
     */
    public final String getLinkUrl() {
        if (!hasLink) {
            return null;
        } else {
            return Device.getText(49);
        }
    }
}
