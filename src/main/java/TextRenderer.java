import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's texts, read from /texts.txt, and the fonts they are measured and drawn in. */
public class TextRenderer {

    // -- Members --
    public static String[][] texts;                // texts[n] is text n, as lines
    public static int[]      fonts;                // Font number of each text
    public static final Font[] FONTS = {           // Font table, indexed by font number
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
    };

    /**
     * Reads /texts.txt: a line "@id font" starts text id, drawn in that font, and the lines after
     * it, up to the next such line, are the text's lines.
     */
    public static void load() throws IOException {
        InputStream in = TextRenderer.class.getResourceAsStream("/texts.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bytes.write(b);
        }
        in.close();
        String data = new String(bytes.toByteArray(), "UTF-8");
        Vector ids = new Vector();
        Vector bodies = new Vector();
        int count = 0;
        int start = 0;
        while (start < data.length()) {
            int end = data.indexOf('\n', start);
            if (end < 0) {
                end = data.length();
            }
            String line = data.substring(start, end);
            start = end + 1;
            if (line.startsWith("@")) {
                int space = line.indexOf(' ');
                int id = Integer.parseInt(line.substring(1, space));
                ids.addElement(new int[] {id, Integer.parseInt(line.substring(space + 1))});
                bodies.addElement(new Vector());
                count = Math.max(count, id + 1);
            } else {
                ((Vector) bodies.lastElement()).addElement(line);
            }
        }
        texts = new String[count][];
        fonts = new int[count];
        for (int i = 0; i < ids.size(); i++) {
            int[] id = (int[]) ids.elementAt(i);
            Vector body = (Vector) bodies.elementAt(i);
            texts[id[0]] = new String[body.size()];
            body.copyInto(texts[id[0]]);
            fonts[id[0]] = id[1];
        }
    }

    /** Returns the font number text is drawn in. */
    public static int fontOf(int text) {
        return fonts[text];
    }

    /** Returns the height of font number font. */
    public static int fontHeight(int font) {
        return FONTS[font].getHeight();
    }

    /** Returns the width of one line of a text, in the text's font. */
    public static int textWidth(int text, int line) {
        return FONTS[fonts[text]].stringWidth(texts[text][line]);
    }

    /** Draws one line of a text with its top left at x, y. */
    public static void drawString(int text, int line, int x, int y, Graphics g, int font) {
        g.setFont(FONTS[font]);
        g.setColor(0xFFFFFF);
        g.drawString(texts[text][line], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one line of a text with value in place of its '%'. hAnchor and vAnchor are the
     * Graphics anchor parts to place it by at x, y; 0 stands for LEFT and TOP.
     */
    public static void drawFormatted(int text, int line, int value, int x, int y,
            int hAnchor, int vAnchor, Graphics g, int font) {
        String s = texts[text][line];
        int at = s.indexOf('%');
        g.setFont(FONTS[font]);
        g.setColor(0xFFFFFF);
        g.drawString(s.substring(0, at) + value + s.substring(at + 1), x, y,
                (hAnchor == 0 ? Graphics.LEFT : hAnchor) | (vAnchor == 0 ? Graphics.TOP : vAnchor));
    }

    /**
     * Draws a text's lines as they are in the box x, y, w, h, each centred on x + cx, moved down by
     * scroll pixels. Returns how many rows do not fit in the box.
     */
    public static int drawScrolledText(int text, int cx, int scroll, int x, int y, int w, int h,
            Graphics g, int font, int rowSize) {
        return drawLines(texts[text], cx, scroll, x, y, w, h, g, font, rowSize);
    }

    /**
     * Draws a text wrapped to the width w in the box x, y, w, h, each row centred on x + cx,
     * starting -scroll rows down the text. Returns how many rows do not fit in the box.
     */
    public static int drawWrappedText(int text, int cx, int scroll, int x, int y, int w, int h,
            Graphics g, int font, int rowSize) {
        return drawLines(wrap(texts[text], w, FONTS[font]), cx,
                scroll * (fontHeight(font) + rowSize), x, y, w, h, g, font, rowSize);
    }

    /** Rewraps a text into lines no wider than width in its font; flag is not read. */
    public static void layoutText(int text, int width, boolean flag) {
        texts[text] = wrap(texts[text], width, FONTS[fonts[text]]);
    }

    private static int drawLines(String[] lines, int cx, int scroll, int x, int y, int w, int h,
            Graphics g, int font, int rowSize) {
        int rowHeight = fontHeight(font) + rowSize;
        g.setClip(x, y, w, h);
        g.setFont(FONTS[font]);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + cx, y + scroll + i * rowHeight,
                    Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, 240, 320);
        return Math.max(0, lines.length - h / rowHeight);
    }

    /** Breaks each line wider than width at its last space that fits; a longer word stays whole. */
    private static String[] wrap(String[] lines, int width, Font font) {
        Vector rows = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String rest = lines[i];
            while (font.stringWidth(rest) > width) {
                int cut = rest.lastIndexOf(' ');
                while (cut > 0 && font.stringWidth(rest.substring(0, cut)) > width) {
                    cut = rest.lastIndexOf(' ', cut - 1);
                }
                if (cut <= 0) {
                    cut = rest.indexOf(' ');
                    if (cut < 0) {
                        break;
                    }
                }
                rows.addElement(rest.substring(0, cut));
                rest = rest.substring(cut + 1);
            }
            rows.addElement(rest);
        }
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }
}
