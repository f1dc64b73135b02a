/*
 * Holds and draws one row of a result list on the match screen. setData stores a ListItem with its
 * kind and position and prepares the texts, so it must run before paintRow, which reads both the
 * item and those cached texts. Both kinds first draw the item's cell and an index box near the
 * row's left edge. Kind 0 then adds a number with a clock and a time, and kind 1 a count with an
 * optional round label.
 */
import javax.microedition.lcdui.Graphics;

public final class ListRow {
    private byte kind; 
    private ListItem item;
    private byte index;

    private QuizBattleScreen owner; 

    private String primaryText; 
    private String secondaryText; 

    private int textWidth; 

    public ListRow(QuizBattleScreen pMasterScreen) {
        owner = pMasterScreen; 
    }

    public final void setData(ListItem pData, byte pType, int pPosition) {
        kind = pType;
        item = pData;
        // Stored as a byte, so positions above 127 wrap to negative values before they reach
        // drawBox.
        index = (byte)pPosition;

        switch(kind) {
            case 0: 
                primaryText = Integer.toString(item.value);
                secondaryText = Format.formatTime(item.elapsed) + Strings.texts[Strings.SCORE_SUFFIX]; 
                // Measured once so paintRow can place the clock image left of the right-aligned
                // time.
                textWidth = MenuController.smallFont.stringWidth(secondaryText);
                break;

            case 1: 
                primaryText = Integer.toString(item.count);
                break;
        }
    }

    public final void paintRow(Graphics g, int pOffset) {
        int xPosition;

        // Left edge of shadowImage when it is centred on the canvas; every other x position in the
        // row is measured from it.
        xPosition = (MenuController.canvas.width >> 1) - (QuizBattleScreen.shadowImage.getWidth() >> 1);

        // The cell is inset by a sixteenth of the shadow width and centred on the line a quarter
        // of figureImage's height below pOffset; with a 40 px figure its centre is at pOffset +
        // 10.
        QuizBattleScreen.drawCell(g, item.country, xPosition + (QuizBattleScreen.shadowImage.getWidth() >> 4), pOffset + (QuizBattleScreen.figureImage.getHeight() >> 2) - (QuizBattleScreen.cellImage.getHeight() >> 1)); 

        // The index box is centred at five eighths of the figure height (a half plus an eighth),
        // so a 40 px figure puts its centre at pOffset + 25.
        QuizBattleScreen.drawBox(g, index, xPosition + (QuizBattleScreen.shadowImage.getWidth() >> 4), pOffset + (QuizBattleScreen.figureImage.getHeight() >> 1) + (QuizBattleScreen.figureImage.getHeight() >> 3) - (QuizBattleScreen.boxImage.getHeight() >> 1));

        switch(kind) {
            case 0: 
                // The clock sits left of the right-aligned time drawn below, with a 2 px gap,
                // because the time ends at xPosition + figure width - 1 and is textWidth wide.
                g.drawImage(QuizBattleScreen.clockImage, xPosition + QuizBattleScreen.figureImage.getWidth() - textWidth - QuizBattleScreen.clockImage.getWidth() - 2, pOffset + QuizBattleScreen.figureImage.getHeight() - (QuizBattleScreen.figureImage.getHeight() >> 2) - (QuizBattleScreen.clockImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

                // Any value below 0 shows the NO_ANSWER text in place of the digits.
                if(item.value > -1) {
                    owner.drawDigits(g, primaryText, MenuController.canvas.width >> 1, pOffset + (QuizBattleScreen.figureImage.getHeight() >> 2));
                } else {
                    MenuController.smallFont.draw(g, Strings.texts[Strings.NO_ANSWER], (MenuController.canvas.width >> 1), pOffset + (QuizBattleScreen.figureImage.getHeight() >> 2), Graphics.VCENTER | Graphics.HCENTER);
                }

                MenuController.smallFont.draw(g, secondaryText, xPosition + QuizBattleScreen.figureImage.getWidth() - 1, pOffset + QuizBattleScreen.figureImage.getHeight() - (QuizBattleScreen.figureImage.getHeight() >> 2), Graphics.VCENTER | Graphics.RIGHT);

                break;

            case 1:
                String roundText = Strings.texts[Strings.EMPTY_LABEL];

                if(item.bonus > -1) {
                    // Language 1 puts the suffix before the number; every other language puts it
                    // after.
                    roundText = (Strings.languageId == 1 ? Strings.texts[Strings.ROUND_SUFFIX] + Integer.toString(item.bonus) : Integer.toString(item.bonus) + Strings.texts[Strings.ROUND_SUFFIX]);
                }

                if(item.count >= 0) {
                    owner.drawDigits(g, Integer.toString(item.count), MenuController.canvas.width >> 1, pOffset + (QuizBattleScreen.figureImage.getHeight() >> 2));
                }

                MenuController.smallFont.draw(g, roundText, MenuController.canvas.width >> 1, pOffset + QuizBattleScreen.figureImage.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
                break; 
        }
    }
}
