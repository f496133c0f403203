/**
 * Holds four arrays of text lines loaded on demand from data files through PokerScreen.loadTexts;
 * each array stays null until its load method runs, and calling that method again replaces the
 * array.
 */
public final class TextBundle {
    private static TextBundle instance;
    /**
     * These are public and static, so readers such as BattleScreen index them directly and need
     * the matching load to have run first.
     */
    public static StringBuffer[] aggregateTexts;
    public static StringBuffer[] offlineTableTexts;
    public static StringBuffer[] sharedTexts;
    public static StringBuffer[] tableTexts;

    public static final TextBundle getInstance() {
        if (instance == null) {
            instance = new TextBundle();
        }
        return instance;
    }

    private TextBundle() {
    }

    public final void loadAggregateTexts() {
        aggregateTexts = PokerScreen.loadTexts("AggregateTexts.dat");
    }

    public final void loadOfflineTableTexts() {
        offlineTableTexts = PokerScreen.loadTexts("OfflineTableTexts.dat");
    }

    public final void loadSharedTexts() {
        sharedTexts = PokerScreen.loadTexts("SharedTexts.dat");
    }

    public final void loadTableTexts() {
        tableTexts = PokerScreen.loadTexts("TableTexts.dat");
    }
}
