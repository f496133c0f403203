/*
 * Builds and draws a 128-pixel-square menu screen from up to ten items stacked top to bottom: a
 * page header with arrows, wrapped text, single centered lines, input fields, paged help text,
 * scrolling record text and rows of five cards. Each show method resets the layout, adds items,
 * sets a state and remembers the state id and screen to return to. paint draws the items by their
 * type code, and onPressed turns keys into selection moves, page flips, scrolling, TextBox
 * editing, login submission or a return through PokerScreen.changeState. commandAction copies
 * edited text back into the selected item. loadUser and saveUser keep the name, a flag and the
 * code in the record named "username".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MenuScreen2 extends ContainerItem
        implements GameCallback, CommandListener {

    /**
     * Drawn centered at the top by paint when not null.
     */
    public StringBuffer title;
    /**
     * Drawn at the bottom left, and must be non-null for the -6 key to submit; resetLayout clears
     * it, so show methods set it after resetting.
     */
    public StringBuffer footer;

    /**
     * 0 login, 1 help pages, 2 records, 3 card rows, 4 stats or scores; decides how paging,
     * scrolling and the -6 key behave.
     */
    private int state;
    private BitmapFont2 bitmapFont;
    private BitmapFont titleRenderer;
    private BitmapFont textRenderer;
    private BitmapFont hintRenderer;

    /**
     * Height of the bottom strip glyph; the content area is the 128 - lineHeight pixels above it.
     */
    private int lineHeight;
    /**
     * Together with previousEvent, this filters out repeats of the same key until onReleased
     * clears it.
     */
    private int currentEvent;
    private int previousEvent;
    private int itemCount;
    /**
     * Top y of the next item added; grows by each item's height plus a 3-pixel gap.
     */
    private int yOffset;
    /**
     * Number of selectable items; up and down move the selection only when it is above one, and
     * otherwise scroll.
     */
    private int choiceCount;
    /**
     * Index of the highlighted item, or -1 when no selectable item exists; addItem sets it to the
     * first selectable item.
     */
    private int selectedIndex;
    /**
     * Parallel per-item arrays indexed by item number; a layout can hold at most ten items, and an
     * eleventh addItem overflows them. Type codes: 0 header, 1 input, 2 wrapped text, 4 toggle, 5
     * help page, 6 records, 7 card row, 8 centered line.
     */
    private int[] itemTypes = new int[10];
    private int[] itemY = new int[10];
    private int[] itemHeight = new int[10];
    private boolean[] itemSelectable = new boolean[10];
    /**
     * For input items this means masked; for type 4 items it is the toggle state flipped by the
     * select key.
     */
    private boolean[] itemFlag = new boolean[10];
    private StringBuffer[] itemTexts = new StringBuffer[10];
    /**
     * Help text per page, wrapped in place by showPages; pageCounts holds each page's wrapped line
     * count.
     */
    private StringBuffer[] pageTexts;
    private StringBuffer[] pages;
    private int pageCount;
    private int pageIndex;
    /**
     * Lines shown at a time in paged items; scrollOffset counts lines from the top and moves in
     * steps of linesPerPage.
     */
    private int linesPerPage;
    private int scrollOffset;
    private int[] pageCounts;
    /**
     * Set by the page keys so the next paint draws the pressed arrow glyph once; paint clears
     * them.
     */
    private boolean prevPressed;
    private boolean nextPressed;
    /**
     * State id and screen handed to PokerScreen.changeState when the screen is left.
     */
    private int returnId;
    private ContainerItem returnScreen;
    private TextBox textBox;
    private Command okCommand;
    private Command cancelCommand;
    public String userName;
    public String userCode;
    private boolean isGuest;
    /**
     * Reused by showRecords to join all records into one text; totalLength is its wrapped line
     * count including padding lines.
     */
    private StringBuffer pageBuilder = new StringBuffer(0);
    private int totalLength;



    /**
     * Registers itself as listener so Scene key events reach onPressed. The TextBox accepts up to
     * 20 characters with no constraints, and its commands use the MIDP OK (4) and BACK (2) types.
     * Glyph 12 is the bottom strip tile, so lineHeight is measured from it.
     */
    public MenuScreen2(BitmapFont2 bitmapFont) {
        super(DisplayManager.getInstance().getGraphics());
        this.totalLength = 0;
        this.bitmapFont = bitmapFont;
        listener = this;
        setFullScreen(true);
        textBox = new TextBox("", "", 20, 0);
        okCommand = new Command(TextTables.sharedTexts[135].toString(), 4, 1);
        cancelCommand = new Command(TextTables.sharedTexts[1].toString(), 2, 1);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        this.bitmapFont.glyphIndex = 12;
        this.lineHeight = this.bitmapFont.getHeight();
    }

    /**
     * Calls setRenderers first, since this reads titleRenderer. Items start 8 pixels below the
     * title line height: with a title line of 10 the first item sits at y 18.
     */
    public final void resetLayout() {
        footer = null;
        itemCount = 0;
        yOffset = 8 + titleRenderer.getLineHeight();
        choiceCount = 0;
        selectedIndex = -1;
    }

    public final void setRenderers(BitmapFont titleRenderer, BitmapFont textRenderer, BitmapFont hintRenderer) {
        this.titleRenderer = titleRenderer;
        this.textRenderer = textRenderer;
        this.hintRenderer = hintRenderer;
        resetLayout();
    }

    /**
     * Records the item at the current yOffset and moves yOffset past it: at yOffset 18 a 16-pixel
     * item leaves the next one at 37.
     */
    private void addItem(int height, StringBuffer text, int type, boolean selectable, boolean value) {
        itemY[itemCount] = yOffset;
        itemHeight[itemCount] = height;
        yOffset += height + 3;
        itemTexts[itemCount] = text;
        itemSelectable[itemCount] = selectable;
        itemFlag[itemCount] = value;
        if (selectable) {
            choiceCount++;
            if (selectedIndex < 0) {
                selectedIndex = itemCount;
            }
        }
        itemTypes[itemCount++] = type;
    }

    /**
     * Height comes from glyph 17, the frame paint draws behind the header text.
     */
    public final void addCenteredItem(StringBuffer text) {
        bitmapFont.glyphIndex = 17;
        addItem(bitmapFont.getHeight(), text, 0, false, false);
    }

    /**
     * Wraps a copy to 112 pixels; the height is lines times line height, so 3 lines of 9 pixels
     * make a 27-pixel item.
     */
    public final void addWrappedItem(StringBuffer text) {
        StringBuffer buf = new StringBuffer(text.toString());
        int lines = textRenderer.wrap(buf, 112);
        addItem(textRenderer.getLineHeight() * lines, buf, 2, false, false);
    }

    public final void addLine(StringBuffer text) {
        addItem(textRenderer.getLineHeight(), text, 8, false, false);
    }

    /**
     * Fixed height 16 fits the 15-pixel frame paint draws; a null text gives an empty field, and
     * masked goes into itemFlag.
     */
    public final void addInputItem(String text, boolean masked) {
        StringBuffer buf = new StringBuffer(20);
        if (text != null) {
            buf.append(text);
        }
        addItem(16, buf, 1, true, masked);
    }

    /**
     * Fills the rest of the content area, stopping 3 pixels above the bottom strip, and starts at
     * the top line.
     */
    public final void addPagedItem(StringBuffer text) {
        addItem(128 - lineHeight - yOffset - 3, text, 5, false, false);
        scrollOffset = 0;
    }

    // Five card values stored as characters offset from '@'
    private void addLetterRow(int[] letters) {
        StringBuffer buf = new StringBuffer(5);
        for (int i = 0; i < 5; i++) {
            buf.append((char) ('@' + letters[i]));
        }
        // Each card row is 15 pixels tall.
        addItem(15, buf, 7, false, false);
    }

    /**
     * Items land at fixed indexes 0 prompt, 1 name input, 2 label, 3 masked code input, which the
     * -6 key relies on. With two inputs the selection starts on the name field, and the footer
     * enables submission.
     */
    public final void showLogin(int targetState) {
        returnId = targetState;
        returnScreen = DisplayManager.getInstance().screen;
        resetLayout();
        title = TextTables.sharedTexts[50];
        addWrappedItem(TextTables.aggregateTexts[8]);
        addInputItem(userName, false);
        addWrappedItem(TextTables.sharedTexts[51]);
        addInputItem(userCode, true);
        footer = TextTables.sharedTexts[50];
        state = 0;
    }

    /**
     * Must be called before showHelp, which reads these arrays. The page count comes from
     * pageContent, so headers needs at least as many entries. The caller's buffers are stored and
     * wrapped directly, not copied.
     */
    public final void showPages(StringBuffer[] headers, StringBuffer[] pageContent) {
        pageCount = pageContent.length;
        pages = headers;
        pageCounts = new int[pageCount];
        pageTexts = new StringBuffer[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pageTexts[i] = pageContent[i];
            pageCounts[i] = textRenderer.wrap(pageTexts[i], 112);
        }
        pageIndex = 0;
    }

    /**
     * pageIdx must be below the page count set by showPages.
     */
    public final void showHelp(int targetState, int pageIdx) {
        title = new StringBuffer("Help");
        returnId = targetState;
        returnScreen = DisplayManager.getInstance().screen;
        pageIndex = pageIdx;
        showPage();
        state = 1;
    }

    /**
     * Rebuilt on every page flip, which also clears any scroll position through addPagedItem.
     */
    private void showPage() {
        resetLayout();
        addCenteredItem(pages[pageIndex]);
        // Measured after the header is added, then reduced by one line: with lineHeight 12,
        // yOffset 41 and text lines of 9, (128 - 12 - 41 - 3) / 9 = 8, so 7 lines are shown.
        linesPerPage = (128 - lineHeight - yOffset - 3) / textRenderer.getLineHeight();
        linesPerPage--;
        addPagedItem(pageTexts[pageIndex]);
    }

    public final void showList(int targetState, StringBuffer header, int[][] rows, int[] rowCounts) {
        returnId = targetState;
        returnScreen = DisplayManager.getInstance().screen;
        resetLayout();
        title = header;
        // Stops at the end of rows or at the first row whose count is not positive, so rowCounts
        // must be at least as long as the rows reached.
        for (int i = 0; i < rows.length && rowCounts[i] > 0; i++) {
            addLetterRow(rows[i]);
        }
        state = 3;
    }

    public final void showStats(int targetState, StringBuffer header, int[] values) {
        returnId = targetState;
        returnScreen = DisplayManager.getInstance().screen;
        resetLayout();
        title = header;
        StringBuffer[] lines = new StringBuffer[7];
        for (int i = 0; i < 7; i++) {
            lines[i] = new StringBuffer(40);
        }
        lines[0].append(TextTables.sharedTexts[146]);
        lines[1].append(TextTables.sharedTexts[147]);
        lines[2].append(TextTables.sharedTexts[143]);
        lines[3].append(TextTables.sharedTexts[141]);
        lines[4].append(TextTables.sharedTexts[145]);
        lines[5].append(TextTables.sharedTexts[144]);
        lines[6].append(TextTables.sharedTexts[142]);
        for (int i = 0; i < 7; i++) {
            lines[i].append(' ');
            if (i >= 2) {
                // Entries 2 to 6 are integer percentages of values[0]: with values[0] = 8 and
                // values[3] = 3, 300 / 8 gives 37%. A zero or negative total prints 0% instead of
                // dividing.
                if (values[0] > 0) {
                    lines[i].append(100 * values[i] / values[0]);
                } else {
                    lines[i].append('0');
                }
                lines[i].append('%');
            } else {
                lines[i].append(values[i]);
            }
            addLine(lines[i]);
        }
        state = 4;
    }

    public final void showScores(int targetState, byte[] scores) {
        returnId = targetState;
        returnScreen = DisplayManager.getInstance().screen;
        resetLayout();
        title = TextTables.sharedTexts[151];
        addLine(TextTables.sharedTexts[5]);
        StringBuffer[] entries = new StringBuffer[4];
        for (int i = 0; i < 4; i++) {
            entries[i] = new StringBuffer(20);
        }
        entries[0].append(TextTables.sharedTexts[27]);
        entries[1].append(TextTables.sharedTexts[30]);
        entries[2].append(TextTables.sharedTexts[29]);
        entries[3].append(TextTables.sharedTexts[28]);
        for (int i = 0; i < 4; i++) {
            entries[i].append(':');
            entries[i].append(' ');
            // Zero shows a dash, a positive score its number, and a negative score a label
            // followed by its magnitude, so -5 shows the label then 5.
            if (scores[i] == 0) {
                entries[i].append('-');
            } else if (scores[i] > 0) {
                entries[i].append(scores[i]);
            } else {
                entries[i].append(TextTables.sharedTexts[153]);
                entries[i].append(" ");
                entries[i].append(-scores[i]);
            }
            addLine(entries[i]);
        }
        state = 4;
    }

    public final void showRecords(int targetState) {
        StringBuffer[] records = PokerScreen.getInstance().loadHandHistory();
        pageBuilder.setLength(0);
        totalLength = 0;
        resetLayout();
        // Uses 10 pixels less than a help page, matching the item height below and the 10-pixel
        // text offset paint uses for type 6.
        linesPerPage = (128 - lineHeight - yOffset - 10) / textRenderer.getLineHeight();
        linesPerPage--;
        for (int i = 0; i < records.length; i++) {
            totalLength += textRenderer.wrap(records[i], 112);
            pageBuilder.append(records[i]);
            if (i < records.length - 1) {
                pageBuilder.append("\n");
                // A blank line separates records unless the record ended exactly on a page
                // boundary. With 6 lines per page, a 4-line record gives 4, plus a blank line
                // makes 5; a 1-line record then reaches 6, and no blank is added.
                if (totalLength % linesPerPage != 0) {
                    pageBuilder.append("\n");
                    totalLength++;
                }
            }
        }
        title = TextTables.tableTexts[33];
        returnId = targetState;
        returnScreen = DisplayManager.getInstance().screen;
        addItem(128 - lineHeight - yOffset - 10, pageBuilder, 6, false, false);
        scrollOffset = 0;
        state = 2;
    }

    /**
     * Clears the content area, draws the title and every item by type, then the bottom strip,
     * footer and exit label.
     */
    public final synchronized void paint() {
        int rowY, x;
        graphics.setColor(PokerScreen.colors[2]);
        graphics.fillRect(0, 0, 128, 128 - lineHeight);
        if (title != null) {
            titleRenderer.drawAligned(title, false, 64, 5, 1, graphics);
        }
        for (int i = 0; i < itemCount; i++) {
            switch (itemTypes[i]) {
                // Header: glyph 17 is centered as a frame, and arrows sit at its left and right
                // edges, centered vertically in the item. A page key press shows the pressed arrow
                // glyph (4 or 6) for one paint instead of the normal one (3 or 5).
                case 0: {
                    bitmapFont.glyphIndex = 17;
                    int width = bitmapFont.getWidth();
                    x = (128 - width) / 2;
                    bitmapFont.draw(x, itemY[i], graphics);
                    if (prevPressed) {
                        bitmapFont.glyphIndex = 4;
                        prevPressed = false;
                    } else {
                        bitmapFont.glyphIndex = 3;
                    }
                    int arrowY = itemY[i] + (itemHeight[i] - bitmapFont.getHeight()) / 2;
                    bitmapFont.draw(x - bitmapFont.getWidth(), arrowY, graphics);
                    if (nextPressed) {
                        bitmapFont.glyphIndex = 6;
                        nextPressed = false;
                    } else {
                        bitmapFont.glyphIndex = 5;
                    }
                    bitmapFont.draw(x + width, arrowY, graphics);
                    int textX = (128 - titleRenderer.getStringWidth(
                                    itemTexts[i], false)) / 2;
                    titleRenderer.drawAligned(itemTexts[i], false, textX,
                            itemY[i] + (itemHeight[i] - titleRenderer.ascent) / 2, 0, graphics);
                    break;
                }
                // The selected field gets a 100 by 16 outline filled with color 11; others are
                // inset by one pixel with a white fill. Text starts at x 12, centered vertically.
                case 1: {
                    graphics.setColor(0);
                    if (selectedIndex == i) {
                        graphics.drawRect(8, itemY[i], 99, 15);
                        graphics.setColor(PokerScreen.colors[11]);
                        graphics.fillRect(9, itemY[i] + 1, 98, 14);
                    } else {
                        graphics.drawRect(9, itemY[i] + 1, 97, 13);
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(10, itemY[i] + 2, 96, 12);
                    }
                    if (itemTexts[i] != null) {
                        int textY = itemY[i] + (itemHeight[i] - hintRenderer.ascent) / 2;
                        int charX;
                        if (itemFlag[i]) {
                            // Masked input: one asterisk per character
                            charX = 12;
                            // Stars advance by the hint font's star width even when the selected
                            // field draws them in the text font.
                            for (int c = 0; c < itemTexts[i].length(); c++) {
                                if (selectedIndex == i) {
                                    textRenderer.drawChar('*', charX, textY, graphics);
                                } else {
                                    hintRenderer.drawChar('*', charX, textY, graphics);
                                }
                                charX += hintRenderer.getCharWidth('*', false);
                            }
                        } else if (selectedIndex == i) {
                            textRenderer.drawAligned(itemTexts[i], true, 12, textY, 0, graphics);
                        } else {
                            hintRenderer.drawAligned(itemTexts[i], true, 12, textY, 0, graphics);
                        }
                    }
                    break;
                }
                case 2:
                    textRenderer.drawAligned(itemTexts[i], false, 8, itemY[i], 0, graphics);
                    break;
                // Glyph choice by selection and flag: selected and on 15, selected and off 13,
                // unselected and on 16, unselected and off 14. The label starts 3 pixels right of
                // the glyph.
                case 4: {
                    int fontIdx;
                    if (selectedIndex == i) {
                        if (itemFlag[i]) {
                            fontIdx = 15;
                        } else {
                            fontIdx = 13;
                        }
                    } else if (itemFlag[i]) {
                        fontIdx = 16;
                    } else {
                        fontIdx = 14;
                    }
                    bitmapFont.glyphIndex = fontIdx;
                    bitmapFont.draw(8, itemY[i], graphics);
                    textRenderer.drawAligned(itemTexts[i], false,
                            8 + bitmapFont.getWidth() + 3,
                            itemY[i] + (itemHeight[i] - textRenderer.ascent) / 2, 0, graphics);
                    break;
                }
                // Shows linesPerPage lines from scrollOffset. The down arrow appears while lines
                // remain past this page, and the up arrow one pixel above it once scrolled.
                case 5: {
                    textRenderer.drawLines(itemTexts[i], scrollOffset, linesPerPage, false, 8, itemY[i], graphics);
                    int arrowX;
                    bitmapFont.glyphIndex = 2;
                    int arrowY = itemY[i] + itemHeight[i] - bitmapFont.getHeight();
                    arrowX = (128 - bitmapFont.getWidth()) / 2;
                    if (scrollOffset < pageCounts[pageIndex] - linesPerPage) {
                        bitmapFont.draw(arrowX, arrowY, graphics);
                    }
                    arrowY -= 1 + bitmapFont.getHeight();
                    bitmapFont.glyphIndex = 9;
                    if (scrollOffset > 0) {
                        bitmapFont.draw(arrowX, arrowY, graphics);
                    }
                    // The page indicator rounds up: 17 lines at 7 per page with offset 7 reads
                    // 2/3, right-aligned to x 120.
                    if (pageCounts[pageIndex] > linesPerPage) {
                        StringBuffer indicator = new StringBuffer(3);
                        indicator.append(1 + scrollOffset / linesPerPage);
                        indicator.append('/');
                        indicator.append((pageCounts[pageIndex] + linesPerPage - 1) / linesPerPage);
                        textRenderer.drawAligned(indicator, false, 120 -
                                textRenderer.getStringWidth(indicator, false),
                                itemY[i] + itemHeight[i] - textRenderer.ascent, 0, graphics);
                    }
                    break;
                }
                // Same as the help page, but the text is 10 pixels lower and the length comes from
                // totalLength.
                case 6: {
                    textRenderer.drawLines(itemTexts[i], scrollOffset, linesPerPage, false, 8, itemY[i] + 10, graphics);
                    int arrowX;
                    bitmapFont.glyphIndex = 2;
                    int arrowY = itemY[i] + itemHeight[i] - bitmapFont.getHeight();
                    arrowX = (128 - bitmapFont.getWidth()) / 2;
                    if (scrollOffset < totalLength - linesPerPage) {
                        bitmapFont.draw(arrowX, arrowY, graphics);
                    }
                    arrowY -= 1 + bitmapFont.getHeight();
                    bitmapFont.glyphIndex = 9;
                    if (scrollOffset > 0) {
                        bitmapFont.draw(arrowX, arrowY, graphics);
                    }
                    if (totalLength > linesPerPage) {
                        StringBuffer indicator = new StringBuffer(3);
                        indicator.append(1 + scrollOffset / linesPerPage);
                        indicator.append('/');
                        indicator.append((totalLength + linesPerPage - 1) / linesPerPage);
                        textRenderer.drawAligned(indicator, false, 120 -
                                textRenderer.getStringWidth(indicator, false),
                                itemY[i] + itemHeight[i] - textRenderer.ascent, 0, graphics);
                    }
                    break;
                }
                // Five cards start at x 34, 12 pixels apart; subtracting '@' recovers the values
                // addLetterRow stored.
                case 7: {
                    x = 34;
                    for (int col = 0; col < 5; col++) {
                        PokerScreen.getInstance().drawCard(itemTexts[i].charAt(col) - '@',
                                x, itemY[i], true, graphics);
                        x += 12;
                    }
                    break;
                }
                case 8:
                    textRenderer.drawAligned(itemTexts[i], false, 64, itemY[i], 1, graphics);
                    break;
            }
        }
        // Tiles glyph 12 across the full width as the bottom strip.
        bitmapFont.glyphIndex = 12;
        int segWidth = bitmapFont.getWidth();
        rowY = 128 - lineHeight;
        for (x = 0; x < 128; x += segWidth) {
            bitmapFont.draw(x, rowY, graphics);
        }
        if (footer != null) {
            textRenderer.drawAligned(footer, true, 3, 118, 0, graphics);
        }
        // The cancel command's text, drawn at the right edge for the -7 key, which leaves the
        // screen.
        textRenderer.drawAligned(TextTables.sharedTexts[1], true, 125, 118, 8, graphics);
    }

    private void setFullScreen(boolean fullScreen) {
        DisplayManager.getInstance().setFullScreenMode(fullScreen);
    }

    /**
     * Keys: -7 leaves; -6 submits the login; -5 or digit 5 (code 53) selects. -4 or 6 and -3 or 4
     * flip help pages, and -2 or 8 and -1 or 2 move down and up.
     */
    public final synchronized void onPressed(Scene source, int eventType) {
        if (source == this) {
            previousEvent = currentEvent;
            currentEvent = eventType;
            // Repeated events of the same type are ignored until a different event arrives or
            // onReleased clears currentEvent, so a held key acts only once.
            if (previousEvent != currentEvent) {
                switch (currentEvent) {
                    case -7:
                        PokerScreen.getInstance().changeState(returnId, returnScreen);
                        break;
                    case -6:
                        if (footer != null) {
                            switch (state) {
                                case 0:
                                    // Fixed item positions from showLogin: 1 is the name field and
                                    // 3 the code field. Index 4 is only filled if a further item
                                    // was added after showLogin.
                                    userName = itemTexts[1].toString();
                                    // isGuest reads index 4, so its value depends on whether a
                                    // further item was added. Values are saved before changeState
                                    // and startLogin run.
                                    userCode = itemTexts[3].toString();
                                    isGuest = itemFlag[4];
                                    PokerScreen.getInstance().username = userName;
                                    PokerScreen.getInstance().password = userCode;
                                    saveUser();
                                    PokerScreen.getInstance().changeState(returnId, returnScreen);
                                    PokerScreen.getInstance().startLogin();
                                    break;
                            }
                        }
                        break;
                    case -5:
                    case 53:
                        if (selectedIndex >= 0) {
                            switch (itemTypes[selectedIndex]) {
                                case 1:
                                    // Clearing currentEvent lets the same key act on its next
                                    // press after the TextBox closes. The box's title is the label
                                    // item just above the input, as showLogin orders them.
                                    currentEvent = 0;
                                    textBox.setTitle(itemTexts[selectedIndex - 1].toString());
                                    textBox.setString(itemTexts[selectedIndex].toString());
                                    textBox.setConstraints(itemFlag[selectedIndex] ? TextField.PASSWORD : 0);
                                    Display.getDisplay(MobilePoker.getInstance()).setCurrent(textBox);
                                    break;
                                case 4:
                                    itemFlag[selectedIndex] = !itemFlag[selectedIndex];
                                    break;
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        if (state == 1) {
                            // Page flips wrap around: with 3 pages, going back from page 0 gives
                            // (0 + 3 - 1) % 3 = 2.
                            pageIndex = (pageIndex + 1) % pageCount;
                            nextPressed = true;
                            showPage();
                        }
                        break;
                    case -3:
                    case 52:
                        if (state == 1) {
                            pageIndex = (pageIndex + pageCount - 1) % pageCount;
                            prevPressed = true;
                            showPage();
                        }
                        break;
                    case -2:
                    case 56:
                        if (choiceCount > 1) {
                            // Cycles forward, skipping items that cannot be selected; with
                            // choiceCount above one the loop always finds another selectable item.
                            selectedIndex = (selectedIndex + 1) % itemCount;
                            while (!itemSelectable[selectedIndex]) {
                                selectedIndex = (selectedIndex + 1) % itemCount;
                            }
                        } else if (state == 1) {
                            // Scrolls a whole page only while lines remain below it.
                            if (scrollOffset < pageCounts[pageIndex] - linesPerPage) {
                                scrollOffset += linesPerPage;
                            }
                        } else if (state == 2 && scrollOffset < totalLength - linesPerPage) {
                            scrollOffset += linesPerPage;
                        }
                        break;
                    case -1:
                    case 50:
                        if (choiceCount > 1) {
                            // Adds itemCount before the modulo so stepping back from 0 wraps to
                            // the last item instead of going negative.
                            selectedIndex = (selectedIndex + itemCount - 1) % itemCount;
                            while (!itemSelectable[selectedIndex]) {
                                selectedIndex = (selectedIndex + itemCount - 1) % itemCount;
                            }
                        } else if ((state == 1 || state == 2) && scrollOffset > 0) {
                            scrollOffset -= linesPerPage;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Resets the repeat filter so the next press of any key is handled.
     */
    public final synchronized void onReleased(Scene source, int eventType) {
        currentEvent = 0;
    }

    /**
     * The TextBox only opens for the selected input, so OK stores its text there. Either command
     * returns display to the game canvas and reapplies full-screen mode.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(okCommand)) {
            itemTexts[selectedIndex] = new StringBuffer(textBox.getString());
        }
        Display.getDisplay(MobilePoker.getInstance()).setCurrent(DisplayManager.getInstance());
        setFullScreen(true);
    }

    /**
     * Record layout: name as UTF, a boolean flag, then the code as UTF only when the flag is true;
     * an empty code becomes null. If the record is absent, the fields stay as they were, and any
     * read error clears all three.
     */
    public final void loadUser() {
        try {
            byte[] data = PokerScreen.loadRecord("username");
            if (data != null) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(byteStream);
                userName = dataStream.readUTF();
                isGuest = dataStream.readBoolean();
                if (isGuest) {
                    userCode = dataStream.readUTF();
                    if (userCode.length() < 1) {
                        userCode = null;
                    }
                }
            }
        } catch (Exception e) {
            userName = null;
            userCode = null;
            isGuest = false;
        }
    }

    /**
     * Writes the layout loadUser reads, with a null code stored as an empty string that loadUser
     * turns back into null. Nothing is written while userName is null, and errors are only
     * printed.
     */
    public final void saveUser() {
        if (userName != null) {
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeUTF(userName);
                dataStream.writeBoolean(isGuest);
                if (isGuest) {
                    if (userCode != null) {
                        dataStream.writeUTF(userCode);
                    } else {
                        dataStream.writeUTF("");
                    }
                }
                PokerScreen.saveRecord("username", byteStream.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears only the in-memory code; the stored record keeps its value until the next saveUser.
     */
    public final void clearCode() {
        userCode = null;
    }
}
