import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An answer of the answer panel. The flags of the players who chose it show beside it: the
 * attacker's on the left, the other's on the right.
 */
public final class AnswerItem extends MenuItem {
    private static ListItem attacker = null;
    private Menu menu;
    private Vector receivers = new Vector();

    public AnswerItem(Menu pMenu) {
        super("", MenuController.iconImage, 2);
        menu = pMenu;
    }

    public static void setAttacker(ListItem pAttacker) {
        attacker = pAttacker;
    }

    public final void setText(String pText) {
        label = pText;
        receivers.removeAllElements();
        menu.dirty = true;
    }

    public final void receive(ListItem pPlayer) {
        receivers.addElement(pPlayer);
        menu.dirty = true;
    }

    public final int paint(Graphics g, Menu pMenu, int pX, int pY, boolean pSelected) {
        int top = super.paint(g, pMenu, pX, pY, pSelected);
        int centerX = pX + (pMenu.width >> 1);
        int y = top + (frameHeight() >> 1) - (QuizBattleScreen.cellImage.getHeight() >> 1);
        for(int i = 0; i < receivers.size(); i++) {
            ListItem player = (ListItem)receivers.elementAt(i);
            int x = (player == attacker)
                    ? centerX - (imageWidth() >> 1) - QuizBattleScreen.cellWidth - 1
                    : centerX + (imageWidth() >> 1) + 1;
            QuizBattleScreen.drawCell(g, player.country, x, y);
        }
        return top;
    }
}
