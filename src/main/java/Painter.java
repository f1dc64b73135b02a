/*
 * Shows the splash image centred on black and, while the canvas reports loading, the loading text
 * and the progress at the bottom.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The loading view: the splash image, and the progress while the canvas is loading.
 */
public final class Painter extends Widget {
    public static TextFont font;
    public static Image image;

    public Painter(MenuController pController) {
        listener = pController;
    }

    public final void setImage(Image pImage) {
        image = pImage;
        dirty = true;
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if(image != null) {
            g.drawImage(image, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        if(display.loading) {
            font.draw(g, Strings.texts[Strings.LOADING], width >> 1, height - (font.lineHeight() << 1), Graphics.HCENTER | Graphics.BOTTOM);
            MenuController.drawProgress(g, display.progress, 6);
        }
        // Clearing dirty lets the frame loop skip repainting until setImage or a change of the
        // canvas's busy state marks it again.
        dirty = false;
    }

    /**
     * Keys are ignored; the soft keys still reach the listener through the canvas when the widget
     * has commands.
     */
    public final void handleKey(int pKey, boolean pPressed) {}
}
