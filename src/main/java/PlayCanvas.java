import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.rms.RecordStore;

/**
 * Offline table: a ten-seat no-limit knock-out tournament against nine computer players. It keeps
 * its own model of the hand (deck, hidden cards, stacks, bets) and feeds the table the same events
 * the server would send, one step at a time, only while the queue is empty and the view is idle.
 * The model follows GameEvent's rules: bets are deltas, a call is min(maxBet - bet, stack) and at
 * least the big blind preflop, so the table's totals match the model's.
 */
public class PlayCanvas extends TableController {

    /** Table menu option 38: fast play, short think delays for the computer players. */
    public boolean fastPlay = PokerScreen.optionFlags[4];

    private static final String RECORD = "OFFLINEPOKERGAME";
    private static final int START_STACK = 1000;
    private static final int HANDS_PER_LEVEL = 10;
    private static final int[] BIG_BLINDS = {20, 30, 50, 100, 150, 200, 300, 400, 600, 800, 1000, 1500, 2000, 3000, 4000, 6000, 8000, 10000};
    // Computer policy per level 0..3 (0 loose and passive ... 3 tight and aggressive)
    private static final int[] CALL_AT = {12, 22, 30, 0};
    private static final int[] ODDS_WEIGHT = {30, 60, 90, 100};
    private static final int[] RAISE_AT = {88, 76, 68, 62};
    private static final int[] BLUFF = {1, 4, 7, 10};
    private static final int[] NOISE = {24, 16, 10, 6};
    private static final int TRIALS = 120;
    private static final int[] CLASS_VALUE = {0, 0, 0, 0, 82, 86, 92, 97, 100, 100};

    private static final int STEP_NONE = 0;
    private static final int STEP_HAND = 1;
    private static final int STEP_DEAL = 2;
    private static final int STEP_BET = 3;
    private static final int STEP_ROUND_END = 4;
    private static final int STEP_OVER = 5;

    private static final int FOLD = 0;
    private static final int CALL = 1;
    private static final int RAISE = 2;

    private int level;
    private int handNo;
    private int step = STEP_NONE;
    private long wakeTime;
    private boolean resumed;
    private boolean humanTurn;
    private LabeledPanel resultPanel;

    // The model. Package-private so that a test can set up a hand and settle it.
    int me;
    int dealer = -1;
    int bbSeat;
    int bigBlind;
    int street;
    int currentBet;
    int minRaise;
    int raises;
    int toAct = -1;
    boolean[] seated = new boolean[10];
    boolean[] inHand = new boolean[10];
    boolean[] acted = new boolean[10];
    boolean[] shown = new boolean[10];
    int[] stack = new int[10];
    int[] bet = new int[10];
    int[] total = new int[10];
    int[] hole = new int[20];
    int[] board = new int[5];
    /**
     * The deck. A test may fill it and set stackedDeck: every hand then deals from it in order,
     * first card to each seat from the one after the dealer, second card likewise, then the board.
     */
    int[] deck = new int[52];
    boolean stackedDeck;
    Random random = new Random();
    private int deckPos;
    private int[] two = new int[2];

    public PlayCanvas(int level) {
        super();
        this.level = level;
        for (int i = 0; i < 52; i++) deck[i] = i;
    }

    /**
     * Resume path, called before startHand: the level and the hand count come from the saved
     * record; the seats and stacks come from the table that PokerScreen loads from GAMESTATE.
     */
    public void start() {
        resumed = true;
        byte[] data = PokerScreen.loadRecord(RECORD);
        if (data == null) return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            level = in.readByte();
            handNo = in.readInt();
        } catch (IOException ex) {
        }
    }

    public void paint() {
        super.paint();
        if (step == STEP_NONE) {
            // A restarted game after a resume gets no start signal, so the first paint starts it.
            if (resumed && table.mySeat >= 0) resumeGame();
            else newGame();
        } else if (!hasPendingEvents() && !view.isBusy()) {
            // The table's turn order (getActiveSeat) does not skip all-in seats; move it past them.
            for (int k = 0; step == STEP_BET && k < 10 && table.getActiveSeat() >= 0 && stack[table.getActiveSeat()] == 0; k++)
                table.lastChanged = table.getActiveSeat();
            if (System.currentTimeMillis() >= wakeTime) advance();
        }
    }

    public void onPressed(Scene scene, int keycode) {
        if (scene != resultPanel) {
            super.onPressed(scene, keycode);
        } else if (keycode == -6) {
            PokerScreen.getInstance().restartOfflineGame(level);
        } else if (keycode == -7) {
            onHandEnd();
            PokerScreen.getInstance().showMainMenu();
        }
    }

    /**
     * The player leaves. Between hands the table is saved as it is; during a hand the game stays
     * saved as of the start of the hand, which a resume then plays again.
     */
    public void onHandEnd() {
        if (step == STEP_HAND && !hasPendingEvents() && !view.isBusy()) saveGame();
    }

    public boolean isPlayerHuman() {
        return false;
    }

    public long getTimeLimit() {
        return 30000L;
    }

    /** Before a game runs this is the start signal; during the game the player bets or raises. */
    public void sendRaise(int amount) {
        if (step == STEP_NONE) newGame();
        else if (humanTurn) act(me, RAISE, amount);
    }

    /** 1 fold, 2 check or call, 4 the pre-action box (check/call when it says check, else fold). */
    public void sendAction(int kind) {
        if (!humanTurn) return;
        if (kind == 4) kind = (actionPanel.preActionCheck || callAmount(me) == 0) ? 2 : 1;
        act(me, kind == 1 ? FOLD : CALL, 0);
    }

    public void setAutoplay(boolean active) {
    }

    public void requestSeat(int seat) {
    }

    public void sendBuyIn(int amount) {
    }

    public void sendSitIn() {
    }

    public void sendChat(String text) {
    }

    public void hideMenu() {
    }

    public void refresh() {
    }

    private void newGame() {
        me = table.cursor;
        TableEvent e = TableEvent.obtain(1);
        e.type = 0;
        enqueue(e);
        int n = 0;
        for (int k = 0; k < 10; k++) {
            int s = (me + k) % 10;
            seated[s] = true;
            stack[s] = START_STACK;
            if (s != me) {
                e = TableEvent.obtain(20);
                e.byteValue = (byte) s;
                e.name = TextTables.offlineTableTexts[n++].toString();
                enqueue(e);
            }
            emit(25, s, START_STACK);
            emit(4, s, 0);
        }
        dealer = random.nextInt(10);
        step = STEP_HAND;
        wakeTime = System.currentTimeMillis() + 1000;
    }

    private void resumeGame() {
        me = table.mySeat;
        for (int s = 0; s < 10; s++) {
            seated[s] = table.getPlayerName(s) != null;
            stack[s] = table.getStack(s);
        }
        dealer = table.dealer;
        step = STEP_HAND;
        wakeTime = System.currentTimeMillis() + 1000;
    }

    /** One step of the game; each step enqueues at most about 30 events. */
    private void advance() {
        switch (step) {
            case STEP_HAND:
                startNextHand();
                break;
            case STEP_DEAL:
                deal();
                break;
            case STEP_BET:
                if (toAct < 0) {
                    step = STEP_ROUND_END;
                    advance();
                } else if (toAct != me) {
                    decide(toAct);
                } else if (!humanTurn) {
                    humanTurn = true;
                    int call = callAmount(me);
                    TableEvent e = TableEvent.obtain(11);
                    e.firstInt = call;
                    if (stack[me] > call && othersWithChips(me)) {
                        e.secondInt = Math.min(call + minRaise, stack[me]);
                        e.thirdInt = stack[me];
                    } else {
                        e.secondInt = e.thirdInt = 0;
                    }
                    enqueue(e);
                }
                break;
            case STEP_ROUND_END:
                endRound();
                break;
            default:
                break;
        }
    }

    private void startNextHand() {
        int others = 0;
        for (int s = 0; s < 10; s++) if (s != me && stack[s] > 0) others++;
        if (stack[me] == 0 || others == 0) {
            endGame(stack[me] == 0 ? others + 1 : 1);
            return;
        }
        saveGame();
        handNo++;
        bigBlind = BIG_BLINDS[Math.min((handNo - 1) / HANDS_PER_LEVEL, BIG_BLINDS.length - 1)];
        table.level = bigBlind;
        dealer = nextWithChips(dealer);
        int sbSeat = others == 1 ? dealer : nextWithChips(dealer);
        bbSeat = nextWithChips(sbSeat);
        // Phase 2 starts after this seat; set here too in case the big blind is short.
        table.pendingSlot = bbSeat;
        if (!stackedDeck) shuffle();
        deckPos = 0;
        for (int s = 0; s < 10; s++) {
            inHand[s] = stack[s] > 0;
            bet[s] = total[s] = 0;
            acted[s] = shown[s] = false;
        }
        TableEvent e = TableEvent.obtain(6);
        e.text = "#" + handNo;
        enqueue(e);
        // Busted players leave now, in phase 0, so that no pot is paid out a second time.
        for (int s = 0; s < 10; s++) {
            if (seated[s] && stack[s] == 0) {
                seated[s] = false;
                emit(13, s, 0);
            }
        }
        emit(5, dealer, 0);
        emit(7, 0, 0);
        post(sbSeat, bigBlind / 2);
        post(bbSeat, bigBlind);
        step = STEP_DEAL;
        wakeTime = System.currentTimeMillis() + 500;
    }

    private void deal() {
        for (int round = 0; round < 2; round++) {
            for (int k = 1; k <= 10; k++) {
                int s = (dealer + k) % 10;
                if (!inHand[s]) continue;
                hole[2 * s + round] = deck[deckPos++];
                emitCard(s == me ? hole[2 * s + round] : -1, s);
            }
        }
        emit(7, 0, 0);
        street = 0;
        currentBet = bigBlind;
        minRaise = bigBlind;
        raises = 0;
        toAct = nextActor(bbSeat);
        step = STEP_BET;
        wakeTime = System.currentTimeMillis() + think();
    }

    /** The betting round is over: the bets go to the pot, then the next street or the payout. */
    private void endRound() {
        emit(12, 0, 0);
        int live = 0;
        int withChips = 0;
        for (int s = 0; s < 10; s++) {
            if (inHand[s]) {
                live++;
                if (stack[s] > 0) withChips++;
            }
            bet[s] = 0;
            acted[s] = false;
        }
        if (live > 1 && (street == 3 || withChips < 2)) {
            // Nobody can bet any more: the remaining cards are shown.
            for (int k = 1; k <= 10; k++) {
                int s = (dealer + k) % 10;
                if (inHand[s] && s != me && !shown[s]) {
                    shown[s] = true;
                    emitCard(hole[2 * s], s);
                    emitCard(hole[2 * s + 1], s);
                }
            }
        }
        if (live == 1 || street == 3) {
            payOut(live > 1);
            step = STEP_HAND;
            wakeTime = System.currentTimeMillis() + 3000;
            return;
        }
        street++;
        emit(7, 0, 0);
        for (int i = boardCount(street - 1); i < boardCount(street); i++) {
            board[i] = deck[deckPos++];
            emitCard(board[i], -1);
        }
        currentBet = 0;
        minRaise = bigBlind;
        raises = 0;
        toAct = nextActor(dealer);
        step = STEP_BET;
        wakeTime = System.currentTimeMillis() + think();
    }

    private void payOut(boolean showdown) {
        int[] won = new int[10];
        int[] score = settle(won);
        int count = 0;
        int first = -1;
        boolean equal = true;
        for (int s = 0; s < 10; s++) {
            if (won[s] == 0) continue;
            if (first < 0) first = won[s];
            else if (won[s] != first) equal = false;
            count++;
        }
        // As the server's pot message sets it: a split pot when several equal amounts are paid.
        splitPot = count != 1 && equal;
        for (int k = 1; k <= 10; k++) {
            int s = (dealer + k) % 10;
            if (won[s] == 0) continue;
            stack[s] += won[s];
            TableEvent e = TableEvent.obtain(14);
            e.byteValue = (byte) s;
            e.intValue = won[s];
            e.secondByte = (byte) (showdown ? score[s] >> 20 : -1);
            enqueue(e);
        }
    }

    /**
     * Splits this hand's chips (total) into the main pot and side pots and gives each to the best
     * hand among the players still in the hand who paid into it; a tie splits it, odd chips going to
     * the first winners after the dealer. The amounts go into won; the scores are returned.
     */
    int[] settle(int[] won) {
        int[] score = new int[10];
        int top = 0;
        int live = 0;
        for (int s = 0; s < 10; s++) if (inHand[s]) live++;
        for (int s = 0; s < 10; s++) {
            if (!inHand[s]) continue;
            // Several players left means a showdown, so the board is complete.
            if (live > 1) {
                two[0] = hole[2 * s];
                two[1] = hole[2 * s + 1];
                score[s] = evaluateHand(two, board, 5);
            }
            if (total[s] > top) top = total[s];
        }
        int done = 0;
        while (done < top) {
            int cap = top;
            for (int s = 0; s < 10; s++) if (inHand[s] && total[s] > done && total[s] < cap) cap = total[s];
            int pot = 0;
            int best = -1;
            int winners = 0;
            for (int s = 0; s < 10; s++) {
                // The last pot also takes any chips above it (folded players' only).
                pot += (cap == top ? total[s] : Math.min(total[s], cap)) - Math.min(total[s], done);
                if (!inHand[s] || total[s] < cap) continue;
                if (score[s] > best) {
                    best = score[s];
                    winners = 1;
                } else if (score[s] == best) {
                    winners++;
                }
            }
            int odd = pot % winners;
            for (int k = 1; k <= 10; k++) {
                int s = (dealer + k) % 10;
                if (inHand[s] && total[s] >= cap && score[s] == best) {
                    won[s] += pot / winners + (odd-- > 0 ? 1 : 0);
                }
            }
            done = cap;
        }
        return score;
    }

    private void endGame(int place) {
        step = STEP_OVER;
        PokerScreen.updateTournamentStats(place, level);
        try {
            RecordStore.deleteRecordStore(RECORD);
        } catch (Exception ex) {
        }
        resultPanel = new LabeledPanel(0, 28, 128, 100, 5, PokerScreen.colors[7], PokerScreen.colors[8],
                PokerScreen.smallFontHighlight, graphics);
        if (place == 1) resultPanel.setText(TextTables.offlineTableTexts[9]);
        else
            resultPanel.setText(BitmapFont.format(TextTables.offlineTableTexts[10], new StringBuffer[]{new StringBuffer().append(place)}));
        resultPanel.softKeyLeftText = TextTables.offlineTableTexts[19];
        resultPanel.softKeyRightText = TextTables.sharedTexts[110];
        resultPanel.listener = this;
        setPanel(resultPanel);
    }

    /** The snapshot a resume restarts from: the last hand is paid out and its cards are cleared. */
    private void saveGame() {
        table.clearAllLinks();
        table.clearBonuses();
        table.save();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(level);
            out.writeInt(handNo);
        } catch (IOException ex) {
        }
        PokerScreen.saveRecord(RECORD, bytes.toByteArray());
    }

    /** Applies one action of seat s to the model and enqueues its events. */
    private void act(int s, int kind, int amount) {
        int call = callAmount(s);
        if (kind == RAISE) {
            if (amount <= call) kind = CALL;
            else amount = Math.min(Math.max(amount, call + minRaise), stack[s]);
        }
        humanTurn = false;
        acted[s] = true;
        if (kind == FOLD) {
            inHand[s] = false;
            emit(17, s, 0);
        } else if (kind == CALL) {
            if (call == 0) emit(16, s, 0);
            else {
                put(s, call);
                emit(15, s, -1);
            }
        } else {
            put(s, amount);
            if (bet[s] - currentBet > minRaise) minRaise = bet[s] - currentBet;
            currentBet = bet[s];
            raises++;
            for (int i = 0; i < 10; i++) if (i != s) acted[i] = false;
            emit(8, s, amount);
        }
        if (kind != FOLD && stack[s] == 0) emit(15, s, 0);
        toAct = nextActor(s);
        wakeTime = System.currentTimeMillis() + (toAct >= 0 && toAct != me ? think() : 400);
    }

    private void post(int s, int amount) {
        amount = Math.min(amount, stack[s]);
        put(s, amount);
        emit(8, s, amount);
        if (stack[s] == 0) emit(15, s, 0);
    }

    private void put(int s, int amount) {
        stack[s] -= amount;
        bet[s] += amount;
        total[s] += amount;
    }

    private int callAmount(int s) {
        return Math.min(currentBet - bet[s], stack[s]);
    }

    /** The next seat after from that must act, or -1 when the betting round is over. */
    private int nextActor(int from) {
        int live = 0;
        for (int s = 0; s < 10; s++) if (inHand[s]) live++;
        if (live < 2) return -1;
        for (int k = 1; k <= 10; k++) {
            int s = (from + k) % 10;
            if (inHand[s] && stack[s] > 0 && (bet[s] < currentBet || (!acted[s] && othersWithChips(s)))) return s;
        }
        return -1;
    }

    private boolean othersWithChips(int s) {
        for (int i = 0; i < 10; i++) if (i != s && inHand[i] && stack[i] > 0) return true;
        return false;
    }

    private int nextWithChips(int from) {
        for (int k = 1; k <= 10; k++) {
            int s = (from + k + 10) % 10;
            if (stack[s] > 0) return s;
        }
        return from;
    }

    private static int boardCount(int st) {
        return st == 0 ? 0 : st + 2;
    }

    private void shuffle() {
        for (int i = 51; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int c = deck[i];
            deck[i] = deck[j];
            deck[j] = c;
        }
    }

    private long think() {
        return fastPlay ? 200 + random.nextInt(300) : 600 + random.nextInt(900);
    }

    private void emit(int id, int seat, int amount) {
        TableEvent e = TableEvent.obtain(id);
        e.byteValue = (byte) seat;
        e.intValue = amount;
        enqueue(e);
    }

    private void emitCard(int card, int owner) {
        TableEvent e = TableEvent.obtain(9);
        e.card = (byte) card;
        e.byteValue = (byte) owner;
        enqueue(e);
    }

    /**
     * A computer player's action. Hand strength 0..100 (plus noise) against a threshold that rises
     * with the pot odds; a strong hand, or now and then a bluff, bets or raises about half to the
     * whole pot. Level 3 plays by the chance to win, from random deals of the unseen cards.
     */
    private void decide(int s) {
        int call = callAmount(s);
        int pot = 0;
        int opponents = 0;
        for (int i = 0; i < 10; i++) {
            pot += total[i];
            if (i != s && inHand[i]) opponents++;
        }
        int odds = call == 0 ? 0 : call * 100 / (pot + call);
        int noise = random.nextInt(2 * NOISE[level] + 1) - NOISE[level];
        int strength;
        int chance = 0;
        if (level == 3) {
            chance = equity(s, opponents);
            strength = Math.min(100, chance * (opponents + 1) / 2);
        } else {
            strength = strength(s);
        }
        if (stack[s] > call && othersWithChips(s) && raises < 4
                && (strength + noise >= RAISE_AT[level] + raises * 8 || (raises == 0 && random.nextInt(100) < BLUFF[level]))) {
            int raise = Math.max(minRaise, (pot + call) * (50 + random.nextInt(51)) / 100);
            if (stack[s] - call - raise < 2 * bigBlind || (strength >= 95 && level >= 2 && random.nextInt(3) == 0)) raise = stack[s];
            act(s, RAISE, call + raise);
        } else if (call == 0) {
            act(s, CALL, 0);
        } else if (level == 3 ? chance + noise >= odds + 4 : strength + noise >= CALL_AT[level] + odds * ODDS_WEIGHT[level] / 100) {
            act(s, CALL, 0);
        } else {
            act(s, FOLD, 0);
        }
    }

    /** Heuristic strength 0..100: the two cards before the flop, the hand class plus draws after. */
    private int strength(int s) {
        int c1 = hole[2 * s];
        int c2 = hole[2 * s + 1];
        int r1 = c1 % 13;
        int r2 = c2 % 13;
        int hi = Math.max(r1, r2);
        int lo = Math.min(r1, r2);
        int n = boardCount(street);
        if (n == 0) {
            if (r1 == r2) return 52 + hi * 4;
            int v = hi * 3 + lo * 2;
            if (c1 / 13 == c2 / 13) v += 8;
            if (hi - lo == 1) v += 6;
            else if (hi - lo == 2) v += 3;
            return v;
        }
        two[0] = c1;
        two[1] = c2;
        int score = evaluateHand(two, board, n);
        int cls = score >> 20;
        int first = score >> 16 & 15;
        int second = score >> 8 & 15;
        boolean mine = r1 == first || r2 == first || (cls == 2 && (r1 == second || r2 == second));
        int boardTop = 0;
        int[] suits = new int[4];
        int ranks = (1 << r1) | (1 << r2);
        suits[c1 / 13]++;
        suits[c2 / 13]++;
        for (int i = 0; i < n; i++) {
            boardTop = Math.max(boardTop, board[i] % 13);
            suits[board[i] / 13]++;
            ranks |= 1 << (board[i] % 13);
        }
        int v;
        if (cls == 0 || (cls <= 3 && !mine)) v = 8 + hi;
        else if (cls == 1) v = 30 + first * 2 + (first >= boardTop ? 8 : 0);
        else if (cls == 2) v = 64 + first;
        else if (cls == 3) v = 74 + first / 2;
        else v = CLASS_VALUE[cls];
        if (n < 5 && v < 60) {
            for (int i = 0; i < 4; i++) if (suits[i] == 4 && (c1 / 13 == i || c2 / 13 == i)) v += 10;
            // Four ranks within five in a row (the ace also low) is a straight draw.
            for (int w = 0; w < 10; w++) {
                int in = 0;
                for (int r = 0; r < 5; r++) if ((ranks & (1 << (w + r - 1 < 0 ? 12 : w + r - 1))) != 0) in++;
                if (in == 4) {
                    v += 6;
                    break;
                }
            }
        }
        return v;
    }

    /** Chance (0..100) that seat s wins against the given number of opponents, by random deals. */
    private int equity(int s, int opponents) {
        int n = boardCount(street);
        int[] unseen = new int[52];
        int m = 0;
        for (int c = 0; c < 52; c++) {
            boolean known = c == hole[2 * s] || c == hole[2 * s + 1];
            for (int i = 0; i < n; i++) known |= c == board[i];
            if (!known) unseen[m++] = c;
        }
        int[] mine = {hole[2 * s], hole[2 * s + 1]};
        int[] b = new int[5];
        int need = 5 - n + 2 * opponents;
        int points = 0;
        for (int t = 0; t < TRIALS; t++) {
            for (int k = 0; k < need; k++) {
                int j = k + random.nextInt(m - k);
                int c = unseen[k];
                unseen[k] = unseen[j];
                unseen[j] = c;
            }
            for (int i = 0; i < 5; i++) b[i] = i < n ? board[i] : unseen[i - n];
            int own = evaluateHand(mine, b, 5);
            int best = 0;
            for (int o = 0; o < opponents; o++) {
                two[0] = unseen[5 - n + 2 * o];
                two[1] = unseen[6 - n + 2 * o];
                best = Math.max(best, evaluateHand(two, b, 5));
            }
            points += own > best ? 2 : own == best ? 1 : 0;
        }
        return points * 50 / TRIALS;
    }
}
