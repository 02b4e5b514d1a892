/*
 * Runs a four-seat tile game round as a state machine, one step per update() call, chosen by
 * phase: deal, draw, the drawer's own choice, calls on a discard, and wins on a kan tile. When an
 * offer is shown, actionState is -2 and the game waits; outside code sets selectedIndex and
 * actionState, then calls update() again. The hands, the wall, the action vectors and the win
 * fields are mutable state shared by every step, and log() records each step as a text entry.
 * computeYaku reads one seat's hand and returns a list of codes in 0..31.
 */
import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class BattleData {
    /**
     * Index 0..3 that advances when the dealer seat wraps back to startSeat; computeYaku adds it
     * to 27 to find the round-wind tile count.
     */
    public int roundWind = 0;
    /**
     * Set to -1 by startRound so the next deal puts the dealer at startSeat.
     */
    public int dealerSeat = 0;
    public int startSeat = 0;
    public PlayerHand[] hands = null;
    /**
     * -2 means an offer waits for a choice and -1 means pass or nothing pending; any other value
     * makes the resolve steps commit pendingActions[selectedIndex].
     */
    public int actionState = 0;
    public int selectedIndex = 0;
    public int selectedTile = 0;
    /**
     * 0 deal, 1 draw for currentSeat, 2 resolve the drawer's own choice, 3 offer calls on a
     * discard, 4 offer wins on a kan tile.
     */
    public int phase = 0;
    public int currentSeat = 0;
    /**
     * Holds all 144 tile ids in the order set by resetRound.
     */
    public short[] wall = null;
    public int actionCursor = 0;
    /**
     * Counts kans and bonus draws since the last discard; a discard clears it, and computeYaku
     * writes code 8 while it is at least 1.
     */
    public int rinshanCount = 0;
    /**
     * Tiles taken so far, deal included; at 144 drawTile ends the round with resultType 3.
     */
    public int drawnCount = 0;
    /**
     * 1 after declareTsumo, 2 after declareSelfWin or declareRonWin, 3 when the wall runs out; 3
     * keeps the same dealer on the next deal.
     */
    public int resultType = 0;
    /**
     * While winner or lastKind is not -1, update() does nothing.
     */
    public int winner = -1;
    public int lastDiscarder = -1;
    /**
     * Passed to resetRound to compare with the dealer; unlike winner, resetRound does not clear
     * it.
     */
    public int finalWinner = -1;
    public int handCounter = 0;
    /**
     * Consecutive deals kept by the same dealer; zeroed when the dealer moves on.
     */
    public int streak = 0;
    public int drawSequence = 0;
    /**
     * Static, so it is shared by all instances; each resetRound sets it back to 0.
     */
    public static int logCounter = 0;
    /**
     * Threshold that countFan must reach for a win offer in declareKan.
     */
    public int minFan = 0;
    /**
     * 102 slots set to -1 on each deal; collectCallActions reads the entry at deadWallIndex - 1.
     */
    public short[] deadWall = null;
    /**
     * Offers built by the current step; advanceActions walks it with actionCursor.
     */
    public Vector actions = new Vector();
    /**
     * Offers for the current choice, indexed by selectedIndex; nulled once a choice is resolved,
     * except while phase 4 waits.
     */
    public Vector pendingActions = new Vector();
    public Vector logEntries = new Vector();
    public int deadWallIndex = 0;
    public int lastActor = -1;
    /**
     * 0 sequence call, 1 triplet call, 2 kan, 3 win, 5 bonus draw; any value other than -1 pauses
     * update().
     */
    public int lastKind = -1;
    public boolean declared = false;
    /**
     * True when the discard is the only offer.
     */
    public boolean forcedAction = false;
    public static String[] cardNames;
    public static int[] payouts;
    public static int[] tileScores;
    public static String playerName;

    /**
     * Drives the wall order in resetRound; the same seed always gives the same wall order.
     */
    public static int seed = 0;

    /**
     * Must run before update(), since it creates the four hands; dealerSeat -1 makes the first
     * resetRound seat the dealer at seat, and phase 0 makes the next update() deal.
     */
    public final void startRound(int minFan, int seat) {
        this.startSeat = seat;
        this.minFan = minFan;
        this.roundWind = 0;
        this.dealerSeat = -1;
        this.hands = new PlayerHand[4];
        short i = 0;
        while (i < 4) {
            this.hands[i] = new PlayerHand(this, i);
            ++i;
        }
        this.phase = 0;
        this.streak = 0;
        this.winner = -1;
        this.finalWinner = -1;
    }

    /**
     * Run from update() in phase 0 with the last finalWinner; clears per-round state, orders the
     * wall, rotates the dealer and deals 13 tiles to each hand.
     */
    private void resetRound(int dealer) {
        this.forcedAction = false;
        this.declared = false;
        short i = 0;
        while (i < 4) {
            this.hands[i].reset();
            ++i;
        }
        this.logEntries = new Vector();
        this.selectedTile = 0;
        this.handCounter = 0;
        this.actionState = -1;
        this.phase = 1;
        this.wall = new short[144];
        this.deadWall = new short[102];
        this.deadWallIndex = 0;
        this.drawSequence = 0;
        logCounter = 0;
        this.actions = new Vector();
        short idx = 0;
        while (idx < this.deadWall.length) {
            this.deadWall[idx] = -1;
            ++idx;
        }
        short[] pool = new short[144];
        i = 0;
        while (i < 144) {
            pool[i] = i;
            ++i;
        }
        // build the wall by picking tiles out of the pool with the seed
        idx = 0;
        while (idx < 144) {
            // Each step takes a seed-chosen index among the 144 - idx tiles still in the pool and
            // moves the last pool entry into the hole, so every tile appears once; e.g. seed 300
            // at idx 0 picks 300 % 144 = 12, then pool[12] becomes 143.
            int pick = seed % (144 - idx);
            this.wall[idx] = pool[pick];
            pool[pick] = pool[144 - idx - 1];
            ++idx;
        }
        // True only on the first deal after startRound.
        if (this.dealerSeat < 0) {
            this.dealerSeat = this.startSeat;
        } else if (dealer != this.dealerSeat && this.resultType != 3) {
            this.dealerSeat++;
            this.streak = 0;
            this.dealerSeat %= 4;
            if (this.startSeat == this.dealerSeat) {
                this.roundWind = (this.roundWind + 1) % 4;
            }
        } else {
            this.streak++;
        }
        // dealerSeat / 4 is 0 for any seat 0..3, so roundWind stays as it was, within 0..3.
        this.roundWind = (this.roundWind + this.dealerSeat / 4) % 4;
        this.currentSeat = this.dealerSeat;
        this.drawnCount = 0;
        idx = 0;
        while (idx < 4) {
            // Each hand draws until it holds 13 tiles, and these deal draws count toward the 144
            // limit.
            while (this.hands[idx].handSize < 13) {
                this.hands[idx].takeDraw();
                this.drawnCount++;
            }
            PlayerHand.fillIdentity(this.hands[idx].pendingTiles);
            ++idx;
        }
        // If offers were queued during the deal, phase 3 handles them; currentSeat steps back one
        // because advanceSeat adds one when the turn moves on.
        if (this.actions.size() > 0) {
            --this.currentSeat;
            this.phase = 3;
        } else {
            this.phase = 1;
        }
        // Cleared only after the dealer rotation above has read it.
        this.resultType = 0;
        this.winner = -1;
        this.lastDiscarder = -1;
        this.lastKind = -1;
        this.lastActor = -1;
    }

    /**
     * Phase 1: a normal tile opens an own-turn choice in phase 2; a bonus tile sets lastKind 5 and
     * leaves phase 1 and currentSeat unchanged.
     */
    private void drawTile() {
        this.log(0, 0, this.currentSeat);
        if (this.drawnCount >= 144) {
            this.resultType = 3;
            return;
        }
        int tileId = this.hands[this.currentSeat].takeDraw();
        ++this.drawnCount;
        // Ids 136 and above are bonus tiles; computeYaku reads them as bonusTiles minus 136.
        if (tileId < 136) {
            this.actionState = -2;
            short[] options = this.hands[this.currentSeat].collectMeldCandidates();
            this.actions = new Vector();
            // Kinds 20 down to 7 are added highest first, and the discard, kind 21, is always
            // last, with the newest tile's index handSize - 1.
            int i = 20;
            while (i >= 7) {
                if (options[i] != -1) {
                    this.actions.addElement(BattleData.newAction(this.currentSeat, i, options[i]));
                }
                --i;
            }
            this.actions.addElement(BattleData.newAction(this.currentSeat, 21, this.hands[this.currentSeat].handSize - 1));
            this.pendingActions = this.actions;
            // With only the discard offered it is forced; otherwise the default is the last option
            // before the discard, which is the lowest kind found.
            if (this.pendingActions.size() == 1) {
                this.forcedAction = true;
                this.selectedIndex = 0;
            } else {
                this.selectedIndex = this.pendingActions.size() - 2;
            }
            this.selectedTile = ((BattleAction)this.actions.elementAt(this.selectedIndex)).tile;
            this.phase = 2;
        } else {
            // bonus tile drawn
            this.lastKind = 5;
            this.lastActor = this.currentSeat;
            ++this.rinshanCount;
        }
    }

    /**
     * Passes the turn clockwise, wrapping 3 to 0, and returns to the draw phase.
     */
    private void advanceSeat() {
        this.currentSeat = (this.currentSeat + 1) % 4;
        this.phase = 1;
    }

    /**
     * Phase 2: commits the drawer's chosen option unless still waiting (-2); state goes to
     * discardTile.
     */
    private void resolveAction(int state) {
        if (this.actionState == -2) {
            return;
        }
        BattleAction act = (BattleAction)this.pendingActions.elementAt(this.selectedIndex);
        this.log(this.actionState, this.selectedIndex, act.seat);
        switch (act.kind) {
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: {
                this.lastActor = this.currentSeat;
                this.declareKan();
                break;
            }
            case 20: {
                this.lastActor = this.currentSeat;
                this.declareSelfWin();
                break;
            }
            // After the discard, the other seats' calls are collected and phase 3 offers them from
            // actionCursor 0; actionState -1 makes the next update() run advanceActions.
            case 21: {
                this.declared = true;
                this.hands[this.currentSeat].discardTile(state);
                this.rinshanCount = 0;
                this.collectCallActions();
                this.actionCursor = 0;
                this.actionState = -1;
                this.phase = 3;
            }
        }
        this.forcedAction = false;
        // declareKan can leave phase 4 with pendingActions holding its win offers, so they are
        // kept.
        if (this.phase != 4) {
            this.pendingActions = null;
        }
    }

    /**
     * Phase 4: resolves the win offers made on a kan tile.
     */
    private void resolveCalls() {
        if (this.actionState == -1) {
            this.log(this.actionState, 0, 5);
            // On a pass, stepping back then forward leaves currentSeat unchanged in phase 1, so
            // the kan declarer draws next; e.g. seat 0 becomes -1, then (-1 + 1) % 4 = 0.
            --this.currentSeat;
            this.advanceSeat();
            return;
        }
        if (this.actionState == -2) {
            return;
        }
        BattleAction act = (BattleAction)this.pendingActions.elementAt(this.selectedIndex);
        this.log(this.actionState, this.selectedIndex, act.seat);
        // Kind 16 is the only kind declareKan offers.
        switch (act.kind) {
            case 16: {
                this.declareRonWin(act.seat);
            }
        }
        this.lastActor = act.seat;
        this.pendingActions = null;
    }

    /**
     * Phase 3: walks the call offers on a discard; a pass moves to the next group, a call takes
     * the turn.
     */
    private void resolveTurn() {
        if (this.actionState == -1) {
            this.log(this.actionState, 0, 5);
            // Shows the next group or, once actions are used up, hands the turn to the next seat.
            this.advanceActions();
            return;
        }
        if (this.actionState == -2) {
            return;
        }
        BattleAction act = (BattleAction)this.pendingActions.elementAt(this.selectedIndex);
        this.log(this.actionState, this.selectedIndex, act.seat);
        switch (act.kind) {
            case 5: {
                this.declareTsumo(act.seat);
                break;
            }
            // After a sequence or triplet call the caller must discard, so the only offer is a
            // forced kind-21 discard, and phase 2 waits for it.
            case 0: {
                this.applyChiLow(act.seat);
                this.actions = new Vector();
                this.forcedAction = true;
                this.actions.addElement(BattleData.newAction(this.currentSeat, 21, this.hands[this.currentSeat].handSize - 1));
                this.pendingActions = this.actions;
                this.selectedIndex = this.actions.size() - 1;
                this.selectedTile = ((BattleAction)this.actions.elementAt(this.selectedIndex)).tile;
                this.phase = 2;
                this.actionState = -2;
                break;
            }
            case 1: {
                this.applyChiMiddle(act.seat);
                this.actions = new Vector();
                this.forcedAction = true;
                this.actions.addElement(BattleData.newAction(this.currentSeat, 21, this.hands[this.currentSeat].handSize - 1));
                this.pendingActions = this.actions;
                this.selectedIndex = this.actions.size() - 1;
                this.selectedTile = ((BattleAction)this.actions.elementAt(this.selectedIndex)).tile;
                this.phase = 2;
                this.actionState = -2;
                break;
            }
            case 2: {
                this.applyChiHigh(act.seat);
                this.actions = new Vector();
                this.forcedAction = true;
                this.actions.addElement(BattleData.newAction(this.currentSeat, 21, this.hands[this.currentSeat].handSize - 1));
                this.pendingActions = this.actions;
                this.selectedIndex = this.actions.size() - 1;
                this.selectedTile = ((BattleAction)this.actions.elementAt(this.selectedIndex)).tile;
                this.phase = 2;
                this.actionState = -2;
                break;
            }
            case 3: {
                this.applyPon(act.seat);
                this.actions = new Vector();
                this.forcedAction = true;
                this.actions.addElement(BattleData.newAction(this.currentSeat, 21, this.hands[this.currentSeat].handSize - 1));
                this.pendingActions = this.actions;
                this.selectedIndex = this.actions.size() - 1;
                this.selectedTile = ((BattleAction)this.actions.elementAt(this.selectedIndex)).tile;
                this.phase = 2;
                this.actionState = -2;
                break;
            }
            // A kan call gives no discard offer; phase 1 makes the caller, now currentSeat, draw
            // next.
            case 4: {
                this.applyKan(act.seat);
                this.actions = new Vector();
                this.phase = 1;
            }
        }
        this.lastActor = act.seat;
    }

    /**
     * The sequence and triplet calls all move the turn to the caller, so the next discard is
     * theirs.
     */
    private void applyChiLow(int seat) {
        this.hands[seat].addLowSequence(seat);
        this.currentSeat = seat;
        this.lastKind = 0;
    }

    private void applyChiMiddle(int seat) {
        this.hands[seat].addMiddleSequence(seat);
        this.currentSeat = seat;
        this.lastKind = 0;
    }

    private void applyChiHigh(int seat) {
        this.hands[seat].addHighSequence(seat);
        this.currentSeat = seat;
        this.lastKind = 0;
    }

    private void applyPon(int seat) {
        this.hands[seat].addTriplet(seat);
        this.currentSeat = seat;
        this.lastKind = 1;
    }

    /**
     * Counts as a kan in rinshanCount before the caller's next draw.
     */
    private void applyKan(int seat) {
        this.hands[seat].addQuad(seat);
        ++this.rinshanCount;
        this.currentSeat = seat;
        this.lastKind = 2;
    }

    /**
     * Win on a discard offer: currentSeat is still the discarding seat here, so it becomes
     * lastDiscarder.
     */
    private void declareTsumo(int seat) {
        this.finalWinner = this.winner = seat;
        this.lastDiscarder = this.currentSeat;
        this.hands[this.winner].finishTsumo();
        this.resultType = 1;
        this.lastKind = 3;
    }

    /**
     * Shows the next run of offers that share one seat as pendingActions, starting at
     * actionCursor.
     */
    private void advanceActions() {
        if (this.actionCursor < this.actions.size()) {
            this.actionState = -2;
            this.pendingActions = new Vector();
            BattleAction prev = (BattleAction)this.actions.elementAt(this.actionCursor);
            // group consecutive actions of the same seat
            do {
                this.pendingActions.addElement(prev);
                ++this.actionCursor;
                if (this.actionCursor >= this.actions.size()) {
                    break;
                }
                BattleAction next = (BattleAction)this.actions.elementAt(this.actionCursor);
                // Grouping stops at the first change of seat, so a seat can get two groups; e.g.
                // seat/kind pairs [(1,3),(2,3),(1,2)] give seat 1, then seat 2, then seat 1 again.
                if (prev.seat != next.seat) break;
                prev = next;
            } while (true);
            this.selectedIndex = 0;
        } else {
            // Every offer was passed: the next seat draws.
            this.advanceSeat();
        }
    }

    /**
     * After the kan, every other seat whose countFan on pendingKanTile reaches minFan gets
     * a kind-16 ron; if any do, phase 4 waits for their choice.
     */
    private void declareKan() {
        this.hands[this.currentSeat].applySelectedTile();
        ++this.rinshanCount;
        this.lastKind = 2;
        this.actionState = -1;
        // With no win offers, the same seat draws a replacement in phase 1.
        this.phase = 1;
        short kanTile = this.hands[this.currentSeat].pendingKanTile;
        System.out.println();
        // A negative pendingKanTile skips the win check.
        if (kanTile >= 0) {
            this.actions = new Vector();
            int i = 1;
            while (i < 4) {
                // Seats are checked in turn order after the declarer, so the nearest seat's offer
                // comes first.
                int seat = (this.currentSeat + i) % 4;
                if (this.hands[seat].countFan(kanTile) >= this.minFan) {
                    this.actions.addElement(BattleData.newAction(seat, 16, kanTile));
                }
                ++i;
            }
            if (this.actions.size() > 0) {
                this.phase = 4;
                this.pendingActions = this.actions;
                this.actionState = -2;
                this.selectedIndex = 0;
            }
        }
    }

    /**
     * The current seat wins from its own-turn options (kind 20).
     */
    private void declareSelfWin() {
        this.finalWinner = this.winner = this.currentSeat;
        this.hands[this.winner].finalizeHand();
        this.resultType = 2;
        this.lastKind = 3;
        this.actionState = -1;
    }

    /**
     * Puts the kan declarer's pendingKanTile into the winner's tiles at handSize, so tiles needs a
     * free slot there; the turn moves to the winner.
     */
    private void declareRonWin(int seat) {
        this.finalWinner = this.winner = seat;
        this.lastDiscarder = this.currentSeat;
        this.currentSeat = this.winner;
        this.hands[this.winner].tiles[this.hands[this.winner].handSize] = this.hands[this.lastDiscarder].pendingKanTile;
        ++this.hands[this.winner].handSize;
        this.hands[this.winner].finishRon();
        this.resultType = 2;
        this.lastKind = 3;
        this.actionState = -1;
        this.lastActor = this.winner;
    }

    /**
     * Each call does at most one step; nothing happens while winner or lastKind is set, so both
     * must be back at -1 for play to continue.
     */
    public final void update() {
        if (this.winner != -1 || this.lastKind != -1) {
            return;
        }
        switch (this.phase) {
            case 0: {
                this.resetRound(this.finalWinner);
                break;
            }
            case 1: {
                this.drawTile();
                break;
            }
            case 2: {
                this.resolveAction(this.actionState);
                break;
            }
            case 3: {
                this.resolveTurn();
                break;
            }
            case 4: {
                this.resolveCalls();
            }
        }
    }

    /**
     * Builds call offers on the tile at deadWall[deadWallIndex - 1], so deadWallIndex must be at
     * least 1; candidates[k] belongs to the seat k + 1 places after currentSeat.
     */
    private void collectCallActions() {
        int i;
        this.actions = new Vector();
        short[][] candidates = new short[3][];
        short k = 0;
        while (k < 3) {
            candidates[k] = this.hands[(this.currentSeat + k + 1) % 4].collectCandidates(this.deadWall[this.deadWallIndex - 1]);
            ++k;
        }
        // Kinds 5, 4 and 3 come first, higher kind first and nearest seat first within a kind, so
        // advanceActions offers them before any sequence.
        k = 5;
        while (k > 2) {
            i = 0;
            while (i < 3) {
                if (candidates[i][k] != -1) {
                    this.actions.addElement(BattleData.newAction((this.currentSeat + i + 1) % 4, k, candidates[i][k]));
                }
                ++i;
            }
            --k;
        }
        // sequences can only be called by the next seat
        k = 2;
        while (k >= 0) {
            if (candidates[0][k] != -1) {
                this.actions.addElement(BattleData.newAction((this.currentSeat + 1) % 4, k, candidates[0][k]));
            }
            --k;
        }
    }

    /**
     * Tests one seat's hand and returns the code of each pattern it matches, in the order tested;
     * 31 alone means nothing matched.
     */
    public final short[] computeYaku(int seat) {
        int windBonus;
        int i;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int hasSequence = 0;
        int hasTriplet = 0;
        boolean standardShape = false;
        int specialFound = 0;
        int pairCount = 0;
        int openMeldCount = 0;
        int quadCount = 0;
        short k = 0;
        // openMeldCount counts kinds held three or more times and pairCount kinds held exactly
        // twice.
        while (k < this.hands[seat].tileCounts.length) {
            if (this.hands[seat].tileCounts[k] >= 3) {
                ++openMeldCount;
            } else if (this.hands[seat].tileCounts[k] == 2) {
                ++pairCount;
            }
            ++k;
        }
        k = 0;
        while (k < this.hands[seat].meldTypes.size()) {
            int meldType = ((Integer)this.hands[seat].meldTypes.elementAt(k)).intValue();
            if (meldType == 0) {
                hasSequence = 1;
            } else if (meldType == 1) {
                hasTriplet = 1;
            } else if (meldType == 2) {
                hasTriplet = 1;
                ++quadCount;
            }
            ++k;
        }
        int chow = 0;
        // The sequence search runs only with fewer than four such kinds and only when every
        // declared meld is a sequence, including when there are none.
        if (openMeldCount < 4) {
            k = 0;
            while (k < this.hands[seat].meldTypes.size()) {
                if (((Integer)this.hands[seat].meldTypes.elementAt(k)).intValue() == 0) {
                    ++chow;
                }
                ++k;
            }
            if (chow == this.hands[seat].meldTypes.size()) {
                // try every pair position and count the sequences left in the concealed tiles
                Vector pairPositions = new Vector();
                int pos = 0;
                // Adjacent tiles with equal id / 4 form a pair, and pos skips past it, so three
                // alike give one position.
                while (pos < this.hands[seat].handSize - 1) {
                    if (this.hands[seat].tiles[pos] / 4 == this.hands[seat].tiles[pos + 1] / 4) {
                        pairPositions.addElement(new Integer(pos));
                        ++pos;
                    }
                    ++pos;
                }
                k = 0;
                while (k < pairPositions.size()) {
                    short pairPos = ((Integer)pairPositions.elementAt(k)).shortValue();
                    short[] tileCopy = new short[this.hands[seat].tiles.length];
                    int x = 0;
                    while (x < this.hands[seat].tiles.length) {
                        tileCopy[x] = this.hands[seat].tiles[x];
                        ++x;
                    }
                    // The pair is removed from a copy so the hand is untouched; first serves as
                    // the live tile count for the searches below.
                    int first = PlayerHand.removeTiles(tileCopy, this.hands[seat].handSize, new short[]{pairPos, 2});
                    int sequenceCount = 0;
                    i = 0;
                    while (i < 4 - chow) {
                        int base;
                        // base % 9 below 7 keeps base + 2 in its run of nine (6 gives 6, 7, 8; 7
                        // would reach 9), and base below 25 stops kinds 27 and up, which pass the
                        // % 9 test.
                        if ((base = tileCopy[0] / 4) >= 25 || base % 9 >= 7) break;
                        short nextPos = PlayerHand.findTileIndex(tileCopy, first, base + 1);
                        short afterNextPos = PlayerHand.findTileIndex(tileCopy, first, base + 2);
                        if (nextPos != -1 && afterNextPos != -1) {
                            // The first tile goes first, then the other two; their positions drop
                            // by one and two for the tiles already removed ahead of them.
                            first = PlayerHand.removeTiles(tileCopy, first, new short[]{0, 1});
                            first = PlayerHand.removeTiles(tileCopy, first, new short[]{(short)(nextPos - 1), 1});
                            first = PlayerHand.removeTiles(tileCopy, first, new short[]{(short)(afterNextPos - 1 - 1), 1});
                            ++sequenceCount;
                        }
                        ++i;
                    }
                    // Four sequences in all mark the hand for code 4.
                    if (chow + sequenceCount == 4) {
                        chow = 4;
                        break;
                    }
                    ++k;
                }
            }
        }
        // Stays 1 only when the meld count equals kanCount.
        int closedSequence = 1;
        if (this.hands[seat].meldTypes.size() - this.hands[seat].kanCount != 0) {
            closedSequence = 0;
        }
        // Code 26 for no bonus tiles; otherwise 30 for both full sets of four, 29 for one, and 27
        // or 28 for one or two bonus tiles matching the seat's offset from the dealer.
        if (this.hands[seat].bonusCount == 0) {
            bos.write(26);
        } else {
            int dorsize = 0;
            int kezi1 = 0;
            k = 0;
            // leftOf is the seat's distance after the dealer; e.g. seat 3 with dealer 1 gives 2,
            // so bonus ids 138 and 142 (2 and 6 after subtracting 136) both match and give code
            // 28.
            int leftOf = (seat + 4 - this.dealerSeat) % 4;
            int i3 = 0;
            while (i3 < this.hands[seat].bonusCount) {
                int bonusId = this.hands[seat].bonusTiles[i3] - 136;
                int style = bonusId / 4;
                if (bonusId % 4 == leftOf) {
                    ++k;
                }
                switch (style) {
                    case 0: {
                        ++dorsize;
                        break;
                    }
                    case 1: {
                        ++kezi1;
                        break;
                    }
                }
                ++i3;
            }
            if (dorsize == 4 && kezi1 == 4) {
                bos.write(30);
            } else if (dorsize == 4 || kezi1 == 4) {
                bos.write(29);
            }
            switch (k) {
                case 1: {
                    bos.write(27);
                    break;
                }
                case 2: {
                    bos.write(28);
                }
            }
        }
        // deadWallIndex 0 means nothing has entered deadWall this round; this test and the next
        // set standardShape, which blocks code 4.
        if (this.deadWallIndex == 0 && closedSequence != 0) {
            if (this.dealerSeat == seat) {
                bos.write(15);
                standardShape = true;
            }
        }
        if (closedSequence != 0) {
            if (this.dealerSeat != seat && this.hands[seat].discardCount == 0) {
                bos.write(16);
                standardShape = true;
            }
        }
        if (quadCount >= 4) {
            bos.write(23);
        }
        // i counts kinds 31..33 held three or four times; with all three at least paired, 3 gives
        // 18 and 2 gives 12, otherwise 1 gives 0 and 2 gives 1.
        i = 0;
        k = 0;
        while (k < 3) {
            if (this.hands[seat].tileCounts[31 + k] == 3 || this.hands[seat].tileCounts[31 + k] == 4) {
                ++i;
            }
            ++k;
        }
        if (this.hands[seat].tileCounts[31] >= 2 && this.hands[seat].tileCounts[32] >= 2 && this.hands[seat].tileCounts[33] >= 2) {
            if (i == 3) {
                bos.write(18);
            } else if (i == 2) {
                bos.write(12);
            }
        } else if (i == 1) {
            bos.write(0);
        } else if (i == 2) {
            bos.write(1);
        }
        // All of kinds 27..30 paired give 19, all at three or more give 20; otherwise round and
        // seat wind triplets add one each and may be the same kind, e.g. roundWind 0 for the
        // dealer checks tileCounts[27] twice and writes 3.
        if (this.hands[seat].tileCounts[27] >= 2 && this.hands[seat].tileCounts[28] >= 2 && this.hands[seat].tileCounts[29] >= 2 && this.hands[seat].tileCounts[30] >= 2) {
            if (this.hands[seat].tileCounts[27] >= 3 && this.hands[seat].tileCounts[28] >= 3 && this.hands[seat].tileCounts[29] >= 3 && this.hands[seat].tileCounts[30] >= 3) {
                bos.write(20);
            } else {
                bos.write(19);
            }
        } else {
            windBonus = 0;
            if (this.hands[seat].tileCounts[27 + this.roundWind] >= 3) {
                ++windBonus;
            }
            if (this.hands[seat].tileCounts[27 + (seat + 4 - this.dealerSeat) % 4] >= 3) {
                ++windBonus;
            }
            if (windBonus == 1) {
                bos.write(2);
            } else if (windBonus == 2) {
                bos.write(3);
            }
        }
        // Code 7 when the whole wall has been drawn and this seat holds the turn.
        if (this.drawnCount == 144 && seat == this.currentSeat) {
            bos.write(7);
        }
        if (this.rinshanCount >= 1 && !this.hands[seat].isComplete) {
            bos.write(8);
        }
        if (this.hands[seat].isComplete) {
            bos.write(6);
        }
        // Code 13 unless tileBitmask meets all of MID_SUIT_MASK, HIGH_SUIT_MASK and
        // FULL_SUIT_MASK; then code 10 needs one *_BITS_MASK group empty and a bit outside
        // LOW_SUIT_MASK.
        if ((this.hands[seat].tileBitmask & PlayerHand.MID_SUIT_MASK) != 0L && (this.hands[seat].tileBitmask & PlayerHand.HIGH_SUIT_MASK) != 0L && (this.hands[seat].tileBitmask & PlayerHand.FULL_SUIT_MASK) != 0L) {
            if ((this.hands[seat].tileBitmask & PlayerHand.MID_BITS_MASK) == 0L || (this.hands[seat].tileBitmask & PlayerHand.HIGH_BITS_MASK) == 0L || (this.hands[seat].tileBitmask & PlayerHand.LOW_BITS_MASK) == 0L) {
                if ((this.hands[seat].tileBitmask & PlayerHand.LOW_SUIT_MASK) != this.hands[seat].tileBitmask) {
                    bos.write(10);
                }
            }
        } else {
            bos.write(13);
        }
        if (chow == 4 && hasTriplet == 0 && !standardShape) {
            bos.write(4);
        }
        // One pair, four kinds at three or more and no sequence meld: codes 14, 24, 22 or 11 mark
        // special cases, and 9 is written only if none applied.
        if (pairCount == 1 && openMeldCount == 4 && hasSequence == 0) {
            if ((this.hands[seat].tileBitmask & PlayerHand.LOW_SUIT_MASK) == this.hands[seat].tileBitmask) {
                bos.write(14);
                specialFound = 1;
            }
            if (closedSequence != 0) {
                bos.write(24);
                specialFound = 1;
            }
            if ((this.hands[seat].tileBitmask & PlayerHand.TERMINAL_MASK_B) == 0L) {
                bos.write(22);
                specialFound = 1;
            } else if ((this.hands[seat].tileBitmask & PlayerHand.HONOR_MASK) == 0L) {
                bos.write(11);
                specialFound = 1;
            }
            if (specialFound == 0) {
                bos.write(9);
            }
        }
        if (seat == this.currentSeat && !this.hands[seat].isComplete) {
            bos.write(5);
        }
        // Seven pairs with no melds give 17.
        if (this.hands[seat].meldTypes.size() == 0 && pairCount == 7) {
            bos.write(17);
        }
        if ((this.hands[seat].tileBitmask & PlayerHand.TERMINAL_MASK_A) == PlayerHand.TERMINAL_MASK_A) {
            bos.write(21);
        }
        // In each nine-kind run, all nine bits set plus three or more of its first and last kinds
        // write 25 and return at once; e.g. k 1 tests bits 9..17 and tileCounts[9] and [17].
        if (closedSequence != 0) {
            k = 0;
            while (k < 3) {
                int ot = 9 * k;
                if ((this.hands[seat].tileBitmask >> ot & 511L) == 511L && this.hands[seat].tileCounts[ot] >= 3) {
                    if (this.hands[seat].tileCounts[ot + 8] >= 3) {
                        bos.write(25);
                        return BattleData.toShortArray(bos);
                    }
                }
                ++k;
            }
        }
        // 31 keeps the result from being empty.
        if (bos.size() == 0) {
            bos.write(31);
        }
        return BattleData.toShortArray(bos);
    }

    /**
     * Every code written is 0..31, so each byte keeps its value as a short; closing a
     * ByteArrayOutputStream has no effect, and the caught exception is ignored.
     */
    private static short[] toShortArray(ByteArrayOutputStream stream) {
        byte[] bytes = stream.toByteArray();
        try {
            stream.close();
        } catch (Exception e) {
        }
        short[] result = new short[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (short) bytes[i];
        }
        return result;
    }

    /**
     * Appends counter&&phase&&extra&&selectedIdx&&seat; e.g. counter 3 in phase 1 with extra 0,
     * index 0, seat 2 gives 3&&1&&0&&0&&2. Seat 5 marks a pass.
     */
    private void log(int extra, int selectedIdx, int seat) {
        this.logEntries.addElement(logCounter++ + "&&" + this.phase + "&&" + extra + "&&" + selectedIdx + "&&" + seat);
    }

    /**
     * Narrows each argument to short.
     */
    private static BattleAction newAction(int seat, int kind, int tile) {
        return new BattleAction((short)seat, (short)kind, (short)tile);
    }
}
