/*
 * Tests the table's rule engine by building a dealt table from a fixed seed, overwriting hands and
 * table fields directly, and calling update(), chooseTurnAction(), chooseClaim() or the candidate
 * methods to check one step at a time. Static state is shared across tests: BattleData.tileScores
 * is loaded once before any test, BattleData.seed is set by each table() call, and
 * PlayerHand.preferredSuitFlags is left set by the last chooseTurnAction(). The fields a test
 * writes must be in place before the update() that reads them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table's rules: BattleData and PlayerHand, which run without the host. A tile is kind * 4
 * plus its copy; kinds 0-26 are three suits of nine, 27-30 the winds, 31-33 the dragons.
 */
public class TableTest {

    /**
     * Runs once before the tests, because fan() indexes tileScores by scoring code. Each of the
     * first 32 lines of mj.dat must hold an integer after its first colon; a short file or a
     * non-number throws here and fails the class.
     */
    @BeforeClass
    public static void loadScoring() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                TableTest.class.getResourceAsStream("/mj.dat"), "UTF-8"));
        // Codes 0-31 are valid, so a scoring code of 32 or more would throw in fan().
        BattleData.tileScores = new int[32];
        for (int i = 0; i < 32; i++) {
            BattleData.tileScores[i] = Integer.parseInt(in.readLine().split(":")[1]);
        }
        in.close();
    }

    /** A dealt table (seat 0 deals), with the given seat's hand replaced by these kinds. */
    private static BattleData table(int seed) {
        // The seed is static, so it must be set before construction; the first test shows that two
        // tables with the same seed have equal walls.
        BattleData.seed = seed;
        BattleData table = new BattleData();
        // The single update() that follows deals the round. Afterwards the table is in phase 1
        // with seat 0 as dealer, as the first test checks.
        table.startRound(0, 0);
        table.update();
        return table;
    }

    /**
     * Clears the seat's hand and loads the given kinds in ascending order. Each repeat of a kind
     * takes the next copy number, so kinds 5,5,5 become tiles 20,21,22. The kinds must lie in
     * 0-33. A fifth copy would become the first tile of the next kind.
     */
    private static PlayerHand give(BattleData table, int seat, int... kinds) {
        PlayerHand hand = table.hands[seat];
        hand.reset();
        int[] copies = new int[34];
        Arrays.sort(kinds);
        for (int kind : kinds) {
            hand.tiles[hand.handSize++] = (short) (kind * 4 + copies[kind]++);
        }
        PlayerHand.fillIdentity(hand.pendingTiles);
        return hand;
    }

    /**
     * Formats each action as "seat:kind", joined by spaces, so a whole offer can be compared in
     * one string; an empty vector gives "".
     */
    private static String kinds(Vector<?> actions) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < actions.size(); i++) {
            BattleAction a = (BattleAction) actions.elementAt(i);
            s.append(a.seat).append(':').append(a.kind).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void theSeedDecidesTheWallAndEachSeatIsDealtThirteen() {
        BattleData first = table(11234567);
        BattleData again = table(11234567);
        BattleData other = table(11765432);
        assertArrayEquals(first.wall, again.wall);
        assertFalse(Arrays.equals(first.wall, other.wall));
        Set<Short> tiles = new HashSet<Short>();
        for (short t : first.wall) {
            tiles.add(t);
        }
        // 144 distinct ids are the 136 suit and honour tiles plus the bonus tiles, numbered from
        // 136.
        assertEquals(144, tiles.size());
        int bonus = 0;
        for (int seat = 0; seat < 4; seat++) {
            assertEquals(13, first.hands[seat].handSize);
            bonus += first.hands[seat].bonusCount;
        }
        // Dealing draws 52 tiles, plus one replacement draw for each bonus tile dealt.
        assertEquals(52 + bonus, first.drawnCount);
        assertEquals(0, first.dealerSeat);
        assertEquals(1, first.phase);
    }

    @Test
    public void aDiscardOffersWinKongAndPungToAllAndChowOnlyToTheNextSeatInThatOrder() {
        BattleData table = table(11234567);
        // After sorting, kind 5 is at index 3, behind 0, 1 and 2. Both the pending discard
        // action's value and actionState point at it.
        PlayerHand discarder = give(table, 0, 5, 0, 1, 2, 9, 10, 11, 12, 13, 14, 18, 19, 20, 30);
        give(table, 1, 3, 4, 6, 7, 0, 13, 27, 28, 29, 30, 31, 32, 33);
        give(table, 2, 5, 5, 5, 9, 11, 13, 15, 18, 20, 22, 24, 26, 33);
        give(table, 3, 3, 4, 9, 10, 11, 12, 13, 14, 18, 19, 20, 27, 27);
        // The discard is stored at deadWall[deadWallIndex], which the check after update() reads.
        table.deadWallIndex = 3;
        table.pendingActions = new Vector();
        table.pendingActions.addElement(new BattleAction((short) 0, (short) 21, (short) 3));
        table.selectedIndex = 0;
        table.actionState = 3;
        table.phase = 2;
        assertEquals(5, discarder.tiles[3] >> 2);
        table.update();
        assertEquals(3, table.phase);
        assertEquals(5, table.deadWall[3] >> 2);
        // Seat 3 completes 3-4-5 with the discard, so it comes first with kind 5, the win. Seat 2
        // holds three 5s, which gives kind 4 and kind 3. Seat 1, the next seat, holds 3,4,6,7,
        // which gives three runs: kinds 2, 1 and 0. Seat 3's 3,4 run is absorbed into its win.
        assertEquals("3:5 2:4 2:3 1:2 1:1 1:0", kinds(table.actions));
        // each seat is asked in turn, passing with -1
        table.update();
        assertEquals("3:5", kinds(table.pendingActions));
        table.actionState = -1;
        table.update();
        assertEquals("2:4 2:3", kinds(table.pendingActions));
        // seat 2 takes the pung and must discard next
        table.selectedIndex = 1;
        table.actionState = table.deadWall[3];
        table.update();
        assertEquals(2, table.currentSeat);
        assertEquals(1, table.lastKind);
        // Thirteen tiles lose the two 5s joined to the claimed one, leaving 11.
        assertEquals(11, table.hands[2].handSize);
        assertEquals(1, ((Integer) table.hands[2].meldTypes.elementAt(0)).intValue());
        // The claimed discard's slot is raised to 200 or more.
        assertTrue(table.deadWall[3] >= 200);
        assertEquals("2:21", kinds(table.pendingActions));
        assertTrue(table.forcedAction);
    }

    @Test
    public void aHandIsCompleteAsSevenPairsThirteenOrphansOrFourSetsAndAPair() {
        BattleData table = table(11234567);
        // A result other than -1 at index 20 means the 14 tiles form a complete hand.
        assertTrue(give(table, 1, 0, 0, 2, 2, 4, 4, 10, 10, 12, 12, 20, 20, 30, 30).collectMeldCandidates()[20] != -1);
        assertTrue(give(table, 1, 0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 33).collectMeldCandidates()[20] != -1);
        // the thirteen orphans with a middle tile in place of the pair are no hand
        assertEquals(-1, give(table, 1, 0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 4).collectMeldCandidates()[20]);
        assertTrue(give(table, 1, 0, 1, 2, 3, 3, 3, 10, 11, 12, 27, 27, 27, 31, 31).collectMeldCandidates()[20] != -1);
        // the waiting hand of thirteen completes with its tile, and not with another
        PlayerHand waiting = give(table, 1, 0, 1, 2, 3, 3, 3, 10, 11, 12, 27, 27, 27, 31);
        // The hand holds tile 31*4 from give(), so the winning tile offered is the next copy.
        // Index 5 returns that tile's id when it completes the hand.
        assertEquals(31 * 4 + 1, waiting.collectCandidates((short) (31 * 4 + 1))[5]);
        assertEquals(-1, waiting.collectCandidates((short) (30 * 4))[5]);
        // four of a kind are not two pairs, and a broken run is no set
        assertEquals(-1, give(table, 1, 0, 0, 0, 0, 2, 2, 4, 4, 10, 10, 12, 12, 20, 20).collectMeldCandidates()[20]);
        assertEquals(-1, give(table, 1, 0, 1, 3, 3, 3, 3, 10, 11, 12, 27, 27, 27, 31, 31).collectMeldCandidates()[20]);
        // a run does not cross from one suit into the next
        assertEquals(-1, give(table, 1, 7, 8, 9, 3, 3, 3, 10, 11, 12, 27, 27, 27, 31, 31).collectMeldCandidates()[20]);
    }

    @Test
    public void scoringCodesOfKnownHandsAndTheirFan() {
        BattleData table = table(11234567);
        table.deadWallIndex = 9;
        // a self-drawn concealed half flush of pungs with a dragon pung, seat 1 (not the dealer)
        PlayerHand hand = give(table, 1, 0, 0, 0, 4, 4, 4, 7, 7, 7, 31, 31, 31, 27, 27);
        hand.discardCount = 2;
        // currentSeat equal to the scoring seat makes the win self-drawn; the next case sets seat
        // 2 for a win on another's discard.
        table.currentSeat = 1;
        hand.finalizeHand();
        short[] codes = table.computeYaku(1);
        assertEquals("[26, 0, 10, 24, 5]", Arrays.toString(codes));
        // The expected fan is the sum of the five codes' entries in mj.dat, in that order.
        assertEquals(1 + 1 + 3 + 8 + 1, fan(codes));
        // thirteen orphans on another's discard
        hand = give(table, 1, 0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 33);
        hand.discardCount = 2;
        table.currentSeat = 2;
        hand.finalizeHand();
        codes = table.computeYaku(1);
        assertEquals("[26, 21]", Arrays.toString(codes));
        // all chows in one suit, with the seat's own flower
        hand = give(table, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 5, 5);
        hand.discardCount = 2;
        // Bonus ids start at 136, so 137 is the second bonus tile, counted as seat 1's own flower.
        hand.bonusTiles[hand.bonusCount++] = 136 + 1;
        hand.finalizeHand();
        codes = table.computeYaku(1);
        assertEquals("[27, 13, 4]", Arrays.toString(codes));
        assertEquals(1 + 7 + 1, fan(codes));
    }

    @Test
    public void aClaimedPungKeepsItsOwnSuitWorthKeepingAndNotTheOtherTwo() {
        BattleData table = table(11234567);
        table.pendingActions = new Vector();
        table.pendingActions.addElement(new BattleAction((short) 2, (short) 21, (short) 0));
        // {kind of the pung, its suit}; four tiles of suits 0 and 2 and two of suit 1 beside it
        int[][] pungs = {{10, 1}, {20, 2}};
        for (int[] pung : pungs) {
            PlayerHand hand = give(table, 2, 0, 1, 2, 3, 9, 12, 18, 19, 21, 22);
            // Meld type 1 is a pung, as the claim test shows after seat 2 pungs.
            hand.meldTypes.addElement(new Integer(1));
            for (int i = 0; i < 3; i++) {
                hand.meldTiles[i] = (short) (pung[0] * 4 + i);
            }
            hand.meldTileCount = 3;
            // -2 is a "not chosen yet" marker that chooseTurnAction() overwrites with its choice.
            table.actionState = -2;
            hand.chooseTurnAction();
            for (int suit = 0; suit < 3; suit++) {
                assertEquals("suit " + suit, suit == pung[1], PlayerHand.preferredSuitFlags[suit]);
            }
        }
    }

    /**
     * Sums the mj.dat value of each scoring code, so the result depends on that file's contents.
     */
    private static int fan(short[] codes) {
        int sum = 0;
        for (short code : codes) {
            sum += BattleData.tileScores[code];
        }
        return sum;
    }

    @Test
    public void theDealerMovesOnWhenAnotherSeatWinsAndStaysOnItsOwnWinOrAnEmptyWall() {
        BattleData table = table(11234567);
        // Dealer 0 passes to 1 when seat 2 wins. It stays when the dealer, seat 1, wins. It stays
        // with result type 3 although seat 3 is named. It then passes to 2 and on to 3 when other
        // seats win.
        int[][] hands = {{2, 1, 1}, {1, 1, 1}, {3, 3, 1}, {2, 1, 2}, {0, 2, 3}};
        // {winner, result type, expected dealer}; from seat 3 the lap returns to seat 0
        for (int[] hand : hands) {
            table.finalWinner = hand[0];
            table.resultType = hand[1];
            table.winner = -1;
            // Phase 0 makes update() settle the finished round and start the next.
            table.phase = 0;
            table.update();
            assertEquals(hand[2], table.dealerSeat);
        }
        // Three moves, from seat 0 to seat 3, have not completed a lap, so the round wind is
        // unchanged.
        assertEquals(0, table.roundWind);
        table.finalWinner = 1;
        table.resultType = 2;
        table.phase = 0;
        table.update();
        // Moving from seat 3 back to seat 0 completes the lap and advances roundWind to 1.
        assertEquals(0, table.dealerSeat);
        assertEquals(1, table.roundWind);
    }

    @Test
    public void theComputerTakesAWinAndOtherwiseDiscardsAnIsolatedHonour() {
        BattleData table = table(11234567);
        PlayerHand hand = give(table, 2, 0, 1, 2, 3, 4, 5, 9, 9, 12, 13, 27, 27, 31, 20);
        table.pendingActions = new Vector();
        // Kind 20 with tile id 80 is offered first, at index 0, and is the choice expected.
        table.pendingActions.addElement(new BattleAction((short) 2, (short) 20, (short) 80));
        table.pendingActions.addElement(new BattleAction((short) 2, (short) 21, (short) 13));
        table.actionState = -2;
        hand.chooseTurnAction();
        assertEquals(80, table.actionState);
        assertEquals(0, table.selectedIndex);
        table.pendingActions.removeElementAt(0);
        table.actionState = -2;
        hand.chooseTurnAction();
        // After the offer at index 0 is removed, only the discard (kind 21) is left. actionState
        // is then an index into tiles. 31 is chosen: it is the only honour without a pair, since
        // 27 is paired and honours form no runs.
        assertEquals(31, hand.tiles[table.actionState] >> 2);
        // a claim: a win is always taken, a chow only in a suit worth keeping
        table.pendingActions = new Vector();
        // A kind 0 run on tile 104 (kind 26) lies in suit 2, where the hand holds only kind 20, so
        // the claim is passed with -1.
        table.pendingActions.addElement(new BattleAction((short) 2, (short) 0, (short) (26 * 4)));
        table.actionState = -2;
        hand.chooseClaim();
        assertEquals(-1, table.actionState);
        // Kind 5 is a win, as in the discard offer, and is taken at index 1 with its tile id 44.
        table.pendingActions.addElement(new BattleAction((short) 2, (short) 5, (short) 44));
        table.actionState = -2;
        hand.chooseClaim();
        assertEquals(44, table.actionState);
        assertEquals(1, table.selectedIndex);
    }
}
