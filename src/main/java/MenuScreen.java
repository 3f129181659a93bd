import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for scrollable/selectable menu screens.
 * Extended by ScrollPanel.
 */
public class MenuScreen {

    // -- Members --
    public Vector    items         = new Vector(); // Menu items
    public int       selected      = 0;           // Currently highlighted item index
    public int       maxWidth      = 0;           // Max pixel width among items
    public int       totalHeight   = 0;           // Sum of item heights
    public MenuScreen   parent;                   // Parent menu (for back navigation)
    public static  int yOffset     = 0;           // Vertical offset applied when laying out menus
    public int       kind;                        // Font index used when drawing items
    public int       firstIndex    = 0;           // First selectable item index

    public MenuScreen(int kind) {
        this.kind = kind;
    }


    /** Adds a menu item to the menu, updates max width and total height. */
    public final void addItem(ListItem li) {
        maxWidth     = Math.max(li.getTextWidth(), maxWidth);
        totalHeight += li.height;
        items.addElement(li);
    }

    /** Returns whether the current menu's height exceeds the screen. */
    public final boolean isOverflowing() {
        boolean result = false;
        // 0x140 is the 320-pixel screen height. Reads the first item of this menu but the total
        // height of the current menu, and throws when this menu has no items.
        if (Game.currentMenu.totalHeight > 0x140 - ((ListItem) items.elementAt(0)).height) {
            result = true;
        }
        return result;
    }

    /** Updates layout: centers menu vertically or positions it above the softkey bar. */
    public void updateLayout() {
        if (Game.currentMenu != Game.mainMenu
                && Game.currentMenu != Game.optionsMenu
                && Game.currentMenu != Game.bottomMenu
                && Game.currentMenu != Game.dockedMenu
                && Game.currentMenu != Game.inGameMenu) {
            // All other menus: center vertically unless they do not fit
            Game.menuY = isOverflowing() ? yOffset
                    : yOffset + 157 - (Game.currentMenu.totalHeight >> 0x01);
            return;
        }
        // These menus sit 5 pixels above the softkey bar, sized by one row image per item rather
        // than by item heights.
        Game.menuY = 0x140
                - Game.softkeyImages[1].getHeight()
                - Game.uiImages[0x0B].getHeight()
                * Game.currentMenu.items.size()
                - 5;
    }

    /**
     * True where the back softkey shows and works: not on the main menu, nor on the in-game menu
     * while inGameNoBack is set.
     */
    public final boolean showsBack() {
        return this != Game.mainMenu && (this != Game.inGameMenu || !Game.inGameNoBack);
    }

    /** Returns currently highlighted menu item, or null if empty. */
    public final ListItem currentItem() {
        ListItem item;
        if (items.size() > 0) {
            // Assumes selected lies within the items; handleKey keeps it there.
            item = (ListItem) items.elementAt(selected);
        } else {
            item = null;
        }
        return item;
    }

    /** Called when menu becomes active. */
    public void activate() {
        updateLayout();
    }

    /** Main update loop (empty for base class). */
    public void tick() {
    }

    // -------------------------------------------------------------------------
    // paint
    // -------------------------------------------------------------------------

    /** Renders the menu items and selection highlight. */
    public void paint(Graphics g, int x, int y) {
        boolean sel;
        int itemH;

        g.drawImage(Game.softkeyImages[1], 0x00,
                318 - Game.softkeyImages[1].getHeight(), 0x00);
        if (showsBack()) {
            g.drawImage(Game.softkeyImages[2],
                    240 - Game.softkeyImages[2].getWidth(),
                    318 - Game.softkeyImages[2].getHeight(), 0x00);
        }

        g.translate(x, y);
        itemH = Game.uiImages[0x0B].getHeight();
        for (int i = 0; i < items.size(); i++) {
            ListItem item;
            sel = selected == i;
            item = (ListItem) items.elementAt(i);
            item.paint(g, sel, kind);
            // Rows advance by the row image height, not each item's height, and the translation
            // accumulates from y.
            g.translate(0, itemH);
            g.setClip(0, 0, 240, 320);
        }
    }

    /** Handles key input for menu navigation. */
    public void handleKey(int key) {
        if (key == 0x12D) {
            selected++;
            // Down past the last item wraps to firstIndex and up past firstIndex wraps to the
            // last, so items before firstIndex are never reached with these keys.
            if (selected > items.size() - 1) {
                selected = firstIndex;
            }
        } else if (key == 0x12C) {
            selected--;
            if (selected < firstIndex) {
                selected = items.size() - 1;
            }
        } else if (key == 0x12E
                && (currentItem() instanceof OptionItem)) {
            OptionItem option;
            option = (OptionItem) currentItem();
            option.previous();
            if (option == Game.switchOption) {
                if (Game.switchOption.value == 0) {
                    Game.switchOff(0x00);
                    Game.switchLevel = 0x00;
                } else {
                    Game.switchOn();
                }
            }
            // The options menu is remeasured after any option change, whichever menu holds the
            // option.
            Game.optionsMenu.updateItems();
        } else if ((key == 0x12F || key == 0x12B || key == 0x130)
                && (currentItem() instanceof OptionItem)) {
            OptionItem option;
            option = (OptionItem) currentItem();
            option.next();
            if (option == Game.switchOption) {
                if (Game.switchOption.value == 0) {
                    Game.switchOff(0x00);
                    Game.switchLevel = 0x00;
                } else {
                    Game.switchOn();
                }
            }
            Game.optionsMenu.updateItems();
        }
    }

    // -------------------------------------------------------------------------
    // updateItems
    // -------------------------------------------------------------------------

    /** Measures all menu items (calls measure on each). */
    public void updateItems() {
        for (int i = 0; i < items.size(); i++) {
            ListItem item;
            item = (ListItem) items.elementAt(i);
            item.measure();
        }
    }

    /** Key-released event (empty for base class). */
    public void keyReleased(int key) {
    }

}
