import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** The game's full-screen canvas: builds the menus, runs the loop and passes keys on. */
public class Game extends Canvas implements Runnable {

    // -- Members --
    public static Image[]     uiImages      = new Image[20]; // Row, scrollbar and thumb images
    public static Image[]     softkeyImages = new Image[3];  // 0 message panel right, 1 left, 2 back
    public static int         menuY;                         // Top of the current menu
    public static boolean     inGameNoBack;                  // Hides the in-game menu's back softkey
    public static int         headerValue;                   // Value shown by the header panel
    public static MenuScreen  currentMenu;
    public static MenuScreen  mainMenu;
    public static MenuScreen  optionsMenu;
    public static MenuScreen  bottomMenu;
    public static MenuScreen  dockedMenu;
    public static MenuScreen  inGameMenu;
    public static MenuScreen  listMenu;                      // Plain menu, centred on the screen
    public static ScrollPanel headerPanel;
    public static OptionItem  switchOption;                  // Sound: Off, On
    public static int         switchLevel;                   // Music volume, 0 while off
    public static Player[]    players       = new Player[1]; // 0 is the music

    public Game() throws IOException {
        setFullScreenMode(true);
        TextRenderer.load();
        int[] ui = {6, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        for (int i = 0; i < ui.length; i++) {
            uiImages[ui[i]] = Image.createImage("/ui" + ui[i] + ".png");
        }
        for (int i = 0; i < softkeyImages.length; i++) {
            softkeyImages[i] = Image.createImage("/softkey" + i + ".png");
        }
        mainMenu    = menu(new int[] {0x00, 0x01, 0x02, 0x04, 0x06, 0x09, 0x0A, 0x0B});
        optionsMenu = menu(new int[] {});
        switchOption = new OptionItem(0x08);
        optionsMenu.addItem(switchOption);
        inGameMenu  = menu(new int[] {0x0C, 0x0D});
        bottomMenu  = menu(new int[] {0x0E, 0x10});
        dockedMenu  = menu(new int[] {0x11, 0x12});
        listMenu    = menu(new int[] {0x13, 0x14, 0x15});
        currentMenu = mainMenu;
        mainMenu.activate();
        new Thread(this).start();
    }

    private static MenuScreen menu(int[] ids) {
        MenuScreen menu = new MenuScreen(0);
        for (int i = 0; i < ids.length; i++) {
            menu.addItem(new ListItem(ids[i]));
        }
        return menu;
    }

    /** Returns the screen an item leads to, panels made anew, or null. */
    private static MenuScreen target(int itemId) {
        switch (itemId) {
            case 0x00: return inGameMenu;
            case 0x01: return optionsMenu;
            case 0x02: return new ScrollPanel(0x03, 0, 8, 0, true);
            case 0x04: return new ScrollPanel(0x05, 0, 1, 0, false);
            case 0x06: return headerPanel = new ScrollPanel(0x06, 0, 8, 0, true);
            case 0x09: return bottomMenu;
            case 0x0A: return dockedMenu;
            case 0x0B: return listMenu;
            default:   return null;
        }
    }

    /** Draws a panel's frame: a dark box with a light border. */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x102040);
        g.fillRect(x, y, w, h);
        g.setColor(0x8090C0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Starts the music, looping; without audio the game goes on silent. */
    public static void switchOn() {
        try {
            if (players[0] == null) {
                players[0] = Manager.createPlayer(Game.class.getResourceAsStream("/music.mid"),
                        "audio/midi");
                players[0].setLoopCount(-1);
                players[0].realize();
            }
            switchLevel = 100;
            ((VolumeControl) players[0].getControl("VolumeControl")).setLevel(switchLevel);
            players[0].start();
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }

    /** Stops player n. */
    public static void switchOff(int n) {
        try {
            if (players[n] != null) {
                players[n].stop();
            }
        } catch (MediaException e) {
        }
    }

    /** The loop: ticks the current screen and repaints it. */
    public void run() {
        while (true) {
            currentMenu.tick();
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        currentMenu.paint(g, (240 - currentMenu.maxWidth) >> 1, menuY);
    }

    protected void keyPressed(int keyCode) {
        int key = code(keyCode);
        MenuScreen menu = currentMenu;
        menu.handleKey(key);
        if (menu != currentMenu) {
            return; // A panel went back itself
        }
        if (key == 0x12B || key == 0x130) {
            MenuScreen next = target(menu.currentItem().itemId);
            if (next != null) {
                next.parent = menu;
                currentMenu = next;
                next.activate();
            }
        } else if (key == 0x131 && menu.showsBack()) {
            currentMenu = menu.parent;
            currentMenu.activate();
        }
    }

    protected void keyReleased(int keyCode) {
        currentMenu.keyReleased(code(keyCode));
    }

    /** Turns a phone key into the code the screens read. */
    private int code(int keyCode) {
        if (keyCode == -6) {
            return 0x130;
        }
        if (keyCode == -7) {
            return 0x131;
        }
        switch (getGameAction(keyCode)) {
            case UP:    return 0x12C;
            case DOWN:  return 0x12D;
            case LEFT:  return 0x12E;
            case RIGHT: return 0x12F;
            case FIRE:  return 0x12B;
            default:    return 0;
        }
    }
}
