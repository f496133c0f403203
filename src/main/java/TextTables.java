/**
 * Holds four static string tables, each filled from its own .dat resource through
 * PokerScreen.loadTexts. Each table stays null until its load method runs through the single
 * instance, and other classes, such as TableScreen, read the arrays directly.
 */
public final class TextTables {
	private static TextTables instance;

	public static StringBuffer[] aggregateTexts;

	public static StringBuffer[] offlineTableTexts;

	public static StringBuffer[] sharedTexts;

	public static StringBuffer[] tableTexts;

	public static final TextTables getInstance() {
		if (instance == null) instance = new TextTables();
		return instance;
	}

	private TextTables() {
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
