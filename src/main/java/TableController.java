// Logic presenter for the playing-canvas: handles table events and the action panel
public abstract class TableController extends ContainerItem implements GameCallback {
    // Incoming table event ring buffer; enqueue/dequeue are synchronized.
    private TableEvent[] eventQueue;
    /**
     * Number of events currently stored between queueHead and queueTail. dequeue returns null when
     * it is zero, and paint and processAllEvents both stop draining at that point.
     */
    private int queueSize;
    private int queueHead;
    private int queueTail;

    /**
     * Allocates POOL_SIZE (100) slots and puts head, tail and size back to zero. The constructor
     * calls it once, after TableEvent.init().
     */
    private void initQueue() {
        eventQueue = new TableEvent[POOL_SIZE];
        queueHead = queueTail = queueSize = 0;
    }

    /**
     * Stores the event at the tail and advances the tail modulo the array length, so tail 99 wraps
     * to 0. Because enqueue, dequeue and hasPendingEvents share the object lock, calls from
     * different threads see consistent head, tail and size values.
     */
    public final synchronized void enqueue(TableEvent evt) {
        eventQueue[queueTail] = evt;
        queueTail = (queueTail + 1) % eventQueue.length;
        queueSize++;
    }

    /**
     * Returns null on an empty queue instead of throwing. Otherwise it takes the oldest event,
     * clears its slot so the array no longer refers to it, and advances the head with the same
     * modulo wrap as enqueue.
     */
    public final synchronized TableEvent dequeue() {
        if (queueSize == 0) return null;
        TableEvent evt = eventQueue[queueHead];
        eventQueue[queueHead] = null;
        queueHead = (queueHead + 1) % eventQueue.length;
        queueSize--;
        return evt;
    }

    public final synchronized boolean hasPendingEvents() {
        return queueSize > 0;
    }

    /**
     * TableEvent.init() runs before the queue exists. The view and the action panel both receive
     * this controller, so their callbacks reach the same queue and fields. phase starts at 0,
     * which paint treats as a normal running table.
     */
    public TableController() {
        super(DisplayManager.getInstance().getGraphics());
        TableEvent.init();
        initQueue();
        listener = this;
        phase = 0;
        view = new TableScreen(this, DisplayManager.getInstance().getGraphics());
        actionPanel = new StatusBarScreen(this, DisplayManager.getInstance().getGraphics());
        inMenu = false;
    }

    /**
     * Rebuilds the in-game menu for each hand. The numeric ids given here (5, 1, 8, 9, 7, 10 and
     * the toggles 30 to 38) are the same ids that startHand and handleEvent pass to setEnabled and
     * that onPressed switches on. Changing an id here means changing it in those places too.
     */
    private void setupButtons() {
        buttons = new MenuBuilder();
        // Reads table.status, so table must already be assigned. startHand sets table before
        // calling this method.
        buttons.addItem(table.status, -1, 3);
        buttons.addItem(TextTables.sharedTexts[78], 5, 0);
        buttons.addItem(TextTables.sharedTexts[92], 1, 2);
        buttons.addItem(TextTables.tableTexts[98], 8, 0);
        buttons.addItem(TextTables.sharedTexts[93], 9, 0);
        buttons.addItem(TextTables.sharedTexts[77], 7, 0);
        buttons.addItem(TextTables.tableTexts[43], 10, 0);
        buttons.add(1, TextTables.sharedTexts[76], 32, 1);
        buttons.add(1, TextTables.tableTexts[45], 31, 1);
        buttons.add(1, TextTables.sharedTexts[85], 33, 1);
        buttons.add(1, TextTables.sharedTexts[73], 35, 1);
        buttons.add(1, TextTables.sharedTexts[82], 36, 1);
        buttons.add(1, TextTables.sharedTexts[89], 30, 1);
        buttons.add(1, TextTables.sharedTexts[95], 38, 1);
        // Stored option flags are applied to the toggles first. Item 33 is then forced on, which
        // matches allowSelect being set true below and the way onPressed copies item 33 into
        // allowSelect.
        PokerScreen.getInstance().applyOptionFlags(buttons);
        buttons.setFlag(33, true);
        actionPanel.allowSelect = true;
    }

    /**
     * Binds a new table snapshot and prepares the controller for a hand. It rebuilds the menu,
     * enables items differently for human and non-human play, hands the table to the panel and
     * view, records the starting stack and starts a fresh sound player whose on/off state comes
     * from option 0.
     */
    public final void startHand(GameEvent tbl, boolean setupAnimation) {
        table = tbl;
        setupButtons();
        waiting = false;
        if (isPlayerHuman()) {
            buttons.setEnabled(38, false);
            buttons.setEnabled(37, false);
            buttons.setEnabled(36, false);
            // The sit-out item (id 9) is offered only while the local seat is active. Case 4
            // enables it again when the seat becomes active.
            buttons.setEnabled(9, table.isActive(table.mySeat));
            buttons.setEnabled(8, false);
            PokerScreen.getInstance().setHandHistoryNote((String) null);
            buttons.setEnabled(5, false);
        } else {
            buttons.setEnabled(5, false);
            buttons.setEnabled(30, false);
            buttons.setEnabled(7, false);
            buttons.setEnabled(9, false);
            buttons.setEnabled(8, false);
            buttons.setEnabled(32, false);
        }
        actionPanel.setTable(tbl);
        view.transitionPending = setupAnimation;
        view.handleEvent(tbl);
        // Snapshot of the local stack. Case 14 compares it with stack plus winnings plus baseline
        // to decide whether the win cue plays.
        startStack = tbl.getStack(tbl.mySeat);
        midiPlayer = new SoundPlayer(soundFiles, soundMimeTypes, 100);
        midiPlayer.start();
        // Sound follows option flag 0, the same flag that menu item 31 writes.
        midiPlayer.enabled = PokerScreen.optionFlags[0];
    }

    /**
     * Drains every queued event at once without waiting for the view, unlike paint, which handles
     * one per frame. Each event is recycled after handling. The final finishAnimations calls let
     * the view and panel jump to their end state after the burst.
     */
    public final void processAllEvents() {
        TableEvent evt;
        while ((evt = dequeue()) != null) {
            handleEvent(evt);
            TableEvent.recycle(evt);
        }
        view.finishAnimations();
        actionPanel.finishAnimations();
    }

    public void paint() {
        // Ends the hand in three cases: phase is 3 (set by case 6 while phase was 2), phase is 2
        // and more than GAMEOVER_DISPLAY_TIME has passed, or phase is 2 and the local seat is gone
        // (mySeat < 0). For example, with phase 2 set at time T, the first paint after T+3000 ms
        // calls finishHand.
        if (phase == 3 || ((phase == 2) && (System.currentTimeMillis() - phaseStartTime) > GAMEOVER_DISPLAY_TIME) || ((phase == 2) && (table.mySeat < 0))) finishHand();
        TableEvent evt;
        // At most one event per frame, and only once the view reports it is not busy. This lets
        // each animation play out before the next table change is applied.
        if (!view.isBusy()) {
            if ((evt = dequeue()) != null) {
                handleEvent(evt);
                TableEvent.recycle(evt);
                view.refreshLayout();
            }
        }
        // The order matters: the view is reset and the panel ticked before either draws, and the
        // menu is drawn last so it appears over both.
        view.reset();
        actionPanel.tick();
        view.paint();
        actionPanel.refresh();
        if (inMenu) {
            buttons.paint(0, 113, DisplayManager.getInstance().getGraphics());
        }
    }

    /**
     * Drops the view, panel and menu references. The sound player is shut down only if startHand
     * has created one.
     */
    public final void release() {
        view = null;
        actionPanel = null;
        buttons = null;
        if (midiPlayer != null) midiPlayer.shutdown();
        midiPlayer = null;
    }

    /**
     * Echoes a message sent by the local player into the chat view, prefixed with its own seat
     * name and ": ", so a name P1 and text "hi" produce "P1: hi". It also increments the global
     * sent-chat counter.
     */
    public final void postMessage(StringBuffer text) {
        PokerScreen.chatMessagesSent++;
        StringBuffer header = new StringBuffer(table.getPlayerName(table.mySeat).toString());
        header.append(':');
        header.append(' ');
        header.append(text);
        view.addChatLine(header);
    }

    /**
     * The seconds value is handed straight to actionPanel.setState.
     */
    public final void setTimer(int seconds) {
        actionPanel.setState(seconds);
    }

    /**
     * The balance becomes table.money plus the local stack, for example 500 + 200 = 700. It is
     * written to the real-money or play-money balance depending on the current mode. finishHand
     * calls this only on the path that returns to the lobby.
     */
    private void updateStack() {
        int total = table.money + table.getStack(table.mySeat);
        if (PokerScreen.getInstance().realMoneyMode) PokerScreen.getInstance().realBalance = total;
        else PokerScreen.getInstance().playBalance = total;
    }

    /**
     * Writes a closing hand-history note only when the human player's history was started this
     * hand (announce) and no pot award has yet completed the hand (allIn). gameOver, set by
     * requestClose, then chooses between ending the session to the main menu and storing the
     * balance before returning to the lobby.
     */
    private void finishHand() {
        if (isPlayerHuman() && announce && !allIn) {
            PokerScreen.getInstance().setHandHistoryNote(TextTables.tableTexts[34].toString());
            PokerScreen.getInstance().saveHandHistory(false);
        }
        if (gameOver) {
            onHandEnd();
            PokerScreen.getInstance().showMainMenu();
        } else {
            updateStack();
            PokerScreen.getInstance().returnToLobby();
        }
    }

    /**
     * Raising is offered only while lastAction is still -1 and the local seat is active. Case 6
     * resets lastAction to -1 for each hand, and a local fold in case 17 sets it to the phase.
     */
    private boolean canRaise() {
        return (lastAction == -1) && table.isActive(table.mySeat);
    }

    /**
     * Applies one table event to the model, view, panel and sound, dispatching on evt.id. msgBuf
     * is cleared first and each case appends its own text. Case 14 then shows that text on the
     * panel; ids not listed fall to the default and do nothing.
     */
    private void handleEvent(TableEvent evt) {
        msgBuf.setLength(0);
        switch (evt.id) {
            case 1: {
                // The game is resumed for both the seated and the not-seated outcome.
                PokerScreen.getInstance().resumeGame();
                // With type 0, a human takes the seat carried in the event and any other player
                // takes the seat under table.cursor. Any other type either reports a full table
                // (state 17) or moves the cursor to the next free slot and returns to seat
                // choosing (state 2).
                if (evt.type == 0) {
                    if (isPlayerHuman()) table.takeSeat(evt.byteValue);
                    else table.takeSeat(table.cursor);
                    if (isPlayerHuman()) actionPanel.setState(3);
                    view.transitionType = 0;
                    view.setPhase(0);
                    PokerScreen.getInstance().clearLobby();
                } else if (table.isFull()) {
                    actionPanel.setState(17);
                } else {
                    table.nextSlot();
                    actionPanel.setState(2);
                    view.transitionType = 1;
                }
                break;
            }
            case 2:
                // Type 0 carries the local stack amount. Any other type only switches the panel to
                // state 3.
                if (evt.type == 0) table.setMyStack(evt.intValue);
                else actionPanel.setState(3);
                break;
            case 4: {
                byte seat = evt.byteValue;
                // The local seat becoming active uses the self text, enables item 5 according to
                // option 2, enables sit-out (9) and disables sit-in (8). It also moves the panel
                // to state 15 and closes any open screen panel. Either way the seat is marked
                // active.
                if (seat == table.mySeat) {
                    msgBuf.append(BitmapFont.format(TextTables.tableTexts[75], new StringBuffer[]{TextTables.sharedTexts[119]}));
                    if (isPlayerHuman()) {
                        buttons.setEnabled(5, PokerScreen.optionFlags[2]);
                        buttons.setEnabled(9, true);
                        buttons.setEnabled(8, false);
                    }
                    actionPanel.setState(15);
                    if (DisplayManager.getInstance().screen.panel != null)
                        DisplayManager.getInstance().screen.setPanel(null);
                } else {
                    msgBuf.append(BitmapFont.format(TextTables.tableTexts[78], new StringBuffer[]{table.getPlayerName(seat)}));
                }
                table.setActive(seat, true);
                break;
            }
            case 5:
                table.dealer = evt.byteValue;
                break;
            case 6: {
                // When phase is 2 (local seat left, waiting to close), the new hand moves it to 3,
                // so the next paint finishes the hand immediately.
                if (phase == 2) phase = 3;
                actionPanel.newHand();
                // All per-hand flags and totals are reset here, and startStack is taken again.
                // Case 14 and finishHand depend on these starting clean for each hand.
                heroActed = showdown = false;
                lastAction = -1;
                dealt = false;
                startStack = table.getStack(table.mySeat);
                betTotal = 0;
                announce = allIn = false;
                splitPot = false;
                table.newHand(evt.text);
                msgBuf.setLength(0);
                // msgBuf is used only as scratch for the banner. It is emptied afterwards so no
                // banner text is left for later use.
                msgBuf.append(evt.text);
                view.showBanner(msgBuf, PokerScreen.microFont, true);
                msgBuf.setLength(0);
                break;
            }
            case 7: {
                table.nextRound();
                // After the round advances, the raise state (14) is offered once table.phase is
                // past 2 and raising is allowed. If raising is no longer allowed, a panel still
                // showing 14 drops back to 0.
                if (table.phase > 2 && canRaise()) {
                    actionPanel.setHighlight(true);
                    actionPanel.setState(14);
                } else if (!canRaise() && actionPanel.state == 14) {
                    actionPanel.setState(0);
                }
                break;
            }
            case 8: {
                byte player = evt.byteValue;
                int position = evt.intValue;
                actionPanel.repaint();
                view.highlightSeat(player);
                actionPanel.setHighlight(false);
                StringBuffer action = null;
                // Before table phase 2, the message depends on whether any bet stands (getMaxBet
                // is read before this bet is applied). The local seat is highlighted on the panel
                // only when a bet was already standing.
                if (table.phase < 2) {
                    if (table.getMaxBet() == 0) {
                        if (player == table.mySeat)
                            msgBuf.append(BitmapFont.format(TextTables.tableTexts[70], new StringBuffer[]{TextTables.sharedTexts[119]}));
                        else
                            msgBuf.append(BitmapFont.format(TextTables.tableTexts[72], new StringBuffer[]{table.getPlayerName(player)}));
                    } else {
                        if (player == table.mySeat) {
                            msgBuf.append(BitmapFont.format(TextTables.tableTexts[69], new StringBuffer[]{TextTables.sharedTexts[119]}));
                            actionPanel.setHighlight(true);
                        } else
                            msgBuf.append(BitmapFont.format(TextTables.tableTexts[71], new StringBuffer[]{table.getPlayerName(player)}));
                    }
                    if (canRaise()) actionPanel.setState(14);
                    table.setBetAmount(player, position);
                    // The first such bet in a hand starts the human player's hand history.
                    // announce then stays true until case 6, so the history is saved once per
                    // hand.
                    if (isPlayerHuman() && table.isActive(table.mySeat) && !announce)
                        announce = PokerScreen.getInstance().saveHandHistory(true);
                    // A bet that leaves the stack at zero marks the seat state 2. For the local
                    // seat it also idles the panel.
                    if (table.getStack(player) == 0) {
                        if (player == table.mySeat) actionPanel.setState(0);
                        view.setSeatState(player, 2);
                    }
                } else {
                    // From phase 2 on, getMaxBet is again read before this bet is recorded. No
                    // standing bet selects the first pair of texts and seat state 5, otherwise the
                    // second pair and state 3. Another seat's bet offers the raise state when
                    // raising is allowed.
                    if (table.getMaxBet() == 0) {
                        if (player == table.mySeat) action = TextTables.tableTexts[50];
                        else {
                            action = TextTables.tableTexts[51];
                            if (canRaise()) {
                                actionPanel.setHighlight(false);
                                actionPanel.setState(14);
                            }
                        }
                        view.setSeatState(player, 5);
                    } else {
                        if (player == table.mySeat) action = TextTables.tableTexts[73];
                        else {
                            action = TextTables.tableTexts[74];
                            if (canRaise()) {
                                actionPanel.setHighlight(false);
                                actionPanel.setState(14);
                            }
                        }
                        view.setSeatState(player, 3);
                    }
                    table.setBetAmount(player, position);
                    playCue(5);
                    // If the bet empties the stack, the text is replaced by the same texts case 15
                    // uses for a seat with chips in, and the seat gets state 2.
                    if (table.getStack(player) == 0) {
                        if (player == table.mySeat) action = TextTables.tableTexts[62];
                        else action = TextTables.tableTexts[64];
                        view.setSeatState(player, 2);
                    }
                    StringBuffer[] args;
                    // The local seat is named with the shared self text, any other seat by its
                    // player name. The formatted chip amount is passed as the second argument.
                    if (player == table.mySeat)
                        args = new StringBuffer[]{TextTables.sharedTexts[119], PokerScreen.formatChips(position)};
                    else
                        args = new StringBuffer[]{table.getPlayerName(player), PokerScreen.formatChips(position)};
                    msgBuf.append(BitmapFont.format(action, args));
                }
                break;
            }
            case 9: {
                playCue(6);
                // Places a card into a slot. byteValue -1 selects the branch that checks the
                // shared bonus slots.
                table.linkSlot(evt.card, evt.byteValue);
                actionPanel.repaint();
                if (evt.byteValue == -1) {
                    int j;
                    // Counts leading bonus slots that hold a card, stopping at the first negative
                    // one. Slots [12, 30, 7, -1, -1] give j = 3.
                    for (j = 0; j < 5 && table.getBonusSlot(j) >= 0; j++) ;
                    // Evaluation runs only with at least three leading bonus slots filled and the
                    // local seat's link flag 0 set. The count j tells evaluateHand how many of
                    // those slots are real.
                    if (j >= 3 && table.isLinkFlagged(table.mySeat, 0))
                        evaluateHand(table.activeLinks, table.bonusSlots, j);
                }
                break;
            }
            case 10:
                msgBuf.append(evt.message);
                break;
            case 11:
                // With the panel toggled, action 4 is sent without asking. The panel is told
                // whether the local seat still owed chips, meaning the maximum bet exceeded its
                // own bet. Otherwise the alert cue plays and the three event values are shown as
                // bet options.
                if (actionPanel.toggled) {
                    sendAction(4);
                    actionPanel.onPreActionSent(table.getMaxBet() > table.getBet(table.mySeat));
                } else {
                    playCue(0);
                    actionPanel.showBetOptions(evt.firstInt, evt.secondInt, evt.thirdInt);
                }
                break;
            case 12:
                view.collectBets();
                break;
            case 13: {
                byte player;
                if ((player = evt.byteValue) != table.mySeat) {
                    msgBuf.append(table.getPlayerName(player));
                    msgBuf.append(' ');
                    msgBuf.append(TextTables.tableTexts[68]);
                    table.removeSeat(player);
                    // When another seat leaves while the panel is in state 11, that seat is
                    // offered through the cursor (state 2), provided the table is not full and
                    // table.money exceeds minBuyIn. If the removal ends the hand, the pot is paid
                    // out and cards are shown at once.
                    if (actionPanel.state == 11 && table.minBuyIn < table.money && !table.isFull()) {
                        table.cursor = player;
                        actionPanel.setState(2);
                        view.transitionType = 1;
                    }
                    view.refreshLayout();
                    actionPanel.repaint();
                    if (table.isHandOver()) {
                        table.distributePot();
                        table.clearRound();
                        view.revealCards();
                    }
                } else if (isPlayerHuman()) {
                    phase = 2;
                    phaseStartTime = System.currentTimeMillis();
                } else {
                    onHandEnd();
                    PokerScreen.getInstance().showMainMenu();
                }
                break;
            }
            case 14: {
                byte player = evt.byteValue;
                byte card = evt.secondByte;
                int position = evt.intValue;
                table.addWinnings(player, position);
                // Awards accumulate in betTotal. Everything after the allIn test runs only once
                // the running total reaches table.getRequiredBet(). For example, with 300
                // required, awards of 200 then 100 trigger it on the second event.
                betTotal += position;
                statusText.setLength(0);
                statusText.append(TextTables.tableTexts[107]);
                statusText.append(TextTables.sharedTexts[103]);
                statusText.append(PokerScreen.formatAmount(table.baseline, true));
                if (betTotal >= table.getRequiredBet()) allIn = true;
                // heroActed is set whenever an award goes to the local seat, including awards that
                // arrive before the total is reached.
                if (player == table.mySeat) heroActed = true;
                if (allIn) {
                    actionPanel.hideTimer();
                    // The win cue (index 3) plays only if the local seat is active, ends above its
                    // starting stack counting winnings and baseline, and received an award.
                    if (table.isActive(table.mySeat) && startStack < (table.getStack(table.mySeat) + table.getWinnings(table.mySeat) + table.baseline) && heroActed) {
                        showdown = true;
                        playCue(3);
                    }
                    // dealt limits announceResult to once per hand. A local fold in case 17 also
                    // sets it.
                    if (!dealt) {
                        announceResult();
                        dealt = true;
                    }
                    // Every seat index 0 to 9 with positive winnings gets its chips cleared and a
                    // payout animation with the amount.
                    for (int i = 0; i < 10; i++) {
                        if (table.getWinnings(i) > 0) {
                            view.clearSeatChips(i);
                            view.startPayout(i);
                            view.showWinnings(i, table.getWinnings(i));
                        }
                    }
                    // card -1 produces a message with the amount only. splitPot produces the split
                    // text. A fifth bonus slot plus a known second hole card produces a message
                    // that also names the hand. In each branch an announced human history gets the
                    // message and then statusText as two separate saved notes.
                    if (card == -1) {
                        if (player == table.mySeat)
                            msgBuf.append(BitmapFont.format(TextTables.tableTexts[84], new StringBuffer[]{TextTables.sharedTexts[119], PokerScreen.formatChips(position)}));
                        else
                            msgBuf.append(BitmapFont.format(TextTables.tableTexts[86], new StringBuffer[]{table.getPlayerName(player), PokerScreen.formatChips(position)}));
                        if (isPlayerHuman() && announce) {
                            PokerScreen.getInstance().setHandHistoryNote(msgBuf.toString());
                            PokerScreen.getInstance().saveHandHistory(false);
                            PokerScreen.getInstance().setHandHistoryNote(statusText.toString());
                            PokerScreen.getInstance().saveHandHistory(false);
                        }
                    } else if (splitPot) {
                        msgBuf.append(TextTables.tableTexts[116]);
                        if (isPlayerHuman() && announce) {
                            PokerScreen.getInstance().setHandHistoryNote(msgBuf.toString());
                            PokerScreen.getInstance().saveHandHistory(false);
                            PokerScreen.getInstance().setHandHistoryNote(statusText.toString());
                            PokerScreen.getInstance().saveHandHistory(false);
                        }
                    } else if (table.getBonusSlot(4) >= 0 && table.getHoleCard(player, 1) >= 0) {
                        if (player == table.mySeat)
                            msgBuf.append(BitmapFont.format(TextTables.tableTexts[85], new StringBuffer[]{TextTables.sharedTexts[119], PokerScreen.formatChips(position), MenuScreen.handName(card, false)}));
                        else
                            msgBuf.append(BitmapFont.format(TextTables.tableTexts[87], new StringBuffer[]{table.getPlayerName(player), PokerScreen.formatChips(position), MenuScreen.handName(card, false)}));
                        if (isPlayerHuman() && announce) {
                            PokerScreen.getInstance().setHandHistoryNote(msgBuf.toString());
                            PokerScreen.getInstance().saveHandHistory(false);
                            PokerScreen.getInstance().setHandHistoryNote(statusText.toString());
                            PokerScreen.getInstance().saveHandHistory(false);
                        }
                        int[] killer = new int[2];
                        killer[0] = table.getHoleCard(player, 0);
                        killer[1] = table.getHoleCard(player, 1);
                        int[] board = table.bonusSlots;
                        // The winner's hand is scored on all five bonus slots, and the five cards
                        // making up that score are picked from it.
                        byte[] bestCards = buildBestFive(killer, board, evaluateHand(killer, board, 5));
                        for (int j = 0; j < 5; j++) {
                            boolean winning = false;
                            // A board card is flagged when it equals any of the five chosen cards.
                            for (int k = 0; k < 5; k++) winning |= (board[j] == bestCards[k]);
                            table.setBestFlag(j, winning);
                        }
                        // For each of the two hole-card positions, only the winner's card can be
                        // flagged. That position is cleared for all other seats 0 to 9.
                        for (int j = 0; j < 2; j++) {
                            for (int p = 0; p < 10; p++) {
                                if (p == player) {
                                    boolean winning = false;
                                    for (int k = 0; k < 5; k++) winning |= (killer[j] == bestCards[k]);
                                    table.setCardFlag(player, j, winning);
                                } else table.setCardFlag(p, j, false);
                            }
                        }
                    }
                    int j;
                    // The result message shows for 5000 ms unless the panel is in state 2, 3, 6,
                    // 8, 9, 11 or 12.
                    if ((j = actionPanel.state) != 2 && j != 3 && j != 6 && j != 8 && j != 11 && j != 9 && j != 12)
                        actionPanel.showMessage(msgBuf, 5000L);
                }
                break;
            }
            case 15: {
                byte player = evt.byteValue;
                int position = evt.intValue;
                view.highlightSeat(player);
                StringBuffer action = null;
                // An amount of -1 is a call. Any other value marks the seat all-in, and
                // the message then shows its current bet.
                if (position == -1) {
                    StringBuffer[] args;
                    if (player == table.mySeat) args = new StringBuffer[]{TextTables.sharedTexts[119]};
                    else args = new StringBuffer[]{table.getPlayerName(player)};
                    // The call plays cue 1. A stack emptied by the call uses the zero-stack texts
                    // and seat state 2, otherwise the normal call texts and state 4.
                    table.callBet(player);
                    playCue(1);
                    if (table.getStack(player) == 0) {
                        if (player == table.mySeat) action = TextTables.tableTexts[53];
                        else action = TextTables.tableTexts[55];
                        view.setSeatState(player, 2);
                    } else {
                        if (player == table.mySeat) action = TextTables.tableTexts[52];
                        else action = TextTables.tableTexts[54];
                        view.setSeatState(player, 4);
                    }
                    msgBuf.append(BitmapFont.format(action, args));
                } else {
                    table.markAllIn(player);
                    // Once the local seat is done, the panel returns to state 0. The message
                    // includes the amount only when the seat has a positive bet.
                    if (table.mySeat > -1 && table.isSeatDone(table.mySeat)) actionPanel.setState(0);
                    StringBuffer[] args;
                    if (table.getBet(player) > 0) {
                        if (player == table.mySeat) {
                            action = TextTables.tableTexts[62];
                            args = new StringBuffer[]{TextTables.sharedTexts[119], PokerScreen.formatChips(table.getBet(player))};
                        } else {
                            action = TextTables.tableTexts[64];
                            args = new StringBuffer[]{table.getPlayerName(player), PokerScreen.formatChips(table.getBet(player))};
                        }
                    } else {
                        if (player == table.mySeat) {
                            action = TextTables.tableTexts[61];
                            args = new StringBuffer[]{TextTables.sharedTexts[119]};
                        } else {
                            action = TextTables.tableTexts[63];
                            args = new StringBuffer[]{table.getPlayerName(player)};
                        }
                    }
                    msgBuf.append(BitmapFont.format(action, args));
                    view.setSeatState(player, 2);
                }
                break;
            }
            case 16: {
                byte player = evt.byteValue;
                view.highlightSeat(player);
                // A check plays cue 4 and sets seat state 1. When it is the local seat, any screen
                // panel open in panel state 10 or 12 is closed first.
                table.markChecked(player);
                playCue(4);
                if (player == table.mySeat) {
                    if (actionPanel.state == 10 || actionPanel.state == 12) DisplayManager.getInstance().screen.setPanel(null);
                    msgBuf.append(BitmapFont.format(TextTables.tableTexts[56], new StringBuffer[]{TextTables.sharedTexts[119]}));
                } else {
                    msgBuf.append(BitmapFont.format(TextTables.tableTexts[57], new StringBuffer[]{table.getPlayerName(player)}));
                }
                view.setSeatState(player, 1);
                break;
            }
            case 17: {
                byte player;
                // A local fold is scored and announced, and the cards revealed, before foldSeat
                // runs. The result is therefore computed from the table as it stood before the
                // fold was applied.
                if ((player = evt.byteValue) == table.mySeat) {
                    // The phase at the moment of folding is kept. canRaise is false from
                    // here until case 6 resets lastAction to -1.
                    lastAction = table.phase;
                    announceResult();
                    dealt = true;
                    view.revealCards();
                }
                view.highlightSeat(player);
                table.foldSeat(player);
                playCue(2);
                if (player == table.mySeat) {
                    msgBuf.append(BitmapFont.format(TextTables.tableTexts[59], new StringBuffer[]{TextTables.sharedTexts[119]}));
                } else {
                    msgBuf.append(BitmapFont.format(TextTables.tableTexts[60], new StringBuffer[]{table.getPlayerName(player)}));
                }
                view.setSeatState(player, 0);
                break;
            }
            case 18: {
                // A fresh buffer is built for the chat line, so msgBuf is left untouched. The line
                // takes the form "<seat name>: <message>".
                StringBuffer text = new StringBuffer();
                text.append(table.getPlayerName(evt.byteValue));
                text.append(':');
                text.append(' ');
                text.append(evt.message);
                view.addChatLine(text);
                break;
            }
            case 19:
                // A buy-in prompt aimed at the local seat closes the in-game menu and shows the
                // amount. Prompts for other seats are ignored.
                if (table.mySeat == evt.byteValue) {
                    inMenu = false;
                    actionPanel.showBuyIn(evt.intValue);
                }
                break;
            case 20: {
                byte index = evt.byteValue;
                StringBuffer oldName = new StringBuffer(evt.name);
                // If the panel is choosing a seat and the cursor is on the renamed seat, the
                // cursor moves on. When no slot remains (cursor -1), the panel switches to state
                // 11.
                if (actionPanel.state == 2 && table.cursor == index) {
                    table.nextSlot();
                }
                table.setSeatText(index, oldName);
                if (actionPanel.state == 2 && table.cursor == -1) actionPanel.setState(11);
                msgBuf.append(oldName);
                msgBuf.append(' ');
                msgBuf.append(TextTables.tableTexts[77]);
                actionPanel.repaint();
                break;
            }
            case 21:
                table.baseline = evt.intValue;
                break;
            case 22:
                actionPanel.setState(6);
                break;
            case 23: {
                byte player = evt.byteValue;
                // Local handling is skipped while waiting, which requestClose sets. It clears the
                // seat's cards and, for a human, swaps sit-out (9) for sit-in (8) and closes any
                // screen panel other than the action panel's popup.
                if (!waiting && player == table.mySeat) {
                    table.clearCards(player);
                    if (isPlayerHuman()) {
                        if (super.panel != actionPanel.popup) DisplayManager.getInstance().screen.setPanel(null);
                        buttons.setEnabled(5, false);
                        buttons.setEnabled(9, false);
                        buttons.setEnabled(8, true);
                    }
                    // With nothing left to call, a human seat settles and clears the round at
                    // once. Otherwise the panel waits for the hand to finish.
                    if (table.getStack(player) == 0) {
                        if (isPlayerHuman()) {
                            table.distributePot();
                            table.clearRound();
                            table.clearAllLinks();
                            actionPanel.setState(3);
                        } else {
                            actionPanel.setState(0);
                        }
                    } else {
                        actionPanel.showWaiting();
                        // After a menu sit-out (item 7 sets cancelPending), the panel goes on to
                        // state 3 instead of staying in the waiting display.
                        if (cancelPending) actionPanel.setState(3);
                    }
                }
                // Any seat, local or not, is marked inactive. The pot is settled if that ends the
                // hand.
                table.setActive(player, false);
                if (player == table.mySeat)
                    msgBuf.append(BitmapFont.format(TextTables.tableTexts[76], new StringBuffer[]{TextTables.sharedTexts[119]}));
                else
                    msgBuf.append(BitmapFont.format(TextTables.tableTexts[79], new StringBuffer[]{table.getPlayerName(player)}));
                if (table.isHandOver()) {
                    table.distributePot();
                    table.clearRound();
                }
                break;
            }
            case 24:
                break;
            case 25:
                table.setStack(evt.byteValue, evt.intValue);
                break;
            case 26: {
                // Fires only when the active seat is the local one and the panel is not idle. The
                // menu is hidden and the alert cue plays.
                if (table.getActiveSeat() == table.mySeat && actionPanel.state != 0) {
                    hideMenu();
                    playCue(0);
                }
                break;
            }
            case 27: {
                int position = evt.intValue;
                byte player = evt.byteValue;
                table.addToPot(player, position);
                break;
            }
            case 28:
                actionPanel.setState(12);
                break;
            default:
                break;
        }
    }

    /**
     * Empty hook called just before leaving for the main menu, both on the game-over path and when
     * a non-human seat leaves.
     */
    public void onHandEnd() {
    }

    public abstract boolean isPlayerHuman();

    public abstract long getTimeLimit();

    /**
     * gameOver decides whether finishHand later shows the main menu (true) or returns to the lobby
     * (false). waiting stops case 23 from handling the local seat while closing.
     */
    public void requestClose(boolean showMenu) {
        phase = 1;
        gameOver = showMenu;
        waiting = true;
    }

    public abstract void sendBuyIn(int amount);

    public abstract void requestSeat(int seat);

    public abstract void sendSitIn();

    public abstract void sendChat(String text);

    public abstract void sendRaise(int amount);

    public abstract void sendAction(int action);

    public abstract void hideMenu();

    public abstract void refresh();

    public abstract void setAutoplay(boolean active);

    /**
     * Routes key presses. Hand-history and popup keys are handled first, then close, disconnect
     * and menu open/close keys. Inside the menu, the item id returned by the menu drives the
     * switch. Otherwise the action panel gets the key first and the view gets it only if the panel
     * does not consume it.
     */
    public void onPressed(Scene scene, int keycode) {
        if (keycode == 42) {
            PokerScreen.getInstance().loadHandHistory();
            return;
        }
        // While a LabeledPanel scene is in front, every remaining key goes to the panel's popup.
        if (scene instanceof LabeledPanel) {
            actionPanel.popupKey(keycode);
            return;
        }
        // Key -7 in seat-choosing state 2 closes without the main menu and shows a notice. In
        // state 11 it closes to the main menu only in single mode.
        if (keycode == -7) {
            if (actionPanel.state == 2) {
                requestClose(false);
                actionPanel.showNotice(TextTables.tableTexts[100]);
            } else if (actionPanel.state == 11) {
                if (PokerScreen.getInstance().singleMode) requestClose(true);
                else requestClose(false);
            }
        } else if (keycode == 42) {
            PokerScreen.getInstance().sendPing();
            cancelPending = false;
        } else if (keycode == 35) {
            PokerScreen.getInstance().network.disconnect(1);
        }
        // -7 closes the menu and -6 opens it with all groups collapsed. Neither works while the
        // panel is busy, and both consume the key.
        if (inMenu) {
            if ((keycode == -7) && (!actionPanel.busy)) {
                inMenu = false;
                actionPanel.repaint();
                return;
            }
        } else {
            if (keycode == -6 && !actionPanel.busy) {
                buttons.collapseAll();
                inMenu = true;
                actionPanel.repaint();
                return;
            }
        }
        if (inMenu) {
            // Inside the menu, -6 is passed on as -5. isChecked reads the toggle state of the item
            // the menu returned.
            if (keycode == -6) keycode = -5;
            int id = buttons.handleKey(keycode);
            boolean enabled = buttons.isChecked(id);
            switch (id) {
                case 5:
                    inMenu = false;
                    actionPanel.setState(9);
                    view.setPhase(1);
                    return;
                case 7:
                    inMenu = false;
                    // These casts require the concrete controller to also be a GameMessageHandler.
                    // Setting cancelPending here makes the later sit-out event in case 23 move the
                    // panel to state 3.
                    if (table.isActive(table.mySeat)) {
                        ((GameMessageHandler) this).sendSitOut();
                        cancelPending = true;
                    } else actionPanel.setState(3);
                    return;
                case 8:
                    actionPanel.setState(13);
                    sendSitIn();
                    inMenu = false;
                    actionPanel.closeMenu();
                    return;
                case 9:
                    ((GameMessageHandler) this).sendSitOut();
                    inMenu = false;
                    cancelPending = false;
                    actionPanel.closeMenu();
                    return;
                case 10:
                    inMenu = false;
                    if (isPlayerHuman()) actionPanel.confirmLeave();
                    else {
                        onHandEnd();
                        PokerScreen.getInstance().showMainMenu();
                    }
                    actionPanel.repaint();
                    return;
                case 30:
                    PokerScreen.getInstance().setOption(2, enabled);
                    // Item 30 stores option 2. It re-enables item 5 only for an active seat, the
                    // same rule case 4 applies.
                    if (table.isActive(table.mySeat)) {
                        buttons.setEnabled(5, enabled);
                    }
                    ((GameMessageHandler) this).sendMuteFlag(enabled);
                    return;
                case 31:
                    midiPlayer.enabled = enabled;
                    PokerScreen.getInstance().setOption(0, enabled);
                    return;
                case 32:
                    PokerScreen.getInstance().setOption(6, enabled);
                    ((GameMessageHandler) this).sendFlagOn(enabled);
                    return;
                case 33:
                    actionPanel.allowSelect = enabled;
                    // break, not return, leads to the shared return after the switch. Only the
                    // panel's allowSelect changes.
                    break;
                case 35:
                    PokerScreen.getInstance().setOption(1, enabled);
                    return;
                case 36:
                    // Item 36 has no return, so it continues into the 1000 case and also repaints
                    // the panel.
                    PokerScreen.getInstance().setOption(5, enabled);
                case 1000:
                    actionPanel.repaint();
                    return;
                case 38:
                    PokerScreen.getInstance().setOption(4, enabled);
                    ((PlayCanvas) this).fastPlay = enabled;
                    return;
                default:
                    break;
            }
            return;
        }
        // Outside the menu, the panel gets the key first. The view gets it only when keyPressed
        // returns false.
        if (!actionPanel.keyPressed(keycode)) {
            view.handleKey(keycode);
        }
    }

    public final void onReleased(Scene scene, int keycode) {
        // Releases inside a LabeledPanel are ignored. Otherwise the same panel-then-view order as
        // onPressed applies.
        if (scene instanceof LabeledPanel) return;
        if (!actionPanel.keyReleased(keycode)) {
            view.handleKeyRelease(keycode);
        }
    }

    public final void playCue(int track) {
        // Silent while the panel is in state 2 or 11. track indexes soundFiles: 0 alert, 1 call, 2
        // fold, 3 win, 4 check, 5 raise, 6 card.
        if (actionPanel.state == 2 || actionPanel.state == 11) return;
        midiPlayer.playTrack(track);
    }

    private void announceResult() {
        int i, j;
        int[] hole = table.activeLinks;
        boolean can = true;
        // -2 marks an unknown card. Scoring needs both hole cards and at least three known board
        // cards.
        for (j = 0; j < 2; j++) if (hole[j] == -2) can = false;
        int[] board = table.bonusSlots;
        for (j = 0, i = 0; j < 5; j++) if (board[j] != -2) i++;
        if (i < 3) can = false;
        if (can) {
            // evaluateHand treats the first i board slots as real and fills the rest with
            // placeholders. For example, board [5, 18, 31, -2, -2] gives i = 3, and slots 3 and 4
            // become 57 and 58.
            int score = evaluateHand(hole, board, i);
            byte[] bestCards = buildBestFive(hole, board, score);
            // Without enough cards, a result is still recorded for an active local seat, with
            // score 0 and no cards.
            PokerScreen.getInstance().recordHighScore(true, score, bestCards, isPlayerHuman(), showdown, lastAction);
        } else if (table.isActive(table.mySeat))
            PokerScreen.getInstance().recordHighScore(false, 0, null, isPlayerHuman(), showdown, lastAction);
    }

    // Evaluates best poker hand from 7 cards, returns packed int score: hand type in bits 20+, ranks below. Higher = better.
    public static final int evaluateHand(int[] hole, int[] board, int totalBoardCards) {
        // Cards are ints with suit card / 13 and rank card % 13. The type is stored from bit 20: 0
        // high card, 1 pair, 2 two pair, 3 trips, 4 straight, 5 flush, 6 full house, 7 quads, 8
        // straight flush, 9 straight flush topped by rank 12. Ranks sit in 4-bit groups from bit
        // 16 down to bit 0, so comparing two results as ints compares the hands.
        int[] cards = new int[7];
        int[] rankCount = new int[13];
        int[] hands = new int[5];
        // Five slots: dummy cards for a partial board fall into suit index 4
        int[] suitCount = new int[5];
        int[] runLen = new int[13];
        int i;
        for (i = 0; i < 5; i++) cards[i] = board[i];
        // For partial board (3 or 4 cards), assign dummy unique cards to fill remaining slots
        for (i = totalBoardCards; i < 5; i++) cards[i] = 54 + i;
        cards[5] = hole[0];
        cards[6] = hole[1];
        for (i = 0; i < 13; i++) rankCount[i] = 0;
        for (i = 0; i < 5; i++) hands[i] = 0;
        for (i = 0; i < 4; i++) suitCount[i] = 0;
        // Placeholders 54 + i divide to suit index 4, so they never count toward a real suit's
        // total.
        for (i = 0; i < 7; i++) suitCount[cards[i] / 13]++;
        int hand_val;
        // The flush branch is taken only when some real suit holds at least five of the seven
        // cards.
        if (suitCount[0] <= 4 && suitCount[1] <= 4 && suitCount[2] <= 4 && suitCount[3] <= 4) {
            // Placeholders (52 and above) are skipped, so only real cards are counted. hands[n]
            // then counts how many ranks appear exactly n times.
            for (i = 0; i < 7; i++) if (cards[i] < 52) rankCount[cards[i] % 13]++;
            for (i = 0; i < 13; i++) hands[rankCount[i]]++;
            if (hands[4] > 0) {
                int quad;
                for (quad = 0; quad < 13 && rankCount[quad] < 4; quad++) ;
                // 69904 is 0x11110, which puts the quad rank into the groups at bits 16, 12, 8 and
                // 4. Rank 5 gives 7<<20 plus 0x55550. Zeroing that rank lets the kicker scan find
                // the highest other rank for bits 0 to 3.
                int base = 7340032 + quad * 69904;
                rankCount[quad] = 0;
                int kicker;
                for (kicker = 12; kicker >= 0 && rankCount[kicker] == 0; kicker--) ;
                hand_val = base + kicker;
            } else {
                int runStreak = 0;
                int bestStraight = 0;
                for (i = 0; i < 13; i++) {
                    // runLen[i] counts how many neighbours in a row end at rank i. (i + 12) % 13
                    // links rank 0 to rank 12, so ranks 12, 0, 1, 2, 3 reach 4 at i = 3, which
                    // marks a five-card run.
                    if (rankCount[i] > 0 && rankCount[(i + 12) % 13] > 0) runStreak++;
                    else runStreak = 0;
                    runLen[i] = runStreak;
                    if (runStreak > bestStraight) bestStraight = runStreak;
                }
                if (bestStraight > 3) {
                    int top;
                    for (top = 12; top >= 0 && runLen[top] < 4; top--) ;
                    // top is the highest rank ending a five-card run, stored at bit 16 above type
                    // 4.
                    hand_val = 4194304 + (top << 16);
                } else if (hands[3] > 0) {
                    int trips;
                    for (trips = 12; trips >= 0 && rankCount[trips] < 3; trips--) ;
                    // 69888 is 0x11100, giving the trip rank at bits 16, 12 and 8. A second rank
                    // with two or more cards adds another 3<<20, making type 6, with the pair rank
                    // at bits 4 and 0 (i * 17 = 0x11). shift then drops below zero, so no kicker
                    // is added. Without such a pair, two kickers fill bits 4 and 0.
                    hand_val = 3145728 + trips * 69888;
                    int shift = 4;
                    rankCount[trips] = 0;
                    for (i = 12; i >= 0 && shift >= 0; i--) {
                        if (rankCount[i] > 1) {
                            hand_val += 3145728 + i * 17;
                            shift -= 8;
                            rankCount[i] = 0;
                        }
                    }
                    for (i = 12; i >= 0 && shift >= 0; i--) {
                        if (rankCount[i] > 0) {
                            hand_val += i << shift;
                            shift -= 4;
                        }
                    }
                } else if (hands[2] > 0) {
                    int shift = 16;
                    hand_val = 0;
                    // Each pair adds 1<<20 and writes its rank twice: the first pair at bits 16
                    // and 12, the second at 8 and 4. shift > 0 stops after two pairs, and kickers
                    // take the groups left, three for one pair or one for two pairs.
                    for (i = 12; i >= 0 && shift > 0; i--) {
                        if (rankCount[i] == 2) {
                            hand_val += 1048576 + (i << shift);
                            shift -= 4;
                            hand_val += i << shift;
                            shift -= 4;
                            rankCount[i] = 0;
                        }
                    }
                    for (i = 12; i >= 0 && shift >= 0; i--) {
                        if (rankCount[i] > 0) {
                            hand_val += i << shift;
                            shift -= 4;
                        }
                    }
                } else {
                    hand_val = 0;
                    int shift = 16;
                    // With no match, the five highest ranks fill bits 16 down to 0.
                    for (i = 12; i >= 0 && shift >= 0; i--) {
                        if (rankCount[i] > 0) {
                            hand_val += i << shift;
                            shift -= 4;
                        }
                    }
                }
            }
        } else {
            int mostSuited = 0;
            int flushSuit = 0;
            // The suit with the most cards is the flush suit. rankCount is reused as a present or
            // absent mark for that suit's ranks only.
            for (i = 0; i < 4; i++) {
                if (suitCount[i] > mostSuited) {
                    mostSuited = suitCount[i];
                    flushSuit = i;
                }
            }
            for (i = 0; i < 7; i++) if ((cards[i] / 13) == flushSuit) rankCount[cards[i] % 13] = 1;
            int runStreak = 0;
            int bestStraight = 0;
            for (i = 0; i < 13; i++) {
                if (rankCount[i] > 0 && rankCount[(i + 12) % 13] > 0) runStreak++;
                else runStreak = 0;
                runLen[i] = runStreak;
                if (runStreak > bestStraight) bestStraight = runStreak;
            }
            if (bestStraight > 3) {
                int top;
                for (top = 12; top >= 0 && runLen[top] < 4; top--) ;
                // A suited run ending at rank 12 scores 9<<20 with no rank bits. Any other suited
                // run scores 8<<20 with its top rank at bit 16.
                if (top == 12) hand_val = 9437184;
                else hand_val = 8388608 + (top << 16);
            } else {
                // A flush without a run scores 5<<20 plus the five highest suited ranks.
                hand_val = 5242880;
                int shift = 16;
                for (i = 12; i >= 0 && shift >= 0; i--) {
                    if (rankCount[i] > 0) {
                        hand_val += i << shift;
                        shift -= 4;
                    }
                }
            }
        }
        return hand_val;
    }

    // Picks the five cards that make up the given packed score.
    public static final byte[] buildBestFive(int[] hole, int[] board, int score) {
        // Reverses evaluateHand. All five board slots and both hole cards must hold real cards,
        // because suit and rank are read from every entry.
        byte[] bestCards = new byte[5];
        int[] temp = new int[7];
        int[] suitCount = new int[4];
        int i, j, k;
        int topSuit = 0, bestSuitCount = 0;
        for (i = 0; i < 5; i++) temp[i] = board[i];
        temp[5] = hole[0];
        temp[6] = hole[1];
        // Sort by rank descending
        for (i = 0; i < 6; i++) for (j = i + 1; j < 7; j++) {
            if (temp[i] % 13 < temp[j] % 13) {
                k = temp[i];
                temp[i] = temp[j];
                temp[j] = k;
            }
        }
        for (i = 0; i < 7; i++) suitCount[temp[i] / 13]++;
        for (i = 0; i < 4; i++) if (suitCount[i] > bestSuitCount) {
            bestSuitCount = suitCount[i];
            topSuit = i;
        }
        // Takes the 4-bit group at bit 16, which is the top rank of a run or the first rank of
        // other types.
        int hand_type = score >> 16 & 0xf;
        switch (score >> 20) {
            case 4:
                // For a straight, one card per rank is taken, stepping down from the top rank.
                // When the run wraps to rank 12 after rank 0, that card lies earlier in the sorted
                // array, and the outer while makes another pass to reach it.
                k = 0;
                while (k < 5) {
                    for (j = 0; j < 7; j++) if (temp[j] % 13 == hand_type && k < 5) {
                        bestCards[k++] = (byte) temp[j];
                        hand_type = (hand_type + 12) % 13;
                    }
                }
                break;
            case 5:
            case 9:
                k = 0;
                // Flush and the rank-12 straight flush take the first five cards of the most
                // common suit, which are already in descending rank order.
                for (i = 0; i < 7; i++) if ((temp[i] / 13) == topSuit && k < 5) bestCards[k++] = (byte) temp[i];
                break;
            case 8:
                k = 0;
                while (k < 5) {
                    // Same walk as the straight case, restricted to the most common suit.
                    for (j = 0; j < 7; j++) if ((temp[j] / 13) == topSuit && temp[j] % 13 == hand_type && k < 5) {
                        bestCards[k++] = (byte) temp[j];
                        hand_type = (hand_type + 12) % 13;
                    }
                }
                break;
            default:
                k = 0;
                // Other types follow the score's rank groups from bit 16 down to bit 0, taking a
                // card of each listed rank in turn. A pair of 9s with kickers K, Q, J takes both
                // 9s in one pass, then later passes find the kickers that sit earlier in the
                // array.
                int shift = 12;
                while (k < 5) {
                    for (j = 0; j < 7; j++) if (temp[j] % 13 == hand_type && k < 5) {
                        bestCards[k++] = (byte) temp[j];
                        hand_type = score >> shift & 0xf;
                        shift -= 4;
                    }
                }
                break;
        }
        return bestCards;
    }

    /**
     * Capacity of the event ring buffer.
     */
    private static final int POOL_SIZE = 100;
    /**
     * Milliseconds paint waits in phase 2 before finishing the hand.
     */
    private static final int GAMEOVER_DISPLAY_TIME = 3000;
    /**
     * Indexed by the track number passed to playCue. soundMimeTypes is parallel to it.
     */
    private static final String[] soundFiles = {"alert.mid", "call.mid", "fold.mid", "win.mid", "check.mid", "raise.mid", "card.mid"};
    private static final String[] soundMimeTypes = {"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"};

    /**
     * 0 while running, 1 after requestClose, 2 while a human's own departure is shown, 3 once a
     * new hand arrives during phase 2. paint finishes the hand on 3 or on 2 after the timeout.
     */
    private int phase;
    private long phaseStartTime;
    /**
     * Running sum of pot awards this hand. It is compared with table.getRequiredBet() in case 14.
     */
    private long betTotal = 0L;
    private long startStack = 0L;
    /**
     * Becomes true once the awards reach the required total. It also stops finishHand from writing
     * its closing history note.
     */
    private boolean allIn = false;
    /**
     * -1 until the local seat folds, then the table phase at that moment. It is passed on to
     * recordHighScore.
     */
    private int lastAction = -1;
    private boolean showdown = false;
    private boolean heroActed = false;

    public BaseTableScreen view;
    public MenuScreen actionPanel;
    /**
     * Shared scratch text that handleEvent clears at the start of every event. Case 14 displays it
     * on the panel.
     */
    public StringBuffer msgBuf = new StringBuffer(100);
    public MenuBuilder buttons;
    public boolean inMenu;
    /**
     * Set by requestClose and cleared by startHand. While true, case 23 skips the local seat's
     * handling.
     */
    public boolean waiting;
    public GameEvent table;
    public boolean dealt = false;
    private boolean gameOver;
    public boolean splitPot = false;
    /**
     * True after saveHandHistory(true) succeeds this hand. It gates every later history write.
     */
    private boolean announce = false;
    private StringBuffer statusText = new StringBuffer(0);

    public SoundPlayer midiPlayer;
    /**
     * Set by menu item 7 and cleared by item 9 and the ping key. It sends case 23 to panel state
     * 3.
     */
    public boolean cancelPending;
}
