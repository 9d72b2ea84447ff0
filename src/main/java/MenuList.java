/*
 * Lays out, animates and paints a vertical menu or a scrolling text panel on a MIDP Graphics using
 * bitmap fonts, and turns key events into results. After initItems the caller fills item slots
 * (plain, input, choice or level items), and layout or setPosition measures the title and every
 * item into itemBounds, which paintAt then walks. Mode 0 is a list of fixed-height rows with one
 * selected item, while mode 1 wraps text into lines that scroll by pixel. onKey holds one pending
 * {action, value} result, and update hands it back on its next call while also advancing
 * scrolling, marquee text, the caret blink and the shared scroll indicators. setDefaultFonts and
 * setIndicators must run before any instance is initialised, updated or painted, because those
 * static fonts and sprites are read directly.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuList {
    /**
     * Per-item lists of alternating show and hide durations read by isBlinkHidden; allocated on
     * the first setItemBlinkSpans call with one slot per current item.
     */
    private int[][] itemBlinkSpans;
    /**
     * Milliseconds accumulated by update and masked to 28 bits; only isBlinkHidden reads it, and
     * reset sets it back to zero.
     */
    private int clock;
    /**
     * Shared by every MenuList instance: setIndicators assigns both sprites, and update, reset,
     * onKey and paintIndicators switch or advance their animations.
     */
    protected static AnimatedSprite upIndicator;
    protected static AnimatedSprite downIndicator;
    /**
     * Pixels reserved above and below the view for the arrows: the tallest clip height over all of
     * a sprite's animations plus 2, computed in setIndicators.
     */
    protected static int upIndicatorSpace;
    protected static int downIndicatorSpace;
    /**
     * 0 when idle, 2 while scrolling up and 1 while scrolling down; onKey sets it in mode 1, and
     * update both applies it and picks the indicator animations from it.
     */
    private int scrollDirection;
    /**
     * Pixels the content is shifted up inside the view; update keeps it between 0 and
     * contentHeight - viewHeight, and selectItem sets it to a whole number of rows.
     */
    protected int scrollOffset;
    /**
     * Milliseconds of scrolling not yet turned into whole pixels; update carries the remainder
     * from frame to frame so slow frames and fast frames scroll at the same overall speed.
     */
    private int scrollAccumulator;
    /**
     * Height of all items stacked, measured from the first item's top to the last item's bottom;
     * compared with viewHeight to decide scrolling and arrow visibility.
     */
    protected int contentHeight;
    protected int indicatorX;
    protected int upIndicatorY;
    protected int downIndicatorY;
    /**
     * 0 right after a scroll key press, 1 once update has applied a step, 2 when the key was
     * released before any step; this lets a quick tap still move the text by one step.
     */
    private int scrollKeyState;
    /**
     * Scratch state for updateMarquee; update loads it from the title or selected-item fields
     * before each call and stores it back afterwards, so one routine serves both.
     */
    private int marqueeOffset;
    private int marqueeDirection;
    private int marqueeTimer;
    /**
     * Static default fonts that initItems copies into each instance's header, value and item
     * fonts.
     */
    private static BitmapFont titleFont;
    private static BitmapFont bodyFont;
    private static BitmapFont hintFont;
    protected BitmapFont headerFont;
    protected int headerFontHeight;
    protected BitmapFont valueFont;
    protected int valueFontHeight;
    protected BitmapFont itemFont;
    protected int itemFontHeight;
    /**
     * Font wrapLines measures with; callers assign it just before the call and wrapLines sets it
     * back to null when it finishes.
     */
    private static BitmapFont measureFont;
    protected int style;
    private boolean drawBackground;
    /**
     * When true, the title is drawn from the screen origin across the whole display width,
     * layoutItems adds a gap below it, and getPreferredWidth ignores the title width.
     */
    protected boolean reversed;
    private boolean drawTitleBackground;
    private int gradientStart;
    private int gradientEnd;
    private int titleGradientStart;
    private int titleGradientEnd;
    private int highlightColor;
    /**
     * When true, layoutItems reserves room for the scroll arrows whenever at least three rows or
     * lines still fit, even if nothing overflows.
     */
    protected boolean animates;
    protected int padding;
    protected int gap;
    protected int displayWidth;
    protected int displayHeight;
    protected int softKeyHeight;
    /**
     * 0 lays items out as fixed-height selectable rows; 1 wraps text into lines of valueFontHeight
     * + 3 pixels that scroll by pixel.
     */
    protected int mode;
    protected int posX;
    protected int posY;
    protected int width;
    protected int height;
    protected int itemCount;
    /**
     * Set by onKey when a result is waiting; while it is set onKey ignores further input, and
     * update clears it when it returns result.
     */
    private boolean resultReady;
    /**
     * result[0] is the action, 0 for a key and 1 for an item, and result[1] is the key code or the
     * item's stored value.
     */
    private int[] result;
    /**
     * Two soft-key codes, -1 meaning none; slot 0 confirms the selected item, and slot 1 is
     * reported back as a plain key result.
     */
    private final int[] softKeys;
    protected boolean hasTitle;
    /**
     * Bit 1 centres the title horizontally; initItems copies options here and setTitle replaces
     * it.
     */
    protected int flags;
    /**
     * Title marquee state, kept apart from the item marquee so each keeps its place between frames
     * while both use updateMarquee.
     */
    private int savedBounceOffset;
    private int savedBounceDir;
    private int savedBounceTimer;
    protected String title;
    /**
     * Built from title by layoutTitle, which clears title on a real layout, so later layouts reuse
     * these lines.
     */
    protected String[] titleLines;
    protected Image titleIcon;
    /**
     * Horizontal shift of the title icon and text, non-zero only when the title is centred.
     */
    protected int iconOffsetX;
    /**
     * Height of the title bar, the taller of the header font and the icon plus 6, or 0 without a
     * title; content starts below it.
     */
    protected int titleHeight;
    /**
     * Width of the title text column including 6 pixels of padding; the marquee and the text clip
     * use it less those 6 pixels.
     */
    protected int titleTextWidth;
    protected int iconWidth;
    protected int contentLeft;
    protected int contentTop;
    protected int contentWidth;
    protected int viewHeight;
    /**
     * Bit 1 centres items, and mode-1 text lines, horizontally; bit 2 centres the content
     * vertically when it is shorter than the view.
     */
    protected int options;
    /**
     * Per-slot type code, -1 for an empty slot; setItem stores it, and isSelectable decides from
     * it which slots the selection can land on.
     */
    protected int[] itemTypes;
    /**
     * Four ints per item starting at index << 2: x within the content column, y from the content
     * top, width and height; rebuilt by every layout.
     */
    protected int[] itemBounds;
    /**
     * Mode 1 only: how many of the item's wrapped lines are narrowed to sit beside its image.
     */
    protected int[] itemIndentLines;
    /**
     * Width of each item's text column including 6 pixels of padding; the marquee and text clip
     * use it less those 6 pixels.
     */
    protected int[] itemTextWidths;
    protected int[] itemIconWidths;
    protected Image[][] itemImages;
    /**
     * Raw item text waits here until a real layout turns it into itemLines and clears it;
     * measuring passes leave it in place.
     */
    private String[] itemTexts;
    private String[][] itemLines;
    protected int selectedIndex;
    /**
     * Per item: 1 blocks value changes and most actions and hides the confirm soft key; any other
     * value keeps the item active, and only 0 selects the normal and selected icon frames.
     */
    private int[] itemEnabled;
    private int[] itemValues;
    protected int visibleItemCount;
    /**
     * Height of every row in mode 0: the tallest icon or the item font plus 6, with tagSpace added
     * when any input item exists.
     */
    protected int rowHeight;
    /**
     * Marquee state of the selected item's text; selectItem resets it so each newly selected item
     * starts scrolling from its beginning.
     */
    private int itemScrollOffset;
    private int itemScrollDir;
    private int itemScrollTimer;
    /**
     * For choice items, the width of the choice text column; for level items, 0.
     */
    protected int[] itemSubWidths;
    /**
     * For choice items, the width of the choice image column; for level items, the width of the
     * bar graph.
     */
    protected int[] itemIndicatorWidths;
    /**
     * Current choice or level of each value item, and how many values it has.
     */
    private int[] itemValueIndex;
    private int[] itemValueCount;
    private String[][] itemSideTexts;
    protected Image[][] itemSideImages;
    /**
     * Extra row height in mode 0 when any input item exists; the edit box is painted in this strip
     * below the label.
     */
    protected int tagSpace;
    /**
     * Input mode passed to Device.getKeyChars; setInputItem maps its inputMode arguments 2 and 3
     * to stored values 3 and 2, and a stored 3 also draws a '+' before the text.
     */
    private int[] itemInputModes;
    /**
     * Edit buffers whose capacity, fixed at creation, caps the length onKey allows when inserting.
     */
    private StringBuffer[] itemInputs;
    /**
     * Scratch copy of an edit buffer used while painting, shared by all input items and grown to
     * the largest capacity seen.
     */
    private char[] inputChars;
    /**
     * Insert position in the selected input item, from 0 to its length.
     */
    private int caretPos;
    private boolean editing;
    /**
     * Milliseconds left in the multi-tap window after a character key; while it is above 0 the
     * same key cycles the last character and the caret is not drawn.
     */
    private int cursorBlink;
    private boolean cursorDirty;
    /**
     * Which of the current key's characters was last placed, and which key placed it, for
     * multi-tap cycling.
     */
    private int charCycleIndex;
    private int lastKey;
    /**
     * Milliseconds accumulated by update that drive the caret blink in paintInputBox.
     */
    private int animClock;
    /**
     * Table item data: per cell wrapped lines, per column widths and per row heights.
     */
    protected String[][][] itemRowTexts;
    protected int[][] itemRowWidths;
    protected int[][] itemRowHeights;

    /**
     * Only the result and soft-key arrays are made here; initItems must run before the list is
     * laid out, painted or given keys.
     */
    public MenuList() {
        this.result = new int[2];
        this.softKeys = new int[2];
    }

    /**
     * These become the defaults copied by each later initItems call; lists already initialised
     * keep their fonts.
     */
    public static void setDefaultFonts(BitmapFont titleFont, BitmapFont bodyFont, BitmapFont hintFont) {
        MenuList.titleFont = titleFont;
        MenuList.bodyFont = bodyFont;
        MenuList.hintFont = hintFont;
    }

    /**
     * Plays each animation in turn to find the tallest frame, so the reserved space fits every
     * animation; the last animation set stays active until reset or update switches it.
     */
    public static void setIndicators(AnimatedSprite up, AnimatedSprite down) {
        MenuList.upIndicator = up;
        MenuList.downIndicator = down;
        MenuList.upIndicatorSpace = 0;
        for(int anim = 0; anim < up.getAnimationCount(); ++anim) {
            up.setAnimation(anim, -1, true);
            MenuList.upIndicatorSpace = Math.max(MenuList.upIndicatorSpace, up.getClipHeight() + 2);
        }

        MenuList.downIndicatorSpace = 0;
        for(int anim = 0; anim < down.getAnimationCount(); ++anim) {
            down.setAnimation(anim, -1, true);
            MenuList.downIndicatorSpace = Math.max(MenuList.downIndicatorSpace, down.getClipHeight() + 2);
        }
    }

    /**
     * Resets the list to count empty slots (type -1) in the given mode, clears selection,
     * scrolling and editing, applies the default fonts and style 3, and reads the display and
     * soft-key bar sizes from Device.
     */
    public final void initItems(int mode, int count, int options) {
        this.mode = mode;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.scrollDirection = 0;
        this.options = options;
        this.scrollAccumulator = 0;
        this.flags = options;
        this.editing = false;
        this.itemTypes = new int[count];
        for(int index = 0; index < count; ++index) {
            this.itemTypes[index] = -1;
        }

        this.itemTexts = new String[count];
        this.itemLines = new String[count][];
        this.itemValues = new int[count];
        this.itemEnabled = new int[count];
        this.itemImages = new Image[count][];
        this.itemCount = count;
        this.savedBounceDir = 1;
        this.hasTitle = false;
        this.itemScrollDir = 1;
        this.softKeys[0] = -1;
        this.softKeys[1] = -1;
        // Defaults come from the static fonts, so setDefaultFonts must be called before initItems.
        this.setFonts(MenuList.titleFont, MenuList.bodyFont, MenuList.hintFont);
        // Style 3 is the default look; callers may switch style before laying out.
        this.setStyle(3);
        this.displayWidth = Device.getWidth();
        this.displayHeight = Device.getHeight();
        this.softKeyHeight = Device.getSoftKeyHeight();
    }

    /**
     * slot must be 0 or 1; slot 0 is also what onKey reports for fire in mode 1.
     */
    public final void setSoftKey(int key, int slot) {
        this.softKeys[slot] = key;
    }

    /**
     * Each case sets only some fields, and any it leaves out keep their earlier value; an unlisted
     * style changes nothing but padding and gap. Styles 4 and 5 turn off the extra arrow-room
     * reservation.
     */
    public final void setStyle(int style) {
        switch(style) {
            case 1: {
                this.drawBackground = true;
                this.gradientStart = 16777215;
                this.gradientEnd = 16777215;
                this.reversed = false;
                this.drawTitleBackground = false;
                this.highlightColor = 9486550;
                this.animates = true;
                break;
            }
            case 2: {
                this.drawBackground = false;
                this.reversed = true;
                this.highlightColor = 16776960;
                this.animates = true;
                break;
            }
            case 3: {
                this.drawBackground = true;
                this.gradientStart = 1263616;
                this.gradientEnd = 667136;
                this.reversed = false;
                this.drawTitleBackground = true;
                this.titleGradientStart = 7592200;
                this.titleGradientEnd = 7592200;
                this.highlightColor = 16776960;
                this.animates = true;
                break;
            }
            case 4: {
                this.drawBackground = true;
                this.gradientStart = 1263616;
                this.gradientEnd = 667136;
                this.reversed = true;
                this.drawTitleBackground = true;
                this.titleGradientStart = 7592200;
                this.titleGradientEnd = 7592200;
                this.highlightColor = 16776960;
                this.animates = false;
                break;
            }
            case 5: {
                this.drawBackground = true;
                this.gradientStart = 1263616;
                this.gradientEnd = 667136;
                this.reversed = false;
                this.drawTitleBackground = true;
                this.highlightColor = 16776960;
                this.animates = false;
                break;
            }
            default: {
                break;
            }
        }

        this.padding = 4;
        this.gap = 6;
        this.style = style;
    }

    public final int getStyle() {
        return this.style;
    }

    /**
     * hasTitle is true when either text or an icon is given; the text becomes titleLines at the
     * next layout, and flags replaces whatever initItems copied from options.
     */
    public final void setTitle(String title, Image icon, int flags) {
        this.hasTitle = title != null || icon != null;
        this.title = title;
        this.titleIcon = icon;
        this.flags = flags;
    }

    /**
     * Clearing an occupied slot first lets removeItem move the selection off it and drop its
     * cached lines and side data before the new content is stored; the new content only shows
     * after the next layout.
     */
    public final void setItem(int index, int type, String text, Image[] images, int value) {
        if(this.itemTypes[index] != -1) {
            this.removeItem(index);
        }

        this.itemTypes[index] = type;
        this.itemValues[index] = value;
        this.itemImages[index] = images;
        this.itemTexts[index] = text;
    }

    public final void setTextItem(int index, int type, String text, int value) {
        this.setItem(index, type, text, null, value);
    }

    /**
     * Stores an input item (type 3) whose label sits above an edit box; the per-item input arrays
     * are created the first time any input item is added.
     */
    public final void setInputItem(int index, int inputMode, String text, String label, Image[] images, int maxLength, int value) {
        this.setItem(index, 3, label, images, value);
        if(this.itemInputModes == null) {
            this.itemInputModes = new int[this.itemCount];
            this.itemInputs = new StringBuffer[this.itemCount];
        }

        // A maxLength below 2 is raised to 2, and the StringBuffer is created with this capacity,
        // which onKey treats as the length limit.
        int capacity = Math.max(2, maxLength);
        // The scratch array is shared by every input item, so it only grows to fit the largest
        // capacity.
        if(this.inputChars == null || capacity > this.inputChars.length) {
            this.inputChars = new char[capacity];
        }

        this.itemInputs[index] = new StringBuffer(capacity);
        // inputMode values other than 0 to 3 leave the slot's stored mode as it was.
        switch(inputMode) {
            case 0: {
                this.itemInputModes[index] = 0;
                break;
            }
            case 1: {
                this.itemInputModes[index] = 1;
                break;
            }
            case 2: {
                this.itemInputModes[index] = 3;
                break;
            }
            case 3: {
                this.itemInputModes[index] = 2;
                break;
            }
            default: {
                break;
            }
        }

        if(text != null) {
            this.itemInputs[index].append(text);
        }
    }

    /**
     * The value count is the longer of the choice texts and the choice images, so either may be
     * null or shorter; paintChoice skips entries that are missing. The item starts at choice 0.
     */
    public final void setChoiceItem(int index, String text, Image[] images, String[] choices, Image[] choiceImages, int value) {
        this.setItem(index, 5, text, images, value);
        if(this.itemValueIndex == null) {
            this.itemValueIndex = new int[this.itemCount];
            this.itemValueCount = new int[this.itemCount];
        }

        this.itemValueIndex[index] = 0;
        this.itemValueCount[index] = choices != null ? choices.length : 0;
        if(this.itemSideTexts == null) {
            this.itemSideTexts = new String[this.itemCount][];
        }

        this.itemSideTexts[index] = choices;
        this.itemValueCount[index] = Math.max(this.itemValueCount[index], choiceImages != null ? choiceImages.length : 0);
        if(this.itemSideImages == null) {
            this.itemSideImages = new Image[this.itemCount][];
        }

        this.itemSideImages[index] = choiceImages;
    }

    /**
     * Levels run from 0 to maxLevel, so itemValueCount is maxLevel + 1 and paintLevel draws
     * maxLevel bars.
     */
    public final void setLevelItem(int index, String text, Image[] images, int level, int maxLevel, int value) {
        this.setItem(index, 4, text, images, value);
        if(this.itemValueIndex == null) {
            this.itemValueIndex = new int[this.itemCount];
            this.itemValueCount = new int[this.itemCount];
        }

        this.itemValueIndex[index] = level;
        this.itemValueCount[index] = maxLevel + 1;
    }

    /**
     * If the slot being cleared is selected, the selection moves to the next selectable slot; if
     * that search wraps round to a lower index, the previous selectable slot is taken instead.
     */
    private void removeItem(int index) {
        if(this.itemTypes[index] != -1 && this.selectedIndex == index) {
            this.selectedIndex = this.next(index);
            if(this.selectedIndex < index) {
                this.selectedIndex = this.prev(index);
            }
        }

        if(this.itemImages != null) {
            this.itemImages[index] = null;
        }

        if(this.itemSideImages != null) {
            this.itemSideImages[index] = null;
        }

        this.itemTexts[index] = null;
        this.itemLines[index] = null;
        this.itemTypes[index] = -1;
        if(this.itemSideTexts != null) {
            this.itemSideTexts[index] = null;
        }

        if(this.itemRowWidths != null) {
            this.itemRowWidths[index] = null;
            this.itemRowHeights[index] = null;
            this.itemRowTexts[index] = null;
        }
    }

    /**
     * A null argument keeps the current font; the heights are cached because layout and painting
     * read them often.
     */
    public final void setFonts(BitmapFont header, BitmapFont value, BitmapFont item) {
        if(header != null) {
            this.headerFont = header;
            this.headerFontHeight = header.getHeight();
        }

        if(value != null) {
            this.valueFont = value;
            this.valueFontHeight = value.getHeight();
        }

        if(item != null) {
            this.itemFont = item;
            this.itemFontHeight = item.getHeight();
        }
    }

    /**
     * Measures at maxWidth with unlimited height, then returns the widest item plus the padding on
     * both sides, or the title width if that is larger. Example: maxWidth 200 and padding 4 give
     * contentWidth 192; a widest item of 100 yields 200 - (192 - 100) = 108.
     */
    public final int getPreferredWidth(int maxWidth) {
        this.layout(maxWidth, Integer.MAX_VALUE, true);
        int titleWidth = 0;
        if(!this.reversed) {
            titleWidth = Math.max(0, this.titleTextWidth + this.iconWidth);
        }

        int widest = 0;
        for(int index = 0; index < this.itemCount; ++index) {
            widest = Math.max(widest, this.itemBounds[(index << 2) + 2]);
        }

        return Math.max(titleWidth, this.width - (this.contentWidth - widest));
    }

    /**
     * Measures, then trims the unused part of the view, rounding the used height down to whole
     * lines or rows. Example: rowHeight 20, view 150, content 200: used is min(150, 200) = 150,
     * rounded to 140, so the result is height - 10.
     */
    public final int getPreferredHeight(int width, int height) {
        this.layout(width, height, true);
        int used = Math.min(this.viewHeight, this.contentHeight);
        if(this.mode == 1) {
            int lineHeight = this.valueFontHeight + 3;
            used = used / lineHeight * lineHeight;
        }
        else if(this.mode == 0) {
            int lineHeight = this.rowHeight;
            used = used / lineHeight * lineHeight;
        }

        return this.height - (this.viewHeight - used);
    }

    /**
     * A full layout, unlike the measuring passes used by the preferred-size methods.
     */
    public void relayout(int width, int height) {
        this.layout(width, height, false);
    }

    /**
     * The title is laid out before the items because layoutItems starts the content below
     * titleHeight; measuring passes stop after both and leave selection and scrolling as they
     * were.
     */
    protected void layout(int width, int height, boolean measureOnly) {
        this.width = width;
        this.height = height;
        this.contentLeft = this.padding;
        this.contentWidth = width - (this.padding << 1);
        this.layoutTitle(measureOnly);
        this.layoutItems(measureOnly);
        if(measureOnly) {
            return;
        }

        if(this.mode == 0) {
            // Rows that fit entirely in the view; selectItem uses it to centre the selection.
            this.visibleItemCount = this.viewHeight / this.rowHeight;
        }

        // A list with no selection starts its search from slot 0.
        if(this.selectedIndex == -1) {
            this.selectedIndex = 0;
        }

        // next then prev keeps a selectable index as it is and otherwise falls back to the nearest
        // selectable slot before it. Example: slots 0 and 2 selectable, 1 not: from 1, next gives
        // 2 and prev gives 0.
        this.selectedIndex = this.next(this.selectedIndex);
        if(this.selectedIndex != -1) {
            this.selectedIndex = this.prev(this.selectedIndex);
        }

        // Scrolling restarts from the top, then selectItem scrolls the selection back into view.
        this.scrollOffset = 0;
        if(this.selectedIndex != -1) {
            this.selectItem(this.selectedIndex);
        }
    }

    /**
     * Lays the list out at the new size, then records the position that paint draws at.
     */
    public void setPosition(int x, int y, int width, int height) {
        this.relayout(width, height);
        this.posX = x;
        this.posY = y;
    }

    /**
     * Refreshes the soft keys for the current selection and rewinds the blink clock, any scroll in
     * progress, the title marquee timer and both shared indicators; meant for when the list is
     * shown.
     */
    public final void reset() {
        this.updateSoftKeys();
        this.clock = 0;
        this.scrollDirection = 0;
        this.savedBounceTimer = 0;
        MenuList.upIndicator.setAnimation(0, -1, true);
        MenuList.downIndicator.setAnimation(0, -1, true);
    }

    // Advances animations and scrolling; returns {action, value} once a result is pending, else null.
    public int[] update(int delta) {
        this.clock += delta;
        // Keeps the clock non-negative so that isBlinkHidden's modulo always gives a phase of 0 or
        // more.
        this.clock &= 0xFFFFFFF;
        // cursorBlink only counts down once a frame has passed since the last keypress; onKey
        // clears cursorDirty so the frame that carries the keypress does not use up its time.
        if(this.cursorDirty && this.cursorBlink > 0) {
            this.cursorBlink -= delta;
        }

        this.animClock += delta;
        this.cursorDirty = true;
        // Scrolls one line (valueFontHeight + 3 pixels) per 300 ms while the content overflows.
        // Example: with 15-pixel lines and 50 ms passed, step is 50 * 15 / 300 = 2 pixels, 2 * 300
        // / 15 = 40 ms are used up, and 10 ms carry over to the next frame.
        if(this.scrollDirection != 0 && this.contentHeight > this.viewHeight) {
            this.scrollAccumulator += delta;
            int step = this.scrollAccumulator * (this.valueFontHeight + 3) / 300;
            this.scrollAccumulator -= step * 300 / (this.valueFontHeight + 3);
            if(this.scrollDirection == 2) {
                this.scrollOffset -= step;
            }
            else if(this.scrollDirection == 1) {
                this.scrollOffset += step;
            }

            // A release that came before any step (state 2) stops scrolling after this one step;
            // otherwise the state becomes 1 so onKey's release handler stops it directly.
            if(this.scrollKeyState == 2) {
                this.scrollDirection = 0;
            }
            else {
                this.scrollKeyState = 1;
            }

            // Clamps to the ends of the content so holding a key past the end just stops there.
            this.scrollOffset = Math.max(this.scrollOffset, 0);
            this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.viewHeight);
        }

        // The title marquee state is swapped into the shared marquee fields, advanced against the
        // title's visible width (titleTextWidth less its padding) and saved back.
        if(this.hasTitle) {
            String[] lines = this.titleLines;
            if(lines != null) {
                this.marqueeTimer = this.savedBounceTimer;
                this.marqueeOffset = this.savedBounceOffset;
                this.marqueeDirection = this.savedBounceDir;
                this.updateMarquee(delta, this.headerFont.stringWidth(lines[0]), this.titleTextWidth - 6);
                this.savedBounceOffset = this.marqueeOffset;
                this.savedBounceDir = this.marqueeDirection;
                this.savedBounceTimer = this.marqueeTimer;
            }
        }

        // Only the selected item's first line scrolls, with the same swap-in and save-back using
        // the item's marquee fields.
        for(int index = 0; index < this.itemCount; ++index) {
            if(index == this.selectedIndex && this.itemLines[index] != null) {
                this.marqueeTimer = this.itemScrollTimer;
                String[] lines = this.itemLines[index];
                if(lines != null) {
                    this.marqueeOffset = this.itemScrollOffset;
                    this.marqueeDirection = this.itemScrollDir;
                    this.updateMarquee(delta, this.itemFont.stringWidth(lines[0]), this.itemTextWidths[index] - 6);
                    this.itemScrollOffset = this.marqueeOffset;
                    this.itemScrollDir = this.marqueeDirection;
                }

                this.itemScrollTimer = this.marqueeTimer;
            }
        }

        // Mode 1 shows animation 2 on the arrow pointing in the scroll direction and 0 otherwise;
        // mode 0 puts an arrow back to animation 0 once the one-shot animation 1 that onKey starts
        // has finished.
        MenuList.upIndicator.advance(delta);
        MenuList.downIndicator.advance(delta);
        if(this.mode == 1) {
            int upAnim = this.scrollDirection == 2 ? 2 : 0;
            if(upAnim != MenuList.upIndicator.getAnimation()) {
                MenuList.upIndicator.setAnimation(upAnim, -1, true);
            }

            int downAnim = this.scrollDirection == 1 ? 2 : 0;
            if(downAnim != MenuList.downIndicator.getAnimation()) {
                MenuList.downIndicator.setAnimation(downAnim, -1, true);
            }
        }
        else {
            if(MenuList.upIndicator.isFinished()) {
                MenuList.upIndicator.setAnimation(0, -1, true);
            }

            if(MenuList.downIndicator.isFinished()) {
                MenuList.downIndicator.setAnimation(0, -1, true);
            }
        }

        // The same result array is returned every time, so its contents should be read before the
        // next key produces a new result.
        if(this.resultReady) {
            this.resultReady = false;
            return this.result;
        }

        return null;
    }

    /**
     * Draws the background, the title bar, the title, each visible item and finally the scroll
     * indicators, giving each stage its own clip, and restores the caller's clip at the end.
     */
    public final void paintAt(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int titleX = x;
        int titleY = y;
        int titleWidth = 0;
        int titleBarHeight = 0;
        if(this.hasTitle) {
            // A reversed title ignores the list's position and spans the display from the screen
            // origin.
            if(this.reversed) {
                titleX = 0;
                titleY = 0;
                titleWidth = this.displayWidth;
            }
            else {
                titleX = x;
                titleY = y;
                titleWidth = this.width;
            }

            titleBarHeight = this.titleHeight;
        }

        if(this.drawBackground) {
            g.setClip(x, y, this.width, this.height);
            this.paintBackground(g, x, y, this.width, this.height);
        }

        if(this.hasTitle && this.drawTitleBackground) {
            g.setClip(titleX, titleY, titleWidth, titleBarHeight);
            this.paintTitleBackground(g, titleX, titleY, titleWidth, titleBarHeight);
        }

        int contentY = y;
        if(this.hasTitle) {
            int textX = titleX + this.iconOffsetX;
            g.setClip(textX, titleY, titleWidth, this.titleHeight);
            this.paintTitle(g, textX, titleY, titleBarHeight);
            contentY += this.titleHeight;
        }

        g.setClip(x, contentY, this.width, this.height - this.titleHeight);
        // With options bit 2 and content shorter than the view, everything moves down by half the
        // slack. Example: view 120 and content 80 move it down 20 pixels.
        if((this.options & 2) != 0 && this.contentHeight < this.viewHeight) {
            y += this.viewHeight - this.contentHeight >> 1;
        }

        // Mode 0 draws only rows lying completely inside the view, so a partly scrolled row is
        // left out rather than cut.
        if(this.mode == 0) {
            for(int index = 0; index < this.itemCount; ++index) {
                int itemX = x + this.contentLeft + this.itemBounds[index << 2];
                // Row top relative to the view, after scrolling; added to y + contentTop only for
                // drawing.
                int itemY = this.itemBounds[(index << 2) + 1] - this.scrollOffset;
                int itemWidth = this.itemBounds[(index << 2) + 2];
                int itemHeight = this.itemBounds[(index << 2) + 3];
                if(itemY >= 0 && itemY + itemHeight <= this.viewHeight) {
                    int drawY = itemY + (y + this.contentTop);
                    g.setClip(x + this.contentLeft, y + this.contentTop, this.contentWidth, this.viewHeight);
                    this.paintItem(g, index, itemX, drawY, itemWidth, itemHeight, x);
                }
            }
        }
        else if(this.mode == 1) {
            // Mode 1 draws any item that overlaps the view; the clip trims what lies outside it,
            // and paintItemText skips lines outside the clip.
            for(int index = 0; index < this.itemCount; ++index) {
                int itemX = this.contentLeft + this.itemBounds[index << 2];
                int itemY = this.contentTop + this.itemBounds[(index << 2) + 1] - this.scrollOffset;
                int itemWidth = this.itemBounds[(index << 2) + 2];
                int itemHeight = this.itemBounds[(index << 2) + 3];
                if(itemY + itemHeight >= this.contentTop && itemY < this.contentTop + this.viewHeight) {
                    g.setClip(x + this.contentLeft, y + this.contentTop, this.contentWidth, this.viewHeight);
                    this.paintItem(g, index, x + itemX, y + itemY, itemWidth, itemHeight, x);
                }
            }
        }

        // Both arrows are drawn 6 pixels lower than the positions layoutItems computed, under the
        // caller's clip.
        this.paintIndicators(g, x, y + 6, clipX, clipY, clipWidth, clipHeight);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * An arrow shows while content lies beyond its edge or while its animation 1 is playing, so it
     * still appears briefly after a move reaches the end. Each sprite is centred on its point,
     * handed its top-left corner plus its pivot, and drawn under the caller's clip so it may reach
     * outside the list.
     */
    protected void paintIndicators(Graphics g, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        boolean canScrollUp = this.scrollOffset > 0;
        boolean canScrollDown = this.scrollOffset + this.viewHeight < this.contentHeight;
        boolean showUp = canScrollUp | MenuList.upIndicator.getAnimation() == 1;
        boolean showDown = canScrollDown | MenuList.downIndicator.getAnimation() == 1;
        if(showUp) {
            int centerX = x + this.indicatorX;
            int centerY = y + this.upIndicatorY;
            int drawX = centerX - (MenuList.upIndicator.getClipWidth() >> 1);
            int drawY = centerY - (MenuList.upIndicator.getClipHeight() >> 1);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            MenuList.upIndicator.paint(g, drawX + MenuList.upIndicator.getPivotX(), drawY + MenuList.upIndicator.getPivotY());
        }

        if(showDown) {
            int centerX = x + this.indicatorX;
            int centerY = y + this.downIndicatorY;
            int drawX = centerX - (MenuList.downIndicator.getClipWidth() >> 1);
            int drawY = centerY - (MenuList.downIndicator.getClipHeight() >> 1);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            MenuList.downIndicator.paint(g, drawX + MenuList.downIndicator.getPivotX(), drawY + MenuList.downIndicator.getPivotY());
        }
    }

    /**
     * Uses the position recorded by setPosition.
     */
    public final void paint(Graphics g) {
        this.paintAt(g, this.posX, this.posY);
    }

    // Mapped keys 50, 52, 53, 54 and 56 are the keypad digits 2, 4, 5, 6 and 8.
    public final void onKey(int key, int type) {
        // -1 means no result; 0 reports a key and 1 reports the selected item.
        int action = -1;
        // Input arriving while a result still waits for update is dropped.
        if(!this.resultReady) {
            switch(type) {
                case 0: {
                    // Type 0 keys are mapped through Device.getKeyAction; while editing they go to
                    // the edit box first and never reach the menu handling below.
                    int mapped = Device.getKeyAction(key);
                    if(this.editing) {
                        // Device.getKeyChars gives the characters this key types in the item's
                        // input mode, or null for keys that type nothing.
                        char[] chars = Device.getKeyChars(key, this.itemInputModes[this.selectedIndex]);
                        if(chars != null) {
                            // Multi-tap: the same key again within the 750 ms window cycles the
                            // character just typed. Example: chars {a, b, c}: the first press
                            // inserts a and moves the caret, a second press in time replaces it
                            // with b, a third with c, and a fourth wraps back to a.
                            if(key == this.lastKey && this.cursorBlink > 0 && chars.length > 1) {
                                ++this.charCycleIndex;
                                if(this.charCycleIndex >= chars.length) {
                                    this.charCycleIndex = 0;
                                }

                                this.itemInputs[this.selectedIndex].setCharAt(this.caretPos - 1, chars[this.charCycleIndex]);
                            }
                            else if(this.itemInputs[this.selectedIndex].length() < this.itemInputs[this.selectedIndex].capacity()) {
                                this.charCycleIndex = 0;
                                this.itemInputs[this.selectedIndex].insert(this.caretPos, chars[this.charCycleIndex]);
                                ++this.caretPos;
                            }

                            // Each character key restarts the multi-tap window and hides the caret
                            // until it runs out.
                            this.cursorBlink = 750;
                            this.cursorDirty = false;
                            this.lastKey = key;
                            break;
                        }

                        // Any other key ends the multi-tap, so a caret move or a delete is not
                        // followed by cycling a character away from the caret.
                        this.lastKey = key;
                        if(mapped == 52) {
                            this.caretPos = Math.max(this.caretPos - 1, 0);
                            break;
                        }

                        if(mapped == 54) {
                            this.caretPos = Math.min(this.caretPos + 1, this.itemInputs[this.selectedIndex].length());
                            break;
                        }

                        if(mapped == 53) {
                            this.setEditing(!this.editing);
                            break;
                        }

                        // Key code -8 deletes the character before the caret.
                        if(key == -8 && this.caretPos > 0) {
                            this.itemInputs[this.selectedIndex].deleteCharAt(--this.caretPos);
                        }

                        break;
                    }

                    // In mode 0, left and right change the value of an active level or choice
                    // item, and a result is reported only when the index actually changed.
                    if(this.mode == 0 && this.selectedIndex != -1 && (this.itemTypes[this.selectedIndex] == 4 || this.itemTypes[this.selectedIndex] == 5) && this.itemEnabled[this.selectedIndex] != 1) {
                        int previous = this.itemValueIndex[this.selectedIndex];
                        if(mapped == 52) {
                            --this.itemValueIndex[this.selectedIndex];
                        }
                        else if(mapped == 54) {
                            ++this.itemValueIndex[this.selectedIndex];
                        }

                        // Levels stop at 0 and count - 1; choices wrap. Example with 3 choices:
                        // left from 0 gives -1, and (-1 + 3) % 3 = 2.
                        if(this.itemTypes[this.selectedIndex] == 4) {
                            this.itemValueIndex[this.selectedIndex] = Math.max(Math.min(this.itemValueIndex[this.selectedIndex], this.itemValueCount[this.selectedIndex] - 1), 0);
                        }
                        else {
                            this.itemValueIndex[this.selectedIndex] = (this.itemValueIndex[this.selectedIndex] + this.itemValueCount[this.selectedIndex]) % this.itemValueCount[this.selectedIndex];
                        }

                        if(this.itemValueIndex[this.selectedIndex] != previous) {
                            action = 1;
                        }
                    }

                    if(mapped == 53) {
                        if(this.mode == 0) {
                            // Fire still reports a disabled option, so its target can say why it is locked.
                            if(this.selectedIndex != -1 && (this.itemEnabled[this.selectedIndex] != 1 || this.itemTypes[this.selectedIndex] == 0)) {
                                // A type-0 item reports itself directly, even when it is locked.
                                if(this.itemTypes[this.selectedIndex] == 0) {
                                    action = 1;
                                    break;
                                }

                                // Types other than choice, level and input do nothing on fire; on
                                // an input item fire toggles editing.
                                if(this.itemTypes[this.selectedIndex] != 5 && this.itemTypes[this.selectedIndex] != 4) {
                                    if(this.itemTypes[this.selectedIndex] == 3) {
                                        this.setEditing(!this.editing);
                                        if(!this.editing) {
                                            action = 1;
                                        }
                                    }

                                    break;
                                }

                                // Fire steps a level or choice forward and wraps to 0 after the
                                // last value, so a level at its maximum goes back to 0.
                                this.itemValueIndex[this.selectedIndex] = (this.itemValueIndex[this.selectedIndex] + 1) % this.itemValueCount[this.selectedIndex];
                                action = 1;
                            }

                            break;
                        }

                        // Outside mode 0, fire reports the first soft key as a plain key result.
                        action = 0;
                        key = this.softKeys[0];
                        break;
                    }

                    // In mode 0, up moves to the previous selectable slot, wrapping from the top
                    // to the bottom, and plays the up arrow's one-shot animation if rows remain
                    // above; in mode 1 it starts a continuous scroll that update applies.
                    if(mapped == 50) {
                        if(this.mode == 0) {
                            int target = this.prev(this.selectedIndex);
                            if(target != -1) {
                                this.selectItem(target);
                                if(this.scrollOffset > 0) {
                                    MenuList.upIndicator.setAnimation(1, 1, true);
                                }

                                this.updateSoftKeys();
                            }

                            break;
                        }

                        if(this.mode == 1) {
                            this.scrollDirection = 2;
                            this.scrollKeyState = 0;
                        }

                        break;
                    }

                    // Down mirrors up: the next selectable slot in mode 0, with the down arrow's
                    // animation if rows remain below, or a continuous downward scroll in mode 1.
                    if(mapped == 56) {
                        if(this.mode == 0) {
                            int target = this.next(this.selectedIndex);
                            if(target != -1) {
                                this.selectItem(target);
                                if(this.scrollOffset + this.viewHeight < this.contentHeight) {
                                    MenuList.downIndicator.setAnimation(1, 1, true);
                                }

                                this.updateSoftKeys();
                            }

                            break;
                        }

                        if(this.mode == 1) {
                            this.scrollDirection = 1;
                            this.scrollKeyState = 0;
                        }
                    }

                    break;
                }
                // Type 1 ends a held scroll, directly if update has already stepped, otherwise by
                // marking the state so update stops after one step.
                case 1: {
                    if(this.scrollKeyState == 1) {
                        this.scrollDirection = 0;
                        break;
                    }

                    this.scrollKeyState = 2;
                    break;
                }
                // Type 3 carries soft-key and command codes. In mode 0, softKeys[1] is reported as
                // a key, and an active selected item also handles code 3 (start editing an input
                // item), 1 and 8 (stop editing, delete while editing) and softKeys[0]; other modes
                // report every code.
                case 3: {
                    if(this.mode == 0) {
                        if(key == this.softKeys[1]) {
                            action = 0;
                        }

                        if(this.selectedIndex != -1 && this.itemEnabled[this.selectedIndex] != 1) {
                            if(key == 3 && this.itemTypes[this.selectedIndex] == 3) {
                                this.setEditing(true);
                                break;
                            }

                            if(key == 1 && this.editing) {
                                this.setEditing(false);
                                break;
                            }

                            if(key == 8 && this.editing) {
                                if(this.caretPos > 0) {
                                    this.itemInputs[this.selectedIndex].deleteCharAt(--this.caretPos);
                                }

                                break;
                            }

                            if(key == this.softKeys[0]) {
                                // softKeys[0] steps a level or choice value the same way fire
                                // does, then reports the item.
                                if(this.itemTypes[this.selectedIndex] == 4 || this.itemTypes[this.selectedIndex] == 5) {
                                    this.itemValueIndex[this.selectedIndex] = (this.itemValueIndex[this.selectedIndex] + 1) % this.itemValueCount[this.selectedIndex];
                                }

                                action = 1;
                            }
                        }

                        break;
                    }

                    action = 0;
                    break;
                }
                default: {
                    break;
                }
            }
        }

        // Item results carry the item's stored value rather than its index; key results carry the
        // key code, which fire in mode 1 replaced with softKeys[0].
        if(action != -1) {
            this.resultReady = true;
            this.result[0] = action;
            if(action == 1) {
                this.result[1] = this.itemValues[this.selectedIndex];
                return;
            }

            this.result[1] = key;
        }
    }

    /**
     * Selects the first selectable slot at or after index, wrapping round, and resets the item
     * marquee; returns without scrolling when no slot is selectable.
     */
    public final void selectItem(int index) {
        this.selectedIndex = this.next(index - 1);
        if(this.selectedIndex == -1) {
            return;
        }

        this.itemScrollTimer = 0;
        this.itemScrollOffset = 0;
        this.itemScrollDir = 0;
        if(this.contentHeight > this.viewHeight) {
            // Scrolling is worked out in whole rows of rowHeight pixels.
            int firstRow = this.scrollOffset / this.rowHeight;
            int rowCount = this.contentHeight / this.rowHeight;
            int itemRow = this.itemBounds[(index << 2) + 1] / this.rowHeight;
            // Centres the item's row: with an odd visibleItemCount both bounds equal itemRow -
            // visibleItemCount / 2, and with an even count the view stays put if it is within one
            // row of that; the result is then clamped to the first and last full pages. Example: 5
            // visible, 10 rows, item row 6 gives 4 and stays 4, so the offset is 4 rows.
            this.scrollOffset = Math.min(Math.max(Math.min(Math.max(firstRow, itemRow - (this.visibleItemCount >> 1)), itemRow - (this.visibleItemCount - 1 >> 1)), 0), rowCount - this.visibleItemCount) * this.rowHeight;
        }
        else {
            this.scrollOffset = 0;
        }

        this.itemScrollDir = 0;
        this.itemScrollOffset = 0;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * 1 locks the item: value keys and most confirm actions are ignored and the confirm soft key
     * is hidden.
     */
    public final void setItemEnabled(int index, int enabled) {
        this.itemEnabled[index] = enabled;
    }

    /**
     * Not range-checked; callers must keep it within 0 .. count - 1 of the item, since painting
     * and onKey use it as is.
     */
    public final void setItemValueIndex(int index, int valueIndex) {
        this.itemValueIndex[index] = valueIndex;
    }

    public final int getItemValueIndex(int index) {
        return this.itemValueIndex[index];
    }

    /**
     * Returns null for slots that are not input items.
     */
    public final String getInputText(int index) {
        if(this.itemTypes[index] == 3) {
            return this.itemInputs[index].toString();
        }

        return null;
    }

    /**
     * Fills height rows in bands of step rows, each band coloured by linear interpolation at its
     * first row, using offset / (height - 1) so the last row reaches toColor. Example: height 5,
     * step 2, red 0 to 100: bands at rows 0, 2 and 4 get red 0, 50 and 100, the last one cut to a
     * single row. Equal colours are one fillRect.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int step) {
        if(fromColor != toColor) {
            int red = fromColor >> 16 & 0xFF;
            int green = fromColor >> 8 & 0xFF;
            int blue = fromColor & 0xFF;
            int redDelta = (toColor >> 16 & 0xFF) - red;
            int greenDelta = (toColor >> 8 & 0xFF) - green;
            int blueDelta = (toColor & 0xFF) - blue;
            for(int offset = 0; offset < height; offset += step) {
                if(offset + step > height) {
                    step = height - offset;
                }

                g.setColor(red + offset * redDelta / (height - 1), green + offset * greenDelta / (height - 1), blue + offset * blueDelta / (height - 1));
                g.fillRect(x, y + offset, width, step);
            }
        }
        else {
            g.setColor(fromColor);
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Public helper that wraps text for any font without an indented block; measureFont is set
     * here because wrapLines reads it.
     */
    public static String[] wrapText(String text, BitmapFont font, int width) {
        MenuList.measureFont = font;
        return MenuList.wrapLines(text, width, 0, 0, true);
    }

    /**
     * Sizes the title bar and the title's icon and text columns; with no title only titleHeight is
     * cleared, to 0.
     */
    protected void layoutTitle(boolean measureOnly) {
        if(this.hasTitle) {
            int usedWidth = 0;
            int iconHeight = 0;
            if(this.titleIcon != null) {
                // The icon column includes 6 pixels of spacing after the icon.
                usedWidth = this.titleIcon.getWidth() + 6;
                iconHeight = this.titleIcon.getHeight();
            }

            this.iconWidth = usedWidth;
            this.titleHeight = Math.max(this.headerFontHeight, iconHeight) + 6;
            // A reversed title spans the whole display, so that width bounds it.
            int availableWidth = this.reversed ? this.displayWidth : this.width;
            if(this.title != null) {
                this.titleLines = new String[]{this.title};
            }

            int textWidth = 0;
            boolean hasLines = false;
            if(this.titleLines != null) {
                for(int line = 0; line < this.titleLines.length; ++line) {
                    String text = this.titleLines[line];
                    textWidth = Math.max(textWidth, this.headerFont.stringWidth(text));
                }

                hasLines = true;
                if(!measureOnly) {
                    this.title = null;
                }
            }

            if(hasLines) {
                // The text column is clipped to what remains beside the icon. Example: available
                // 176, icon 16 (usedWidth 22), text 200: min(200, 176 - 22 - 6) + 6 = 154.
                this.titleTextWidth = Math.min(textWidth, availableWidth - usedWidth - 6) + 6;
                usedWidth += this.titleTextWidth;
            }
            else {
                this.titleTextWidth = 0;
            }

            this.iconOffsetX = 0;
            // With flags bit 1 the icon and text are centred together in the available width.
            if((this.flags & 1) != 0) {
                this.iconOffsetX = availableWidth - usedWidth >> 1;
            }
        }
        else {
            this.titleHeight = 0;
        }
    }

    /**
     * Computes the content top, view height, row height and every item's bounds, and decides
     * whether to reserve room for the scroll arrows above and below the view.
     */
    protected void layoutItems(boolean measureOnly) {
        int top;
        // Content starts below the title, with an extra gap when the title is reversed, or one gap
        // from the top without a title.
        if(this.hasTitle) {
            top = this.titleHeight;
            if(this.reversed) {
                top += this.gap;
            }
        }
        else {
            top = this.gap;
        }

        this.contentTop = top;
        // The view ends at whichever is higher: one gap above the list's bottom, or the top of the
        // soft-key bar.
        int screenBottom = this.displayHeight - this.softKeyHeight;
        int bottom = this.posY + this.height;
        int fullHeight = Math.min(bottom - this.contentTop - this.gap, screenBottom - this.contentTop);
        // The view height left once arrow space is taken from both ends.
        int arrowHeight = Math.min(bottom - this.gap - MenuList.downIndicatorSpace, screenBottom - MenuList.downIndicatorSpace) - this.contentTop - MenuList.upIndicatorSpace;
        int maxIconWidth = 0;
        int maxIconHeight = 0;
        boolean hasInput = false;
        boolean hasValue = false;
        boolean hasTable = false;
        if(this.mode == 0) {
            for(int index = 0; index < this.itemCount; ++index) {
                Image[] images = this.itemImages[index];
                if(images != null) {
                    for(int image = 0; image < images.length; ++image) {
                        if(images[image] != null) {
                            // Icon widths and heights include 6 pixels of padding; in mode 0 every
                            // row uses the largest of them so that icons and text line up in one
                            // column.
                            maxIconWidth = Math.max(maxIconWidth, images[image].getWidth() + 6);
                            maxIconHeight = Math.max(maxIconHeight, images[image].getHeight() + 6);
                        }
                    }
                }

                hasInput |= this.itemTypes[index] == 3;
                hasValue |= this.itemTypes[index] == 4 || this.itemTypes[index] == 5;
                Image[] sideImages;
                // Choice images only add to the row height; their width is counted per item in
                // computeColumns.
                if(this.itemTypes[index] == 5 && (sideImages = this.itemSideImages[index]) != null) {
                    for(int image = 0; image < sideImages.length; ++image) {
                        if(sideImages[image] != null) {
                            maxIconHeight = Math.max(maxIconHeight, sideImages[image].getHeight() + 6);
                        }
                    }
                }
            }
        }
        else if(this.mode == 1) {
            for(int index = 0; index < this.itemCount; ++index) {
                hasTable |= this.itemTypes[index] == 6;
            }
        }

        // Bounds and width arrays are rebuilt on every layout; the value and table arrays only
        // when such items are present.
        this.itemBounds = new int[this.itemCount << 2];
        this.itemIconWidths = new int[this.itemCount];
        this.itemTextWidths = new int[this.itemCount];
        if(this.mode == 1) {
            this.itemIndentLines = new int[this.itemCount];
        }

        if(hasValue) {
            this.itemIndicatorWidths = new int[this.itemCount];
            this.itemSubWidths = new int[this.itemCount];
        }

        if(hasTable) {
            this.itemRowWidths = new int[this.itemCount][];
            this.itemRowHeights = new int[this.itemCount][];
            this.itemRowTexts = new String[this.itemCount][][];
        }

        if(this.mode == 0) {
            // Rows are at least the item font plus 6 pixels tall, and taller when an icon needs
            // it.
            this.rowHeight = Math.max(maxIconHeight, this.itemFontHeight + 6);
            if(hasInput) {
                this.tagSpace = this.valueFontHeight + 3 + 5;
                this.rowHeight += this.tagSpace;
            }
        }

        this.computeColumns(maxIconWidth, maxIconHeight, measureOnly);
        for(int index = 0; index < this.itemCount; ++index) {
            // With options bit 1 each item is centred in the content column using its measured
            // width.
            if((this.options & 1) != 0) {
                this.itemBounds[index << 2] = this.contentWidth - this.itemBounds[(index << 2) + 2] >> 1;
            }
        }

        // First pass uses the full height; a second pass reserves room for the scroll arrows.
        boolean withArrows = false;
        do {
            if(withArrows) {
                this.contentTop = top + MenuList.upIndicatorSpace;
                this.viewHeight = arrowHeight;
                this.indicatorX = this.width >> 1;
                this.upIndicatorY = this.contentTop - MenuList.upIndicatorSpace + (MenuList.upIndicatorSpace >> 1);
                this.downIndicatorY = this.contentTop + this.viewHeight + (MenuList.downIndicatorSpace >> 1);
            }
            else {
                this.viewHeight = fullHeight;
            }

            // Mode 1 trims 3 pixels at each end, and on a real layout snaps the view to whole
            // lines and centres the leftover. Example: 100 pixels with 15-pixel lines: 100 % 15 =
            // 10, so contentTop moves down 5 and the view becomes 90.
            if(this.mode == 1) {
                this.contentTop += 3;
                this.viewHeight -= 6;
                if(!measureOnly) {
                    int lineHeight = this.valueFontHeight + 3;
                    this.contentTop += this.viewHeight % lineHeight >> 1;
                    this.viewHeight = this.viewHeight / lineHeight * lineHeight;
                }
            }

            // Items are stacked from offset 0; in mode 1 each next item starts on a line boundary.
            // Example: with 15-pixel lines an item 20 pixels tall pushes the next one to 30.
            int offset = 0;
            for(int index = 0; index < this.itemCount; ++index) {
                this.itemBounds[(index << 2) + 1] = offset;
                offset += this.itemBounds[(index << 2) + 3];
                if(this.mode == 1 && offset != 0) {
                    offset = ((offset - 1) / (this.valueFontHeight + 3) + 1) * (this.valueFontHeight + 3);
                }
            }

            // With no items contentHeight keeps its earlier value.
            if(this.itemCount > 0) {
                this.contentHeight = this.itemBounds[(this.itemCount - 1 << 2) + 1] + this.itemBounds[(this.itemCount - 1 << 2) + 3];
            }

            // The arrow pass always ends the loop; the first pass asks for it when content
            // overflows, or for animated lists on a real layout when the reduced view still fits
            // at least three rows or lines.
            if(withArrows) {
                withArrows = false;
            }
            else if(this.contentHeight > this.viewHeight) {
                withArrows = true;
            }
            else if(!measureOnly && this.animates) {
                if(this.mode == 0 && arrowHeight / this.rowHeight >= 3) {
                    withArrows = true;
                }
                else if(this.mode == 1 && arrowHeight / (this.valueFontHeight + 3) >= 3) {
                    withArrows = true;
                }
            }
        }
        while(withArrows);
    }

    /**
     * Fills the width and height of each item in itemBounds along with the icon, text, indicator
     * and sub columns the painters use.
     */
    protected final void computeColumns(int maxIconWidth, int maxIconHeight, boolean measureOnly) {
        for(int index = 0; index < this.itemCount; ++index) {
            if(this.itemTypes[index] == 6) {
                // Table item: columns marked -1 get a fixed width of 2, the rest share by percentage.
                int tableWidth = this.contentWidth - 6;
                int tableHeight = 0;
                int columnCount = ((Object[]) null).length;
                int rowCount = 0 / columnCount;
                int[] columnWidths = new int[columnCount];
                int[] rowHeights = new int[rowCount];
                String[][] cells = new String[0][];
                this.itemRowWidths[index] = columnWidths;
                this.itemRowHeights[index] = rowHeights;
                this.itemRowTexts[index] = cells;
                int percentWidth = tableWidth;
                for(int column = 0; column < columnCount; ++column) {
                    if(((int[]) null)[column] == -1) {
                        columnWidths[column] = 2;
                        percentWidth -= 2;
                    }
                }

                for(int column = 0; column < columnCount; ++column) {
                    if(((int[]) null)[column] != -1) {
                        columnWidths[column] = percentWidth * ((int[]) null)[column] / 100;
                    }
                }

                int remaining = tableWidth;
                for(int column = 0; column < columnCount; ++column) {
                    remaining -= columnWidths[column];
                }

                columnWidths[columnCount - 1] += remaining;
                for(int row = 0; row < rowCount; ++row) {
                    int lineRowHeight = (2 / (this.valueFontHeight + 3) + 1) * (this.valueFontHeight + 3);
                    rowHeights[row] = lineRowHeight;
                    tableHeight += lineRowHeight;
                }

                if(measureOnly) {
                    int requiredWidth = 0;
                    int cell = 0;
                    for(int column = 0; column < columnCount; ++column) {
                        if(((int[]) null)[column] != -1) {
                            int cellWidth = 0;
                            for(int row = 0; row < rowCount; ++row, ++cell) {
                                if(this.itemRowTexts[index] != null && this.itemRowTexts[index][cell] != null) {
                                    String[] lines = this.itemRowTexts[index][cell];
                                    for(int line = 0; line < lines.length; ++line) {
                                        cellWidth = Math.max(cellWidth, this.valueFont.stringWidth(lines[line]));
                                    }
                                }
                            }

                            cellWidth += 2;
                            requiredWidth = Math.max(requiredWidth, (cellWidth * 100 + ((int[]) null)[column] - 1) / ((int[]) null)[column]);
                        }
                    }

                    int leftover = requiredWidth;
                    int total = 0;
                    for(int column = 0; column < columnCount; ++column) {
                        if(((int[]) null)[column] != -1) {
                            columnWidths[column] = requiredWidth * ((int[]) null)[column] / 100;
                            leftover -= columnWidths[column];
                        }

                        total += columnWidths[column];
                    }

                    columnWidths[columnCount - 1] += leftover;
                    tableWidth = total + leftover;
                }

                if(!measureOnly) {
                    ((Object[]) null)[index] = null;
                }

                this.itemBounds[(index << 2) + 2] = tableWidth + 6;
                this.itemBounds[(index << 2) + 3] = tableHeight;
            }
            else {
                int iconW = 0;
                int itemHeight = 0;
                // Mode 0 gives every item the shared icon column and icon height; mode 1 uses the
                // item's own first image.
                if(this.mode == 0) {
                    iconW = maxIconWidth;
                    itemHeight = maxIconHeight;
                }
                else if(this.itemImages[index] != null) {
                    iconW = this.itemImages[index][0].getWidth() + 6;
                    itemHeight = this.itemImages[index][0].getHeight();
                }

                this.itemIconWidths[index] = iconW;
                int itemWidth = 0;
                // A choice item needs room for its widest choice image and its widest choice text,
                // each with 6 pixels of padding.
                if(this.itemTypes[index] == 5) {
                    int sideImageWidth = 0;
                    Image[] sideImages = this.itemSideImages[index];
                    if(sideImages != null) {
                        for(int image = 0; image < sideImages.length; ++image) {
                            if(sideImages[image] != null) {
                                sideImageWidth = Math.max(sideImageWidth, sideImages[image].getWidth() + 6);
                            }
                        }
                    }

                    this.itemIndicatorWidths[index] = sideImageWidth;
                    int sideTextWidth = 0;
                    if(this.itemSideTexts[index] != null) {
                        for(int choice = 0; choice < this.itemSideTexts[index].length; ++choice) {
                            String text = this.itemSideTexts[index][choice];
                            if(text != null) {
                                sideTextWidth = Math.max(sideTextWidth, this.itemFont.stringWidth(text));
                            }
                        }

                        sideTextWidth += 6;
                    }

                    this.itemSubWidths[index] = sideTextWidth;
                    itemWidth = sideImageWidth + sideTextWidth;
                }

                if(this.itemTypes[index] == 4) {
                    // Bars are 4 pixels wide, 5 apart, starting 3 pixels in. Example: maxLevel 4
                    // gives count 5, 4 bars and a width of 4 + 3 * 5 + 6 = 25, so the last bar
                    // ends at 22 with 3 pixels to spare.
                    int levelWidth = 4 + (this.itemValueCount[index] - 2) * 5 + 6;
                    this.itemIndicatorWidths[index] = levelWidth;
                    this.itemSubWidths[index] = 0;
                    itemWidth += levelWidth;
                }

                int indentWidth = 0;
                int indentLines = 0;
                // The image takes a column beside the first lines of text. Example: an image 30
                // pixels high with valueFontHeight 12 gives (30 - 1) / 15 + 1 = 2 indented lines.
                if(this.mode == 1) {
                    if(this.itemImages[index] != null) {
                        indentWidth = this.itemImages[index][0].getWidth() + 6;
                        int imageHeight = this.itemImages[index][0].getHeight();
                        indentLines = (imageHeight - 1) / (this.valueFontHeight + 3) + 1;
                    }

                    this.itemIndentLines[index] = indentLines;
                }

                if(this.mode == 0) {
                    itemWidth += iconW;
                }

                String[] lines = this.itemLines[index];
                String text = this.itemTexts[index];
                if(text != null) {
                    // Mode 0 keeps text on one line and relies on the marquee when it is too wide;
                    // mode 1 wraps it in the value font to the width left beside the value
                    // columns.
                    if(this.mode == 0) {
                        lines = new String[]{text};
                    }
                    else {
                        int wrapWidth = this.contentWidth - 6 - itemWidth;
                        MenuList.measureFont = this.mode == 0 ? this.itemFont : this.valueFont;
                        lines = MenuList.wrapLines(text, wrapWidth, indentWidth, indentLines, true);
                    }
                }

                if(lines != null) {
                    int textWidth = 0;
                    for(int line = 0; line < lines.length; ++line) {
                        String lineText = lines[line];
                        int lineWidth;
                        if(this.mode == 0) {
                            lineWidth = this.itemFont.stringWidth(lineText);
                        }
                        else {
                            lineWidth = this.valueFont.stringWidth(lineText);
                        }

                        if(line < indentLines) {
                            lineWidth += indentWidth;
                        }

                        textWidth = Math.max(textWidth, lineWidth);
                    }

                    // The text column is clipped to the content width left beside the other
                    // columns, then 6 pixels of padding are added.
                    int clippedWidth = Math.min(textWidth, this.contentWidth - itemWidth - 6);
                    this.itemTextWidths[index] = clippedWidth + 6;
                    itemWidth += this.itemTextWidths[index];
                    int textHeight;
                    if(this.mode == 0) {
                        textHeight = this.itemFontHeight + 6;
                    }
                    else {
                        // Mode 1 text is one valueFontHeight + 3 line per wrapped line.
                        textHeight = this.valueFontHeight * lines.length + 3 * lines.length;
                    }

                    itemHeight = Math.max(itemHeight, textHeight);
                    // Dropping the raw text after a real layout means later layouts reuse these
                    // lines instead of rewrapping.
                    if(!measureOnly) {
                        this.itemTexts[index] = null;
                    }

                    this.itemLines[index] = lines;
                }
                else if(this.itemImages[index] == null) {
                    itemHeight = 0;
                }

                if(this.mode == 1 && lines == null) {
                    itemWidth += iconW;
                }

                // Value items take the full content width on a real layout, so their choice or
                // level column sits at the right edge.
                if(!measureOnly && (this.itemTypes[index] == 5 || this.itemTypes[index] == 4)) {
                    itemWidth = this.contentWidth;
                }

                // Every visible row in mode 0 has the same height, which selectItem's row
                // arithmetic relies on.
                if(this.mode == 0 && itemHeight > 0) {
                    itemHeight = this.rowHeight;
                }

                this.itemBounds[(index << 2) + 2] = itemWidth;
                this.itemBounds[(index << 2) + 3] = itemHeight;
            }
        }
    }

    // Moves the marquee offset back and forth over text wider than its visible width.
    private void updateMarquee(int delta, int textWidth, int visibleWidth) {
        int range = textWidth - visibleWidth;
        if(range <= 0) {
            this.marqueeOffset = 0;
            return;
        }

        range += 25;
        this.marqueeTimer -= delta;
        // Long frames are used up in 40 ms steps, so a slow frame moves the text by several
        // pixels.
        while(this.marqueeTimer < 0) {
            if(this.marqueeDirection == 1) {
                ++this.marqueeOffset;
            }
            else {
                --this.marqueeOffset;
            }

            if(this.marqueeOffset > range) {
                this.marqueeOffset = range;
                this.marqueeDirection = 0;
            }
            else if(this.marqueeOffset < -25) {
                this.marqueeOffset = -25;
                this.marqueeDirection = 1;
            }

            this.marqueeTimer += 40;
        }
    }

    protected void paintTitleBackground(Graphics g, int x, int y, int width, int height) {
        MenuList.fillGradient(g, x, y, width, height, this.titleGradientStart, this.titleGradientEnd, 2);
    }

    protected void paintBackground(Graphics g, int x, int y, int width, int height) {
        MenuList.fillGradient(g, x, y, width, height, this.gradientStart, this.gradientEnd, 2);
    }

    /**
     * Paints the title with the shared item painters, passing -2 in place of an item index.
     */
    protected void paintTitle(Graphics g, int x, int y, int height) {
        int textWidth = this.titleTextWidth;
        int iconW = this.iconWidth;
        this.paintItemIcon(g, -2, x, y, iconW, height);
        this.paintItemText(g, -2, x + iconW, y, textWidth, height);
    }

    protected void paintItem(Graphics g, int index, int x, int y, int width, int height, int baseX) {
        int textWidth = this.itemTextWidths[index];
        int textOffset = this.itemIconWidths[index];
        // In mode 1 the icon is handled as an indent inside the text, so the text starts at the
        // item's left edge.
        if(this.mode == 1 && textWidth > 0) {
            textOffset = 0;
        }

        // Mode 0 highlights the selected row across the whole content width, not just the item's
        // width.
        if(index == this.selectedIndex && this.mode == 0) {
            g.setColor(this.highlightColor);
            g.fillRect(baseX + this.contentLeft, y, this.contentWidth, height);
        }

        // Input items keep the top part for their label and icon and use the tagSpace strip below
        // for the edit box.
        if(this.itemTypes[index] == 3) {
            height -= this.tagSpace;
        }

        if(this.itemTypes[index] == 6) {
            this.paintTable(g, index, x, y, height);
            return;
        }

        this.paintItemIcon(g, index, x, y, this.itemIconWidths[index], height);
        this.paintItemText(g, index, x + textOffset, y, textWidth, height);
        if(this.itemTypes[index] == 5) {
            this.paintChoice(g, index, x, y, width, height);
        }

        if(this.itemTypes[index] == 4) {
            this.paintLevel(g, index, x, y, width, height);
        }

        // The edit box spans the content column less 6 pixels and sits just below the label.
        if(this.itemTypes[index] == 3) {
            this.paintInputBox(g, index, baseX + this.contentLeft, y + height, this.contentWidth - 6, this.tagSpace - 3);
        }
    }

    // Index -2 paints the title icon instead of an item icon.
    protected final void paintItemIcon(Graphics g, int index, int x, int y, int width, int height) {
        boolean isTitle = index == -2;
        int frame;
        // Item icons pick a frame: 0 or 1 for an active item (1 when selected), 2 for any other
        // enabled value, and 3 for a value item at index 0; the title and mode 1 use frame 0.
        if(!isTitle && this.mode != 1) {
            if(this.itemEnabled[index] == 0) {
                frame = this.selectedIndex == index ? 1 : 0;
            }
            else {
                frame = 2;
            }

            if((this.itemTypes[index] == 5 || this.itemTypes[index] == 4) && this.itemValueIndex[index] == 0) {
                frame = 3;
            }
        }
        else {
            frame = 0;
        }

        Image image = null;
        if(isTitle) {
            image = this.titleIcon;
        }
        else if(this.itemImages[index] != null) {
            image = this.itemImages[index][frame];
        }

        if(image != null) {
            // The icon is centred horizontally in its column.
            int drawX = x + (width - image.getWidth() >> 1);
            if(!isTitle && this.mode != 0) {
                // In mode 1 the icon is centred against the first itemIndentLines lines, the ones
                // indented for it; the extra 3 added back covers the final line gap when the image
                // is taller.
                if(this.itemLines[index] != null && this.itemLines[index].length > this.itemIndentLines[index]) {
                    // Example: valueFontHeight 12 and 2 indented lines give a block of 27 pixels;
                    // an image 20 high moves down 3, and one 30 high gives a block of 30 and does
                    // not move.
                    int blockHeight = this.itemIndentLines[index] * (this.valueFontHeight + 3) - 3;
                    if(image.getHeight() > blockHeight) {
                        blockHeight += 3;
                    }

                    y += blockHeight - image.getHeight() >> 1;
                }
            }
            else {
                // Title and mode-0 icons are centred vertically in the row; mode-1 icons beside
                // short text stay at the top.
                y += height - image.getHeight() >> 1;
            }

            g.drawImage(image, drawX, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Index -2 paints the title text instead of an item's text.
    protected final void paintItemText(Graphics g, int index, int x, int y, int width, int height) {
        String[] lines;
        if(index == -2) {
            lines = this.titleLines;
        }
        else {
            lines = this.itemLines[index];
        }

        if(lines != null) {
            x += 3;
            int fontHeight;
            BitmapFont font;
            if(index == -2) {
                fontHeight = this.headerFontHeight;
                font = this.headerFont;
            }
            else if(this.mode == 0) {
                fontHeight = this.itemFontHeight;
                font = this.itemFont;
            }
            else {
                fontHeight = this.valueFontHeight;
                font = this.valueFont;
            }

            if(index != -2 && this.mode == 1) {
                int lineHeight = fontHeight + 3;
                int top = y;
                int clipY = g.getClipY();
                int clipHeight = g.getClipHeight();
                int firstLine = 0;
                if(top < clipY) {
                    firstLine = (clipY - top) / lineHeight;
                }

                int below = clipY + clipHeight - (top + firstLine * lineHeight);
                int lastLine = Math.min(firstLine + (below == 0 ? 0 : (below - 1) / lineHeight + 1), this.itemLines[index].length);
                int indentWidth = 0;
                int indentLines = 0;
                if(this.mode == 1) {
                    indentWidth = this.itemIconWidths[index];
                    indentLines = this.itemIndentLines[index];
                }

                for(int line = firstLine; line < lastLine; ++line) {
                    String text = this.itemLines[index][line];
                    int lineX = x;
                    int lineY = top + lineHeight * line;
                    // Indented lines move right by the icon column; other lines are centred when
                    // options bit 1 is set, less the 3 pixels already added to x.
                    if(line < indentLines) {
                        lineX += indentWidth;
                    }
                    else if((this.options & 1) != 0) {
                        lineX += (width - font.stringWidth(text) >> 1) - 3;
                    }

                    font.drawString(g, text, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                // A single line is centred vertically in the row.
                int textY = y + (height - fontHeight >> 1);
                int textWidth = font.stringWidth(lines[0]);
                boolean fits = textWidth <= width - 6;
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // Text wider than its column is clipped to the column (within the current clip)
                // and shifted by the marquee offset; only the title and the selected item scroll,
                // the rest are cut off.
                if(!fits) {
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int left = Math.max(clipX, x);
                    int clipTop = Math.max(clipY, y);
                    g.setClip(left, clipTop, Math.max(left, Math.min(clipRight, x + (width - 6))) - left, Math.max(clipTop, Math.min(clipBottom, y + height)) - clipTop);
                    if(index == -2) {
                        // Negative marquee offsets are the resting phase and leave the text at its
                        // start; positive ones shift it by up to the hidden width.
                        if(this.savedBounceOffset >= 0) {
                            x -= Math.min(textWidth - (this.titleTextWidth - 6), this.savedBounceOffset);
                        }
                    }
                    else if(index == this.selectedIndex && this.itemScrollOffset >= 0) {
                        x -= Math.min(textWidth - (this.itemTextWidths[index] - 6), this.itemScrollOffset);
                    }
                }

                font.drawString(g, lines[0], x, textY, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    protected final void paintLevel(Graphics g, int index, int x, int y, int width, int height) {
        // The bars start at the left of the level column, which sits at the right end of the item.
        int left = x + width - this.itemSubWidths[index] - this.itemIndicatorWidths[index];
        int bars = this.itemValueCount[index] - 1;
        int level = this.itemValueIndex[index];
        for(int bar = 1; bar <= bars; ++bar) {
            int barX = left + (bar - 1) * 5 + 3;
            int baseY = y + (height + this.itemFontHeight >> 1);
            // Bars grow in height and share a bottom edge half a font height below the row centre.
            // Example: 4 bars and a 12-pixel font give heights 3, 6, 9 and 12; bars up to the
            // current level use the first colour.
            int barHeight = this.itemFontHeight * bar / bars;
            if(level >= bar) {
                g.setColor(16711680);
            }
            else {
                g.setColor(0);
            }

            g.fillRect(barX, baseY - barHeight, 4, barHeight);
        }
    }

    protected final void paintChoice(Graphics g, int index, int x, int y, int width, int height) {
        int textWidth = this.itemSubWidths[index];
        int imageWidth = this.itemIndicatorWidths[index];
        // The choice image column and text column sit at the right end of the item; the image is
        // centred in its column and the text starts 3 pixels after it.
        int left = x + width - textWidth - imageWidth;
        int choice = this.itemValueIndex[index];
        Image image;
        if(this.itemSideImages[index] != null && choice < this.itemSideImages[index].length && (image = this.itemSideImages[index][choice]) != null) {
            g.drawImage(image, left + (imageWidth >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }

        String text;
        if(this.itemSideTexts[index] != null && choice < this.itemSideTexts[index].length && (text = this.itemSideTexts[index][choice]) != null) {
            int textX = left + imageWidth + 3;
            int textY = y + (height - this.itemFontHeight >> 1);
            this.itemFont.drawString(g, text, textX, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a two-line border and a fill, brighter while this item is being edited, then the text
     * and, when due, a 2-pixel caret.
     */
    protected final void paintInputBox(Graphics g, int index, int x, int y, int width, int height) {
        x += 3;
        int outerColor;
        int innerColor;
        int fillColor;
        if(this.editing && this.selectedIndex == index) {
            outerColor = 10485760;
            innerColor = 16748544;
            fillColor = 16777215;
        }
        else {
            outerColor = 16777215;
            innerColor = 3355443;
            fillColor = 11579568;
        }

        g.setColor(outerColor);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(innerColor);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        // The caret blinks: visible during the second half of each 1000 ms of animClock.
        boolean cursorVisible = this.animClock % 1000 > 500;
        x += 4;
        y += 3;
        // One widest character of width is held back so the caret and a new character fit.
        int visibleWidth = width - 8 - this.valueFont.getMaxCharWidth();
        int length = this.itemInputs[index].length();
        if(length == 0) {
            this.inputChars[0] = '\0';
        }
        else {
            this.itemInputs[index].getChars(0, length, this.inputChars, 0);
        }

        int textWidth = 0;
        int caretX = 0;
        // Stored input mode 3 shows a '+' before the text, counted in the width.
        if(this.itemInputModes[index] == 3) {
            textWidth = this.valueFont.charWidth('+');
        }

        // caretX is the width up to the caret, or 0 when the caret is at the start.
        for(int c = 0; c < length; ++c) {
            textWidth += this.valueFont.charWidth(this.inputChars[c]);
            if(c == this.caretPos - 1) {
                caretX = textWidth;
            }
        }

        if(this.editing && index == this.selectedIndex) {
            textWidth += 2;
        }

        boolean fits = textWidth <= visibleWidth;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if(!fits) {
            int left = Math.max(clipX, x);
            int boxClipWidth = Math.max(left, Math.min(clipX + clipWidth, x + visibleWidth)) - left;
            g.setClip(left, clipY, boxClipWidth, clipHeight);
            if(this.editing && index == this.selectedIndex) {
                // While editing, text that is too wide shifts left so the caret sits near the
                // middle, bounded by the text ends. Example: visible 80, text 150, caretX 120: 120
                // + 40 - 80 = 80, capped at 150 - 80 = 70, so the text moves 70 pixels left.
                x -= Math.max(Math.min(caretX + (visibleWidth >> 1) - visibleWidth, textWidth - visibleWidth), 0);
            }
        }

        if(this.itemInputModes[index] == 3) {
            this.valueFont.drawChar(g, '+', x, y, Graphics.TOP | Graphics.LEFT);
            x += this.valueFont.charWidth('+');
        }

        int charX = x;
        for(int c = 0; c < length; ++c) {
            this.valueFont.drawChar(g, this.inputChars[c], charX, y, Graphics.TOP | Graphics.LEFT);
            charX += this.valueFont.charWidth(this.inputChars[c]);
        }

        // The caret is hidden during the multi-tap window and once the buffer is full; its x is
        // recomputed from the characters before it.
        if(this.editing && index == this.selectedIndex && cursorVisible && this.cursorBlink <= 0 && this.caretPos < this.itemInputs[index].capacity()) {
            for(int c = 0; c < this.caretPos; ++c) {
                x += this.valueFont.charWidth(this.inputChars[c]);
            }

            g.fillRect(x, y, 2, height - 6);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    protected void paintTable(Graphics g, int index, int x, int y, int height) {
        int[] columnWidths = this.itemRowWidths[index];
        int[] rowHeights = this.itemRowHeights[index];
        int columnCount = columnWidths.length;
        int rowCount = rowHeights.length;
        g.setColor(16777215);
        int cell = 0;
        // Rows stack downward by rowHeights; within a row, cells advance by columnWidths and cell
        // counts through the flattened itemRowTexts array row by row.
        for(int row = 0; row < rowCount; ++row) {
            int cellHeight = rowHeights[row] - 3;
            int cellX = x + 3;
            for(int column = 0; column < columnCount; ++column, ++cell) {
                int cellWidth = columnWidths[column] - 2;
                int align = ((int[]) null)[column];
                int textX = cellX + 1;
                int textY = y;
                if(this.itemRowTexts[index] != null && this.itemRowTexts[index][cell] != null) {
                    String[] lines = this.itemRowTexts[index][cell];
                    int textHeight = lines.length * this.valueFontHeight;
                    if((align & 2) != 0) {
                        textY += cellHeight - textHeight >> 1;
                    }
                    else if((align & 8) != 0) {
                        textY += cellHeight - textHeight;
                    }

                    for(String line : lines) {
                        int lineX = textX;
                        if((align & 5) != 0) {
                            int lineWidth = this.valueFont.stringWidth(line);
                            if((align & 1) != 0) {
                                lineX += cellWidth - lineWidth >> 1;
                            }
                            else if((align & 4) != 0) {
                                lineX += cellWidth - lineWidth;
                            }
                        }

                        this.valueFont.drawString(g, line, lineX, textY, Graphics.TOP | Graphics.LEFT);
                        textY += this.valueFontHeight;
                    }
                }

                cellX += columnWidths[column];
            }

            y += rowHeights[row];
        }
    }

    /**
     * Redraws the soft-key labels for the selected item through Display: code 3 for an input item,
     * otherwise softKeys[0] unless the item is locked, and softKeys[1] whenever set.
     */
    private void updateSoftKeys() {
        Display.refresh();
        int type = -1;
        if(this.itemTypes != null && this.selectedIndex < this.itemTypes.length && this.selectedIndex != -1) {
            type = this.itemTypes[this.selectedIndex];
        }

        if(type == 3) {
            Display.showText(3);
        }
        else {
            int enabled = 0;
            if(this.itemEnabled != null && this.selectedIndex < this.itemEnabled.length && this.selectedIndex != -1) {
                enabled = this.itemEnabled[this.selectedIndex];
            }

            if(this.softKeys[0] != -1 && enabled != 1) {
                Display.showText(this.softKeys[0]);
            }
        }

        if(this.softKeys[1] != -1) {
            Display.showText(this.softKeys[1]);
        }

        // In mode 1 the text also returns to the top, and the item marquee restarts its timing.
        if(this.mode == 1) {
            this.scrollOffset = 0;
        }

        this.itemScrollTimer = 0;
    }

    /**
     * Circular search forward starting after index; it checks every slot once, index itself last,
     * and returns -1 when the list is empty or nothing is selectable. Passing index - 1, as
     * selectItem does, makes index the first candidate.
     */
    protected final int next(int index) {
        if(this.itemCount == 0) {
            return -1;
        }

        int remaining = this.itemCount;
        do {
            index = (index + 1) % this.itemCount;
            if(remaining-- <= 0) {
                return -1;
            }
        }
        while(!this.isSelectable(index));

        return index;
    }

    /**
     * Mirror of next going backwards; -1 is treated as 0, so the search begins at the last slot.
     */
    protected final int prev(int index) {
        if(this.itemCount == 0) {
            return -1;
        }

        if(index == -1) {
            index = 0;
        }

        int remaining = this.itemCount;
        do {
            index = (index + this.itemCount - 1) % this.itemCount;
            if(remaining-- <= 0) {
                return -1;
            }
        }
        while(!this.isSelectable(index));

        return index;
    }

    /**
     * Entering edit mode puts the caret at the end of the selected item's text; the selected item
     * must be an input item.
     */
    private void setEditing(boolean on) {
        if(on) {
            this.editing = true;
            // While editing, the soft keys are replaced by codes 1 and 8, which onKey's type-3
            // branch reads as leaving edit mode and deleting a character.
            Display.refresh();
            Display.showText(1);
            Display.showText(8);
            this.caretPos = this.itemInputs[this.selectedIndex].length();
            return;
        }

        // Leaving edit mode reselects the item, which resets its marquee and scroll, and restores
        // the normal soft keys.
        this.editing = false;
        this.selectItem(this.selectedIndex);
        this.updateSoftKeys();
    }

    /**
     * Empty slots (-1) and type codes other than 0, 3, 4, 5, 6 and 7 cannot take the selection.
     */
    private boolean isSelectable(int index) {
        if(this.itemTypes[index] != 0 && this.itemTypes[index] != 3 && this.itemTypes[index] != 4 && this.itemTypes[index] != 5 && this.itemTypes[index] != 7 && this.itemTypes[index] != 6) {
            return false;
        }

        return true;
    }

    // Splits text at spaces (or after '.' and '/') to fit the width; a literal "\n" sequence starts a new paragraph.
    private static String[] wrapLines(String text, int width, int indentWidth, int indentLines, boolean unused) {
        char[] breakChars = {'.', '/'};
        // One widest character is held back from the width as a margin.
        int available = width - MenuList.measureFont.getMaxCharWidth();
        int start = 0;
        int end = 0;
        int length = text.length();
        Vector lines = new Vector();
        int lineCount = 0;
        // Empty text still yields one empty line.
        if(text.length() == 0) {
            lines.addElement(text);
        }

        while(end < length) {
            // Each paragraph ends at the next literal backslash-n or at the end of the text; the
            // inner loop emits its lines one at a time.
            if((end = text.indexOf("\\n", start)) == -1) {
                end = length;
            }

            boolean paragraphDone = false;
            while(!paragraphDone) {
                int pos = start;
                int lineWidth = 0;
                int lastSpace = -1;
                int limit = available;
                // Lines counted across the whole text, not per paragraph, decide which ones are
                // narrowed for the indent.
                if(lineCount < indentLines) {
                    limit -= indentWidth;
                }

                // Characters are added until the width passes the limit, so pos usually ends one
                // past the fit; lastSpace records the index just after the latest space.
                while(lineWidth <= limit && pos < end) {
                    char c = text.charAt(pos);
                    lineWidth += MenuList.measureFont.charWidth(c);
                    ++pos;
                    if(c == ' ') {
                        lastSpace = pos;
                    }
                }

                if(pos == end && lineWidth <= limit) {
                    paragraphDone = true;
                }
                else if(lastSpace != -1) {
                    pos = lastSpace - 1;
                }
                else {
                    // With no space the overflowing character is dropped, and if a '.' or '/'
                    // appears after start the line is cut just after the latest one.
                    --pos;
                    boolean found = false;
                    for(int back = pos; back > start && !found; --back) {
                        char c = text.charAt(back);
                        int breakIndex = breakChars.length;
                        while(--breakIndex >= 0 && !found) {
                            if(c == breakChars[breakIndex]) {
                                pos = back + 1;
                                found = true;
                            }
                        }
                    }
                }

                lines.addElement(text.substring(start, pos));
                ++lineCount;
                // After a finished paragraph the two characters of the backslash-n marker are
                // skipped.
                if(paragraphDone && pos < length) {
                    pos += 2;
                }
                else if(lastSpace != -1) {
                    ++pos;
                }

                start = pos;
            }
        }

        String[] result = new String[lines.size()];
        for(int line = 0; line < result.length; ++line) {
            result[line] = (String) lines.elementAt(line);
        }

        MenuList.measureFont = null;
        return result;
    }

    /**
     * Clears every slot through removeItem, so selection and cached data go with them; the arrays
     * keep their size.
     */
    public final void clearAll() {
        if(this.itemTypes != null) {
            for(int i = 0; i < this.itemCount; ++i) {
                this.removeItem(i);
            }
        }
    }

    public final int getItemValue(int index) {
        return this.itemValues[index];
    }

    /**
     * spans lists durations in milliseconds of the update clock; even positions show the item and
     * odd positions hide it.
     */
    public final void setItemBlinkSpans(int index, int[] spans) {
        if(this.itemBlinkSpans == null) {
            this.itemBlinkSpans = new int[this.itemCount][];
        }

        this.itemBlinkSpans[index] = spans;
    }

    /**
     * Reports whether the item is in a hidden span of its blink cycle at the current clock; items
     * without spans are never hidden.
     */
    public final boolean isBlinkHidden(int index) {
        if(this.itemBlinkSpans == null) {
            return false;
        }

        int[] spans = this.itemBlinkSpans[index];
        if(spans == null) {
            return false;
        }

        int total = 0;
        for(int i = 0; i < spans.length; ++i) {
            total += spans[i];
        }

        // spans holds alternating durations; odd-indexed spans hide the item. For {300, 200}
        // the result is true for 200 ms out of every 500, and all-zero durations would divide by
        // zero.
        int phase = this.clock % total;
        int sum = 0;
        for(int j = 0; j < spans.length; ++j) {
            sum += spans[j];
            if(phase < sum) {
                if((j & 1) == 1) {
                    return true;
                }

                return false;
            }
        }

        return false;
    }
}
