/**
 * The options of a page's choice list, or the value of a page's text field, in pages of 50.
 */
public final class ListModel {

    public String[][] labels;
    public boolean[][] checked;
    public int page;
    public boolean multiSelect;
    public int itemCount;

    public ListModel(String[] items, boolean[] selected, boolean multiSelect) {
        this.multiSelect = multiSelect;
        itemCount = items.length;
        // There is always at least one page, even with no items. 120 items give (120 + 49) / 50 =
        // 3 pages, holding 50, 50 and 20.
        int pages = Math.max(1, (itemCount + 49) / 50);
        labels = new String[pages][];
        checked = new boolean[pages][];
        for (int p = 0; p < pages; p++) {
            // An empty list still gets a one-slot page, whose label stays null and unchecked.
            int n = Math.max(1, Math.min(50, itemCount - p * 50));
            labels[p] = new String[n];
            checked[p] = new boolean[n];
            for (int i = 0; i < n && p * 50 + i < itemCount; i++) {
                labels[p][i] = items[p * 50 + i];
                checked[p][i] = selected != null && selected[p * 50 + i];
            }
        }
    }

    /** A copy to edit, so that a cancelled edit leaves this one as it was. */
    public final ListModel copy() {
        String[] items = new String[itemCount];
        boolean[] selected = new boolean[itemCount];
        for (int i = 0; i < itemCount; i++) {
            // Item i sits on page i / 50, in slot i % 50.
            items[i] = labels[i / 50][i % 50];
            selected[i] = checked[i / 50][i % 50];
        }
        ListModel m = new ListModel(items, selected, multiSelect);
        m.page = page;
        return m;
    }
}
