import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An answer of the answer panel. The flags of the players who chose it show beside it, the first
 * on the left and the second on the right; the attacker's (the duel's winner) is framed.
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
            int x = (i == 0)
                    ? centerX - (imageWidth() >> 1) - QuizBattleScreen.cellWidth - 2
                    : centerX + (imageWidth() >> 1) + 2;
            QuizBattleScreen.drawCell(g, player.country, x, y);
            if(player == attacker) {
                g.setColor(0xffffff);
                g.drawRect(x - 1, y - 1, QuizBattleScreen.cellWidth + 1, QuizBattleScreen.cellImage.getHeight() + 1);
            }
        }
        return top;
    }
}
