/*
 * Runs GameMIDlet in a headless MicroEmulator 240 by 320 and drives it through the emulated
 * device's buttons. It checks menus, layout, sound and scrolling by reading Game's static fields
 * and the pixels of screens painted off-screen. The fixture starts the game once and keeps its
 * display, canvas and first menu. Before each test, home presses back until the main menu is
 * current, so every test shares one running game and must leave it where back can reach the main
 * menu. Key presses wait until the game has seen their release, and painting and screen switches
 * run on the event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts GameMIDlet in MicroEmulator, as the phone does, and drives it with the phone's keys. */
public class GameTest {
    /**
     * Tests fill this slot with their own lines in font 1 and set it back to null when done.
     */
    private static final int SPARE = 0x16; // A text id the texts file leaves empty
    private static Display display;
    private static Game game;
    private static MenuScreen startMenu;

    @BeforeClass
    public static void start() throws Exception {
        // The fixed 240 by 320 device matches the sizes Game paints with, and the system class
        // loader makes the Game class read here the one the MIDlet runs.
        Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--appclassloader", "system", "GameMIDlet"});
        display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Polls up to 200 times 50 ms, about 10 seconds, until startApp has made the canvas
        // current.
        for (int i = 0; i < 200 && display.getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        game = (Game) display.getCurrent();
        // Kept before any test moves the menus, so the first test can check the menu the game
        // starts on.
        startMenu = Game.currentMenu;
    }

    /** Each test starts on the main menu, reached with the back key. */
    @Before
    public void home() throws Exception {
        // Cleared first, since a test may leave it set, and with it set back does not leave the
        // in-game menu, so the loop below would never end.
        Game.inGameNoBack = false;
        while (Game.currentMenu != Game.mainMenu) {
            // SOFT2 is the back key here; each press climbs one screen to its parent.
            press("SOFT2");
        }
    }

    // -- Jobs --

    @Test
    public void startShowsTheMainMenuAndTakesThePhoneKeys() throws Exception {
        // Game paints with fixed 240 by 320 sizes, so the emulated screen must match them.
        assertEquals(240, game.getWidth());
        assertEquals(320, game.getHeight());
        assertSame(Game.mainMenu, startMenu);
        int first = Game.mainMenu.selected;
        press("DOWN");
        assertEquals((first + 1) % Game.mainMenu.items.size(), Game.mainMenu.selected);
        press("UP");
        assertEquals(first, Game.mainMenu.selected);
        // SOFT1 opens the item just as SELECT does, checking the second of keyPressed's two select
        // codes.
        select(0x00, "SOFT1");
        assertSame(Game.inGameMenu, Game.currentMenu);
        press("SOFT2");
        assertSame(Game.mainMenu, Game.currentMenu);
        ScrollPanel panel = openPanel(0x02);
        holdDown(panel, 1); // the loop ticks the held key into a scroll
        // At least one step, since the loop may tick more than once before the release lands.
        assertTrue(panel.position >= 1);
    }

    @Test
    public void menuRowsAreTiledToTheirTextAndBackIsShownWhereItWorks() throws Exception {
        Image screen = screen();
        // Same left edge Game.paint uses, the menu centred by its widest row; e.g. maxWidth 180
        // gives x 30.
        int x = (240 - Game.mainMenu.maxWidth) >> 1;
        int rowH = Game.uiImages[11].getHeight();
        int capW = Game.uiImages[12].getWidth();
        for (int i = 0; i < Game.mainMenu.items.size(); i++) {
            ListItem item = (ListItem) Game.mainMenu.items.elementAt(i);
            // The top-left pixel of image 13 gives the selected row's colour, and that of image 11
            // the other rows' colour.
            int colour = rgb(Game.uiImages[i == Game.mainMenu.selected ? 13 : 11], 0, 0);
            // Bottom pixel row of item i, each row being as tall as image 11 and the first
            // starting at menuY.
            int bottom = Game.menuY + i * rowH + rowH - 1;
            assertEquals(colour, rgb(screen, x, bottom));
            assertEquals(colour, rgb(screen, x + item.textWidth + capW - 1, bottom));
            // The row is tiled to textWidth plus the end cap's width: the last pixel of that span
            // has the row's colour and the next one is black background.
            assertEquals(0, rgb(screen, x + item.textWidth + capW, bottom));
            int white = rightmostWhite(screen, bottom - rowH + 1, bottom + 1);
            // The label's white pixels must end inside the row, no further right than the 3-pixel
            // indent plus the measured width.
            assertTrue(white > x && white <= x + 3 + item.textWidth);
        }
        int leftSoftkey = rgb(Game.softkeyImages[1], 0, 0);
        int back = rgb(Game.softkeyImages[2], 0, 0);
        assertEquals(leftSoftkey, rgb(screen, 0, 317));
        // On the main menu the bottom-left corner shows the left softkey and the bottom-right
        // corner stays black, as no back is shown there.
        assertEquals(0, rgb(screen, 239, 317));
        select(0x00, "SELECT");
        // In the in-game menu the back image fills that corner, and setting inGameNoBack clears it
        // on the next paint.
        assertEquals(back, rgb(screen(), 239, 317));
        Game.inGameNoBack = true;
        assertEquals(0, rgb(screen(), 239, 317));
    }

    @Test
    public void upAndDownWrapBetweenFirstIndexAndTheLastItem() throws Exception {
        int last = Game.mainMenu.items.size() - 1;
        while (Game.mainMenu.selected != last) {
            press("DOWN");
        }
        press("DOWN");
        // Past the last item the highlight wraps to firstIndex, and UP from there goes back to the
        // last item.
        assertEquals(Game.mainMenu.firstIndex, Game.mainMenu.selected);
        press("UP");
        assertEquals(last, Game.mainMenu.selected);
    }

    @Test
    public void selectOpensAScreenAndBackReturnsToItsParent() throws Exception {
        select(0x09, "SELECT");
        assertSame(Game.bottomMenu, Game.currentMenu);
        assertSame(Game.mainMenu, Game.bottomMenu.parent);
        press("SELECT"); // an item that leads nowhere
        assertSame(Game.bottomMenu, Game.currentMenu);
        press("SOFT2");
        assertSame(Game.mainMenu, Game.currentMenu);
        // Coming back activates the main menu again, which must put menuY back at its fixed place
        // above the softkeys.
        assertEquals(fixedMenuY(Game.mainMenu), Game.menuY);
        select(0x04, "SELECT");
        assertTrue(Game.currentMenu instanceof ScrollPanel);
        // On this panel SELECT itself goes back to the parent, the case keyPressed spots by
        // currentMenu changing inside handleKey.
        press("SELECT");
        assertSame(Game.mainMenu, Game.currentMenu);
        select(0x00, "SELECT");
        Game.inGameNoBack = true;
        // With inGameNoBack set, back must leave the in-game menu current.
        press("SOFT2");
        assertSame(Game.inGameMenu, Game.currentMenu);
    }

    @Test
    public void fixedMenusSitAboveTheSoftkeysAndOthersAreCentred() throws Exception {
        assertEquals(fixedMenuY(Game.mainMenu), Game.menuY);
        select(0x09, "SELECT");
        assertEquals(fixedMenuY(Game.bottomMenu), Game.menuY);
        press("SOFT2");
        select(0x0B, "SELECT");
        assertEquals(3 * Game.uiImages[11].getHeight(), Game.listMenu.totalHeight);
        // A menu not fixed to the bottom is centred on y 157; e.g. three rows 20 tall give
        // totalHeight 60 and menuY 127.
        assertEquals(157 - Game.listMenu.totalHeight / 2, Game.menuY);
        press("SOFT2");
        int rows = Game.listMenu.items.size();
        // Pads listMenu until it is within one row of the screen height, where it is expected to
        // start at MenuScreen.yOffset instead of being centred.
        while (Game.listMenu.totalHeight <= 320 - Game.uiImages[11].getHeight()) {
            Game.listMenu.addItem(new ListItem(0x13));
        }
        select(0x0B, "SELECT");
        assertEquals(MenuScreen.yOffset, Game.menuY);
        // Restores the three rows and their height so later tests see listMenu as Game built it.
        Game.listMenu.items.setSize(rows);
        Game.listMenu.totalHeight = rows * Game.uiImages[11].getHeight();
    }

    @Test
    public void theSoundOptionCyclesAndSwitchesTheMusic() throws Exception {
        select(0x01, "SELECT");
        OptionItem sound = Game.switchOption;
        // Game puts only this item in the options menu, so it is highlighted on arrival.
        assertSame(sound, Game.optionsMenu.currentItem());
        String[] keys = {"SELECT", "RIGHT", "LEFT", "SOFT1"};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            // Each key flips the value, so SELECT, RIGHT, LEFT and SOFT1 give 1, 0, 1, 0; the
            // first press also creates the player the checks below read.
            int on = (i + 1) % 2;
            assertEquals(on, sound.value);
            // On, the music must be playing; off, stopped back to PREFETCHED, with switchLevel
            // above 0 only while on.
            assertEquals(on == 1 ? Player.STARTED : Player.PREFETCHED, Game.players[0].getState());
            assertEquals(on == 1, Game.switchLevel > 0);
            // The width is remeasured after each change: label, an 8-pixel gap, then the value's
            // line on + 1, as OptionItem.measure adds them.
            assertEquals(TextRenderer.textWidth(0x08, 0) + 8 + TextRenderer.textWidth(0x08, on + 1),
                    sound.textWidth);
        }
    }

    @Test
    public void theMessagePanelIsFramedAndScrollsWhileHeld() throws Exception {
        ScrollPanel about = openPanel(0x04);
        assertFalse(about.inverted);
        // Once the panel is open, each line of its text must be at most 192 pixels wide.
        assertWithin(0x05, 192);
        int top = Game.menuY - 2;
        Image screen = screen();
        // The frame starts 2 pixels above menuY: its second pixel row is black at x 4 and drawn on
        // at x 6.
        assertEquals(0, rgb(screen, 4, top + 1));
        assertTrue(rgb(screen, 6, top + 1) != 0);
        // The text fits without scrolling, so there are no pages.
        assertEquals(0, about.pageCount);
        press("SOFT2");

        // Forty lines cannot fit, so this panel has pages to scroll.
        final ScrollPanel panel = new ScrollPanel(longText(40), 0, 1, 0, false);
        // The switch runs on the event thread, so it happens between paints and key events, as
        // keyPressed's own switches do.
        onEventThread(new Runnable() {
            public void run() {
                panel.parent = Game.mainMenu;
                Game.currentMenu = panel;
                panel.activate();
            }
        });
        screen = screen();
        assertTrue(panel.pageCount > 0);
        // With pages, the pixel at x 230 near the panel's top must match the top-left colour of
        // image 15.
        assertEquals(rgb(Game.uiImages[15], 0, 0), rgb(screen, 230, Game.menuY + 2));
        holdDown(panel, 2);
        int offset = panel.offset;
        assertTrue(offset > 0);
        // 200 ms is four ticks of the 50 ms loop, none of which may move the panel once the key is
        // up.
        Thread.sleep(200);
        assertEquals(offset, panel.offset);
        press("SOFT2");
        // Leaving resets the scroll, so the panel starts from the top next time.
        assertEquals(0, panel.offset);
        TextRenderer.texts[SPARE] = null;
    }

    @Test
    public void theTextPanelScrollsARowATickWithItsThumb() throws Exception {
        ScrollPanel help = openPanel(0x02);
        // Built with its last constructor flag true, unlike the message panel, and expected to be
        // inverted.
        assertTrue(help.inverted);
        // Each line of this text must be at most 96 pixels wide once the panel is open.
        assertWithin(0x03, 96);
        Image screen = screen();
        assertTrue(help.bufferReady);
        assertTrue(help.pageCount > 0);
        // The panel must be drawn on 3 pixels above the left softkey image at x 6.
        assertTrue(rgb(screen, 6, 320 - Game.softkeyImages[1].getHeight() - 3) != 0);
        // The thumb's top must move down as position grows, while position stays within pageCount.
        int thumb = thumbTop(screen);
        holdDown(help, 2);
        assertTrue(help.position <= help.pageCount);
        assertTrue(thumbTop(screen()) > thumb);
    }

    @Test
    public void theHeaderPanelShowsItsValueOnTheFirstTwoSteps() throws Exception {
        ScrollPanel records = openPanel(0x06);
        // Opening item 0x06 stores the newly made panel in headerPanel.
        assertSame(Game.headerPanel, records);
        int[] seven = pixels(screenWithValue(7));
        int[] other = pixels(screenWithValue(123456));
        // Different values must change some pixels, so headerValue is drawn.
        assertFalse(Arrays.equals(seven, other));
        // The page starts below the header: the value's rows look the same without the page.
        String[] page = TextRenderer.texts[7];
        TextRenderer.texts[7] = new String[0];
        int[] header = pixels(screenWithValue(7));
        TextRenderer.texts[7] = page;
        // For each pixel the value changes, the first 200 pixels of its screen row, starting at i
        // - i % 240, must match the paint without the page.
        for (int i = 0; i < seven.length; i++) {
            if (seven[i] != other[i]) {
                for (int x = 0; x < 200; x++) {
                    assertEquals(header[i - i % 240 + x], seven[i - i % 240 + x]);
                }
            }
        }
        holdDown(records, 2);
        // Once position reaches 2, the value must no longer change any pixel.
        assertTrue(Arrays.equals(pixels(screenWithValue(7)), pixels(screenWithValue(123456))));
        // Back to 0, the field's initial value.
        Game.headerValue = 0;
    }

    // -- Rules the jobs rest on --

    @Test
    public void textsWrapAtSpacesScrollAndCountTheRowsThatDoNotFit() throws Exception {
        TextRenderer.fonts[SPARE] = 1;
        TextRenderer.texts[SPARE] = new String[] {"aaaa cccc aaaa cccc", "eeeeeeeeeeeeeeeeeeeeeeee"};
        int width = TextRenderer.FONTS[1].stringWidth("aaaa cccc a");
        // The width fits "aaaa cccc a", so the last space leaves "aaaa cccc aaaa" too wide and the
        // one before gives "aaaa cccc"; the long word has no space and stays whole.
        TextRenderer.layoutText(SPARE, width, true);
        assertEquals(Arrays.asList("aaaa cccc", "aaaa cccc", "eeeeeeeeeeeeeeeeeeeeeeee"),
                Arrays.asList(TextRenderer.texts[SPARE]));

        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        // A row is the font height plus the rowSize of 2 passed below.
        int row = TextRenderer.fontHeight(1) + 2;
        // Three lines in a three-row box leave nothing over.
        assertEquals(0, TextRenderer.drawScrolledText(SPARE, 0, 0, 0, 0, 240, 3 * row, g, 1, 2));
        // Scrolled a row's pixels down, or wrapped and started a row down, the text shows its
        // second row at the top of a one-row box.
        TextRenderer.texts[SPARE] = new String[] {"", "aaaa cccc aaaa cccc"};
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Scrolling by -row lifts the blank first line out of the box, and with one row fitting
        // out of two, 1 is returned.
        assertEquals(1, TextRenderer.drawScrolledText(SPARE, 120, -row, 0, 0, 240, row, g, 1, 2));
        assertTrue(rightmostWhite(image, 0, row) > 0);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Wrapped to width, the second line splits in two for three rows; scroll -1 times the row
        // height starts one row up, and 3 - 1 = 2 rows do not fit.
        assertEquals(2, TextRenderer.drawWrappedText(SPARE, width / 2, -1, 0, 0, width, row, g, 1, 2));
        assertTrue(rightmostWhite(image, 0, row) > 0);
        // At 240 pixels nothing wraps, and two lines fill a two-row box.
        assertEquals(0, TextRenderer.drawWrappedText(SPARE, 120, 0, 0, 0, 240, 2 * row, g, 1, 2));
        TextRenderer.texts[SPARE] = null;
    }

    @Test
    public void aHeldKeyScrollsFasterUntilTheEndAndReleaseStops() throws Exception {
        final ScrollPanel panel = new ScrollPanel(longText(40), 0, 1, 0, false);
        final Graphics g = Image.createImage(240, 320).getGraphics();
        // Activating and painting on the event thread sets the panel up, then the game's own
        // screen is activated again, since activation sets shared state such as menuY.
        onEventThread(new Runnable() {
            public void run() {
                panel.activate();
                panel.paint(g, 0, Game.menuY);
                Game.currentMenu.activate();
            }
        });
        // The test expects steps of font 1's height plus 1 pixel.
        int row = TextRenderer.fontHeight(1) + 1;
        // With the key held, ticks 1 to 6 must leave the offset at 1, 2, 3, 5, 7 and 10 rows,
        // steps of 1, 1, 1, 2, 2 and 3.
        int[] rows = {1, 2, 3, 5, 7, 10};
        panel.handleKey(0x12D);
        for (int i = 0; i < rows.length; i++) {
            panel.tick();
            assertEquals(rows[i] * row, panel.offset);
        }
        panel.keyReleased(0x12D);
        // After release a tick must not move the panel.
        panel.tick();
        assertEquals(10 * row, panel.offset);
        panel.handleKey(0x12D);
        for (int i = 0; i < 40; i++) {
            panel.tick();
        }
        // Held for 40 ticks, it must stop at the last page, pageCount rows down.
        assertEquals(panel.pageCount * row, panel.offset);
        assertEquals(panel.pageCount, panel.position);
        panel.handleKey(0x12C);
        for (int i = 0; i < 40; i++) {
            panel.tick();
        }
        // Held up for 40 ticks, it must stop at the top.
        assertEquals(0, panel.offset);
        assertEquals(0, panel.position);
        TextRenderer.texts[SPARE] = null;
    }

    // -- Helpers --

    private static int fixedMenuY(MenuScreen menu) {
        // Expected to end 5 pixels above the left softkey image, each row as tall as image 11;
        // e.g. softkey 20 and 8 rows of 20 give 320 - 20 - 160 - 5 = 135.
        return 320 - Game.softkeyImages[1].getHeight()
                - Game.uiImages[11].getHeight() * menu.items.size() - 5;
    }

    /** Puts lines "Row 0", "Row 1", ... in the spare text and returns its id. */
    private static int longText(int lines) {
        // Font 1 is the small font whose height the scroll tests step by.
        TextRenderer.fonts[SPARE] = 1;
        TextRenderer.texts[SPARE] = new String[lines];
        for (int i = 0; i < lines; i++) {
            TextRenderer.texts[SPARE][i] = "Row " + i;
        }
        return SPARE;
    }

    private static void assertWithin(int text, int width) {
        for (int i = 0; i < TextRenderer.texts[text].length; i++) {
            assertTrue(TextRenderer.textWidth(text, i) <= width);
        }
    }

    /** Moves the main menu's highlight to the item with that text, then presses key. */
    private static void select(int itemId, String key) throws Exception {
        // Loops forever if no main menu item has that id.
        while (Game.mainMenu.currentItem().itemId != itemId) {
            press("DOWN");
        }
        press(key);
    }

    private static ScrollPanel openPanel(int itemId) throws Exception {
        select(itemId, "SELECT");
        return (ScrollPanel) Game.currentMenu;
    }

    private static J2SEButton button(String name) {
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            if (((J2SEButton) buttons.elementAt(i)).getName().equals(name)) {
                return (J2SEButton) buttons.elementAt(i);
            }
        }
        // Any name the emulated device lacks throws.
        throw new IllegalArgumentException(name);
    }

    private static void press(String name) throws Exception {
        J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // Press and release go back to back; released then waits until the game has handled them.
        keys.buttonPressed(button(name), '\0');
        keys.buttonReleased(button(name), '\0');
        released();
    }

    /** Holds the down key until the panel's position has reached steps, then lets it go. */
    private static void holdDown(ScrollPanel panel, int steps) throws Exception {
        J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        keys.buttonPressed(button("DOWN"), '\0');
        // Waits at most 100 times 20 ms, about 2 seconds, for the game loop's ticks to carry
        // position to steps.
        for (int i = 0; i < 100 && panel.position < steps; i++) {
            Thread.sleep(20);
        }
        keys.buttonReleased(button("DOWN"), '\0');
        released();
    }

    /** The phone sends a key's release 50 ms late; waits until the game has had it. */
    private static void released() throws Exception {
        // 100 ms covers the 50 ms delay, and the empty task then waits for the event thread to
        // reach it.
        Thread.sleep(100);
        onEventThread(null);
    }

    private static void onEventThread(final Runnable task) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the task on the display's event thread; the latch waits up to 5
        // seconds and fails the test if the task never ran.
        display.callSerially(new Runnable() {
            public void run() {
                if (task != null) {
                    task.run();
                }
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** The game's current screen, painted as the phone paints it. */
    private static Image screen() throws Exception {
        // Paints into an off-screen image of screen size on the event thread, so pixels can be
        // read back.
        final Image image = Image.createImage(240, 320);
        onEventThread(new Runnable() {
            public void run() {
                game.paint(image.getGraphics());
            }
        });
        return image;
    }

    private static Image screenWithValue(int value) throws Exception {
        Game.headerValue = value;
        return screen();
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so results compare with plain colours such as 0xFFFFFF.
        return pixel[0] & 0xFFFFFF;
    }

    /** The rightmost white pixel's x in the rows from y0 up to y1, or -1. */
    private static int rightmostWhite(Image image, int y0, int y1) {
        int white = -1;
        for (int x = 0; x < 240; x++) {
            for (int y = y0; y < y1; y++) {
                if (rgb(image, x, y) == 0xFFFFFF) {
                    // Overwritten as x grows, so the last hit is the rightmost.
                    white = x;
                }
            }
        }
        return white;
    }

    private static int[] pixels(Image image) {
        int[] pixels = new int[240 * 320];
        // A scan length of 240 lays rows end to end, so pixel x, y lands at y * 240 + x.
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /** The top of the scrollbar thumb, in the column the thumb and arrows share. */
    private static int thumbTop(Image screen) {
        // The top-left colour of image 17 marks the thumb, and the first match down column 228 is
        // taken as its top.
        int colour = rgb(Game.uiImages[17], 0, 0);
        for (int y = 0; y < 320; y++) {
            if (rgb(screen, 228, y) == colour) {
                return y;
            }
        }
        return -1;
    }
}
