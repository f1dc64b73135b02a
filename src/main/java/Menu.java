import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A vertical list of items. Up and Down move the cursor, FIRE sends selectCommand to the listener.
 * When the items are taller than the menu, the list scrolls to keep the selected item in view.
 */
public final class Menu extends Widget {
    public TextFont font;
    // Set by the callers; the items always stand in one column.
    public int columns = 1;
    public int rows = 1;
    public Command selectCommand = null;
    public boolean wrapCursor = false;
    public int spacing = 0;
    // The label color; below 0 the font's own.
    public int color = -1;
    // -1: none.
    public int selectedIndex = 0;

    private Vector items = new Vector();
    private boolean centered = false;
    private int first = 0;

    public final void addItem(String pLabel, Image pImage, int pFrames) {
        add(new MenuItem(pLabel, pImage, pFrames));
    }

    public final void add(MenuItem pItem) {
        items.addElement(pItem);
        dirty = true;
    }

    public final MenuItem getItem(int pIndex) {
        return (MenuItem)items.elementAt(pIndex);
    }

    // Centres the list in the menu's height (pCenter) and sets the gap between items.
    public final void layout(boolean pCenter, int pSpacing) {
        centered = pCenter;
        spacing = pSpacing;
        dirty = true;
    }

    public final void setSelected(int pIndex) {
        if(pIndex != selectedIndex) {
            selectedIndex = pIndex;
            dirty = true;
        }
    }

    private int heightOf(int pFrom, int pTo) {
        int total = 0;
        for(int i = pFrom; i <= pTo; i++) {
            total += getItem(i).getHeight(font) + (i < pTo ? spacing : 0);
        }
        return total;
    }

    public final int getHeight() {
        return heightOf(0, items.size() - 1);
    }

    public final void update() {
        int shown = first;
        if(selectedIndex >= 0 && selectedIndex < first) {
            first = selectedIndex;
        }
        while(selectedIndex > first && heightOf(first, selectedIndex) > height) {
            first++;
        }
        if(shown != first) {
            dirty = true;
        }
    }

    public final void handleKey(int pKey, boolean pPressed) {
        if(!pPressed) {
            return;
        }
        switch(display.translateKey(pKey)) {
        case Canvas.UP:
            move(-1);
            break;
        case Canvas.DOWN:
            move(1);
            break;
        case Canvas.FIRE:
            if(listener != null && selectCommand != null) {
                listener.onMenuCommand(this, selectCommand);
            }
            break;
        }
    }

    private void move(int pStep) {
        int index = selectedIndex + pStep;
        if(index < 0) {
            index = wrapCursor ? items.size() - 1 : 0;
        } else if(index >= items.size()) {
            index = wrapCursor ? 0 : items.size() - 1;
        }
        setSelected(index);
    }

    // Stays dirty: the callers change the items' labels directly.
    public final void paint(Graphics g) {
        int total = heightOf(first, items.size() - 1);
        paint(g, 0, (centered && total < height) ? (height - total) >> 1 : 0);
    }

    public final void paint(Graphics g, int pX, int pY) {
        for(int i = first; i < items.size(); i++) {
            MenuItem item = getItem(i);
            item.paint(g, this, pX, pY, i == selectedIndex);
            pY += item.getHeight(font) + spacing;
        }
    }
}
