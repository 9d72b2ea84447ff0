/*
 * Declares only abstract callbacks, so any class that implements it must supply every one. They
 * fall into three groups: per-frame hooks that take a frame number, painting hooks that take the
 * caller's Graphics, and form-building hooks that take a MenuList to fill.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Callbacks from the scene player for frame changes, keys, painting and building menu entities.
 * Arguments go by position, in the order RollRush and AnimationPlayer pass them.
 */
public interface GameListener {

	void activate();

	int handleKey(int frame, int dt);

	void paint(int frame, Graphics g);

	void handleCommand(int previousFrame, int frame, MenuList form);

	void handlePointer(int frame, int keyCode, int eventType);

	boolean checkCondition(int frame);

	void paintOverlay(int frame, Graphics g, ScrollMenu form);

	void onFrameChange(int key);

	String getText(int formId, int textId, int item);

	void styleForm(int formId, MenuList form, int phase);

	boolean allowsAction(int formId);

	boolean isConfirm(int code, int otherCode);

	int getSlotCount(int code);

	void onLoad(int code, int step);

	void onUnload(int oldCode, int newCode);

	int getPrice(int frame);

	void setPaused(boolean paused);

	void onAction(int frame, int step);

	void ignoreNextKey();

	/**
	 * initItems through layoutOverlay each receive the MenuList being built. addOption,
	 * addMenuItem and addCountItem also take the formId first, while addTextItem does not.
	 */
	void initItems(MenuList form, int mode, int itemCount, int options);

	void setTitle(MenuList form, String title, Image image, int flags);

	void setSoftKey(MenuList form, int command, int slot);

	void addOption(int formId, MenuList form, int item, int type, String text, Image[] icons, int target);

	/**
	 * Unlike addOption, this takes a second text array and image array, choices and choiceIcons,
	 * alongside the item's own icons.
	 */
	void addMenuItem(int formId, MenuList form, int item, String text, Image[] icons, String[] choices, Image[] choiceIcons, int target);

	void addCountItem(int formId, MenuList form, int item, String text, Image[] icons, int initial, int max, int target);

	void addTextItem(MenuList form, int item, int mode, String text, String valueText, Image[] icons, int value, int target);

	void setStyle(MenuList form, int style);

	void layoutOverlay(MenuList form);

	boolean isNavigable(int frame);

	void drawProgressBar(Graphics g, int percent);
}
