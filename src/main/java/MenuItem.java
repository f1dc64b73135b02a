import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One item of a Menu: a label on a button image whose frames are stacked (normal, selected), and
 * an optional value line above it.
 */
public class MenuItem {
    public String label;
    public String value = null;
    private Image image;
    private int frames;

    public MenuItem(String pLabel, Image pImage, int pFrames) {
        label = pLabel;
        image = pImage;
        frames = pFrames;
    }

    public final int frameHeight() {
        return image.getHeight() / frames;
    }

    public final int getHeight(TextFont pFont) {
        return frameHeight() + (value == null ? 0 : pFont.lineHeight());
    }

    // Returns the top of the button.
    public int paint(Graphics g, Menu pMenu, int pX, int pY, boolean pSelected) {
        int centerX = pX + (pMenu.width >> 1);
        if(value != null) {
            pMenu.font.draw(g, value, centerX, pY, Graphics.TOP | Graphics.HCENTER);
            pY += pMenu.font.lineHeight();
        }
        int frame = (pSelected && frames > 1) ? 1 : 0;
        g.drawRegion(image, 0, frame * frameHeight(), image.getWidth(), frameHeight(), 0, centerX, pY, Graphics.TOP | Graphics.HCENTER);
        pMenu.font.draw(g, label, centerX, pY + (frameHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER,
                pMenu.color < 0 ? pMenu.font.color : pMenu.color);
        return pY;
    }

    public final int imageWidth() {
        return image.getWidth();
    }
}
