import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable menu panel that renders text lines alongside a scrollbar.
 */
public final class ScrollPanel extends MenuScreen {

    // -- Members --
    public int     span;                // Number of rows the panel frame is sized for
    public int     position = 0;        // Current scroll step
    public final int pageIndex;         // Text page index in TextRenderer.texts
    public int     pageLength;          // Total number of lines on this page
    public int     offset;              // Pixel scroll offset
    public int     pageCount;           // Number of scroll steps reported by the text renderer
    public static  int visibleCount;    // Shared row/step count used for layout
    public int     accel = 0;           // Key acceleration counter (scroll speeds up)
    public boolean scrollingUp;
    public boolean scrollingDown;
    public int     rowSize;             // Extra spacing added to each text row
    public boolean inverted;            // Panel anchored above the softkey bar with wrapped text
    public boolean prepared = false;    // True after text data laid out
    public boolean bufferReady = false; // True after the offscreen measuring pass ran

    /**
     * @param page        index of the text page to show
     * @param rowSpacing  extra spacing per text row, also used as the menu kind
     * @param anchored    true to anchor the panel above the softkey bar and wrap its text
     */
    public ScrollPanel(int page, int scrollSpeed, int rowSpacing, int menuMode, boolean anchored) {
        super(rowSpacing);
        // rowSpacing is this panel's row spacing and also becomes the menu kind.
        rowSize  = rowSpacing;
        inverted = anchored;
        scrollingUp   = false;
        scrollingDown = false;
        pageIndex  = page;
        offset     = 0;
        pageLength = TextRenderer.texts[page].length;
    }

    /** Renders the scroll panel: framed text content with optional scrollbar. */
    public final void paint(Graphics g, int x, int y) {
        // Example: font height 14 gives 289, and the regular pass receives eight tenths of it,
        // 231.
        int textAreaHeight = 320
                - (16 + TextRenderer.fontHeight(TextRenderer.fontOf(pageIndex)) + 1);
        int panelHeight;
        int topY;

        int rowHeight = TextRenderer.fontHeight(TextRenderer.fontOf(pageIndex))
                + rowSize;
        if (span < 4) {
            span = 4;
        }

        int maxHeight;
        // Height is span rows capped at 225 pixels; span was raised to at least 4, so a 16-pixel
        // row gives at least 64.
        if ((maxHeight = span * rowHeight) < 225) {
            panelHeight = maxHeight;
        } else {
            panelHeight = 225;
        }

        if (!inverted) { // Regular version: frame starts at the given y
            topY = y;
        } else { // Inverted version: frame sits on top of the softkey bar
            // The frame's bottom meets the top of the left softkey image; the shared -2 below
            // lifts both variants.
            topY = 320
                    - Game.softkeyImages[1].getHeight()
                    - panelHeight;
        }
        topY += -2;

        Game.drawFrame(g, 0x05, topY, 0xE6, panelHeight);
        g.setClip(0x00, 0x00, 240, 320);

        if (!inverted) {
            g.drawImage(Game.softkeyImages[0],
                    240 - Game.softkeyImages[0].getWidth(),
                    318 - Game.softkeyImages[0].getHeight(),
                    0x00);
            g.drawImage(Game.softkeyImages[1],
                    0x00,
                    318 - Game.softkeyImages[1].getHeight(),
                    0x00);
        } else {
            g.drawImage(Game.softkeyImages[2],
                    240 - Game.softkeyImages[2].getWidth(),
                    318 - Game.softkeyImages[2].getHeight(),
                    0x00);
        }

        int arrowWidth = Game.uiImages[0x0F].getWidth(); // Scrollbar top arrow width
        int textW      = 230 - arrowWidth;               // Usable text width

        if (!inverted) { // Regular version: no text cache
            pageCount = TextRenderer.drawScrolledText(pageIndex, 0x60,
                    -offset, 0x18,
                    y, 0xC0,
                    (textAreaHeight << 0x03) / 0x0A,
                    g, 0x01, rowSize);
            position = offset / rowHeight; // The thumb follows the rows scrolled
        } else if (this == Game.headerPanel) {
            // This panel shows two header lines above its text on the first steps
            int nextY = topY + 5;
            int headerHeight = 0;
            int startStep = position;
            // The header lines show only on the first two steps; headerHeight reserves three
            // font-1 rows so the wrapped text gets the rest of the panel.
            if (position < 2) {
                TextRenderer.drawString(0x1B, 0, 120, nextY, g, 1);
                nextY += 2 * TextRenderer.fontHeight(1);
                TextRenderer.drawFormatted(0x0F, 0, Game.headerValue, 120, nextY, 1, 0, g, 1);
                nextY += TextRenderer.fontHeight(1);
                headerHeight = 3 * TextRenderer.fontHeight(1);
            }
            pageCount = TextRenderer.drawWrappedText(pageIndex + 1,
                    120,
                    -startStep,
                    0,
                    nextY,
                    textW,
                    panelHeight - 5 - headerHeight, g, 1, rowSize);
        } else {
            // The offscreen pass runs only on the first paint, drawing onto a throwaway image so
            // its pageCount can decide the text width. Later paints use the pageCount left by the
            // previous paint.
            if (bufferReady == false) {
                bufferReady = true;
                // Offscreen pass only measures whether a scrollbar is needed
                Image pageImg = Image.createImage(240, 320);
                Graphics goff = pageImg.getGraphics();
                pageCount = TextRenderer.drawWrappedText(pageIndex, 120,
                        -position,
                        0,
                        topY + 3,
                        textW,
                        panelHeight - 6, goff, 1, rowSize);
            }

            // Leave room for the scrollbar when one is shown
            if (pageCount > 0) {
                // Narrowing by the arrow width again makes the visible pass wrap around the
                // scrollbar; its pageCount then replaces the measured one.
                textW -= arrowWidth;
            }

            pageCount = TextRenderer.drawWrappedText(pageIndex, 120,
                    -position,
                    0,
                    topY + 3,
                    textW,
                    panelHeight - 6,
                    g, 1, rowSize);
        }
        // visibleCount is static, so the last painted panel sets it for all.
        visibleCount = pageCount;

        // Scrollbar -- draw only if there is something to scroll.
        if (pageCount > 0) {
            int sbX;
            int trackX;
            int trackY;
            g.setClip(0, 0, 240, 320);
            int sbHeight = Game.uiImages[0x0F].getHeight();
            g.drawImage(Game.uiImages[0x0F],
                    235 - arrowWidth - 3,
                    topY + 4, 0x00);
            g.drawImage(Game.uiImages[0x10],
                    235 - arrowWidth - 3,
                    topY + panelHeight - sbHeight - 4, 0x00);
            trackY = 0;
            int trackStep = Game.uiImages[6].getHeight();
            trackX = 235 - arrowWidth
                    - 5;
            g.setClip(trackX, topY, 5, panelHeight
                    - 3);
            // The clamp makes trackY land exactly on the stop value even when trackStep does not
            // divide it, so the loop ends; the clip keeps tiles inside a 5-pixel column.
            do {
                g.drawImage(Game.uiImages[6],
                        trackX,
                        trackY + topY
                                + 2,
                        0x00);
                trackY += trackStep;
                if (trackY > panelHeight + topY) {
                    trackY = panelHeight + topY - trackStep;
                }
            } while (trackY != panelHeight + topY
                    - trackStep);
            g.setClip(0, 0, 240, 320);

            sbX    = 235 - arrowWidth - 4;
            int arrowSpace    = sbHeight + 4;
            int trackAreaSize = panelHeight - 2 * arrowSpace;
            int trackBodyH    = Game.uiImages[0x12].getHeight();
            int trackEndH     = Game.uiImages[0x11].getHeight();
            // pageCount is above zero in this branch, so the division is defined. The thumb is two
            // ends, one body and the remainder long, so at position == pageCount it ends exactly
            // at the bottom arrow space. Example: panel 160 and arrow 8 give arrowSpace 12 and a
            // 136 track; body 10 and ends 3 leave 120, which is 17 per step over 7 steps with 1
            // left.
            int sbStepSize    = (trackAreaSize - trackBodyH - 2 * trackEndH) / pageCount;
            int sbStepRemain  = (trackAreaSize - trackBodyH - 2 * trackEndH) % pageCount;
            int sbY           = topY + position * sbStepSize + arrowSpace;
            g.drawImage(Game.uiImages[0x11],
                    sbX + 3,
                    sbY, 0x00);
            g.drawImage(Game.uiImages[0x12],
                    sbX + 3,
                    sbY + trackEndH, 0x00);

            // Stretch the thumb body by the division remainder
            if (sbStepRemain > 0) {
                int sbTotalDrawn;
                g.setClip(sbX + 3,
                        sbY + trackEndH + trackBodyH, 240, sbStepRemain);
                sbTotalDrawn = 0;
                int sbBodyRepeat = 1;
                // At least one body tile is drawn; the clip trims the repeats to exactly
                // sbStepRemain pixels.
                do {
                    g.drawImage(Game.uiImages[0x12],
                            sbX + 3,
                            sbY + trackEndH + trackBodyH * sbBodyRepeat, 0x00);
                    sbTotalDrawn += trackBodyH;
                    sbBodyRepeat++;
                } while (sbTotalDrawn < sbStepRemain);
            }

            // Bottom end of the thumb
            g.setClip(0, 0, 240, 320);
            g.drawImage(Game.uiImages[0x13],
                    sbX + 3,
                    sbY + trackEndH + trackBodyH
                            + sbStepRemain, 0x00);
        }
    }

    /** Handles key input. */
    public final void handleKey(int key) {
        // Back keys stop scrolling and zero the pixel offset before the parent is activated.
        if (key == 0x12B || key == 0x130 || key == 0x131) {
            // Leave the panel and return to the parent menu
            scrollingUp   = false;
            scrollingDown = false;
            Game.currentMenu = parent;
            offset       = 0;
            Game.currentMenu.activate();
        } else if (key == 0x12C) {
            scrollingUp   = true;
            scrollingDown = false;
        } else if (key == 0x12D) {
            scrollingUp   = false;
            scrollingDown = true;
        }
        // Any press restarts acceleration, so a new hold begins at one row per tick.
        accel = 0;
    }

    /** Handles key-released event. */
    public final void keyReleased(int key) {
        if (key == 0x12C || key == 0x12D) {
            scrollingUp   = false;
            scrollingDown = false;
        }
        // A release leaves accel at 1, still below 7, so the next hold also starts at one row.
        accel = 1;
    }

    private void scrollDown() {
        // Each step moves rowHeight times (1 + accel/7). With accel climbing by 3 per tick from 0,
        // the first three ticks move one row, the next two move two rows, then three, and from the
        // eighth tick four.
        offset += TextRenderer.fontHeight(TextRenderer.fontOf(pageIndex))
                + rowSize
                + (TextRenderer.fontHeight(TextRenderer.fontOf(pageIndex))
                + rowSize)
                * (accel / 7);
        // Offset is capped at pageCount rows, while position moves one step per call; the regular
        // panel's paint sets it to the rows the offset scrolled.
        if (offset > pageCount * (TextRenderer.fontHeight(TextRenderer.fontOf(pageIndex))
                + rowSize)) {
            offset = pageCount
                    * (TextRenderer.fontHeight(TextRenderer.fontOf(pageIndex))
                    + rowSize);
        }
        if (position < pageCount) {
            position++;
        }
    }

    /** Scrolls up by one line height, decrements the scroll step. */
    private void scrollUp() {
        offset -= TextRenderer.fontHeight(TextRenderer.fontOf(pageIndex))
                + rowSize
                + (TextRenderer.fontHeight(TextRenderer.fontOf(pageIndex))
                + rowSize)
                * (accel / 7);
        if (offset < 0) {
            offset = 0;
        }
        if (position > 0) {
            position--;
        }
    }

    /** Updates visible line count and vertical centering offset. */
    public final void updateLayout() {
        int itemH = TextRenderer.fontHeight(TextRenderer.fontOf(pageIndex)) + rowSize;
        visibleCount = 2;
        // Equals (320 - 3 * itemH) / 2; an item height of 16 gives 152 - 16 = 136.
        Game.menuY = ((320 - itemH) >> 0x01)
                - ((itemH * visibleCount) >> 0x01);
    }

    /** Per-frame update: applies held key scrolling. */
    public final void tick() {
        if (scrollingUp) {
            scrollUp();
        } else if (scrollingDown) {
            scrollDown();
        }
        // accel rises on every tick, scrolling or not, and stops at 21 since 18 + 3 is the last
        // add.
        if (accel < 20) {
            accel += 3;
        }
    }

    /** Marks the text for a new layout and returns to the first step. */
    public final void updateItems() {
        prepared = false;
        position = 0;
    }

    /** Lays out text data and resets scroll state. */
    public final void activate() {
        // Layout runs once until updateItems clears prepared; kinds other than 1 and 8 skip layout
        // but are still marked prepared.
        if (prepared == false) {
            int p;
            p = pageIndex;
            // The header panel lays out the page after its own index, the same page paint draws
            // below the header.
            if (this == Game.headerPanel) {
                p++;
            }
            if (kind == 0x01) {
                TextRenderer.layoutText(p, 0x60 << 1, true);
            }
            if (kind == 0x08) {
                TextRenderer.layoutText(p, 0x60, true);
            }
            prepared = true;
        }
        if (this == Game.headerPanel) {
            // The header panel counts both pages plus three header rows; other panels add two rows
            // to their page length.
            span = TextRenderer.texts[pageIndex].length
                    + TextRenderer.texts[pageIndex + 1].length
                    + 3;
        } else {
            span = TextRenderer.texts[pageIndex].length + 2;
        }
        scrollingUp   = false;
        scrollingDown = false;
        updateLayout();
    }
}
