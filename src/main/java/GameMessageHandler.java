/*
 * Turns table messages from the network into TableEvent objects queued through the inherited
 * enqueue, and writes the player's commands back to the shared network stream. handleMessage reads
 * each body field by field according to its type, and returns false without reading for types it
 * does not handle. Packets built by hand are written under the network lock, so an opcode and its
 * payload are not interleaved with other writers; IO errors are ignored. paint also sends a
 * timestamp every 15 seconds, and the echoed reply sets the latency that getTimeLimit subtracts.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameMessageHandler extends TableController {
    /**
     * Round-trip time in milliseconds from the latest ping reply. It stays 0 until a reply
     * arrives.
     */
    private long latency;
    /**
     * Starting at 0 makes the first paint send a ping at once, since the current time is far above
     * 15000.
     */
    private long lastPingTime = 0L;

    public final void paint() {
        super.paint();
        long time = System.currentTimeMillis();
        // With lastPingTime 100000, a paint at 114999 sends nothing and one at 115001 sends.
        // lastPingTime moves only after a successful flush, so a failed write is tried again on
        // the next paint.
        if(time - this.lastPingTime > 15000L) {
            Object lock = PokerScreen.getInstance().network.lock;
            synchronized(lock) {
                try {
                    // The wrapper is made fresh on each call and never closed, because closing a
                    // DataOutputStream also closes the stream it wraps. flush pushes the opcode
                    // and the timestamp through together.
                    DataOutputStream out = new DataOutputStream(PokerScreen.getInstance().network);
                    // writeByte keeps the low eight bits, so -101 goes out as 0x9B, followed by
                    // the eight-byte time.
                    out.writeByte(-101);
                    out.writeLong(time);
                    out.flush();
                    this.lastPingTime = time;
                } catch (IOException ioExc) {}
            }
        }
    }

    /**
     * Each case must read exactly the fields the sender wrote, in the same order and widths;
     * reading one byte too few or too many misaligns every later message on the stream. Returns
     * true when msgType was recognized and its body consumed.
     */
    public final boolean handleMessage(int msgType, DataInputStream in) throws IOException {
        switch (msgType) {
            case -102: // ping reply: latency from the echoed timestamp
                this.latency = System.currentTimeMillis() - in.readLong();
                return true;
            case 56:
                TableEvent evt1 = TableEvent.obtain(4);
                evt1.byteValue = in.readByte();
                this.enqueue(evt1);
                return true;
            case 57:
                byte cardCount = in.readByte();
                TableEvent evtCards = TableEvent.obtain(5);
                evtCards.byteValue = cardCount;
                this.enqueue(evtCards);
                return true;
            case 58:
                TableEvent evtNote = TableEvent.obtain(6);
                // With tableId 12 and a received string "abc", the text is "P4-12-abc". The same
                // string is stored on PokerScreen and carried by the event.
                evtNote.text = "P4-" + PokerScreen.getInstance().tableId + "-" + in.readUTF();
                PokerScreen.getInstance().setHandHistoryNote(evtNote.text);
                this.enqueue(evtNote);
                return true;
            case 59:
                this.enqueue(TableEvent.obtain(7));
                return true;
            case 60:
                TableEvent evtSeated = TableEvent.obtain(8);
                evtSeated.intValue = in.readInt();
                evtSeated.byteValue = in.readByte();
                this.enqueue(evtSeated);
                return true;
            case 62:
                // numSeats is a signed byte, so 0 or a negative value enqueues nothing. Each entry
                // is a card byte followed by a second byte.
                byte numSeats = in.readByte();
                for (int i = 0; i < numSeats; i++) {
                    TableEvent evtHole = TableEvent.obtain(9);
                    evtHole.card = in.readByte();
                    evtHole.byteValue = in.readByte();
                    this.enqueue(evtHole);
                }
                return true;
            case 63:
                TableEvent evtOrder = TableEvent.obtain(10);
                evtOrder.message = in.readUTF();
                this.enqueue(evtOrder);
                return true;
            case 64:
                TableEvent evtTurn = TableEvent.obtain(11);
                evtTurn.firstInt = in.readInt();
                evtTurn.secondInt = in.readInt();
                evtTurn.thirdInt = in.readInt();
                this.enqueue(evtTurn);
                return true;
            case 65:
                TableEvent evtCountdown = TableEvent.obtain(12);
                evtCountdown.intValue = in.readInt();
                this.enqueue(evtCountdown);
                return true;
            case 66:
                TableEvent evtMyTurn = TableEvent.obtain(13);
                evtMyTurn.byteValue = in.readByte();
                this.enqueue(evtMyTurn);
                return true;
            case 67:
                byte actionCount = in.readByte();
                // With exactly one action, splitPot starts false. With several, it stays true
                // only while every action carries the same int value as the first. A count of zero
                // or less also leaves it true, because the loop never runs.
                this.splitPot = actionCount != 1;
                int minVal = -1;
                for (int i = 0; i < actionCount; i++) {
                    TableEvent evtAction = TableEvent.obtain(14);
                    evtAction.intValue = in.readInt();
                    evtAction.byteValue = in.readByte();
                    evtAction.secondByte = in.readByte();
                    this.enqueue(evtAction);
                    if (i == 0) {
                        minVal = evtAction.intValue;
                    } else if (minVal != evtAction.intValue) {
                        this.splitPot = false;
                    }
                }
                return true;
            case 68:
                TableEvent evtWinner = TableEvent.obtain(15);
                evtWinner.byteValue = in.readByte();
                boolean won = in.readBoolean();
                // The flag is stored as intValue: true gives 0 and false gives -1.
                evtWinner.intValue = won ? 0 : -1;
                this.enqueue(evtWinner);
                return true;
            case 69:
                TableEvent evtCommWin = TableEvent.obtain(24);
                evtCommWin.byteValue = in.readByte();
                this.enqueue(evtCommWin);
                return true;
            case 70:
                TableEvent evtSeatDetail = TableEvent.obtain(16);
                evtSeatDetail.byteValue = in.readByte();
                this.enqueue(evtSeatDetail);
                return true;
            case 71:
                TableEvent evtWinCards = TableEvent.obtain(17);
                evtWinCards.byteValue = in.readByte();
                this.enqueue(evtWinCards);
                return true;
            case 74:
                TableEvent evtShowWin = TableEvent.obtain(18);
                evtShowWin.byteValue = in.readByte();
                evtShowWin.message = in.readUTF();
                this.enqueue(evtShowWin);
                return true;
            case 75:
                TableEvent evtReset = TableEvent.obtain(19);
                evtReset.intValue = in.readInt();
                evtReset.byteValue = in.readByte();
                this.enqueue(evtReset);
                return true;
            case 76:
                TableEvent evtTextMsg = TableEvent.obtain(20);
                evtTextMsg.byteValue = in.readByte();
                evtTextMsg.name = in.readUTF();
                evtTextMsg.intValue = in.readInt();
                this.enqueue(evtTextMsg);
                return true;
            case 78:
                TableEvent evtRemains = TableEvent.obtain(21);
                // readShort is sign-extended into intValue, so the bytes 0xFF 0xFF become -1, not
                // 65535.
                evtRemains.intValue = in.readShort();
                this.enqueue(evtRemains);
                return true;
            case 79:
                this.enqueue(TableEvent.obtain(22));
                return true;
            case 82:
                TableEvent evtTurnOrder = TableEvent.obtain(23);
                evtTurnOrder.byteValue = in.readByte();
                this.enqueue(evtTurnOrder);
                return true;
            case 83:
                // two rounds over the seats set in the mask; card values are only sent for mySeat
                short activeMask = in.readShort();
                boolean cardsRead = false;
                int[] myCards = new int[2];
                int currentSeat = this.table.dealer;
                for (int card = 0; card < 2; card++) {
                    // Each inner pass visits all ten seats once and leaves currentSeat back at
                    // dealer, so the second pass deals in the same order as the first.
                    for (int s = 0; s < 10; s++) {
                        // Seats are visited starting from the one after table.dealer and wrap
                        // modulo 10. Starting at seat 7, the order is 8, 9, 0, 1 and so on, and
                        // the full cycle ends back at seat 7.
                        currentSeat = (currentSeat + 1) % 10;
                        // With dealer 3 and bits set for seats 2 and 5, the events are enqueued
                        // for seat 5, seat 2, seat 5, seat 2, four in all.
                        if ((activeMask & 1 << currentSeat) != 0) {
                            TableEvent evtCard = TableEvent.obtain(9);
                            evtCard.byteValue = (byte)currentSeat;
                            // If mySeat's bit is clear, no card bytes are read for this message at
                            // all. Every other dealt seat gets card -1.
                            if (currentSeat == this.table.mySeat) {
                                // Both card bytes are read on the first visit to mySeat,
                                // during the first round. The second round reuses myCards[1]
                                // without reading from the stream again.
                                if (!cardsRead) {
                                    myCards[0] = in.readByte();
                                    myCards[1] = in.readByte();
                                    cardsRead = true;
                                }
                                // Round 0 takes the first stored byte and round 1 takes the
                                // second.
                                evtCard.card = (byte)myCards[card];
                            } else {
                                evtCard.card = -1;
                            }
                            this.enqueue(evtCard);
                        }
                    }
                }
                return true;
            case 84:
                TableEvent evtSeatUpdate = TableEvent.obtain(25);
                evtSeatUpdate.byteValue = in.readByte();
                evtSeatUpdate.intValue = in.readInt();
                this.enqueue(evtSeatUpdate);
                return true;
            case 85:
                this.enqueue(TableEvent.obtain(26));
                return true;
            case 86:
                TableEvent evtChips = TableEvent.obtain(27);
                evtChips.intValue = in.readInt();
                evtChips.byteValue = in.readByte();
                this.enqueue(evtChips);
                return true;
            case 87:
                this.enqueue(TableEvent.obtain(28));
                return true;
            default:
                return false;
        }
    }

    public final void onSeatReply(int result, long minBuyIn, long maxBuyIn, byte seat) {
        // type is set after obtain: 0 for result 0 and 1 for any other result.
        TableEvent evtPos = TableEvent.obtain(1);
        if (result == 0) {
            evtPos.type = 0;
            evtPos.byteValue = seat;
            // Only result 0 updates the table. Both values are narrowed from long to int.
            this.table.setMinBuyIn((int)minBuyIn);
            this.table.maxBuyIn = (int)maxBuyIn;
        } else {
            evtPos.type = 1;
        }
        this.enqueue(evtPos);
    }

    /**
     * Uses the same result mapping as onSeatReply, but value is copied into the event whatever the
     * result.
     */
    public final void onBuyInReply(int result, int value) {
        TableEvent evtVal = TableEvent.obtain(2);
        if (result == 0) {
            evtVal.type = 0;
        } else {
            evtVal.type = 1;
        }
        evtVal.intValue = value;
        this.enqueue(evtVal);
    }

    public final void requestClose(boolean close) {
        // The inherited close handling runs before the flag is sent.
        super.requestClose(close);
        PokerScreen.getInstance().network.sendBool(close);
    }

    public final void sendBuyIn(int amount) {
        // The int amount is widened to long before sending.
        PokerScreen.getInstance().network.sendLong(amount);
    }

    public final void requestSeat(int seat) {
        PokerScreen.getInstance().network.sendByte(seat);
    }

    /**
     * This is a one-byte packet: sitting in writes opcode 5, while sendSitOut writes 6, hideMenu
     * 104 and refresh 105, each under the same lock.
     */
    public final void sendSitIn() {
        Object lock = PokerScreen.getInstance().network.lock;
        synchronized(lock) {
            try {
                DataOutputStream out = new DataOutputStream(PokerScreen.getInstance().network);
                out.writeByte(5);
                out.flush();
            } catch (IOException ioExc) {}
        }
    }

    public final void sendSitOut() {
        Object lock = PokerScreen.getInstance().network.lock;
        synchronized(lock) {
            try {
                DataOutputStream out = new DataOutputStream(PokerScreen.getInstance().network);
                out.writeByte(6);
                out.flush();
            } catch (IOException ioExc) {}
        }
    }

    public final void sendChat(String txt) {
        PokerScreen.getInstance().network.sendString(txt);
    }

    public final void sendRaise(int amount) {
        // The banner is cleared before the lock is taken, so it disappears even if the write then
        // fails.
        this.view.clearBanner();
        Object lock = PokerScreen.getInstance().network.lock;
        synchronized(lock) {
            try {
                DataOutputStream out = new DataOutputStream(PokerScreen.getInstance().network);
                // The packet is opcode 2 followed by the amount as a four-byte big-endian int.
                out.writeByte(2);
                out.writeInt(amount);
                out.flush();
            } catch (IOException ioExc) {}
        }
    }

    /**
     * Option 1 writes opcode 4, option 2 writes 1, and option 4 writes one of the two.
     */
    public final void sendAction(int option) {
        this.view.clearBanner();
        Object lock = PokerScreen.getInstance().network.lock;
        synchronized (lock) {
            try {
                DataOutputStream out = new DataOutputStream(PokerScreen.getInstance().network);
                switch (option) {
                    case 1: out.writeByte(4); break;
                    case 2: out.writeByte(1); break;
                    case 4:
                        // For option 4, the opcode depends on actionPanel.preActionCheck. Any option
                        // other than 1, 2 or 4 writes nothing, though the stream is still flushed.
                        if (this.actionPanel.preActionCheck) {
                            out.writeByte(1);
                        } else {
                            out.writeByte(4);
                        }
                        break;
                }
                out.flush();
            } catch (IOException ioExc) {}
        }
    }

    public final void hideMenu() {
        Object lock = PokerScreen.getInstance().network.lock;
        synchronized(lock) {
            try {
                DataOutputStream out = new DataOutputStream(PokerScreen.getInstance().network);
                out.writeByte(104);
                out.flush();
            } catch (IOException ioExc) {}
        }
    }

    public final void refresh() {
        Object lock = PokerScreen.getInstance().network.lock;
        synchronized(lock) {
            try {
                DataOutputStream out = new DataOutputStream(PokerScreen.getInstance().network);
                out.writeByte(105);
                out.flush();
            } catch (IOException ioExc) {}
        }
    }

    public final void sendFlagOn(boolean flag) {
        Object lock = PokerScreen.getInstance().network.lock;
        synchronized(lock) {
            try {
                DataOutputStream out = new DataOutputStream(PokerScreen.getInstance().network);
                // Writes opcode 8 and then a boolean as one byte, 1 for true and 0 for false.
                // setAutoplay and sendMuteFlag use the same layout with opcodes 7 and -45.
                out.writeByte(8);
                out.writeBoolean(flag);
                out.flush();
            } catch (IOException ioExc) {}
        }
    }

    public final void setAutoplay(boolean enable) {
        Object lock = PokerScreen.getInstance().network.lock;
        synchronized(lock) {
            try {
                DataOutputStream out = new DataOutputStream(PokerScreen.getInstance().network);
                out.writeByte(7);
                out.writeBoolean(enable);
                out.flush();
            } catch (IOException ioExc) {}
        }
    }

    public final void sendMuteFlag(boolean mute) {
        Object lock = PokerScreen.getInstance().network.lock;
        synchronized(lock) {
            try {
                DataOutputStream out = new DataOutputStream(PokerScreen.getInstance().network);
                // writeByte keeps the low eight bits, so -45 goes out as 0xD3.
                out.writeByte(-45);
                out.writeBoolean(mute);
                out.flush();
            } catch (IOException ioExc) {}
        }
    }

    public final boolean isPlayerHuman() {
        // This controller always reports a human player.
        return true;
    }

    public final long getTimeLimit() {
        // The turn limit shrinks by the measured round trip. With latency 300 it is 21700 ms, and
        // before any reply it is the full 22000 ms.
        return 22000L - this.latency;
    }
}
