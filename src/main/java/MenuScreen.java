import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

/**
 * Action panel under the table (y 91 to 127). It keeps the panel state the subclass draws, the
 * player's turn with its action menu and timer, and the popups it shows on the table screen: the
 * amount box, the leave confirmation and a notice. Chat lines are typed in a TextBox.
 *
 * States: 0 idle, 1 message, 2 waiting for a seat, 3 buy-in, 4 my turn with a call owed, 5 amount
 * entry, 6 passive, 7 my turn with nothing to call, 9 chat, 11 watching a full table, 12 table
 * notice, 13 playing from the next hand, 14 pre-action box, 15 waiting for the next hand, 17 table
 * full notice, 18 timed message.
 */
public abstract class MenuScreen implements CommandListener {

    public static Image background;
    private static BitmapFont panelFont;
    private static BitmapFont highlightFont;
    private static BitmapFont2 icons;
    // Top of the footer strip (WizGfx frame 12) along the bottom of the screen.
    private static int footerTop;

    public Graphics graphics;
    public int maxCount;
    public boolean dirty;
    public int state;
    public int returnState;
    public GameEvent table;
    public BitmapFont textPainter;
    public StringBuffer statusText;
    public StringBuffer titleText;
    public StringBuffer messageText;
    public boolean allowSelect;
    public boolean toggled;
    // Which pre-action the box of state 14 takes: true check, false fold.
    public boolean preActionCheck;
    public boolean busy;
    public LabeledPanel popup;

    private TableController owner;
    private ActionButton amountBox;
    private ConfirmMenu confirmMenu;
    private LabeledPanel notice;
    private TextBox textBox;
    private Command okCommand;
    private String chatText;
    private boolean chatDone;

    // The turn: chips to call, bet/raise range, selected menu row and the slide-in offset.
    private int callAmount;
    private int minBet;
    private int maxBet;
    private int rows;
    private int selected;
    private int slide;
    private StringBuffer callLabel;

    private boolean timerOn;
    private long turnStart;
    private int arcAngle;
    private int turnMark;
    private long messageEnd;
    private int consumedKey;

    public MenuScreen(TableController owner, Graphics g) {
        this.owner = owner;
        graphics = g;
        statusText = new StringBuffer();
        titleText = new StringBuffer();
        messageText = new StringBuffer();
        textPainter = panelFont;
        amountBox = new ActionButton(0, 76, 128, 52, 3, PokerScreen.colors[7], PokerScreen.colors[8], 0, 0, PokerScreen.smallFontHighlight, g);
        amountBox.listener = owner;
        confirmMenu = new ConfirmMenu(0, 28, 128, 100, 5, PokerScreen.colors[7], PokerScreen.colors[8], PokerScreen.smallFontHighlight, g, this);
        confirmMenu.setText(TextTables.tableTexts[24]);
        confirmMenu.softKeyLeftText = TextTables.sharedTexts[139];
        confirmMenu.softKeyRightText = TextTables.sharedTexts[134];
        confirmMenu.listener = owner;
        notice = new LabeledPanel(0, 28, 128, 100, 5, PokerScreen.colors[7], PokerScreen.colors[8], PokerScreen.smallFontHighlight, g);
        notice.setText(TextTables.tableTexts[117]);
        notice.softKeyRightText = TextTables.sharedTexts[135];
        notice.listener = owner;
        textBox = new TextBox(TextTables.sharedTexts[78].toString(), "", 40, 0);
        okCommand = new Command(TextTables.sharedTexts[135].toString(), Command.OK, 1);
        textBox.addCommand(okCommand);
        textBox.addCommand(new Command(TextTables.sharedTexts[1].toString(), Command.BACK, 1));
        textBox.setCommandListener(this);
        dirty = true;
    }

    /**
     * Called once at start-up. The in-game sheet and the card sprite are not needed by the panel.
     */
    public static final void initAssets(Image panelBg, BitmapFont2 wizGfx, BitmapFont2 inGameGfx, BitmapFont microBold1, BitmapFont microBold2, Sprite cards) {
        background = panelBg;
        icons = wizGfx;
        panelFont = microBold1;
        highlightFont = microBold2;
        icons.glyphIndex = 12;
        footerTop = 128 - icons.getHeight();
    }

    public abstract void refresh();

    public final void repaint() {
        dirty = true;
    }

    /**
     * Runs once per frame before refresh: the slide-in, the timed message, the chat result and the
     * turn timer.
     */
    public final void tick() {
        if (busy) {
            slide -= 4;
            if (slide <= 0) {
                slide = 0;
                busy = false;
            }
            dirty = true;
        }
        if (state == 18 && System.currentTimeMillis() >= messageEnd) setState(returnState);
        if (chatDone) {
            // The TextBox answers on the LCDUI thread; the line is sent here, on the table's
            // thread.
            chatDone = false;
            if (chatText == null) {
                if (state == 9) setState(returnState);
            } else if (chatText.length() > 0) {
                owner.sendChat(chatText);
                owner.postMessage(new StringBuffer(chatText));
            }
            dirty = true;
        }
        if (timerOn) {
            long limit = owner.getTimeLimit();
            long left = limit - (System.currentTimeMillis() - turnStart);
            if (left <= 0) {
                // Time is up: check when nothing is owed, otherwise fold.
                owner.sendAction(callAmount == 0 ? 2 : 1);
                endTurn();
            } else if (table.lastChanged != turnMark) {
                // The table moved on (my action came from elsewhere), so the turn is over.
                endTurn();
            } else {
                int angle = (int) (36 * left / limit) * 10;
                if (angle != arcAngle) {
                    arcAngle = angle;
                    dirty = true;
                }
            }
        }
    }

    public final void finishAnimations() {
        slide = 0;
        busy = false;
        dirty = true;
    }

    public final void setTable(GameEvent t) {
        table = t;
        if (t.mySeat >= 0) setState(0);
        else if (t.isFull()) setState(11);
        else setState(2);
    }

    public final void setState(int s) {
        // Chat and the timed message come back to the state below them.
        if ((s == 9 || s == 18) && state != 9 && state != 18) returnState = state;
        if (popup != null && popup != confirmMenu) closePopup();
        if (state == 9 && s != 9) owner.view.setPhase(0);
        if (s != 4 && s != 5 && s != 7 && s != 9 && s != 18) timerOn = false;
        state = s;
        switch (s) {
            case 2:
                copyText(messageText, TextTables.tableTexts[21]);
                break;
            case 3:
                openAmountBox(TextTables.tableTexts[26], table.minBuyIn, Math.min(table.maxBuyIn, table.money));
                break;
            case 5:
                openAmountBox(table.getMaxBet() == 0 ? TextTables.tableTexts[19] : TextTables.tableTexts[20], minBet, maxBet);
                // A bet starts at the minimum rather than at ActionButton's maximum.
                MoneyInput.resetToMin();
                amountBox.setInputMode(0);
                break;
            case 9:
                textBox.setString("");
                Display.getDisplay(MobilePoker.getInstance()).setCurrent(textBox);
                break;
            case 11:
                copyText(statusText, TextTables.tableTexts[22]);
                break;
            case 13:
                copyText(titleText, TextTables.tableTexts[23]);
                break;
            case 17:
                showPopup(notice);
                break;
        }
        dirty = true;
    }

    public final void setHighlight(boolean canCheck) {
        preActionCheck = canCheck;
        dirty = true;
    }

    /**
     * My turn. toCall is the chips to call, low and high the least and most chips for a bet or
     * raise.
     */
    public final void showBetOptions(int toCall, int low, int high) {
        callAmount = toCall;
        minBet = low;
        maxBet = high;
        callLabel = BitmapFont.format(TextTables.tableTexts[14], new StringBuffer[]{PokerScreen.formatMoney(toCall)});
        rows = high > 0 ? 3 : 2;
        selected = 1;
        setState(toCall > 0 ? 4 : 7);
        timerOn = true;
        turnStart = System.currentTimeMillis();
        turnMark = table.lastChanged;
        arcAngle = 360;
        slide = footerTop - maxCount;
        busy = true;
    }

    /**
     * My turn came with the pre-action ticked; TableController has already sent it.
     */
    public final void onPreActionSent(boolean betOwed) {
        toggled = false;
        setState(0);
    }

    public final void hideTimer() {
        timerOn = false;
        dirty = true;
    }

    /**
     * New hand: the pre-action and the turn end; seat, buy-in and chat states stay.
     */
    public final void newHand() {
        toggled = false;
        timerOn = false;
        if (state == 4 || state == 5 || state == 7 || state == 14) setState(0);
        else if (state == 9 && (returnState == 4 || returnState == 5 || returnState == 7 || returnState == 14)) returnState = 0;
    }

    public final void showMessage(StringBuffer msg, long ms) {
        copyText(messageText, msg);
        messageEnd = System.currentTimeMillis() + ms;
        setState(18);
    }

    public final void showNotice(StringBuffer text) {
        copyText(messageText, text);
        setState(1);
    }

    public final void showWaiting() {
        copyText(messageText, BitmapFont.format(TextTables.tableTexts[76], new StringBuffer[]{TextTables.sharedTexts[119]}));
        setState(1);
    }

    public final void showBuyIn(int amount) {
        setState(3);
        // The same field as ActionButton.layout, starting at the amount asked for.
        MoneyInput.setValues(new int[]{MoneyInput.getMinValue(), MoneyInput.getMaxValue()}, amount, 22, 102, 88, 10, PokerScreen.colors[17], PokerScreen.colors[1], PokerScreen.colors[17]);
        amountBox.setInputMode(0);
    }

    public final void closeMenu() {
        closePopup();
    }

    public final void confirmLeave() {
        showPopup(confirmMenu);
    }

    public final void setMode(int m) {
        closePopup();
        toggled = false;
        setState(m);
    }

    public final boolean keyPressed(int key) {
        boolean used = false;
        switch (state) {
            case 4:
            case 7:
                used = true;
                if (key == -1) selected = (selected + rows - 1) % rows;
                else if (key == -2) selected = (selected + 1) % rows;
                else if (key == -7) act(1);
                else if (key == -5) {
                    if (selected == 0) act(1);
                    else if (selected == 1) act(2);
                    else setState(5);
                } else used = false;
                break;
            case 9:
                if (key == -5) {
                    setState(9);
                    used = true;
                } else if (key == -7) {
                    setState(returnState);
                    used = true;
                }
                break;
            case 14:
                if (key == -5) {
                    if (allowSelect) toggled = !toggled;
                    used = true;
                }
                break;
        }
        if (used) dirty = true;
        consumedKey = used ? key : 0;
        return used;
    }

    public final boolean keyReleased(int key) {
        boolean used = key == consumedKey;
        consumedKey = 0;
        return used;
    }

    /**
     * Keys of the popup shown: the leave confirmation, the table-full notice or the amount box
     * (buy-in in state 3, bet or raise in state 5).
     */
    public final void popupKey(int key) {
        if (popup == confirmMenu) {
            if (key == -6) {
                closePopup();
                owner.requestClose(PokerScreen.getInstance().singleMode);
                showNotice(TextTables.tableTexts[100]);
            } else if (key == -7) {
                closePopup();
                if (state == 3) setState(3);
            }
        } else if (popup == notice) {
            if (key == -5 || key == -6 || key == -7) setState(11);
        } else if (popup == amountBox) {
            switch (key) {
                case -6: {
                    int amount = MoneyInput.getValue();
                    if (state == 3) {
                        owner.sendBuyIn(amount);
                        setState(15);
                    } else {
                        owner.sendRaise(amount);
                        endTurn();
                    }
                    break;
                }
                case -7:
                    if (amountBox.getInputMode() == 1) amountBox.setInputMode(0);
                    else if (state == 3) confirmLeave();
                    else setState(callAmount > 0 ? 4 : 7);
                    break;
                case -5:
                    amountBox.setInputMode(1 - amountBox.getInputMode());
                    break;
                case -1:
                    MoneyInput.resetToMax();
                    amountBox.setInputMode(amountBox.getInputMode());
                    break;
                case -2:
                    MoneyInput.resetToMin();
                    amountBox.setInputMode(amountBox.getInputMode());
                    break;
                default:
                    MoneyInput.handleKey(key);
                    break;
            }
        }
    }

    public final boolean isEditingState() {
        return timerOn && (state == 4 || state == 5 || state == 7 || (state == 9 && returnState == 4));
    }

    /**
     * The name of hand class 0 (high card) to 9 (royal flush), for "... with {2}."
     */
    public static final StringBuffer handName(byte handClass, boolean flag) {
        return TextTables.tableTexts[2 + handClass];
    }

    public final void commandAction(Command command, Displayable displayable) {
        chatText = command == okCommand ? textBox.getString() : null;
        chatDone = true;
        Display.getDisplay(MobilePoker.getInstance()).setCurrent(DisplayManager.getInstance());
        DisplayManager.getInstance().setFullScreenMode(true);
    }

    /**
     * The remaining turn time as a filled arc, 18 pixels wide, starting at the top.
     */
    public final void drawTimerArc(int x, int y) {
        if (!timerOn) return;
        graphics.setColor(0);
        graphics.fillArc(x, y, 18, 18, 0, 360);
        graphics.setColor(PokerScreen.colors[11]);
        graphics.fillArc(x, y, 18, 18, 90, arcAngle);
    }

    /**
     * Soft-key labels in the footer: the table menu on the left, and on the right what -7 does.
     */
    public final void drawStatusExtras() {
        int y = footerTop + (128 - footerTop - textPainter.ascent) / 2;
        textPainter.drawAligned(TextTables.sharedTexts[110], false, 3, y, Graphics.TOP | Graphics.LEFT, graphics);
        StringBuffer right = null;
        if (state == 2 || state == 9 || state == 11) right = TextTables.sharedTexts[1];
        else if (state == 4 || state == 7) right = TextTables.tableTexts[12];
        if (right != null) textPainter.drawAligned(right, false, 125, y, Graphics.TOP | Graphics.RIGHT, graphics);
    }

    /**
     * The balance away from the table, in the middle of the footer. Offline there is none.
     */
    public final void drawGold() {
        if (!owner.isPlayerHuman()) return;
        StringBuffer line = BitmapFont.format(TextTables.tableTexts[25], new StringBuffer[]{PokerScreen.formatMoney(table.money)});
        textPainter.drawAligned(line, false, 64, footerTop + (128 - footerTop - textPainter.ascent) / 2, Graphics.TOP | Graphics.HCENTER, graphics);
    }

    public final void drawTextAt(StringBuffer t, int y, boolean centered) {
        if (centered) textPainter.drawAligned(t, false, 64, y, Graphics.TOP | Graphics.HCENTER, graphics);
        else textPainter.drawAligned(t, false, 2, y, Graphics.TOP | Graphics.LEFT, graphics);
    }

    public final void drawFooter(StringBuffer t) {
        drawTextAt(t, maxCount + (footerTop - maxCount - textPainter.getStringHeight(t)) / 2, true);
    }

    /**
     * The pre-action box of state 14 under the "You" line, with "Check" or "Fold" beside it.
     */
    public final void drawConfirmButton() {
        StringBuffer label = preActionCheck ? TextTables.tableTexts[13] : TextTables.tableTexts[12];
        icons.glyphIndex = toggled ? 15 : 13;
        int w = icons.getWidth();
        int x = 64 - (w + 3 + textPainter.getStringWidth(label, false)) / 2;
        int centerY = (maxCount + 1 + textPainter.getLineHeight() + footerTop) / 2;
        icons.draw(x, centerY - icons.getHeight() / 2, graphics);
        textPainter.drawAligned(label, false, x + w + 3, centerY - textPainter.ascent / 2, Graphics.TOP | Graphics.LEFT, graphics);
    }

    /**
     * The action menu left of the timer: Fold, Check or Call, and Bet or Raise when allowed.
     */
    public final void drawMenuBox(int y) {
        int rowHeight = (footerTop - y - 1) / 3;
        int top = y + 1 + slide;
        graphics.setColor(PokerScreen.colors[10]);
        graphics.fillRect(0, top, 104, rows * rowHeight);
        graphics.setColor(PokerScreen.colors[11]);
        graphics.fillRect(0, top + selected * rowHeight, 104, rowHeight);
        graphics.setColor(PokerScreen.colors[7]);
        graphics.drawRect(0, top, 103, rows * rowHeight);
        for (int i = 0; i < rows; i++) {
            StringBuffer label;
            if (i == 0) label = TextTables.tableTexts[12];
            else if (i == 1) label = callAmount > 0 ? callLabel : TextTables.tableTexts[13];
            else label = table.getMaxBet() == 0 ? TextTables.tableTexts[19] : TextTables.tableTexts[20];
            BitmapFont font = i == selected ? highlightFont : textPainter;
            font.drawAligned(label, false, 4, top + i * rowHeight + (rowHeight - font.ascent) / 2, Graphics.TOP | Graphics.LEFT, graphics);
        }
    }

    /**
     * The chat line: the prompt, the text so far and a cursor. Fire opens the TextBox again.
     */
    public final void drawChatLine(int y) {
        StringBuffer line = new StringBuffer(TextTables.sharedTexts[78].toString());
        line.append(':');
        line.append(' ');
        line.append(textBox.getString());
        int textY = y + (footerTop - y - textPainter.ascent) / 2;
        textPainter.drawAligned(line, false, 2, textY, Graphics.TOP | Graphics.LEFT, graphics);
        graphics.setColor(PokerScreen.colors[11]);
        graphics.fillRect(3 + textPainter.getStringWidth(line, false), textY, 2, textPainter.ascent);
    }

    private void act(int action) {
        owner.sendAction(action);
        endTurn();
    }

    /**
     * Ends my turn: no timer, no popup, back to idle (or idle after the chat).
     */
    private void endTurn() {
        timerOn = false;
        closePopup();
        if (state == 9) returnState = 0;
        else setState(0);
    }

    private void openAmountBox(StringBuffer label, int low, int high) {
        amountBox.layout(low, high);
        amountBox.setText(label);
        showPopup(amountBox);
    }

    private void showPopup(LabeledPanel p) {
        popup = p;
        owner.setPanel(p);
    }

    private void closePopup() {
        if (popup != null) {
            if (owner.panel == popup) owner.setPanel(null);
            popup = null;
        }
        dirty = true;
    }

    private void copyText(StringBuffer target, StringBuffer text) {
        target.setLength(0);
        target.append(text);
        textPainter.wrap(target, 124);
    }
}
