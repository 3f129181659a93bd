import javax.microedition.lcdui.Graphics;

/** A single row rendered inside a MenuScreen. */
public class ListItem {
    public int  itemId;
    public int  textWidth;
    public int  height;
    public boolean visible = true;

    public ListItem() {
    }

    public ListItem(int id) {
        this.itemId = id;
        measure();
    }

    public void measure() {
        textWidth = TextRenderer.textWidth(itemId, 0);
        height = Game.uiImages[0x0B].getHeight();
    }

    public final int getTextWidth() {
        return textWidth + 1;
    }

    /** Paints the row background and the item text. */
    public void paint(Graphics g, boolean selected, int font) {
        if (!visible) {
            return;
        }
        drawFrame(g, selected);
        TextRenderer.drawString(itemId, 0, 3, 0, g, font);
    }

    /** Draws the row background, tiled up to the text width, and its right end cap. */
    public final void drawFrame(Graphics g, boolean selected) {
        g.setClip(0, 0, textWidth, 320);
        int imgW = Game.uiImages[0x0B].getWidth();
        int imgIdx = selected ? 13 : 11;
        int i = 0;
        // At least one tile is drawn even at zero width; width 50 with 16-pixel tiles draws four,
        // the last clipped to 2 pixels.
        do {
            g.drawImage(Game.uiImages[imgIdx], i * imgW, 0, 0);
            i++;
        } while (i * imgW < textWidth);
        g.setClip(0, 0, 240, 320);
        // The end cap, image 12 or 14, sits unclipped just right of the text width.
        g.drawImage(Game.uiImages[imgIdx + 1], textWidth, 0, 0);
    }
}
