import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Callbacks for cell queries, layer painting and building menu entities. Arguments go by position,
 * and some parameter names do not match their types, such as screenY being a MenuList.
 */
public interface GameListener {

	int getTileAt(int cellX, int cellY);

	void placeEntity(int entityType, int screenX, MenuList screenY);

	boolean isBlocked(int index);

	void setFocus(int index);

	void paintLayer(int layer, Graphics graphics);

	void paintLayerWith(int layer, Graphics graphics, ScrollMenu screenClipH);

	void setCell(int cellX, int cellY, int value);

	String labelFor(int col, int row, int panelType);

	boolean hasCell(int cellX, int cellY);

	int countOf(int entityType);

	int getValueAt(int cellX);

	void setVisible(boolean cloudCol);

	void moveTo(int cellX, int cellY);

	void shiftBy(int entityIndex, int amount);

	void scrollTo(int entityIndex, int value);

	boolean isSelected(int mapType);

	void open();

	void close();

	void attach(int layerIndex, MenuList layerX, int layerTickRate);

	boolean isLocked(int targetListener);

	void drawEntity(MenuList entity, int animY, int hitRight, int hitTop);

	void drawTitled(MenuList parentEntity, String entityW, Image animH, int hitLeft);

	void placeAt(MenuList entity, int targetX, int targetY);

	void addButton(int iconX, MenuList entity, int frameRate, int hitW, String type, Image[] iconY, int labelH);

	void addPanel(int index, MenuList entity, int labelX, String title, Image[] labelIconX, String[] labelIconY, Image[] labelW, int matrixCellY);

	void addLabel(int index, MenuList entity, int labelY, String title, Image[] labelIconX, int labelIconY, int flashX, int frameTime);

	void addCard(MenuList entity, int iconX, int iconY, String labelText, String imageW, Image[] imageX, int padding, int cellSize);

	void setOwner(MenuList entity, int animY);

	void remove(MenuList entity);

	void paintOverlay(Graphics graphics, int transitionOut);
}
