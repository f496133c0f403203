import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The hand ranking the pot awards rest on: TableController.evaluateHand and buildBestFive. */
public class HandRankTest {
    private static final int S = 0, H = 1, D = 2, C = 3;
    private static final int T = 10, J = 11, Q = 12, K = 13, A = 14;

    /** A card by its face 2..14 (ace) and suit 0..3; the program's rank is face - 2. */
    private static int c(int face, int suit) {
        return suit * 13 + face - 2;
    }

    private static int score(int h1, int h2, int... board) {
        return TableController.evaluateHand(new int[]{h1, h2}, board, 5);
    }

    @Test
    public void classesRankInOrderAndTiesScoreEqual() {
        int[] ladder = {
            score(c(A, S), c(J, H), c(2, D), c(5, C), c(7, S), c(9, H), c(K, D)),      // high card
            score(c(A, S), c(A, H), c(2, D), c(5, C), c(7, S), c(9, H), c(K, D)),      // pair
            score(c(A, S), c(A, H), c(2, D), c(2, C), c(7, S), c(9, H), c(K, D)),      // two pair
            score(c(A, S), c(A, H), c(A, D), c(2, C), c(7, S), c(9, H), c(K, D)),      // trips
            score(c(2, S), c(3, H), c(A, D), c(4, C), c(5, S), c(9, H), c(K, D)),      // wheel straight
            score(c(6, S), c(3, H), c(2, D), c(4, C), c(5, S), c(9, H), c(K, D)),      // six-high straight
            score(c(2, S), c(3, S), c(A, S), c(4, S), c(9, S), c(9, H), c(K, D)),      // flush
            score(c(A, S), c(A, H), c(A, D), c(9, C), c(7, S), c(9, H), c(K, D)),      // full house
            score(c(A, S), c(A, H), c(A, D), c(A, C), c(7, S), c(9, H), c(K, D)),      // quads
            score(c(2, S), c(3, S), c(A, S), c(4, S), c(5, S), c(9, H), c(K, D)),      // steel wheel
            score(c(A, S), c(K, S), c(Q, S), c(J, S), c(T, S), c(9, H), c(2, D)),      // royal flush
        };
        int[] classes = {0, 1, 2, 3, 4, 4, 5, 6, 7, 8, 9};
        for (int i = 0; i < ladder.length; i++) {
            assertEquals("class of hand " + i, classes[i], ladder[i] >> 20);
            if (i > 0) assertTrue("hand " + i + " beats hand " + (i - 1), ladder[i] > ladder[i - 1]);
        }
        // The kicker decides between equal pairs; the same ranks in other suits tie.
        int[] board = {c(A, D), c(7, C), c(5, S), c(3, H), c(2, D)};
        assertTrue(score(c(A, S), c(K, H), board) > score(c(A, H), c(Q, S), board));
        assertEquals(score(c(A, S), c(K, H), board), score(c(A, H), c(K, C), board));
        // The board plays for both: the two hole cards are lower than its five.
        int[] straight = {c(T, D), c(J, C), c(Q, S), c(K, H), c(A, D)};
        assertEquals(score(c(2, S), c(3, H), straight), score(c(4, H), c(5, C), straight));
        // A flop (three board cards) scores too.
        assertEquals(1, TableController.evaluateHand(new int[]{c(9, S), c(9, H)}, new int[]{c(2, D), c(5, C), c(K, D), -2, -2}, 3) >> 20);
    }

    @Test
    public void bestFiveAreTheCardsOfTheScore() {
        int[] hole = {c(A, S), c(A, H)};
        int[] board = {c(A, D), c(9, C), c(7, S), c(9, H), c(K, D)};
        byte[] five = TableController.buildBestFive(hole, board, TableController.evaluateHand(hole, board, 5));
        assertSorted(new int[]{c(A, S), c(A, H), c(A, D), c(9, C), c(9, H)}, five);
        hole = new int[]{c(2, S), c(3, H)};
        board = new int[]{c(A, D), c(4, C), c(5, S), c(9, H), c(K, D)};
        five = TableController.buildBestFive(hole, board, TableController.evaluateHand(hole, board, 5));
        assertSorted(new int[]{c(A, D), c(2, S), c(3, H), c(4, C), c(5, S)}, five);
    }

    private static void assertSorted(int[] expected, byte[] actual) {
        int[] got = new int[5];
        for (int i = 0; i < 5; i++) got[i] = actual[i];
        Arrays.sort(expected);
        Arrays.sort(got);
        assertArrayEquals(expected, got);
    }
}
