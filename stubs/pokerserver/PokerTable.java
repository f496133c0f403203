/*
 * Stand-in for the game server that lets the client's code run; it is not a rebuilt game server.
 * One table: seats, watchers, and a thread that deals hands from a shuffled deck, asks the client for its
 * actions, plays the other seats by a simple policy, and settles the pots with the client's own hand ranking
 * (TableController.evaluateHand through ClientRules). Message order and meanings are those
 * GameMessageHandler expects.
 * All methods run under PokerServer.LOCK.
 */
package pokerserver;

import java.util.Vector;

final class PokerTable implements Runnable {
    static final int FOLD = 0, CALL = 1, RAISE = 2;
    private static final String[] BOT_NAMES = { "Ada", "Ben", "Cleo", "Dan", "Eve", "Finn", "Gina", "Hugo", "Iris", "Jack",
            "Kira", "Leo", "Mia", "Ned", "Olga", "Pete" };
    private static final long HUMAN_WAIT = 60000L;
    private static final long DETACHED_KEEP = 120000L;

    final int id, gameType, low, high, seatCount, smallBlind, bigBlind, minBuyIn, maxBuyIn;
    final String name;
    final boolean real;
    private final Seat[] seats = new Seat[10];
    /** The seats dealt into the current hand; a seat that leaves stays here, so its chips stay in the pot. */
    private final Seat[] hand = new Seat[10];
    private final Vector watchers = new Vector();
    /**
     * 0x42 and 0x52 held back between a pot award and the next 0x3A: the client takes either of them there as
     * the end of a hand and pays the last pot again.
     */
    private final Vector deferred = new Vector();
    private final int[] deck = new int[52];
    private final int[] board = new int[5];
    private int deckPos, boardCount, dealer, phase, currentBet, minRaise, raises;
    private boolean handOn, cardsDealt, awarded;
    private String title = "";
    private int lobbyCount;

    static final class Seat {
        final int index;
        final String name;
        final boolean bot;
        final int[] hole = new int[2];
        ClientLink link;
        int stack, bet, total, pending, pendingAmount;
        boolean boughtIn, active, folded, allIn, acted, raised, waiting;
        long detachedAt;

        Seat(int index, String name, boolean bot, ClientLink link) {
            this.index = index; this.name = name; this.bot = bot; this.link = link;
        }
    }

    PokerTable(int id, String name, boolean real, int gameType, int low, int high, int seatCount) {
        this.id = id;
        this.name = name;
        this.real = real;
        this.gameType = gameType;
        this.low = low;
        this.high = high;
        this.seatCount = seatCount;
        // Fixed limit: low and high are the small and big bet, the blinds half a small bet and a small bet.
        smallBlind = gameType == 0 ? low / 2 : low;
        bigBlind = gameType == 0 ? low : high;
        minBuyIn = 10 * high;
        maxBuyIn = 50 * high;
        for (int n = seatCount == 10 ? 2 + PokerServer.random(3) : 1 + PokerServer.random(3); n > 0; n--) addBot();
        lobbyCount = taken();
    }

    public void run() {
        synchronized (PokerServer.LOCK) {
            try {
                while (true) {
                    if ((playerSeated() || !watchers.isEmpty()) && ready() >= 2) {
                        playHand();
                        afterHand();
                        continue;
                    }
                    if (playerSeated()) addBot(); // make sure a hand can start
                    else if (watchers.isEmpty() && PokerServer.random(2) == 0) churn();
                    expireDetached();
                    flushDeferred();
                    seatsChanged();
                    pause(watchers.isEmpty() ? 3000 + PokerServer.random(5000) : 1000);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    // ---- requests from the client connections ----

    /** 0xF4 or 0xF2: the snapshot; the client watches unless it cannot afford a seat (it shows a popup then). */
    void watch(ClientLink link) {
        if (link.table != null && link.table != this) link.table.leave(link);
        Seat own = seatOf(link.account.name);
        if (own != null) own.link = link; // a rejoin: the seat kept for this user is its own again
        link.send(snapshot(link.account.name, own));
        if (own == null && link.account.balance(real) < minBuyIn) return;
        if (!watchers.contains(link)) watchers.addElement(link);
        link.table = this;
        link.view = ClientLink.OPENING;
        if (own != null && own.boughtIn && !own.active && own.stack > 0) { // back after a lost connection
            own.active = true;
            broadcast(new ClientLink.Msg(0x38).b(own.index));
        }
    }

    int reserve(ClientLink link, int seat) {
        seats[seat] = new Seat(seat, link.account.name, false, link);
        seatsChanged();
        return seat;
    }

    void requestSeat(ClientLink link, int seat) {
        if (seatOf(link.account.name) != null || seat < 0 || seat > 9 || seats[seat] != null || taken() >= seatCount) {
            link.send(new ClientLink.Msg(0xF1).b(1).l(0).l(0).b(seat));
            return;
        }
        reserve(link, seat);
        link.send(new ClientLink.Msg(0xF1).b(0).l(minBuyIn).l(maxBuyIn).b(seat));
    }

    /** 0xE0: the amount is the seat's new stack (on 0xF0 the client sets its own stack to it). */
    void buyIn(ClientLink link, long amount) {
        Seat s = seatOfLink(link);
        int balance = link.account.balance(real);
        if (s == null || amount < minBuyIn || amount > maxBuyIn || amount < s.stack || amount - s.stack > balance || inHand(s)) {
            link.send(new ClientLink.Msg(0xCE).i(1));
            return;
        }
        link.account.addBalance(real, s.stack - (int) amount);
        s.stack = (int) amount;
        link.send(new ClientLink.Msg(0xF0));
        if (!s.boughtIn) broadcast(new ClientLink.Msg(0x4C).b(s.index).utf(s.name).i(s.stack));
        s.boughtIn = s.active = true;
        broadcast(new ClientLink.Msg(0x54).b(s.index).i(s.stack));
        broadcast(new ClientLink.Msg(0x38).b(s.index));
        PokerServer.log(s.name + " buys in for " + amount + " at table " + id);
    }

    void action(ClientLink link, int kind, int amount) {
        Seat s = seatOfLink(link);
        if (s != null && s.waiting && s.pending < 0) {
            s.pending = kind;
            s.pendingAmount = amount;
            PokerServer.LOCK.notifyAll();
        }
    }

    /** 0x05 / 0x06: 0x38 or 0x52 for the seat; sitting out folds a hand still held. */
    void sitInOut(ClientLink link, boolean sitIn) {
        Seat s = seatOfLink(link);
        if (s == null || !s.boughtIn) return;
        s.active = sitIn && s.stack > 0;
        if (s.active) {
            broadcast(new ClientLink.Msg(0x38).b(s.index));
            return;
        }
        if (inHand(s)) s.folded = true;
        seatNews(new ClientLink.Msg(0x52).b(s.index));
        PokerServer.LOCK.notifyAll();
    }

    /** 0x9C: the client shows its own line, so only the others get it. */
    void chat(ClientLink link, String text) {
        Seat s = seatOfLink(link);
        if (s == null || !s.boughtIn) return;
        PokerServer.log(s.name + " says at table " + id + ": " + text);
        byte[] frame = new ClientLink.Msg(0x4A).b(s.index).utf(text).frame();
        for (int i = 0; i < watchers.size(); i++) if (watchers.elementAt(i) != link) ((ClientLink) watchers.elementAt(i)).sendTable(frame);
    }

    /** 0xF1: fold a hand still held, cash the stack out, 0x42 with the seat (or -1 when only watching). */
    void leave(ClientLink link) {
        Seat s = seatOfLink(link);
        if (s == null) {
            link.sendTable(new ClientLink.Msg(0x42).b(-1).frame());
        } else {
            if (inHand(s)) {
                s.folded = true;
                broadcast(new ClientLink.Msg(0x47).b(s.index));
            }
            removeSeat(s);
            ClientLink.Msg m = new ClientLink.Msg(0x42).b(s.index);
            link.sendTable(m.frame()); // its own seat leaving pays no pot on the client
            watchers.removeElement(link);
            if (s.boughtIn) seatNews(m);
            PokerServer.LOCK.notifyAll();
        }
        unwatch(link);
    }

    /** The connection is gone, or closed its table view: the seat sits out and is kept a while for a rejoin. */
    void detach(ClientLink link) {
        Seat s = seatOfLink(link);
        if (s != null) {
            s.link = null;
            s.detachedAt = System.currentTimeMillis();
            if (!s.boughtIn) {
                seats[s.index] = null;
            } else if (s.active) {
                s.active = false;
                if (inHand(s)) s.folded = true;
                seatNews(new ClientLink.Msg(0x52).b(s.index));
            }
            PokerServer.LOCK.notifyAll();
        }
        unwatch(link);
    }

    private void unwatch(ClientLink link) {
        watchers.removeElement(link);
        if (link.table == this) link.forgetTable();
        seatsChanged();
    }

    // ---- the hand ----

    private void playHand() throws InterruptedException {
        int dealtIn = 0;
        for (int i = 0; i < 10; i++) {
            Seat s = seats[i];
            hand[i] = s != null && s.active && s.stack > 0 ? s : null;
            if (hand[i] != null) {
                s.folded = s.allIn = s.acted = s.raised = false;
                s.bet = s.total = 0;
                dealtIn++;
            }
        }
        dealer = nextInHand(dealer);
        title = PokerServer.nextHandId();
        phase = boardCount = currentBet = 0;
        cardsDealt = false;
        handOn = true;
        broadcast(new ClientLink.Msg(0x3A).utf(title));
        awarded = false;
        flushDeferred();
        broadcast(new ClientLink.Msg(0x39).b(dealer));
        sendStacks();
        pause(800);
        phase = 1;
        broadcast(new ClientLink.Msg(0x3B));
        int sb = dealtIn == 2 ? dealer : nextInHand(dealer);
        int bb = nextInHand(sb);
        post(hand[sb], smallBlind);
        pause(500);
        post(hand[bb], bigBlind);
        pause(500);
        for (int i = 0; i < 52; i++) deck[i] = i;
        for (int i = 51; i > 0; i--) {
            int j = PokerServer.random(i + 1);
            int c = deck[i];
            deck[i] = deck[j];
            deck[j] = c;
        }
        deckPos = 0;
        int mask = 0;
        for (int n = 1; n <= 20; n++) {
            Seat s = hand[(dealer + n) % 10];
            if (s != null) {
                s.hole[n > 10 ? 1 : 0] = deck[deckPos++];
                mask |= 1 << s.index;
            }
        }
        cardsDealt = true;
        for (int i = 0; i < watchers.size(); i++) {
            ClientLink w = (ClientLink) watchers.elementAt(i);
            Seat own = seatOfLink(w);
            ClientLink.Msg m = new ClientLink.Msg(0x53).s(mask);
            if (own != null && hand[own.index] == own) m.b(own.hole[0]).b(own.hole[1]); // the receiver's cards only
            w.sendTable(m.frame());
        }
        pause(1500);
        phase = 2;
        broadcast(new ClientLink.Msg(0x3B));
        currentBet = minRaise = bigBlind;
        raises = 1;
        bettingRound(bb + 1);
        broadcast(new ClientLink.Msg(0x41).i(0));
        while (alive() > 1 && phase < 5) {
            pause(1000);
            phase++;
            broadcast(new ClientLink.Msg(0x3B));
            int n = phase == 3 ? 3 : 1;
            ClientLink.Msg m = new ClientLink.Msg(0x3E).b(n);
            for (int k = 0; k < n; k++, boardCount++) {
                board[boardCount] = deck[deckPos++];
                m.b(board[boardCount]).b(-1);
            }
            broadcast(m);
            for (int i = 0; i < 10; i++) {
                if (hand[i] != null) {
                    hand[i].bet = 0;
                    hand[i].acted = hand[i].raised = false;
                }
            }
            currentBet = raises = 0;
            minRaise = gameType == 0 && phase > 3 ? high : bigBlind;
            pause(1000);
            bettingRound(dealer + 1);
            broadcast(new ClientLink.Msg(0x41).i(0));
        }
        settle();
    }

    private void post(Seat s, int blind) {
        int amount = Math.min(blind, s.stack);
        put(s, amount);
        broadcast(new ClientLink.Msg(0x3C).i(amount).b(s.index));
        if (s.allIn) broadcast(new ClientLink.Msg(0x44).b(s.index).b(1));
    }

    private void put(Seat s, int amount) {
        s.stack -= amount;
        s.bet += amount;
        s.total += amount;
        s.allIn = s.stack == 0;
    }

    /** Clockwise from start while someone still has to act: owes chips, or has not acted with others able to. */
    private void bettingRound(int start) throws InterruptedException {
        for (int pos = start; alive() > 1;) {
            Seat s = null;
            for (int k = 0; k < 10 && s == null; k++) {
                Seat h = hand[(pos + k) % 10];
                if (h != null && !h.folded && !h.allIn && (h.bet < currentBet || !h.acted && canAct() > 1)) s = h;
            }
            if (s == null) return;
            takeTurn(s);
            pos = s.index + 1;
        }
    }

    /** 0x40 to the client (toCall, then minBet..maxBet: chips to put in for a bet or raise), or the bot policy. */
    private void takeTurn(Seat s) throws InterruptedException {
        int toCall = Math.min(currentBet - s.bet, s.stack);
        int minBet = gameType == 0 ? (raises >= 4 ? toCall : toCall + (phase <= 3 ? low : high)) : toCall + minRaise;
        int maxBet = gameType == 0 ? minBet : gameType == 1 ? s.stack : toCall + pot() + toCall;
        minBet = Math.min(minBet, s.stack);
        maxBet = Math.min(Math.max(minBet, maxBet), s.stack);
        int kind;
        int amount = minBet;
        if (s.bot) {
            pause(800 + PokerServer.random(900));
            kind = botChoice(s, toCall, minBet);
        } else {
            s.pending = -1;
            s.waiting = true;
            if (s.link != null) s.link.sendTable(new ClientLink.Msg(0x40).i(toCall).i(minBet).i(maxBet).frame());
            long end = System.currentTimeMillis() + HUMAN_WAIT;
            long left;
            while (s.pending < 0 && !s.folded && s.link != null && (left = end - System.currentTimeMillis()) > 0) {
                PokerServer.LOCK.wait(left);
            }
            s.waiting = false;
            if (s.folded) return; // left or sat out meanwhile
            kind = s.pending >= 0 ? s.pending : toCall == 0 ? CALL : FOLD;
            amount = s.pendingAmount;
        }
        if (kind == FOLD && toCall == 0) kind = CALL; // nothing owed: a fold is taken as a check
        amount = Math.max(minBet, Math.min(maxBet, amount));
        if (kind == RAISE && amount <= toCall) kind = CALL;
        s.acted = true;
        if (kind == FOLD) {
            s.folded = true;
            broadcast(new ClientLink.Msg(0x47).b(s.index));
        } else if (kind == CALL && toCall == 0) {
            broadcast(new ClientLink.Msg(0x46).b(s.index));
        } else if (kind == CALL) {
            put(s, toCall);
            broadcast(new ClientLink.Msg(0x44).b(s.index).b(0));
        } else {
            int raiseBy = s.bet + amount - currentBet;
            put(s, amount);
            broadcast(new ClientLink.Msg(0x3C).i(amount).b(s.index));
            if (raiseBy >= minRaise) { // a full raise opens the betting again
                minRaise = gameType == 0 ? minRaise : raiseBy;
                for (int i = 0; i < 10; i++) if (hand[i] != null && hand[i] != s) hand[i].acted = false;
            }
            currentBet = s.bet;
            raises++;
            s.raised = true;
        }
        if (kind != FOLD && s.allIn) broadcast(new ClientLink.Msg(0x44).b(s.index).b(1));
        pause(300);
    }

    /** Nothing owed: check, or bet the minimum now and then. Owed: call cheap or with a pair, else mostly fold. */
    private int botChoice(Seat s, int toCall, int minBet) {
        int strength = boardCount == 0 ? (s.hole[0] % 13 == s.hole[1] % 13 ? 1 : 0)
                : ClientRules.evaluateHand(s.hole, board, boardCount) >> 20;
        boolean canRaise = !s.raised && minBet > toCall;
        int r = PokerServer.random(100);
        if (toCall == 0) return canRaise && (r < 20 || strength >= 2 && r < 50) ? RAISE : CALL;
        if (canRaise && strength >= 2 && r < 30) return RAISE;
        return toCall * 4 <= s.stack || strength >= 1 || r < 10 ? CALL : FOLD;
    }

    /** Showdown (0x3E with the hole cards) if needed, then 0x43: main and side pots, summing to the whole pot. */
    private void settle() throws InterruptedException {
        int[] won = new int[10];
        int[] label = new int[10];
        int[] score = new int[10];
        int pot = pot();
        if (alive() == 1) {
            for (int i = 0; i < 10; i++) {
                label[i] = -1; // won without a showdown
                if (hand[i] != null && !hand[i].folded) won[i] = pot;
            }
        } else {
            ClientLink.Msg m = new ClientLink.Msg(0x3E).b(2 * alive());
            for (int i = 0; i < 10; i++) {
                if (hand[i] != null && !hand[i].folded) {
                    m.b(hand[i].hole[0]).b(i).b(hand[i].hole[1]).b(i);
                    score[i] = ClientRules.evaluateHand(hand[i].hole, board, 5);
                    label[i] = score[i] >> 20;
                }
            }
            broadcast(m);
            pause(1500);
            // One pot per all-in level of the seats still in; the last also takes what folded seats put in above it.
            for (int prev = 0, level = 0; level != Integer.MAX_VALUE; prev = level) {
                level = Integer.MAX_VALUE;
                int top = 0;
                for (int i = 0; i < 10; i++) {
                    if (hand[i] != null && !hand[i].folded) {
                        if (hand[i].total > prev) level = Math.min(level, hand[i].total);
                        top = Math.max(top, hand[i].total);
                    }
                }
                int portion = 0;
                int best = -1;
                int winners = 0;
                for (int i = 0; i < 10; i++) {
                    if (hand[i] != null) portion += Math.max(0, Math.min(hand[i].total, level == top ? Integer.MAX_VALUE : level) - prev);
                    if (eligible(i, level)) best = Math.max(best, score[i]);
                }
                for (int i = 0; i < 10; i++) winners += eligible(i, level) && score[i] == best ? 1 : 0;
                for (int n = 1, first = 1; n <= 10; n++) {
                    int i = (dealer + n) % 10;
                    if (eligible(i, level) && score[i] == best) {
                        won[i] += portion / winners + first * (portion % winners); // odd chip: first after the dealer
                        first = 0;
                    }
                }
            }
        }
        int n = 0;
        for (int i = 0; i < 10; i++) n += won[i] > 0 ? 1 : 0;
        ClientLink.Msg m = new ClientLink.Msg(0x43).b(n);
        for (int k = 1; k <= 10; k++) {
            int i = (dealer + k) % 10;
            if (won[i] > 0) {
                m.i(won[i]).b(i).b(label[i]);
                hand[i].stack += won[i];
                PokerServer.log("table " + id + " hand " + title + ": " + hand[i].name + " wins " + won[i]);
            }
        }
        broadcast(m);
        handOn = false;
        awarded = true;
    }

    private boolean eligible(int i, int level) {
        return hand[i] != null && !hand[i].folded && hand[i].total >= level && level != Integer.MAX_VALUE;
    }

    /** After the pot animation: busted bots leave, busted players sit out (their client opens the buy-in). */
    private void afterHand() throws InterruptedException {
        pause(5000);
        phase = boardCount = 0;
        title = "";
        for (int i = 0; i < 10; i++) {
            hand[i] = null;
            Seat s = seats[i];
            if (s != null && s.boughtIn && s.stack == 0 && (s.bot || s.active)) {
                if (s.bot) seats[i] = null;
                s.active = false;
                deferred.addElement(new ClientLink.Msg(s.bot ? 0x42 : 0x52).b(i).frame());
            }
        }
        expireDetached();
        if (PokerServer.random(8) == 0) churn();
        seatsChanged();
    }

    // ---- other seats ----

    /** Now and then a bot leaves or a new one sits down, so that the lobby has updates to show. */
    private void churn() {
        int bots = 0;
        for (int i = 0; i < 10; i++) bots += seats[i] != null && seats[i].bot ? 1 : 0;
        if (bots < 3 || PokerServer.random(2) == 0) {
            if (bots < (seatCount == 10 ? 6 : 4)) addBot();
            return;
        }
        for (int n = PokerServer.random(10), k = 0; k < 10; k++) {
            Seat s = seats[(n + k) % 10];
            if (s != null && s.bot) {
                seats[s.index] = null;
                deferred.addElement(new ClientLink.Msg(0x42).b(s.index).frame());
                return;
            }
        }
    }

    private void addBot() {
        int i = freeSeat();
        String botName = null;
        for (int n = PokerServer.random(BOT_NAMES.length), k = 0; k < BOT_NAMES.length && botName == null && i >= 0; k++) {
            String candidate = BOT_NAMES[(n + k) % BOT_NAMES.length];
            boolean used = PokerServer.accounts.containsKey(candidate);
            for (int j = 0; j < 10; j++) used |= seats[j] != null && seats[j].name.equals(candidate);
            botName = used ? null : candidate;
        }
        if (botName == null) return;
        Seat s = seats[i] = new Seat(i, botName, true, null);
        s.stack = minBuyIn + PokerServer.random((maxBuyIn - minBuyIn) / bigBlind + 1) * bigBlind;
        s.boughtIn = s.active = true;
        broadcast(new ClientLink.Msg(0x4C).b(i).utf(botName).i(s.stack));
        broadcast(new ClientLink.Msg(0x54).b(i).i(s.stack));
        broadcast(new ClientLink.Msg(0x38).b(i));
    }

    /** A player who lost the connection and did not come back within two minutes is cashed out. */
    private void expireDetached() {
        for (int i = 0; i < 10; i++) {
            Seat s = seats[i];
            if (s != null && !s.bot && s.link == null && System.currentTimeMillis() - s.detachedAt > DETACHED_KEEP && !inHand(s)) {
                removeSeat(s);
                deferred.addElement(new ClientLink.Msg(0x42).b(i).frame());
            }
        }
    }

    private void removeSeat(Seat s) {
        seats[s.index] = null;
        ((PokerServer.Account) PokerServer.accounts.get(s.name)).addBalance(real, s.stack);
        s.stack = 0;
    }

    // ---- helpers ----

    /** 0x66 sub 0: the table as this user sees it, with the user's own hole cards only. */
    private ClientLink.Msg snapshot(String user, Seat own) {
        int earned = 0;
        for (int i = 0; i < 10 && handOn; i++) if (hand[i] != null) earned += hand[i].total - (seats[i] == hand[i] ? hand[i].bet : 0);
        ClientLink.Msg m = new ClientLink.Msg(0x66).b(0).utf(user).utf(handOn ? title : "").i(bigBlind).i(minBuyIn)
                .i(maxBuyIn).i(100).b(dealer).b(handOn ? phase : 0).i(earned).utf(name);
        int relations = handOn ? boardCount : 0;
        for (int i = 0; i < 10; i++) {
            Seat s = seats[i];
            if (s == null || !s.boughtIn) m.b(0);
            else m.b(s.active ? 1 : 2).utf(s.name).i(s.stack).i(inHand(s) ? s.bet : 0);
            relations += s != null && s.boughtIn && cardsDealt && inHand(s) ? 2 : 0;
        }
        m.b(relations);
        for (int i = 0; i < 10; i++) {
            Seat s = seats[i];
            if (s != null && s.boughtIn && cardsDealt && inHand(s)) m.b(s == own ? s.hole[0] : -1).b(i).b(s == own ? s.hole[1] : -1).b(i);
        }
        for (int k = 0; k < boardCount && handOn; k++) m.b(board[k]).b(-1);
        return m;
    }

    /** A lobby row of 0xF7, its three statistics 0. */
    void writeLobbyEntry(ClientLink.Msg m) {
        m.i(id).b(gameType).b(real ? 1 : 0).utf(name).i(low).i(high).b(taken()).b(seatCount).i(0).i(0).l(0);
    }

    boolean matches(boolean realMoney, int players, int stakeLow, int stakeHigh, int type) {
        return real == realMoney && seatCount == players && low == stakeLow && high == stakeHigh && gameType == type;
    }

    int taken() {
        int n = 0;
        for (int i = 0; i < 10; i++) n += seats[i] != null ? 1 : 0;
        return n;
    }

    /** A random free seat while fewer than seatCount are taken, else -1. */
    int freeSeat() {
        if (taken() >= seatCount) return -1;
        int n = PokerServer.random(10);
        while (seats[n] != null) n = (n + 1) % 10;
        return n;
    }

    Seat seatOf(String user) {
        for (int i = 0; i < 10; i++) if (seats[i] != null && !seats[i].bot && seats[i].name.equals(user)) return seats[i];
        return null;
    }

    private Seat seatOfLink(ClientLink link) {
        for (int i = 0; i < 10; i++) if (seats[i] != null && seats[i].link == link) return seats[i];
        return null;
    }

    private boolean inHand(Seat s) {
        return handOn && hand[s.index] == s && !s.folded;
    }

    /** A connected player sits in. Hands run while one does or someone watches. */
    private boolean playerSeated() {
        for (int i = 0; i < 10; i++) if (seats[i] != null && !seats[i].bot && seats[i].active && seats[i].link != null) return true;
        return false;
    }

    private int ready() {
        int n = 0;
        for (int i = 0; i < 10; i++) n += seats[i] != null && seats[i].active && seats[i].stack > 0 ? 1 : 0;
        return n;
    }

    private int alive() {
        int n = 0;
        for (int i = 0; i < 10; i++) n += hand[i] != null && !hand[i].folded ? 1 : 0;
        return n;
    }

    private int canAct() {
        int n = 0;
        for (int i = 0; i < 10; i++) n += hand[i] != null && !hand[i].folded && !hand[i].allIn ? 1 : 0;
        return n;
    }

    private int pot() {
        int n = 0;
        for (int i = 0; i < 10; i++) n += hand[i] != null ? hand[i].total : 0;
        return n;
    }

    private int nextInHand(int from) {
        for (int k = 1; k <= 10; k++) if (hand[(from + k) % 10] != null) return (from + k) % 10;
        return from;
    }

    private void broadcast(ClientLink.Msg m) {
        broadcast(m.frame());
    }

    private void broadcast(byte[] frame) {
        for (int i = 0; i < watchers.size(); i++) ((ClientLink) watchers.elementAt(i)).sendTable(frame);
    }

    /** 0x42 or 0x52 for a seat, held back while the client would take it as the end of the hand just paid. */
    private void seatNews(ClientLink.Msg m) {
        if (awarded) deferred.addElement(m.frame());
        else broadcast(m);
    }

    private void flushDeferred() {
        for (int i = 0; i < deferred.size(); i++) broadcast((byte[]) deferred.elementAt(i));
        if (awarded && !deferred.isEmpty()) sendStacks(); // no new hand came first: the client paid the last pot again
        deferred.removeAllElements();
    }

    private void sendStacks() {
        for (int i = 0; i < 10; i++) if (seats[i] != null && seats[i].boughtIn) broadcast(new ClientLink.Msg(0x54).b(i).i(seats[i].stack));
    }

    private void seatsChanged() {
        if (taken() != lobbyCount) {
            lobbyCount = taken();
            PokerServer.lobbyChanged(this);
        }
    }

    private void pause(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) PokerServer.LOCK.wait(left);
    }
}
