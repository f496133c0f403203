/*
 * Base state machine for a card-table screen, driven once per frame by reset(). Each reset calls
 * the subclass tick(), then advances a six-step slot animation, times out event markers, steps two
 * auto-repeating scrollers and toggles a blink flag. Key input goes through handleKey and
 * handleKeyRelease, whose behaviour depends on phase; in phase 1 the -1 and -2 codes scroll a
 * 32-line text log. handleEvent picks transitionType and phase from a GameEvent, and the animation
 * later reads and resets that same event's scores. The static helpers format cent amounts as
 * dollar text and share one StringBuffer, so they must not run at the same time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class BaseTableScreen {
    /**
     * State values stored in the shared static state; handleEvent reads them to choose transitionType
     * 2 (active) or 1.
     */
    public static int STATE_IDLE = 0;
    public static int MODE_LOCAL = 1;
    public static int MODE_REMOTE = 2;

    public static int state;
    public static Image backgroundImage;
    public static Image tableBackground;
    public static BitmapFont2 chipFont;
    public static BitmapFont2 cardFont;
    public static Sprite animSprite;

    public static BitmapFont normalFont;
    public static BitmapFont activeFont;
    public static BitmapFont highlightFont;
    public static BitmapFont labelFont;
    public static BitmapFont infoFont;

    public TableController game;
    public Graphics screenGraphics;

    public boolean transitionPending;
    public int transitionType;
    public GameEvent table;
    public boolean needsRedraw;

    public int phase;
    public int previousPhase;

    public long lastUpdateTime;
    public int animFrame;

    public long blinkElapsed;
    public boolean blinkOn;
    public int currentX;
    public int currentY;

    /**
     * Per-key arrays of length 10, so key indexes passed to highlightSeat, clearSeatChips and
     * showWinnings must be 0 to 9.
     */
    public long[] keyDownTimes;
    public long[] keyUpTimes;
    public int[] keyStates;

    public int animStep;
    public int animDirection;
    /**
     * One entry per slot 0..9: 1 marks a slot in the forward animation, -1 the slot passed to
     * startPayout, 0 is idle.
     */
    public int[] itemFlags;

    /**
     * Parallel arrays indexed by event slot, where id -1 means free; the constructor does not
     * allocate them, so initialize() must assign both, with equal lengths, before reset() runs.
     */
    public int[] eventIds;
    public long[] eventAges;

    public long scrollDelay;
    public int scrollDirection;
    public int scrollOffset;
    public int scrollMax;
    public boolean scrollReset;

    public StringBuffer[] logLines;
    public int logCount;
    public int visibleLines;
    public long logScrollDelay;
    public int logScrollDirection;
    public int logTopIndex;
    public int logMaxTop;
    public boolean logScrollReset;
    public int screenHeight;
    private StringBuffer messageText;
    private BitmapFont messageFont;
    private boolean messageCentered;

    /**
     * Allocated as 10 by 7 tables of zeros and not filled here.
     */
    public static int[][] chipPathX;
    public static int[][] chipPathY;
    /**
     * Runs up to 10^9 so that drawMoney can peel off every decimal digit of a positive int,
     * highest first.
     */
    public final static int[] POWERS_OF_TEN;
    /**
     * Shared scratch buffer for drawMoney and drawBetBox; each call clears it first, so its
     * contents last only until the next call.
     */
    private static StringBuffer numberBuffer;

    static {
        state = STATE_IDLE;
        chipPathX = new int[10][7];
        chipPathY = new int[10][7];
        POWERS_OF_TEN = new int[]{
            1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000,
            1000000000
        };
        numberBuffer = new StringBuffer();
    }

    public static final void setMode(int i) {
        state = i;
    }

    public static final int getMode() {
        return state;
    }

    /**
     * Copies the characters of sb into the screen's own buffer, so later changes to sb do not
     * affect the shown message.
     */
    public final void showBanner(StringBuffer sb, BitmapFont bitmapfont, boolean flag) {
        messageText.setLength(0);
        messageText.append(sb);
        messageFont = bitmapfont;
        messageCentered = flag;
    }

    public final void clearBanner() {
        messageText.setLength(0);
    }

    /**
     * Draws only when text is set: centred at x 64, 70 pixels above i (anchor 1|16, the values of
     * Graphics.HCENTER|TOP), or at x 34 with its bottom 46 pixels below i (anchor 4|32,
     * LEFT|BOTTOM).
     */
    public final void drawMessage(Graphics graphics, int i) {
        if (messageText.length() > 0)
            if (messageCentered)
                messageFont.drawAligned(messageText, false, 64, i - 70, 1 | 16, graphics);
            else
                messageFont.drawAligned(messageText, false, 34, i + 46, 4 | 32, graphics);
    }

    public BaseTableScreen(TableController pokergamecontroller, Graphics graphics) {
        messageText = new StringBuffer(0);
        messageFont = null;
        messageCentered = false;
        keyDownTimes = new long[]{
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L
        };
        keyUpTimes = new long[]{
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L
        };
        keyStates = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        blinkElapsed = 0L;
        blinkOn = true;
        currentX = -1;
        currentY = -1;
        itemFlags = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        game = pokergamecontroller;
        phase = 0;
        previousPhase = phase;
        this.screenGraphics = graphics;
        // initialize() is abstract and runs during this base constructor, before any field
        // initialisers in the subclass have run, so it must not depend on them.
        initialize();
        resetScroll();
        initLog();
    }

    public abstract void paint();

    /**
     * Chooses the transition from the event: a player slot that is not -1 together with hasMatch
     * gives type 0. Otherwise, when minBuyIn is at or below money, the type is 2 in MODE_LOCAL or
     * 1 in any other state, and phase becomes 0 if a transition was pending or 2 if not. Phase is
     * written directly here, so previousPhase is not updated.
     */
    public void handleEvent(GameEvent gameevent) {
        table = gameevent;
        if (table.mySeat != -1 && table.hasMatch)
            transitionType = 0;
else            if (table.minBuyIn <= table.money) {
            if (getMode() == MODE_LOCAL) {
                transitionType = 2;
                if (transitionPending)
                    phase = 0;
else
                    phase = 2;
            } else {
                transitionType = 1;
                if (transitionPending)
                    phase = 0;
else
                    phase = 2;
            }
        } else {
            transitionType = 0;
        }
        transitionPending = false;
    }

    /**
     * Records the old phase only on a real change, so repeated calls with the same value keep
     * previousPhase pointing at the last different phase for restorePhase.
     */
    public final void setPhase(int i) {
        if (i == phase)
            return;
else {
            previousPhase = phase;
            phase = i;
            needsRedraw = true;
            return;
        }
    }

    public final void restorePhase() {
        phase = previousPhase;
    }

    public final void revealCards() {
        needsRedraw = true;
        lastUpdateTime = System.currentTimeMillis();
    }

    public void reset() {
        long l = System.currentTimeMillis();
        // Elapsed time is at least 1 ms, so the time-based steps always advance even when two
        // frames share a clock tick.
        long l1 = Math.max(1L, l - lastUpdateTime);
        lastUpdateTime = l;
        tick();
        // The animation moves one step per reset call, not per millisecond, so its length depends
        // on the frame rate.
        stepAnimation();
        updateEvents(l1);
        updateScroll(l1);
        scrollLog(l1);
        blinkElapsed += l1;
        // The blink flag flips after more than 2000 ms have accumulated, and each flip asks for a
        // redraw.
        if (blinkElapsed > 2000L) {
            blinkOn = !blinkOn;
            blinkElapsed = 0L;
            needsRedraw = true;
        }
    }

    public final void highlightSeat(int i) {
        keyDownTimes[i] = System.currentTimeMillis();
    }

    public final void clearSeatChips(int i) {
        keyUpTimes[i] = System.currentTimeMillis();
    }

    public final void showWinnings(int i, int j) {
        keyStates[i] = j;
    }

    public final void refreshLayout() {
        needsRedraw = true;
    }

    /**
     * Returns true when the key was consumed. Phase 0 consumes nothing, phase 1 routes the key to
     * the log scroller, and any other phase returns false.
     */
    public boolean handleKey(int i) {
        switch (phase) {
        default:
            return false;

        case 0:
            return handleKeyNone(i);

        case 1:
            return handleScrollKey(i);
        }
    }

    public final boolean handleKeyNone(int i) {
        return false;
    }

    /**
     * Key-release counterpart of handleKey; in phase 1 releasing -1 or -2 stops the log scrolling.
     */
    public void handleKeyRelease(int i) {
        switch (phase) {
        case 0:
        default:
            break;

        case 1:
            releaseScrollKey(i);
            break;
        }
    }

    public abstract void tick();

    public final boolean isBusy() {
        if (animDirection != 0)
            return true;
else
            return false;
    }

    /**
     * The loop body always returns on its first pass, so the update clause never runs. The net
     * effect is animDirection = 1 and a flag on every slot whose score is positive.
     */
    public final void collectBets() {
        for (animDirection = 1; animDirection == 1; animDirection = 0) {
            for (int i = 0; i < 10; i++)
                if (table.getBet(i) > 0)
                    itemFlags[i] = 1;

            return;
        }

    }

    /**
     * Starts a backward run from the end step 6 and marks only the given slot with -1.
     */
    public void startPayout(int i) {
        animDirection = -1;
        animStep = 6;
        itemFlags[i] = -1;
    }

    /**
     * Moves animStep by animDirection, clamped to 0..6. A forward run from 0 therefore ends after
     * 6 updates; at the end it sets animFrame when the best score is positive and resets the
     * event's scores. A reverse run from 6 ends at 0 and applies pending results and clears the
     * message. Either way all flags and the step are then reset.
     */
    public final void stepAnimation() {
        animStep += animDirection;
        animStep = Math.min(animStep, 6);
        animStep = Math.max(animStep, 0);
        if (animDirection != 0)
            if (animStep == 0 || animStep == 6) {
                if (animDirection == 1) {
                    if (table.getMaxBet() > 0)
                        animFrame = 1;
                    table.clearRound();
                } else {
                    table.distributePot();
                    messageText.setLength(0);
                }
                animDirection = 0;
                for (int l = 0; l < 10; l++)
                    itemFlags[l] = 0;

                animStep = 0;
            }
    }

    public final void finishAnimations() {
        while (animDirection != 0) stepAnimation();
    }

    public abstract void initialize();

    /**
     * Each occupied slot ages by the elapsed time; after more than 2000 ms it is freed back to id
     * -1 and age 0.
     */
    public final void updateEvents(long l) {
        for (int i = 0; i < eventAges.length; i++)
            if (eventIds[i] != -1) {
                eventAges[i] += l;
                if (eventAges[i] > 2000L) {
                    eventAges[i] = 0L;
                    eventIds[i] = -1;
                }
            }

    }

    /**
     * Reusing an occupied slot replaces its id and restarts its two-second lifetime.
     */
    public final void setSeatState(int i, int j) {
        eventIds[i] = j;
        eventAges[i] = 0L;
    }

    public final void resetScroll() {
        scrollDirection = 0;
        scrollMax = 0;
    }

    /**
     * While a direction is set, the offset moves one step at once when scrollReset is set, then
     * every time more than 200 ms has passed. It stays clamped to 0..scrollMax.
     */
    public final void updateScroll(long l) {
        if (scrollDirection != 0) {
            scrollDelay += l;
            if (scrollDelay > 200L || scrollReset) {
                scrollReset = false;
                scrollDelay = 0L;
                scrollOffset += scrollDirection;
                scrollOffset = Math.max(0, scrollOffset);
                scrollOffset = Math.min(scrollOffset, scrollMax);
            }
        }
    }

    /**
     * visibleLines must be set before lines are added, because addLogLine derives the scroll limit
     * from it.
     */
    public void initLog() {
        logScrollDirection = 0;
        logLines = new StringBuffer[32];
        logCount = 0;
        logMaxTop = 0;
    }

    /**
     * Keeps at most 32 lines. The flag records whether the view was at the bottom. When full, the
     * oldest line is dropped; a view that was scrolled up moves its top back one to stay on the
     * same text, while a view at the bottom keeps following. When not full, a following view moves
     * down by one and is clamped. Example: with visibleLines 5 and count 5 at top 0, adding gives
     * count 6, logMaxTop 1, top 1.
     */
    public final void addLogLine(StringBuffer sb) {
        boolean flag = logTopIndex == logMaxTop;
        if (logCount == 32) {
            for (int i = 0; i < 31; i++)
                logLines[i] = logLines[i + 1];

            logLines[31] = sb;
            if (!flag)
                logTopIndex--;
        } else {
            logLines[logCount++] = sb;
            if (flag)
                logTopIndex++;
        }
        logMaxTop = Math.max(0, logCount - visibleLines);
        logTopIndex = Math.max(0, logTopIndex);
        logTopIndex = Math.min(logTopIndex, logMaxTop);
    }

    /**
     * Wraps the text in place at width 110 and splits it at each '\n', logging every piece. The
     * part after the last newline is always logged, so text ending in '\n' adds an empty line.
     */
    public final void addChatLine(StringBuffer sb) {
        PokerScreen.smallFontHighlight.wrap(sb, 110);
        int i = 0;
        for (int j = 0; j < sb.length(); j++)
            if (sb.charAt(j) == '\n') {
                StringBuffer stringbuffer = new StringBuffer(j - i);
                for (int j2 = i; j2 < j; j2++)
                    stringbuffer.append(sb.charAt(j2));

                addLogLine(stringbuffer);
                i = j + 1;
            }

        int k = sb.length();
        StringBuffer stringbuffer1 = new StringBuffer(k - i);
        for (int i1 = i; i1 < k; i1++)
            stringbuffer1.append(sb.charAt(i1));

        addLogLine(stringbuffer1);
    }

    /**
     * Setting logScrollReset makes the first step happen on the next reset; after that, holding
     * the key repeats the step every 200 ms through scrollLog.
     */
    public final boolean handleScrollKey(int i) {
        switch (i) {
        default:
            return false;

        case -1:
            logScrollDirection = -1;
            logScrollReset = true;
            return true;

        case -2:
            logScrollDirection = 1;
            logScrollReset = true;
            return true;
        }
    }

    public final void releaseScrollKey(int i) {
        if (i == -2 || i == -1)
            logScrollDirection = 0;
    }

    public final void scrollLog(long l) {
        if (logScrollDirection != 0) {
            logScrollDelay += l;
            if (logScrollDelay > 200L || logScrollReset) {
                logScrollReset = false;
                logScrollDelay = 0L;
                logTopIndex += logScrollDirection;
                logTopIndex = Math.max(0, logTopIndex);
                logTopIndex = Math.min(logTopIndex, logMaxTop);
            }
        }
    }

    /**
     * Draws the lines from logTopIndex to the last line, then a scrollbar on the right edge. The
     * track is k = screenHeight - 6 high, the thumb is visibleLines * k / logCount high and sits
     * at 3 + (k - thumb) * logTopIndex / logMaxTop. Example: screenHeight 106, 10 visible of 20
     * lines and top 5 give k 100, thumb 50, position 28. With nothing to scroll, the thumb fills
     * the track.
     */
    public final void drawLog(Graphics graphics) {
        BitmapFont bitmapfont = PokerScreen.smallFontHighlight;
        graphics.setColor(PokerScreen.colors[2]);
        graphics.fillRect(0, 0, 128, screenHeight);
        int i = 0;
        for (int j = logTopIndex; j < logCount; j++) {
            bitmapfont.drawAligned(logLines[j], false, 5, i, 4 | 16, graphics);
            i += bitmapfont.getLineHeight();
        }

        int k = screenHeight - 6;
        int l = 3;
        int i1 = k;
        if (logMaxTop > 0) {
            i1 = visibleLines * k / logCount;
            l = 3 + (k - i1) * logTopIndex / logMaxTop;
        }
        graphics.setColor(0);
        graphics.drawRect(120, 1, 6, k + 3);
        graphics.setColor(0xffffff);
        graphics.fillRect(121, 2, 5, k + 2);
        graphics.setColor(PokerScreen.colors[11]);
        graphics.fillRect(122, l, 3, i1);
    }

    /**
     * Formats a cent amount as dollars: 1234 gives "$12.34", 1200 gives "$12", and 0 gives "$0"
     * because position 0 always emits a digit. With flag set and 1,000,000 or more cents, digits
     * stop after the thousands place and K is appended: 1,234,500 gives "$12K".
     */
    public final static void drawMoney(int i, boolean flag, int j, int k, int l, BitmapFont bitmapfont, Graphics graphics) {
        numberBuffer.setLength(0);
        numberBuffer.append('$');
        int i1 = i / 100;
        boolean flag1 = false;
        if (flag && i >= 1000000)
            flag1 = true;
        boolean flag2 = false;
        for (int j1 = POWERS_OF_TEN.length - 1; j1 >= 0; j1--) {
            int l1 = i1 / POWERS_OF_TEN[j1];
            i1 %= POWERS_OF_TEN[j1];
            if (!flag2 && l1 != 0 || j1 == 0)
                flag2 = true;
            if (flag2)
                numberBuffer.append(l1);
            if (flag1 && j1 < 4)
                break;
        }

        int k1 = i % 100;
        if (flag1)
            numberBuffer.append('K');
else
            if (k1 != 0) {
                numberBuffer.append('.');
                numberBuffer.append(k1 / 10);
                numberBuffer.append(k1 % 10);
            }
        bitmapfont.drawAligned(numberBuffer, false, j, k, l, graphics);
    }

    /**
     * Formats cents with two decimals, left-padded with zeros: 5 gives "$0.05" and 1234 gives
     * "$12.34". The decimals are dropped when they are zero or the value is 10000 or more: 12345
     * gives "$123". From 100,000 the value is first divided by 1000 (200,000 gives "$2" plus the
     * code-75 suffix), and from 100,000,000 by a million with code 77; 45 means no suffix. The
     * text is drawn on a black box two pixels wider than it, to the right of j + l or ending at j.
     */
    public final static void drawBetBox(int i, int j, int k, int l, int i1, boolean flag, BitmapFont bitmapfont, Graphics graphics) {
        numberBuffer.setLength(0);
        numberBuffer.append('$');
        int k1 = 45;
        if (i >= 100000000) {
            i /= 1000000;
            k1 = 77;
        } else
            if (i >= 100000) {
                i /= 1000;
                k1 = 75;
            }
        numberBuffer.append(i);
        while (numberBuffer.length() < 4) 
            numberBuffer.insert(1, '0');
        numberBuffer.insert(numberBuffer.length() - 2, '.');
        if (i % 100 == 0 || i >= 10000)
            numberBuffer.setLength(numberBuffer.length() - 3);
        if (k1 != 45)
            numberBuffer.append((char)k1);
        int l1 = bitmapfont.getStringWidth(numberBuffer, false) + 2;
        graphics.setColor(0);
        if (flag) {
            graphics.fillRect(j + l, k, l1, i1);
            bitmapfont.drawAligned(numberBuffer, false, 1 + (j + l), k + 1, 4 | 16, graphics);
        } else {
            graphics.fillRect(j - l1, k, l1, i1);
            bitmapfont.drawAligned(numberBuffer, false, j, k + 1, 8 | 16, graphics);
        }
    }

    /**
     * Draws nothing until infoFont is set. With flag set, the label and the amount go on two
     * stacked lines; otherwise they are joined by a space on one line with anchor 1.
     */
    public final static void drawMyStack(int i, int j, int k, boolean flag, Graphics graphics) {
        if (infoFont != null)
            if (flag) {
                infoFont.drawAligned(TextTables.sharedTexts[119], false, i, j, 4, graphics);
                infoFont.drawAligned(PokerScreen.formatMoney(k), false, i, j + infoFont.getLineHeight(), 4, graphics);
            } else {
                StringBuffer stringbuffer = new StringBuffer(20);
                stringbuffer.append(TextTables.sharedTexts[119]);
                stringbuffer.append(' ');
                stringbuffer.append(PokerScreen.formatMoney(k));
                infoFont.drawAligned(stringbuffer, false, i, j, 1, graphics);
            }
    }

}
