import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A view that the GameCanvas shows: the canvas calls update() and paint() every frame, passes keys
 * to handleKey() and the soft-key commands to listener.onMenuCommand().
 */
public abstract class Widget {
    public GameCanvas display;
    public int width;
    public int height;
    public boolean dirty = true;
    public String title = null;
    public MenuController listener = null;
    public Vector commands = new Vector();

    public Widget() {
        display = MenuController.canvas;
        width = display.viewWidth;
        height = display.viewHeight;
    }

    public final void addCommand(Command pCommand) {
        commands.addElement(pCommand);
    }

    public final void clear() {
        commands.removeAllElements();
    }

    public void onEnter() {}

    public void update() {}

    public abstract void paint(Graphics g);

    public abstract void handleKey(int pKey, boolean pPressed);
}
