/**
 * The fields a player may pick now.
 */
public final class CardDeck {
    public Card[] items = new Card[16];
    public int count = 0;

    public final Card get(int pIndex) {
        return items[pIndex];
    }

    public final void add(Card pCard) {
        items[count++] = pCard;
    }

    public final void clear() {
        count = 0;
    }
}
