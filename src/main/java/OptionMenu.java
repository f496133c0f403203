/**
 * Tracks a step-by-step choice across levels 0 to capacity - 1. depth is the current level,
 * savedValues holds the chosen index per level or -1, and each level keeps its own pages of
 * titles, extras, alternate titles and values. Callers set pages at the current depth, call
 * nextStep or stepBack as the user moves, and show copies the current level into an OptionList.
 */
public final class OptionMenu {

    private StringBuffer[] titles;
    private StringBuffer[] altTitles;
    private StringBuffer[][] stateTitles;
    private StringBuffer[][] stateAltTitles;
    private StringBuffer[][] stateExtras;
    private int[][] valueRows;
    private int[] savedValues;
    public int[] results;
    public int depth;
    private int capacity;

    /**
     * capacity is titles.length. altTitles, and arrays given to setSelections, need at least that
     * many entries.
     */
    public OptionMenu(StringBuffer[] titles, StringBuffer[] altTitles) {
        this.titles = titles;
        this.altTitles = altTitles;
        capacity = this.titles.length;
        savedValues = new int[capacity];
        results = new int[capacity];
        stateTitles = new StringBuffer[capacity][];
        stateAltTitles = new StringBuffer[capacity][];
        stateExtras = new StringBuffer[capacity][];
        valueRows = new int[capacity][];
        for (int i = 0; i < capacity; i++)
            savedValues[i] = -1;

        depth = 0;
    }

    /**
     * Pages are stored for the current depth, so set them before nextStep moves on.
     */
    public final void push(StringBuffer[] pageTitles, StringBuffer[] pageExtras, StringBuffer[] pageAltTitles) {
        stateTitles[depth] = pageTitles;
        stateExtras[depth] = pageExtras;
        stateAltTitles[depth] = pageAltTitles;
    }

    public final void setLabels(StringBuffer[] pageTitles, StringBuffer[] pageExtras) {
        push(pageTitles, pageExtras, pageTitles);
    }

    public final void setValues(int[] values) {
        valueRows[depth] = values;
    }

    public final void setSelections(int[] values) {
        for (int i = 0; i < capacity; i++)
            savedValues[i] = values[i];

    }

    public final int valueAt(int index) {
        if (valueRows[depth] != null)
            return valueRows[depth][index];
        else
            return -1;
    }

    public final void nextStep(int selection) {
        // A changed choice clears all deeper choices, while repeating the same choice keeps them.
        // At the last level the choice is stored but depth stays where it is.
        if (savedValues[depth] != selection) {
            savedValues[depth] = selection;
            for (int j = depth + 1; j < capacity; j++)
                savedValues[j] = -1;

        }
        if (depth < capacity - 1)
            depth++;
    }

    public final void stepBack() {
        if (depth > 0) {
            // The level being left loses its choice before depth drops.
            savedValues[depth] = -1;
            depth--;
        }
    }

    public final int getSelected() {
        return results[depth];
    }

    public final int getSelection(int level) {
        return savedValues[level];
    }

    public final void show(OptionList list) {
        StringBuffer[] dots = new StringBuffer[capacity];
        int i;
        // Each earlier level shows the alternate title of its chosen option, so each one needs a
        // page and a choice of 0 or more; the current level shows altTitles[depth].
        for (i = 0; i < depth; i++) {
            dots[i] = stateAltTitles[i][savedValues[i]];
        }

        dots[i] = altTitles[i];
        list.reset();
        list.setDots(depth, dots);
        list.title = titles[depth];
        list.setItems(stateTitles[depth]);
        // A value of -1 means no choice yet, which leaves the list's own default selection.
        if (savedValues[depth] >= 0)
            list.setSelectedIndex(savedValues[depth]);
        if (stateExtras[depth] != null)
            list.setBody(stateExtras[depth], true);
        list.layout();
    }
}
