import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** PlayCanvas.settle: the best hand takes each pot it paid into, side pots, and ties. */
public class SettleTest {
    private static final int S = 0, H = 1, D = 2, C = 3;

    private static int c(int face, int suit) {
        return suit * 13 + face - 2;
    }

    private static void seat(PlayCanvas pc, int s, int paid, int card1, int card2) {
        pc.inHand[s] = true;
        pc.total[s] = paid;
        pc.hole[2 * s] = card1;
        pc.hole[2 * s + 1] = card2;
    }

    @Test
    public void bestHandTakesItsPotsAndATieSplitsWithTheOddChipAfterTheDealer() throws Exception {
        Emulator.startToMainMenu();

        // Aces all-in for 100 win the main pot (three times 100 plus a fold's 50); of the two
        // who put in 300, kings beat jacks for the side pot of 400.
        PlayCanvas pc = new PlayCanvas(0);
        pc.board = new int[]{c(2, D), c(7, C), c(9, S), c(11, H), c(13, D)};
        seat(pc, 1, 100, c(14, S), c(14, H));
        seat(pc, 2, 300, c(13, S), c(12, H));
        seat(pc, 3, 300, c(12, S), c(11, D));
        pc.total[4] = 50;
        int[] won = new int[10];
        pc.settle(won);
        assertArrayEquals(new int[]{0, 350, 400, 0, 0, 0, 0, 0, 0, 0}, won);

        // Two equal straights split 451; the odd chip goes to the first winner after the dealer.
        pc = new PlayCanvas(0);
        pc.dealer = 6;
        pc.board = new int[]{c(14, S), c(13, S), c(12, D), c(11, C), c(3, H)};
        seat(pc, 5, 200, c(10, D), c(2, C));
        seat(pc, 7, 200, c(10, H), c(4, D));
        pc.total[6] = 51;
        won = new int[10];
        pc.settle(won);
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 225, 0, 226, 0, 0}, won);
    }
}
