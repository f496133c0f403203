/*
 * Keeps the state of a ten-seat table: seat names, chips (charges), per-round bets (scores),
 * active flags and links between seats, plus the local player's seat and a free-seat cursor. It
 * reads and writes this state as a byte record, using one encoding for both. Betting calls such as
 * setBetAmount, callBet, addToPot and clearRound move amounts between charges, scores,
 * available and earned, and track the seat with the highest score. nextRound and getActiveSeat
 * use lastChanged and the per-seat changed flags to choose whose turn is next. Across the class,
 * -2 marks an empty link or bonus entry.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameEvent {

    private String title;
    public int level;
    public int minBuyIn;
    public int maxBuyIn;
    /**
     * Value of minBuyIn before the last setMinBuyIn, restored by restoreMinBuyIn.
     */
    private int savedMinBuyIn;
    public int cursor;
    private StringBuffer playerName; 	// Имя локального игрока
    public StringBuffer status;
    public int money;
    public int mySeat = -1;
    public int dealer = -1;
    public int lastChanged = -1;
    public int pendingSlot = -1;
    private StringBuffer[] slotNames = new StringBuffer[10];
    private StringBuffer[] slotNamesUpper = new StringBuffer[10];
    private boolean[] slotActive = new boolean[10];
    private int[] slotCharges = new int[10];
    /**
     * Two link entries per seat. -2 means empty, -1 is a placeholder that a real seat index may
     * overwrite (see linkSlot), and any other value is a seat index.
     */
    private int[][] slotLinks = new int[10][2];
    private boolean[][] slotLinkFlags = new boolean[10][2];
    public int[] activeLinks = new int[2];
    public int[] bonusSlots = new int[5];
    private boolean[] bonusFlags = new boolean[5];
    /**
     * Amount each seat has put in during the current round. bestSlot indexes the highest one.
     */
    private int[] slotScores = new int[10];
    private boolean[] slotDone = new boolean[10];
    private int bestSlot = 0;
    private int earned = 0;
    private int available = 0;
    public int baseline = 0;
    public int phase = 0;
    /**
     * Marks seats that acted in the current phase. nextRound clears the marks and getActiveSeat
     * reads them.
     */
    private boolean[] slotChanged = new boolean[10];
    public int sizeLimit;
    public int focusSlot = -1;
    private int slotCount;
    public boolean hasMatch = false;

    /**
     * Chip amounts queued per seat. distributePot adds them to charges and newHand zeroes them.
     */
    private int[] pendingAdds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public GameEvent(StringBuffer playerName, int money, int playerCount, int levelCount, int totalLevels) {
        this.playerName = playerName;
        this.money = money;
        focusSlot = playerCount;
        slotCount = levelCount;
        sizeLimit = totalLevels;
        status = new StringBuffer("Offline");
        clearAllLinks();
        clearBonuses();
    }

    /**
     * Restores a table from a record written by save. Here totalLevels goes to focusSlot and
     * levelCount to slotCount.
     */
    public GameEvent(DataInputStream dis, int money, int totalLevels, int levelCount) throws IOException {
        this.money = money;
        focusSlot = totalLevels;
        slotCount = levelCount;
        load(dis);
    }

    /**
     * Reads fields in exactly the order save writes them. Any change must be made to both methods.
     * earned is read back, and available is rebuilt as earned plus every seat's score.
     */
    public final void load(DataInputStream dis) throws IOException {
        playerName = new StringBuffer(dis.readUTF());
        title = dis.readUTF();
        level = dis.readInt();
        minBuyIn = dis.readInt();
        maxBuyIn = dis.readInt();
        sizeLimit = dis.readInt();
        dealer = dis.readByte();
        phase = dis.readByte();
        available = earned = dis.readInt();
        savedMinBuyIn = minBuyIn;
        hasMatch = false;
        status = new StringBuffer(dis.readUTF());
        for (int i = 0; i < 10; ++i) {
            // Seat marker: 0 empty, 1 active, 2 used but inactive. Only non-empty seats carry a
            // name, charges and score.
            int slot = dis.readByte();
            if (slot != 0) {
                slotNames[i] = new StringBuffer(12);
                slotNames[i].append(dis.readUTF());
                slotNamesUpper[i] = new StringBuffer(slotNames[i].toString().toUpperCase());
                slotCharges[i] = dis.readInt();
                slotScores[i] = dis.readInt();
                available += slotScores[i];
                if (slotScores[i] > slotScores[bestSlot]) {
                    bestSlot = i;
                }
                slotActive[i] = slot == 1;
                // The seat whose name equals the local player's name becomes mySeat.
                if (slotNames[i].toString().equals(playerName.toString())) {
                    mySeat = i;
                    hasMatch = true;
                }
            }
        }
        clearAllLinks();
        clearBonuses();
        // Relations come as byte pairs (linked seat, owner seat), each replayed through linkSlot.
        // An owner of -1 adds a bonus entry instead of a seat link.
        byte rels = dis.readByte();
        for (int i = 0; i < rels; ++i) {
            int slot = dis.readByte();
            int rsl = dis.readByte();
            linkSlot(slot, rsl);
        }
        // Starting from -1 makes nextSlot begin its search at seat 0.
        cursor = -1;
        nextSlot();
        try {
            // Also stores the player name alone as its own record. A failure there is only printed
            // and does not undo the load.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(bytes);
            outputStream.writeUTF(playerName.toString());
            PokerScreen.saveRecord("NICKNAME", bytes.toByteArray());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void save() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(outputStream);
        try {
            dos.writeUTF(playerName.toString());
            // The null-safe append writes the text "null" when no title has been set.
            dos.writeUTF(new StringBuffer().append("").append(title).toString());
            dos.writeInt(level);
            dos.writeInt(minBuyIn);
            dos.writeInt(maxBuyIn);
            dos.writeInt(sizeLimit);
            dos.writeByte(dealer);
            dos.writeByte(phase);
            dos.writeInt(earned);
            dos.writeUTF(status.toString());
            Vector relationSlots = new Vector();
            int relCount = 0;
            for (int i = 0; i < 10; ++i) {
                int slot = 0;
                if (isSlotUsed(i)) {
                    if (isActive(i)) {
                        slot = 1;
                    } else {
                        slot = 2;
                    }
                }
                dos.writeByte(slot);
                if (slot != 0) {
                    dos.writeUTF(slotNames[i].toString());
                    dos.writeInt(slotCharges[i]);
                    dos.writeInt(slotScores[i]);
                    // Only flagged links are written, as (link value, owner seat). On load,
                    // linkSlot(value, owner) puts the value back into that owner's first free
                    // entry.
                    for (int j = 0; j < 2; ++j) {
                        int rslot = getHoleCard(i, j);
                        if (rslot != -2 && isLinkFlagged(i, j)) {
                            relationSlots.addElement(new Integer(rslot));
                            relationSlots.addElement(new Integer(i));
                            ++relCount;
                        }
                    }
                }
            }
            for (int i = 0; i < 5; ++i) {
                int bslot = getBonusSlot(i);
                if (bslot != -2) {
                    relationSlots.addElement(new Integer(bslot));
                    // The -1 owner sends this pair to the bonus list on load, since linkSlot
                    // treats an owner of -1 as a bonus.
                    relationSlots.addElement(new Integer(-1));
                    ++relCount;
                }
            }
            // The count is of pairs, so the loop below writes 2 × relCount bytes. Each value must
            // fit in a signed byte.
            dos.writeByte(relCount);
            for (int i = 0; i < relationSlots.size(); ++i) {
                int slotIndex = ((Integer) relationSlots.elementAt(i)).intValue();
                dos.writeByte(slotIndex);
            }
            PokerScreen.saveRecord("GAMESTATE", outputStream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the cursor forward, wrapping from 9 to 0, until it reaches an unused seat. Example:
     * cursor 8 with seats 9 and 0 taken ends on 1. When every seat counted by slotCount is taken,
     * the cursor becomes -1 and false is returned.
     */
    public final boolean nextSlot() {
        boolean full;
        if (!(full = isFull())) {
            ++cursor;
            if (cursor >= 10) {
                cursor = 0;
            }
            while (isSlotUsed(cursor)) {
                ++cursor;
                if (cursor >= 10) {
                    cursor = 0;
                }
            }
        } else {
            cursor = -1;
        }
        return !full;
    }

    /**
     * Mirror of nextSlot: steps backward, wrapping from 0 to 9, to the nearest unused seat.
     */
    public final boolean previousSlot() {
        boolean full;
        if (!(full = isFull())) {
            --cursor;
            if (cursor < 0) {
                cursor = 9;
            }
            while (isSlotUsed(cursor)) {
                --cursor;
                if (cursor < 0) {
                    cursor = 9;
                }
            }
        } else {
            cursor = -1;
        }
        return !full;
    }

    /**
     * Jumps from seat i to seat 9 - i (5→4 … 9→0), but only if that seat is free. From seats 0 to
     * 4 the cursor does not move.
     */
    public final boolean cursorUp() {
        boolean full;
        if (!(full = isFull())) {
            switch (cursor) {
                case 5: {
                    if (!isSlotUsed(4)) {
                        cursor = 4;
                    }
                    break;
                }
                case 6: {
                    if (!isSlotUsed(3)) {
                        cursor = 3;
                    }
                    break;
                }
                case 7: {
                    if (!isSlotUsed(2)) {
                        cursor = 2;
                    }
                    break;
                }
                case 8: {
                    if (!isSlotUsed(1)) {
                        cursor = 1;
                    }
                    break;
                }
                case 9: {
                    if (!isSlotUsed(0)) {
                        cursor = 0;
                    }
                    break;
                }
            }
        } else {
            cursor = -1;
        }
        return !full;
    }

    /**
     * Mirror of cursorUp: seats 0 to 4 jump to 9 - i when that seat is free.
     */
    public final boolean cursorDown() {
        boolean full;
        if (!(full = isFull())) {
            switch (cursor) {
                case 0: {
                    if (!isSlotUsed(9)) {
                        cursor = 9;
                    }
                    break;
                }
                case 1: {
                    if (!isSlotUsed(8)) {
                        cursor = 8;
                    }
                    break;
                }
                case 2: {
                    if (!isSlotUsed(7)) {
                        cursor = 7;
                    }
                    break;
                }
                case 3: {
                    if (!isSlotUsed(6)) {
                        cursor = 6;
                    }
                    break;
                }
                case 4: {
                    if (!isSlotUsed(5)) {
                        cursor = 5;
                    }
                    break;
                }
            }
        } else {
            cursor = -1;
        }
        return !full;
    }

    /**
     * Full means the number of named seats equals slotCount exactly.
     */
    public final boolean isFull() {
        int u = 0;
        for (int i = 0; i < 10; ++i) {
            if (isSlotUsed(i)) {
                ++u;
            }
        }
        if (u == slotCount) {
            return true;
        }
        return false;
    }

    public final void takeSeat(int sl) {
        if (sl == mySeat) {
            mySeat = sl;
            slotNames[sl] = playerName;
            slotNamesUpper[sl] = new StringBuffer(playerName.toString().toUpperCase());
        } else {
            mySeat = sl;
            slotNames[sl] = playerName;
            slotNamesUpper[sl] = new StringBuffer(playerName.toString().toUpperCase());
        }
    }

    /**
     * Gives the seat's position counted from the local player. Example: mySeat 3 and seat 1
     * give (1 + 10 - 3) % 10 = 8. With no player seat, the index is returned unchanged.
     */
    public final int getSeatPicture(int sl) {
        if (mySeat < 0) {
            return sl;
        }
        return (sl + 10 - mySeat) % 10;
    }

    /**
     * Money changes by the difference only. Example: charges 50 set to 80 takes 30 from money;
     * setting them to 20 gives 30 back.
     */
    public final void setMyStack(int tp) {
        money -= tp - slotCharges[mySeat];
        slotCharges[mySeat] = tp;
    }

    public final void setActive(int sl, boolean am) {
        slotActive[sl] = am;
    }

    /**
     * True while fewer than two seats are active.
     */
    public final boolean canAddSlot() {
        int u = 0;
        for (int i = 0; i < 10; ++i) {
            if (slotActive[i]) {
                ++u;
            }
        }
        if (u < 2) {
            return true;
        }
        return false;
    }

    /**
     * Begins a new round under the given title: clears links, bonuses, scores, done flags and
     * pending amounts, and zeroes the money counters. Seat names and charges are kept.
     */
    public final void newHand(String nm) {
        clearAllLinks();
        clearBonuses();
        title = nm;
        earned = 0;
        available = 0;
        baseline = 0;
        phase = 0;
        bestSlot = 0;
        for (int i = 0; i < 10; ++i) {
            slotScores[i] = 0;
            slotDone[i] = false;
            pendingAdds[i] = 0;
        }
    }

    /**
     * baseline is subtracted so both totals count only what was added after it was set.
     */
    public final int getPotAmount() {
        return earned - baseline;
    }

    public final int getRequiredBet() {
        return available - baseline;
    }

    public final int getBet(int slot) {
        return slotScores[slot];
    }

    public final int getMaxBet() {
        return slotScores[bestSlot];
    }

    public final void setMinBuyIn(int amount) {
        savedMinBuyIn = minBuyIn;
        minBuyIn = amount;
    }

    public final void restoreMinBuyIn() {
        minBuyIn = savedMinBuyIn;
    }

    public final boolean isSlotUsed(int slot) {
        if (slotNames[slot] != null) {
            return true;
        }
        return false;
    }

    public final boolean isActive(int slot) {
        return slot != -1 && slotActive[slot];
    }

    public final StringBuffer getPlayerName(int slot) {
        return slotNames[slot];
    }

    public final int getStack(int sl) {
        return sl == -1 ? 0 : slotCharges[sl];
    }

    public final void setStack(int sl, int ch) {
        slotCharges[sl] = ch;
    }

    public final int getHoleCard(int sl, int rel) {
        if (sl >= 0) {
            return slotLinks[sl][rel];
        }
        return -2;
    }

    public final int getBonusSlot(int rel) {
        return bonusSlots[rel];
    }

    public final void setBetAmount(int slot, int score) {
        // In phase 1, a seat whose added score equals level is remembered. nextRound starts
        // phase 2 from that seat.
        if (phase == 1 && score == level) {
            pendingSlot = slot;
        }
        // Moves the amount from the seat's charges into its score and the pot total. No check
        // stops charges going negative.
        slotCharges[slot] -= score;
        slotScores[slot] += score;
        available += score;
        if (slotScores[slot] > slotScores[bestSlot]) {
            bestSlot = slot;
        }
        lastChanged = slot;
        slotChanged[slot] = true;
    }

    /**
     * Unlike setBetAmount, this goes straight into earned, bypassing the seat's score.
     */
    public final void addToPot(int slot, int chg) {
        slotCharges[slot] -= chg;
        earned += chg;
        available += chg;
    }

    /**
     * A newly named seat starts inactive with zero charges. If that fills the table, the cursor is
     * set to -1.
     */
    public final void setSeatText(int sl, StringBuffer nm) {
        slotNames[sl] = nm;
        slotNamesUpper[sl] = new StringBuffer(nm.toString().toUpperCase());
        slotCharges[sl] = 0;
        slotActive[sl] = false;
        if (isFull()) {
            cursor = -1;
        }
    }

    public final void clearCards(int sl) {
        for (int j = 0; j < 2; ++j) {
            slotLinks[sl][j] = -2;
        }
    }

    public final void markAllIn(int sl) {
        slotDone[sl] = true;
    }

    public final boolean isSeatDone(int sl) {
        return slotDone[sl];
    }

    /**
     * For the local player's seat only the link flags are cleared, so the links remain. For other
     * seats the links themselves are emptied.
     */
    public final void foldSeat(int sl) {
        for (int j = 0; j < 2; ++j) {
            if (sl == mySeat) {
                slotLinkFlags[sl][j] = false;
            } else {
                slotLinks[sl][j] = -2;
            }
        }
        lastChanged = sl;
        slotChanged[sl] = true;
    }

    public final void removeSeat(int sl) {
        slotActive[sl] = false;
        slotNames[sl] = null;
        slotNamesUpper[sl] = null;
        slotCharges[sl] = 0;
    }

    /**
     * True only when the local player has a first link and that link is flagged.
     */
    public final boolean hasActiveLink() {
        if (mySeat < 0) {
            return false;
        }
        if (slotLinks[mySeat][0] == -2) {
            return false;
        }
        if (!slotLinkFlags[mySeat][0]) {
            return false;
        }
        return true;
    }

    /**
     * Tops the seat's score up to match the best score. In phase 2, while the best is below level,
     * it tops up to level instead. The amount is capped by the seat's charges. Example: best 40,
     * seat 10, charges 20 → needs 30, pays 20, so the score becomes 30 and charges 0.
     */
    public final void callBet(int sl) {
        int filled;
        if (phase == 2 && slotScores[bestSlot] < level) {
            filled = level - slotScores[sl];
        } else {
            filled = slotScores[bestSlot] - slotScores[sl];
        }
        if (filled <= slotCharges[sl]) {
            slotScores[sl] += filled;
            available += filled;
            slotCharges[sl] -= filled;
        } else {
            slotScores[sl] += slotCharges[sl];
            available += slotCharges[sl];
            slotCharges[sl] = 0;
        }
        if (slotScores[sl] > slotScores[bestSlot]) {
            bestSlot = sl;
        }
        lastChanged = sl;
        slotChanged[sl] = true;
    }

    public final void markChecked(int sl) {
        lastChanged = sl;
        slotChanged[sl] = true;
    }

    public final void clearRound() {
        // Scores are kept only when the phase is at most 1, the best seat has no charges left and
        // it was the last to act. Otherwise every score is moved into earned. bestSlot is reset
        // either way.
        if (phase > 1 || slotCharges[bestSlot] != 0 || bestSlot != lastChanged) {
            for (int i = 0; i < 10; ++i) {
                earned += slotScores[i];
                slotScores[i] = 0;
            }
        }
        bestSlot = 0;
    }

    public final void distributePot() {
        // Counters fall back to baseline. pendingAdds is not cleared here, so calling this twice
        // adds the queued amounts twice.
        available = earned = baseline;
        for (int i = 0; i < 10; ++i) {
            slotCharges[i] += pendingAdds[i];
        }
        if (canAddSlot()) {
            clearAllLinks();
            clearBonuses();
        }
    }

    public final void addWinnings(int sl, int amount) {
        if (sl == -1) {
            return;
        }
        pendingAdds[sl] += amount;
    }

    public final int getWinnings(int sl) {
        return sl == -1 ? 0 : pendingAdds[sl];
    }

    /**
     * A seat counts as linked only when it is active and both link entries are filled.
     */
    private boolean isSlotLinked(int sl) {
        if (!slotActive[sl]) {
            return false;
        }
        if (slotLinks[sl][0] == -2) {
            return false;
        }
        if (slotLinks[sl][1] == -2) {
            return false;
        }
        return true;
    }

    public final void nextRound() {
        ++phase;
        for (int i = 0; i < 10; ++i) {
            slotChanged[i] = false;
        }
        // Beyond phase 2 the turn order restarts after the dealer seat. On entering phase 2 it
        // restarts after the seat recorded by setBetAmount.
        if (phase > 2) {
            lastChanged = dealer;
        } else if (phase == 2) {
            lastChanged = pendingSlot;
        }
    }

    /**
     * Scans at most ten seats in a ring, starting after lastChanged. It looks for a seat that is
     * linked, has its first link flagged, and is not one that already acted this phase while
     * holding the top non-zero score. It returns -1 when there is no such seat, when lastChanged
     * is -1, or when the seat found already acted and both its score and the best score are zero.
     */
    public final int getActiveSeat() {
        int ret = -1;
        if (lastChanged != -1) {
            ret = (lastChanged + 1) % 10;
            int local = 0;
            while (local < 10 && (!isSlotLinked(ret) || !isLinkFlagged(ret, 0)
                    || (slotChanged[ret] && slotScores[ret] > 0 && slotScores[ret] == slotScores[bestSlot]))) {
                ret = (ret + 1) % 10;
                ++local;
            }
            if (local == 10) {
                ret = -1;
            } else if (slotScores[ret] == 0 && slotScores[bestSlot] == 0 && slotChanged[ret]) {
                ret = -1;
            }
        }
        return ret;
    }

    public final void linkSlot(int sl, int tp) {
        // Owner -1 stores sl in the first empty bonus entry. At least one entry must still be -2,
        // since the scan has no bound.
        if (tp == -1) {
            int i = 0;
            while (bonusSlots[i] != -2) {
                ++i;
            }
            bonusSlots[i] = sl;
            bonusFlags[i] = true;
        } else if (slotLinks[tp][0] == -2 || (slotLinks[tp][0] == -1 && sl != -1)) {
            slotLinks[tp][0] = sl;
            slotLinkFlags[tp][0] = true;
            if (tp == mySeat) {
                activeLinks[0] = sl;
            }
        } else if (slotLinks[tp][1] == -2 || slotLinks[tp][1] == -1) {
            slotLinks[tp][1] = sl;
            slotLinkFlags[tp][1] = true;
            if (tp == mySeat) {
                activeLinks[1] = sl;
            }
        }
    }

    public final void clearAllLinks() {
        for (int j = 0; j < 10; ++j) {
            for (int i = 0; i < 2; ++i) {
                slotLinks[j][i] = -2;
                activeLinks[i] = -2;
                slotLinkFlags[j][i] = false;
            }
        }
    }

    public final void clearBonuses() {
        for (int i = 0; i < 5; ++i) {
            bonusSlots[i] = -2;
            bonusFlags[i] = false;
        }
    }

    public final void setCardFlag(int sl, int rel, boolean v) {
        slotLinkFlags[sl][rel] = v;
    }

    public final void setBestFlag(int rel, boolean val) {
        bonusFlags[rel] = val;
    }

    public final boolean isLinkFlagged(int sl, int rel) {
        return sl >= 0 ? slotLinkFlags[sl][rel] : false;
    }

    public final boolean isBonusFlagged(int rel) {
        return bonusFlags[rel];
    }

    public final boolean isHandOver() {
        int count = 0;
        for (int i = 0; i < 10; ++i) {
            // A seat counts when it still has charges and its first link is set (-1 or a seat
            // index). Ending requires phase 2 or later and at most one such seat.
            if (slotCharges[i] > 0 && slotLinks[i][0] >= -1) {
                ++count;
            }
        }
        if (count > 1 || phase < 2) {
            return false;
        }
        return true;
    }
}
