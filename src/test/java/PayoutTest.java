import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Payouts as the win screen moves them: result type 1 (a discard) makes the discarder pay double,
 * type 2 (self-drawn or robbed kong) makes all pay, and an empty wall moves nothing.
 */
public class PayoutTest {

    /**
     * Each seat's record is found through counters, so the deltas come back in seat order, not
     * record order.
     */
    private static int[] deltas(Host host) throws Exception {
        Object[] records = (Object[]) host.game("records");
        int[] counters = (int[]) host.game("counters");
        int[] deltas = new int[4];
        for (int seat = 0; seat < 4; seat++) {
            deltas[seat] = ((Number) Host.get(records[counters[seat]], "scoreDelta")).intValue();
        }
        return deltas;
    }

    /** Seat's hand replaced by these kinds and scored as a finished hand. */
    private static void winningHand(Host host, int seat, int... kinds) throws Exception {
        Object hand = ((Object[]) host.game("renderer.hands"))[seat];
        Host.call(hand, "reset");
        short[] tiles = (short[]) Host.get(hand, "tiles");
        for (int i = 0; i < kinds.length; i++) {
            // A kind repeated right after itself gets copy 1, so the closing 33, 33 become tiles
            // 132 and 133.
            tiles[i] = (short) (kinds[i] * 4 + (i > 0 && kinds[i - 1] == kinds[i] ? 1 : 0));
        }
        Host.set(hand, "handSize", kinds.length);
        Host.set(hand, "discardCount", 1);
        Host.call(hand, "finalizeHand");
    }

    @Test
    public void theDiscarderPaysDoubleAllPayOnASelfDrawnWinAndAnEmptyWallMovesNothing() throws Exception {
        Host host = Host.start();
        host.toMenu();
        host.startMatch();
        // The table's fields are set by hand only after the game is paused; the other test
        // unpauses before it starts a new match.
        host.setStatic("GameMidlet", "paused", true);
        Object table = host.game("renderer");
        Host.set(table, "deadWallIndex", 5);
        Host.set(table, "rinshanCount", 0);
        Host.set(table, "currentSeat", 3);
        // seat 1 wins on seat 0's discard with thirteen orphans: fan 14, past the table, so the limit
        int[] payouts = (int[]) host.getStatic("BattleData", "payouts");
        // Fan 14 is past the end of the payout table, so the win is paid at its last entry.
        int limit = payouts[payouts.length - 1];
        winningHand(host, 1, 0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 33);
        Host.set(table, "winner", 1);
        Host.set(table, "lastDiscarder", 0);
        Host.set(table, "resultType", 1);
        Host.call(host.canvas, "enterState", 2);
        // The discarder alone pays, and pays double: with a limit of 32 the deltas would be [-64,
        // 64, 0, 0].
        assertEquals("[" + -2 * limit + ", " + 2 * limit + ", 0, 0]", java.util.Arrays.toString(deltas(host)));
        // The pattern counter for scoring code c is counts[5 + c]; the first five counters are
        // checked by index.
        int[] counts = (int[]) host.game("mjStats.counts");
        assertEquals(1, counts[3]);
        assertEquals(0, counts[4]);
        // seat 0, the player, draws a dragon pung hand itself: fan 1 (dragon) + 1 (no flowers)
        winningHand(host, 0, 0, 1, 2, 3, 4, 5, 9, 10, 11, 31, 31, 31, 20, 20);
        Host.set(table, "winner", 0);
        Host.set(table, "currentSeat", 2);
        Host.set(table, "resultType", 2);
        Host.call(host.canvas, "enterState", 2);
        // The payout table is indexed by fan, so this fan 2 hand reads payouts[2].
        int payout = payouts[2];
        // On a self-drawn win each of the three others pays once: with payouts[2] = 4 the deltas
        // would be [12, -4, -4, -4].
        assertEquals("[" + 3 * payout + ", " + -payout + ", " + -payout + ", " + -payout + "]",
                java.util.Arrays.toString(deltas(host)));
        assertEquals(1, counts[1]);
        assertEquals(1, counts[5 + 0]);
        assertEquals(1, counts[5 + 26]);
        Object[] records = (Object[]) host.game("records");
        // Scores carry over between hands: seat 0 starts at 1000, pays double the limit, then
        // takes three payouts.
        assertEquals(1000 - 2 * limit + 3 * payout, Host.get(records[0], "score"));
        // the wall runs out
        Host.call(host.canvas, "enterState", 17);
        // An empty wall clears the deltas rather than leaving the last hand's.
        assertEquals("[0, 0, 0, 0]", java.util.Arrays.toString(deltas(host)));
        assertEquals(1, counts[2]);
        // counts[0] counts every ended hand, the empty wall included, so three here.
        assertEquals(3, counts[0]);
    }

    @Test
    public void aScoreBelowZeroEndsTheMatchAndTheNextMatchStartsAfresh() throws Exception {
        Host host = Host.start();
        host.toMenu();
        host.startMatch();
        host.setStatic("GameMidlet", "paused", true);
        Object table = host.game("renderer");
        Object[] records = (Object[]) host.game("records");
        // A score this low goes below zero once seat 1 pays double the limit for the orphans
        // below.
        Host.set(records[1], "score", 10);
        winningHand(host, 2, 0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 33);
        Host.set(table, "winner", 2);
        Host.set(table, "lastDiscarder", 1);
        Host.set(table, "resultType", 1);
        Host.call(host.canvas, "enterState", 2);
        host.press(Host.SELECT);
        host.waitState(15);
        host.press(Host.SELECT);
        // With a score below zero the second SELECT leads to the menu (7), not the next hand (1).
        host.waitState(7);
        // Unpaused so that startMatch can run through to the table.
        host.setStatic("GameMidlet", "paused", false);
        host.startMatch();
        // A new match gives every record 1000 again.
        assertEquals(1000, Host.get(records[1], "score"));
        // the first hand of the new match ends with an empty wall: the match goes on
        host.setStatic("GameMidlet", "paused", true);
        Host.call(host.canvas, "enterState", 17);
        host.press(Host.SELECT);
        host.waitState(15);
        host.press(Host.SELECT);
        // No score is below zero, so play goes on to the next hand (1).
        host.waitState(1);
    }
}
