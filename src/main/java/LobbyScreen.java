/*
 * Shows a scrolling list of lobby tables, from which the user can open a detail panel or join one.
 * Entries arrive through addEntry, updateEntry and removeEntry. pendingItems keeps every entry and
 * items keeps the displayed ones, both in descending score order, and after each change the code
 * adjusts selectedRow and firstRow to keep the previously selected table highlighted. Key presses
 * set scroll state that paint consumes before redraw draws everything. init must run first because
 * it sets the static layout sizes, and setup supplies the header and footer texts.
 */
import java.util.Vector;

public final class LobbyScreen extends ContainerItem implements GameCallback {
    /**
     * When false, entries whose state equals their target stay only in pendingItems and are left
     * out of items.
     */
    public boolean showAll;
    /**
     * Message panel shown while items is empty; redraw creates it and drops it once entries exist.
     */
    private LabeledPanel listenerA;
    private LabeledPanel actionButton;

    private int selectedRow;
    /**
     * Entry whose details are open, so updateEntry and removeEntry can refresh or close that
     * panel.
     */
    private LobbyEntry selected;

    private StringBuffer detailText;
    /**
     * Every entry received, including hidden ones, so updateEntry can still find a table that
     * later drops below its target.
     */
    private Vector pendingItems = new Vector();
    private Vector items = new Vector();

    private int firstRow;
    private boolean dirty;
    /**
     * Set by a scroll key so that the next paint moves once without waiting 200 ms.
     */
    private boolean scrollPending = false;
    private StringBuffer footerText;
    private int scrollDirection;
    private StringBuffer headerText;
    private long lastTickTime;
    private static BitmapFont2 renderer;
    private static BitmapFont painter;
    private static int screenHeight;
    private static int remainder;
    private static int listBottom;
    private static int rowHeight;
    private static int lineSpacing;
    private static int visibleRows;
    private static int halfMargin;
    /**
     * Static flag. While true the list takes keys. commitSelection clears it; after that list keys
     * are ignored, paint repaints on every call, and the sprite is painted on top.
     */
    private static boolean listActive = true;
    private static int available;

    public LobbyScreen() {
        super(DisplayManager.getInstance().getGraphics());
        selectedRow = 0;
        firstRow = 0;
        detailText = new StringBuffer();
        super.listener = this;
    }

    /**
     * footerText keeps its previous value when gameType is not 0, 1 or 2.
     */
    public final void setup(boolean realMoney, int gameType, int lowStake, int highStake) {
        // headerText is rebuilt on each call, with its first text chosen by realMoney and both
        // stakes formatted by PokerScreen.
        headerText = new StringBuffer(20);
        headerText.append(TextTables.sharedTexts[realMoney ? 137 : 136]);
        headerText.append(',');
        headerText.append(' ');
        headerText.append(PokerScreen.getInstance().formatMoney(lowStake));
        headerText.append('-');
        headerText.append(PokerScreen.getInstance().formatMoney(highStake));
        if (gameType == 0)
            footerText = TextTables.sharedTexts[39];
        else if (gameType == 1)
            footerText = TextTables.sharedTexts[105];
        else if (gameType == 2)
            footerText = TextTables.sharedTexts[122];
    }

    private void commitSelection() {
        PokerScreen.getInstance().resumeGame();
        listActive = false;
        // Needs at least one entry, since selectedRow is read from items without a size check.
        LobbyEntry item = (LobbyEntry) items.elementAt(selectedRow);
        PokerScreen.getInstance().setTableInfo(item.code, item.active, item.tier, item.target, item.titleText,
                item.major, item.minor);
    }

    public final void close() {
        listActive = true;
        scrollPending = false;
        selectedRow = 0;
        firstRow = 0;
        redraw();
    }

    public final void onPressed(Scene scene, int keyCode) {
        // Panel events are handled first: the empty-list panel reacts only to -7, which empties
        // both lists and opens the table wizard.
        if (scene == listenerA) {
            if (keyCode == -7) {
                clearItems();
                PokerScreen.getInstance().showTableWizard();
            }
            return;
        }
        // -7 on the detail panel only closes it; -6 closes it and joins the selected table.
        if (scene == actionButton) {
            switch (keyCode) {
                default:
                    break;

                case -7:
                    setPanel((LabeledPanel) null);
                    redraw();
                    break;

                case -6:
                    setPanel((LabeledPanel) null);
                    commitSelection();
                    break;
            }
            return;
        }
        if (listActive)
            switch (keyCode) {
                default:
                    break;

                // Scroll keys only set a direction. paint moves the selection at once, then every
                // 200 ms until onReleased clears it. 56 and 50 are '8' and '2'.
                case -2:
                case 56:
                    lastTickTime = System.currentTimeMillis();
                    scrollDirection = 1;
                    scrollPending = true;
                    break;

                case -1:
                case 50:
                    lastTickTime = System.currentTimeMillis();
                    scrollDirection = -1;
                    scrollPending = true;
                    break;

                case -6:
                    // Opens details for the highlighted entry; the panel is built once, with this
                    // screen as its listener, and gets fresh text each time.
                    LobbyEntry item = (LobbyEntry) items.elementAt(selectedRow);
                    selected = item;
                    if (actionButton == null) {
                        actionButton = new LabeledPanel(0, 28, 128, 100, 5, PokerScreen.colors[7],
                                PokerScreen.colors[8], PokerScreen.smallFontHighlight, graphics);
                        actionButton.softKeyRightText = TextTables.sharedTexts[1];
                        actionButton.softKeyLeftText = TextTables.sharedTexts[133];
                        ((Scene) actionButton).listener = this;
                    }
                    fillDetail(item);
                    actionButton.setText(detailText);
                    setPanel(actionButton);
                    break;

                case 53: // '5'
                case -5:
                    commitSelection();
                    break;

                case -7:
                    clearItems();
                    PokerScreen.getInstance().showTableWizard();
                    break;
            }
    }

    /**
     * Rebuilds detailText in place from entry: title, label and active text; then state/target,
     * tally, timestamp as chips and rank as a percent. Any negative tally, timestamp or rank is
     * shown as 0.
     */
    private void fillDetail(LobbyEntry entry) {
        detailText.setLength(0);
        detailText.append(entry.titleText);
        detailText.append(' ');
        detailText.append(entry.labelText);
        detailText.append(' ');
        detailText.append(entry.active ? TextTables.sharedTexts[70] : TextTables.sharedTexts[69]);
        detailText.append('\n');
        detailText.append(TextTables.sharedTexts[120]);
        detailText.append(' ');
        detailText.append(entry.state);
        detailText.append('/');
        detailText.append(entry.target);
        detailText.append('\n');
        detailText.append(TextTables.sharedTexts[44]);
        detailText.append(' ');
        if (entry.tally < 0)
            detailText.append(0);
        else
            detailText.append(entry.tally);
        detailText.append('\n');
        detailText.append(TextTables.sharedTexts[0]);
        detailText.append(" $");
        if (entry.timestamp < 0L)
            detailText.append(0);
        else
            detailText.append(PokerScreen.formatChips((int) entry.timestamp));
        detailText.append('\n');
        detailText.append(TextTables.sharedTexts[121]);
        detailText.append(' ');
        if (entry.rank < 0)
            detailText.append(0);
        else
            detailText.append(entry.rank);
        detailText.append('%');
    }

    /**
     * Releasing any scroll key stops the repeat.
     */
    public final void onReleased(Scene scene, int key) {
        if (key == -2 || key == -1 || key == 56 || key == 50) {
            scrollPending = false;
            scrollDirection = 0;
        }
    }

    public final void refresh() {
        dirty = true;
    }

    public final void paint() {
        // dirty is set by refresh and cleared here, so each refresh yields one redraw even when
        // nothing scrolls.
        if (scrollDirection == 0 && !dirty && listActive)
            return;
        dirty = false;
        long systemTime;
        // Moves one row right after a key press, then once per 200 ms while the key is held. With
        // visibleRows 5 and firstRow 0, moving from row 4 to row 5 makes 5 - 0 >= 5 true, so
        // firstRow becomes 1.
        if ((systemTime = System.currentTimeMillis()) - lastTickTime > 200L || scrollPending) {
            lastTickTime = systemTime;
            scrollPending = false;
            if (scrollDirection == 1 && selectedRow < items.size() - 1) {
                selectedRow++;
                if (selectedRow - firstRow >= visibleRows)
                    firstRow++;
            }
            if (scrollDirection == -1 && selectedRow > 0) {
                selectedRow--;
                if (selectedRow < firstRow && firstRow > 0)
                    firstRow--;
            }
        }
        redraw();
    }

    private void redraw() {
        // Tiles glyph 12 across the 128-pixel width at y = available, stepping by its width, to
        // form the bottom strip.
        renderer.glyphIndex = 12;
        for (int sy = 0; sy < 128; sy += lineSpacing) {
            renderer.draw(sy, available, graphics);
        }
        graphics.setColor(PokerScreen.colors[2]);
        // Fills the area above listBottom with colors[2] and the band from listBottom to remainder
        // with black; two texts are drawn in that band, with header and footer above it.
        graphics.fillRect(0, 0, 128, listBottom);
        graphics.setColor(0);
        graphics.fillRect(0, listBottom, 128, remainder - listBottom);
        painter.drawAligned(headerText, false, 64, halfMargin - rowHeight, 1, graphics);
        painter.drawAligned(footerText, false, 64, halfMargin, 1, graphics);
        painter.drawAligned(TextTables.sharedTexts[149], false, 1, listBottom + 1 + 2, 20, graphics);
        painter.drawAligned(TextTables.sharedTexts[148], false, 109, listBottom + 1 + 2, 17, graphics);
        int[] bgColors = { PokerScreen.colors[4], PokerScreen.colors[5] };
        // Every visible slot gets a background, even past the end of items: the highlight for
        // selectedRow - firstRow, alternating colors otherwise.
        for (int i = 0; i < visibleRows; i++) {
            if (i == selectedRow - firstRow)
                graphics.setColor(PokerScreen.colors[3]);
            else
                graphics.setColor(bgColors[i % 2]);
            graphics.fillRect(0, remainder + i * rowHeight, 128, rowHeight);
        }

        // Drops the empty-list panel as soon as entries exist, then writes each visible entry's
        // title on the left and its state/target on the right.
        if (items.size() > 0) {
            if (listenerA != null) {
                listenerA = null;
                setPanel((LabeledPanel) null);
            }
            for (int j = firstRow; j < Math.min(firstRow + visibleRows, items.size()); j++) {
                LobbyEntry item;
                painter.drawAligned((item = (LobbyEntry) items.elementAt(j)).titleText, false, 1,
                        remainder + rowHeight * (j - firstRow) + 1, 20, graphics);
                StringBuffer buf;
                (buf = new StringBuffer(5)).append(item.state);
                buf.append('/');
                buf.append(item.target);
                painter.drawAligned(buf, false, 115, remainder + rowHeight * (j - firstRow) + 1, 17, graphics);
            }
        } else {
            if (listenerA == null) {
                listenerA = new LabeledPanel(0, 28, 128, 100, 5, PokerScreen.colors[7], PokerScreen.colors[8], painter,
                        graphics);
                listenerA.setText(TextTables.sharedTexts[35]);
                listenerA.softKeyRightText = TextTables.sharedTexts[1];
                ((Scene) listenerA).listener = this;
                setPanel(listenerA);
            }
        }
        painter.drawAligned(TextTables.sharedTexts[138], true, 3, 118, 0, graphics);
        painter.drawAligned(TextTables.sharedTexts[1], true, 125, 118, 8, graphics);
        drawScrollbars();
        if (!listActive) {
            AnimatedSprite.getInstance().paint(graphics);
        }
    }

    public final void addEntry(LobbyEntry item) {
        // Code of the selected entry before insertion, or -1 when the list is empty.
        int i = -1;
        if (items.size() > 0)
            i = ((LobbyEntry) items.elementAt(selectedRow)).code;
        insertSorted(item, pendingItems);
        if (showAll || !showAll && !item.isMatched())
            insertSorted(item, items);
        // An insertion above the selection pushes the selected entry one row down. When that
        // entry's code now sits at selectedRow + 1, the selection follows it and scrolls the
        // window if it leaves the bottom.
        if (items.size() > selectedRow + 1) {
            if (((LobbyEntry) items.elementAt(selectedRow + 1)).code == i) {
                selectedRow++;
                if (selectedRow >= firstRow + visibleRows)
                    firstRow++;
            }
        }
    }

    /**
     * Keeps vec in descending score order by inserting item before the first entry with a lower
     * score, so equal scores keep arrival order: 5, 3, 3, 1 plus a new 3 gives 5, 3, 3, new 3, 1.
     */
    private void insertSorted(LobbyEntry item, Vector vec) {
        synchronized (vec) {
            boolean inserted = false;
            for (int i = 0; i < vec.size(); i++) {
                LobbyEntry other;
                if ((other = (LobbyEntry) vec.elementAt(i)).score < item.score) {
                    vec.insertElementAt(item, i);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                vec.addElement(item);
            }
        }
    }

    public final void clearItems() {
        synchronized (pendingItems) {
            pendingItems.removeAllElements();
            items.removeAllElements();
        }
        // Redraws only when this screen is the one being displayed.
        if (DisplayManager.getInstance().screen == this) {
            redraw();
        }
    }

    /**
     * Applies a new state to table tableId, looked up in pendingItems so that hidden tables are
     * found too; an unknown id changes nothing.
     */
    public final void updateEntry(int tableId, byte newState) {
        boolean found = false;
        boolean becameFull = false;
        boolean reopened = false;
        LobbyEntry item = null;
        int selectedCode = -1;
        if (items.size() > 0)
            selectedCode = ((LobbyEntry) items.elementAt(selectedRow)).code;
        synchronized (pendingItems) {
            for (int j = 0; j < pendingItems.size() && !found; j++) {
                LobbyEntry other;
                if ((other = (LobbyEntry) pendingItems.elementAt(j)).code == tableId) {
                    // becameFull when the new state reaches target; reopened when a table at its
                    // target drops below it, e.g. target 9, state 9, new state 8.
                    if (newState == other.target)
                        becameFull = true;
                    if (other.state == other.target && newState < other.target)
                        reopened = true;
                    other.state = newState;
                    found = true;
                    item = other;
                    if (super.panel == actionButton && selected != null && other.code == selected.code) {
                        fillDetail(other);
                        actionButton.setText(detailText);
                    }
                }
            }
        }
        if (found) {
            // Without showAll, a table that fills is hidden from items, and a reopened one is put
            // back at the position of its recomputed score.
            if (becameFull && !showAll)
                removeFrom(item.code, items);
            if (reopened && !showAll) {
                item.computeScore();
                insertSorted(item, items);
            }
            adjustAfterRemoval(selectedCode);
        }
    }

    /**
     * Removes tableId from both lists, closes the detail panel if it shows that table, and then
     * re-aims the selection.
     */
    public final void removeEntry(int tableId) {
        int i = -1;
        if (items.size() > 0)
            i = ((LobbyEntry) items.elementAt(selectedRow)).code;
        removeFrom(tableId, pendingItems);
        removeFrom(tableId, items);
        if (super.panel == actionButton && selected != null && tableId == selected.code) {
            setPanel((LabeledPanel) null);
        }
        adjustAfterRemoval(i);
    }

    /**
     * Keeps selectedRow and firstRow valid after items changed, given the code that was selected
     * before.
     */
    private void adjustAfterRemoval(int selectedId) {
        // Clamps the selection to the last row, leaving 0 when the list is empty.
        for (; selectedRow > 0 && selectedRow >= items.size(); selectedRow--) {
        }

        // When an entry above the selection was removed, the old entry moved up one index, so the
        // selection moves with it.
        if (selectedRow > 0 && ((LobbyEntry) items.elementAt(selectedRow - 1)).code == selectedId) {
            selectedRow--;
        }
        // Scrolls up one row, at most one per call, when the selection is above the window, or
        // when a list of at least visibleRows entries leaves fewer than visibleRows rows from
        // firstRow down.
        if (selectedRow >= 0 && (selectedRow < firstRow || items.size() >= visibleRows && items.size() - firstRow < visibleRows)) {
            firstRow--;
        }
    }

    /**
     * Removes only the first entry with code id, under vec's lock; an absent id leaves vec
     * unchanged.
     */
    private void removeFrom(int id, Vector vec) {
        synchronized (vec) {
            boolean removed = false;
            for (int i = 0; i < vec.size() && !removed; i++) {
                LobbyEntry entry;
                if ((entry = (LobbyEntry) vec.elementAt(i)).code == id) {
                    vec.removeElementAt(i);
                    removed = true;
                }
            }
        }
    }

    private void drawScrollbars() {
        // Splits the scroll range into thirds to pick one of three glyphs per arrow. With 20
        // entries and visibleRows 5, interval is 5, so firstRow 3 uses glyphs 7 and 2, and
        // firstRow 12 uses 9 and 0.
        int interval = (items.size() - visibleRows) / 3;
        renderer.glyphIndex = 12;
        int bigH = renderer.getHeight();
        renderer.glyphIndex = 7;
        int smallH = renderer.getHeight();
        int arrowW = renderer.getWidth();
        if (firstRow > 0) {
            if (firstRow < interval)
                renderer.glyphIndex = 7;
            else if (firstRow < interval << 1)
                renderer.glyphIndex = 8;
            else
                renderer.glyphIndex = 9;
            // The up arrow is drawn only when rows are hidden above, and the down arrow only when
            // rows remain past the window; both are centered at x 64 inside the bottom strip.
            renderer.draw(64 - arrowW / 2, 128 - bigH + smallH - 2, graphics);
        }
        if (firstRow < items.size() - visibleRows) {
            if (firstRow < interval)
                renderer.glyphIndex = 2;
            else if (firstRow < interval << 1)
                renderer.glyphIndex = 1;
            else
                renderer.glyphIndex = 0;
            renderer.draw(64 - arrowW / 2, 128 - smallH - 2, graphics);
        }
    }

    public static final void init(BitmapFont2 art, BitmapFont text) {
        renderer = art;
        painter = text;
        art.glyphIndex = 12;
        screenHeight = art.getHeight();
        lineSpacing = art.getWidth();
        available = 128 - screenHeight;
        rowHeight = painter.getLineHeight() + 2;
        // The 3 rows and 10 pixels taken off leave space above the rows for the header, the footer
        // and the black band.
        visibleRows = (available - 6 - 4) / rowHeight - 3;
        remainder = available - visibleRows * rowHeight;
        listBottom = remainder - rowHeight - 4;
        halfMargin = listBottom / 2;
        listActive = true;
    }
}
