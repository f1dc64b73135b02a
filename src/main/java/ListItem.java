/**
 * A player of the match.
 */
public final class ListItem {
    public String name;
    // The player's flag: its index in flag.png.
    public int country;
    public int points = 0;
    // Its score is animated while set.
    public boolean highlighted = false;
    // The field it took last.
    public Card card = null;
    // -1: out of the match.
    public int rank = 0;
    // The last answer (below 0: none) and the ms it took.
    public int value = -1;
    public long elapsed = 0;
    // Shown in the standings: the points.
    public int count = 0;
    // The round in which it went out, or -1.
    public int bonus = -1;
    // The fields it may pick now, the one it picked and the player it duels.
    public CardDeck cards = null;
    public Card focus = null;
    public ListItem opponent = null;

    public ListItem(String pName, int pCountry) {
        name = pName;
        country = pCountry;
    }

    public final void answer(int pValue, long pElapsed) {
        value = pValue;
        elapsed = pElapsed;
    }

    public final void select(int pIndex) {
        focus = cards.get(pIndex);
    }
}
