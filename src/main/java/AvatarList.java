/**
 * The players of a question or of the standings, in their ranking.
 */
public final class AvatarList {
    private ListItem[] items = new ListItem[3];
    public int count = 0;

    public final ListItem get(int pIndex) {
        return items[pIndex];
    }

    public final void add(ListItem pItem) {
        items[count++] = pItem;
    }

    public final void clear() {
        count = 0;
    }

    // Swaps the item at pIndex with the next one.
    public final void swap(int pIndex) {
        ListItem item = items[pIndex];
        items[pIndex] = items[pIndex + 1];
        items[pIndex + 1] = item;
    }
}
