import javax.microedition.lcdui.Graphics;

/** A menu row with a label and a value: line 0 of its text is the label, the lines after it the values. */
public class OptionItem extends ListItem {
    public int value = 0;   // Index of the value shown

    public OptionItem(int id) {
        super(id);
    }

    /** Steps to the previous value, wrapping round. */
    public void previous() {
        value = (value + count() - 1) % count();
    }

    /** Steps to the next value, wrapping round. */
    public void next() {
        value = (value + 1) % count();
    }

    private int count() {
        return TextRenderer.texts[itemId].length - 1;
    }

    /** Measures the label, a gap and the value shown. */
    public void measure() {
        super.measure();
        textWidth += 8 + TextRenderer.textWidth(itemId, value + 1);
    }

    /** Paints the row, the label and, beside it, the value. */
    public void paint(Graphics g, boolean selected, int font) {
        super.paint(g, selected, font);
        if (visible) {
            TextRenderer.drawString(itemId, value + 1,
                    3 + TextRenderer.textWidth(itemId, 0) + 8, 0, g, font);
        }
    }
}
