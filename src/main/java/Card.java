import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A field of the board. x and y are its centre in board pixels; its name is
 * Strings.texts[Strings.CARD_NAMES + index] and its picture frameImages[index].
 */
public final class Card {
    public static int cardWidth = 0;
    public int x;
    public int y;
    public int index;
    public ListItem owner = null;
    public boolean highlighted = false;

    public Card(int pIndex, int pX, int pY) {
        index = pIndex;
        x = pX;
        y = pY;
    }

    // The field on its marker, with its owner's flag below.
    public final void draw(Graphics g, int pX, int pY) {
        Image[] frames = QuizBattleScreen.frameImages;
        g.drawImage(QuizBattleScreen.markerImage, pX + x, pY + y, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(frames[index % frames.length], pX + x, pY + y, Graphics.HCENTER | Graphics.VCENTER);
        if(owner != null) {
            QuizBattleScreen.drawCell(g, owner.country, pX + x - (QuizBattleScreen.cellWidth >> 1),
                    pY + y + (QuizBattleScreen.markerImage.getHeight() >> 1) + 2);
        }
    }

    public final void drawFocused(Graphics g, int pX, int pY) {
        g.drawImage(QuizBattleScreen.bannerImage, pX + x, pY + y, Graphics.HCENTER | Graphics.VCENTER);
        draw(g, pX, pY);
    }
}
