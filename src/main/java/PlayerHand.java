/*
 * Tracks one seat's mahjong hand on top of the shared `BattleData`: concealed tiles kept sorted in
 * `tiles`, called melds in `meldTiles` with their types in `meldTypes`, bonus draws and discards.
 * A tile value carries its kind in `value >> 2`, and `updateCounts` turns any tile list into
 * per-kind counts and a presence bitmask that the win and call checks read. `collectCandidates`
 * and `collectMeldCandidates` fill fixed-slot option arrays, testing for a win with
 * `completesHand` and the recursive `canDecompose` and scoring it with `countFan`. The draw,
 * discard, add, apply and finish methods move tiles between the hand, `meldTiles` and
 * `gameState.deadWall`, while `chooseTurnAction` and `chooseClaim` pick an option automatically
 * from statistics that `computeHandStats` writes into static flags. `reset` must run before any
 * other method, since every array starts out null.
 */
import java.util.Vector;

public final class PlayerHand {
    /**
     * Concealed tiles in ascending order: `takeDraw` and `finishTsumo` sort them, and
     * `removeTiles` keeps that order. Only the first `handSize` entries count. The 14 slots bound
     * the hand, so a draw or an added test tile needs `handSize` below 14.
     */
    public short[] tiles = null;
    /**
     * Called melds stored back to back in the order of `meldTypes`, 3 tiles for types 0 and 1 and
     * 4 for type 2. Code that walks it rebuilds offsets from those sizes. The finish methods and
     * `finalizeHand` append the remaining hand after the melds.
     */
    public short[] meldTiles = null;
    /**
     * Drawn values of 136 or more, kept sorted, with room for 8.
     */
    public short[] bonusTiles = null;
    /**
     * Per-kind counts over 34 kinds, rebuilt by `updateCounts`. The candidate, win and score
     * methods leave them describing the concealed hand. The finish methods and `finalizeHand`
     * leave them covering melds and hand together.
     */
    public short[] tileCounts = null;
    /**
     * Position order written by `sortTiles`: ascending positions with the just-drawn tile's
     * position moved last. A discard or a quad resets it to identity.
     */
    public short[] pendingTiles = null;
    /**
     * This seat's discards in order. `markMeldTaken` adds 200 to the latest entry when another
     * seat claims it.
     */
    public short[] discardHistory = null;
    /**
     * One Integer per meld: 0 from the three sequence methods, 1 from `addTriplet`, and 2 for a
     * quad from `addQuad` or `applySelectedTile`.
     */
    public Vector meldTypes = null;
    /**
     * Bit k is set when the last `updateCounts` saw a tile of kind k; all 34 kinds fit in a long.
     */
    public long tileBitmask = 0L;
    public int bonusCount = 0;
    public int handSize = 0;
    public int meldTileCount = 0;
    public int discardCount = 0;
    public short seatIndex = 0;
    /**
     * Raised only by the four-tiles-in-hand branch of `applySelectedTile`.
     */
    public short kanCount = 0;
    /**
     * Tile value added to an existing triplet by `applySelectedTile`, otherwise -1. Each
     * `takeDraw` clears it again.
     */
    public short pendingKanTile = -1;
    public boolean isComplete = false;
    public BattleData gameState = null;
    /**
     * Shared by every instance and replaced by each `reset`. They hold the result of whichever
     * hand last ran `computeHandStats`, so each chooser recomputes them right before reading.
     */
    public static boolean[] preferredSuitFlags = null;
    /**
     * Entry s (0 to 2) is set when a meld lies in a suited range other than s. Entry 3 is set when
     * any type-0 meld exists. A set entry blocks the matching entry of `preferredSuitFlags`.
     */
    public static boolean[] suitPresentFlags = null;
    /**
     * Tiles per suited range: 3 for every meld in that range, a quad included, plus each concealed
     * tile in it. Honor tiles add nothing.
     */
    public int firstSuitCount = 0;
    public int secondSuitCount = 0;
    public int thirdSuitCount = 0;
    /**
     * Melds of types 1 and 2 plus concealed triplets found in the sorted hand.
     */
    public int tripletCount = 0;
    /**
     * Counts type-0 melds, the ones the sequence methods add.
     */
    public int ponCount = 0;
    /**
     * Concealed same-kind pairs that are not part of a triplet.
     */
    public int pairCount = 0;
    /**
     * Honor melds of kinds 31 to 33 or of the round wind, plus one more for the seat wind. A meld
     * that is both round and seat wind therefore counts twice.
     */
    public int dragonCount = 0;
    /**
     * Kind bit masks in the same layout as `tileBitmask`; `completesHand` tests `TERMINAL_MASK_A`
     * against it.
     */
    public static final long TERMINAL_MASK_A = Long.parseLong("17113154305");
    public static final long TERMINAL_MASK_B = Long.parseLong("17112366334");
    public static final long HONOR_MASK = Long.parseLong("66714878");
    public static final long LOW_SUIT_MASK = Long.parseLong("17045651456");
    public static final long MID_SUIT_MASK = Long.parseLong("17179868672");
    public static final long HIGH_SUIT_MASK = Long.parseLong("17179607551");
    public static final long FULL_SUIT_MASK = Long.parseLong("17045913599");
    public static final long MID_BITS_MASK = Long.parseLong("134217216");
    public static final long HIGH_BITS_MASK = Long.parseLong("133956095");
    public static final long LOW_BITS_MASK = Long.parseLong("262143");

    /**
     * Keeps only the game link and the seat; every array stays null until `reset`.
     */
    public PlayerHand(BattleData gameState, short seatIndex) {
        this.gameState = gameState;
        this.seatIndex = seatIndex;
    }

    /**
     * Allocates fresh arrays sized for a 14-tile hand, 18 meld slots, 8 bonus tiles, 34 kinds and
     * 36 discards, and clears every counter. The static flag arrays are replaced too, so resetting
     * any one hand gives all hands new ones.
     */
    public final void reset() {
        this.tiles = new short[14];
        this.meldTiles = new short[18];
        this.bonusTiles = new short[8];
        this.tileCounts = new short[34];
        this.discardHistory = new short[36];
        this.meldTypes = new Vector();
        this.tileBitmask = 0L;
        this.handSize = 0;
        this.meldTileCount = 0;
        this.discardCount = 0;
        this.bonusCount = 0;
        this.kanCount = 0;
        this.isComplete = false;
        this.pendingKanTile = -1;
        for (int index = 0; index < this.tileCounts.length; index++) {
            this.tileCounts[index] = 0;
        }

        this.pendingTiles = new short[14];
        preferredSuitFlags = new boolean[4];
        suitPresentFlags = new boolean[4];
    }

    /**
     * Fills a 21-slot array for a tile discarded by another seat, where -1 means the option is not
     * offered. Slots 0 to 2 are sequences with the tile as highest, middle or lowest, slot 3 a
     * triplet, slot 4 a quad, and slot 5 a win.
     */
    public final short[] collectCandidates(short tile) {
        // The counts and bitmask must describe the concealed hand before the triplet and sequence
        // tests below read them.
        this.updateCounts(this.tiles, this.handSize);
        short[] candidates = new short[21];
        for (int index = 0; index < candidates.length; index++) {
            candidates[index] = -1;
        }

        // A tile value encodes its kind in the bits above the lowest two
        short kind = (short) (tile >> 2);
        // `countFan` returns -1 when the hand cannot take this tile, so a win is offered
        // only for a non-negative score that reaches the game's threshold.
        if (this.countFan(tile) >= gameState.minFan) {
            candidates[5] = tile;
        }
        // Two held copies allow a triplet, and exactly three allow a quad.
        if (this.tileCounts[kind] >= 2)
            candidates[3] = tile;
        if (this.tileCounts[kind] == 3)
            candidates[4] = tile;
        // Only suited kinds 0 to 26 can form sequences. The `kind % 9` bounds keep every neighbour
        // in the same nine-kind suit. Kind 11 has `11 % 9 == 2`, so slot 0 checks kinds 9 and 10.
        // Kind 9 (`% 9 == 0`) can only be the lowest tile of a sequence.
        if (kind >= 0 && kind <= 26) {
            // The `kind < 2` and `kind < 1` guards avoid shifting by a negative count.
            boolean hasMinusTwo = kind < 2 ? false : (this.tileBitmask & 1L << kind - 2) > 0L;
            boolean hasMinusOne = kind < 1 ? false : (this.tileBitmask & 1L << kind - 1) > 0L;
            boolean hasPlusOne = (this.tileBitmask & 1L << kind + 1) > 0L;
            boolean hasPlusTwo = (this.tileBitmask & 1L << kind + 2) > 0L;
            if (kind % 9 >= 2 && hasMinusTwo && hasMinusOne)
                candidates[0] = tile;
            if (kind % 9 >= 1 && kind % 9 <= 7 && hasMinusOne && hasPlusOne)
                candidates[1] = tile;
            if (kind % 9 <= 6 && hasPlusOne && hasPlusTwo)
                candidates[2] = tile;
        }

        return candidates;
    }

    /**
     * Builds the 21-slot option array for the seat's own turn, over the hand as it stands after a
     * draw. Slot 20 is a self-drawn win. Slots 7 onward hold quads held in full. Slot 11 plus a
     * meld index offers adding a tile to that triplet meld.
     */
    public final short[] collectMeldCandidates() {
        this.updateCounts(this.tiles, this.handSize);
        short[] candidates = new short[21];
        int counter;
        for (counter = 0; counter < candidates.length; counter++) {
            candidates[counter] = -1;
        }
        // `countFan(-1)` scores the hand without adding a tile. The offered tile is the last one
        // in sorted order, not necessarily the drawn one.
        if (this.countFan(-1) >= gameState.minFan) {
            candidates[20] = this.tiles[this.handSize - 1];
        }
        counter = 0;
        // In a sorted hand, positions i and i+3 share a kind only when four copies are held.
        // Example: kinds [2,2,2,2,5,...] match at 0 and put `tiles[0]` in slot 7. The jump plus
        // the loop step then resumes the scan at position 4.
        for (int index = 0; index < this.handSize - 3; index++) {
            if (this.tiles[index] >> 2 == (this.tiles[index + 3]) >> 2) {
                candidates[7 + counter] = this.tiles[index];
                counter++;
                index += 3;
            }
        }
        counter = 0;
        // `counter` advances by each meld's size, so it always points at the current meld's first
        // tile.
        for (int meldIndex = 0; meldIndex < this.meldTypes.size(); meldIndex++) {
            int meldType;
            if ((meldType = (Integer) this.meldTypes.elementAt(meldIndex)) == 1) {
                for (int index = 0; index < this.handSize; index++) {
                    if (this.tiles[index] >> 2 == (this.meldTiles[counter]) >> 2) {
                        // Adding 144 puts the value above any plain tile value (at most 135 for 34
                        // kinds), which marks an added quad. `applySelectedTile` subtracts it
                        // again. Example: tile 50 is stored as 194.
                        candidates[11 + meldIndex] = (short) (this.tiles[index] + 144);
                        break;
                    }
                }
                counter += 3;
            } else if (meldType == 2) {
                counter += 4;
            } else {
                if (meldType == 0)
                    counter += 3;
            }
        }
        return candidates;
    }

    /**
     * Rebuilds `tileCounts` and `tileBitmask` from the first `count` entries of `source`,
     * replacing what they described before. Each of those entries must be a plain tile value.
     * Callers that load a temporary list call it again on `tiles` afterwards.
     */
    private void updateCounts(short[] source, int count) {
        for (short index = 0; index < this.tileCounts.length; index++) {
            this.tileCounts[index] = 0;
        }
        this.tileBitmask = 0L;
        for (short index = 0; index < count; index++) {
            this.tileCounts[source[index] >> 2]++;
            this.tileBitmask |= 1L << (source[index] >> 2);
        }
    }

    /**
     * Tells whether the concealed hand, plus `tile` when it is 0 or more, forms a winning shape;
     * -1 tests the hand unchanged. The special 14-tile shapes are checked first, then
     * `canDecompose` runs on a sorted copy.
     */
    private boolean completesHand(int tile) {
        try {
            // Short hands are decided directly: a single held tile wins on a tile of its kind, and
            // two held tiles of one kind count as a finished pair.
            if (this.handSize == 1) {
                if (this.tiles[0] >> 2 == tile >> 2) {
                    return true;
                }
            } else {
                if (this.handSize == 2 && this.tiles[0] >> 2 == this.tiles[1] >> 2) {
                    return true;
                }
            }
            // Works on a copy so that the sort and the removals in `canDecompose` leave `tiles`
            // intact.
            short[] hand = new short[this.tiles.length];
            for (int index = 0; index < this.tiles.length; index++) {
                hand[index] = this.tiles[index];
            }
            long mask = this.tileBitmask;
            int size = this.handSize;
            if (tile > -1) {
                // Needs `handSize` below 14; otherwise this write throws and the catch below
                // reports no win.
                hand[size] = (short) tile;
                sortTiles(hand, size + 1, null, -1);
                mask |= 1L << (tile >> 2);
                ++size;
            }
            this.updateCounts(hand, size);
            boolean complete = false;
            // Only a full 14-tile hand can be one of the special shapes. If it does not hold every
            // kind in `TERMINAL_MASK_A`, it must be exactly seven distinct pairs, and a kind held
            // four times does not count as two pairs; if it does, it holds no other kind.
            if (size == 14) {
                if ((TERMINAL_MASK_A & mask) != TERMINAL_MASK_A) {
                    int pairs = 0;
                    for (int kind = 0; kind < this.tileCounts.length; kind++) {
                        if (this.tileCounts[kind] == 2)
                            ++pairs;
                    }
                    if (pairs == 7)
                        complete = true;
                } else if ((mask & ~TERMINAL_MASK_A) == 0L) {
                    complete = true;
                }
            }
            // Restores the counts for the bare hand before either return, because callers read
            // them afterwards.
            this.updateCounts(this.tiles, this.handSize);
            if (complete)
                return complete;
            return this.canDecompose(hand, size);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns -1 when `tile` cannot complete the hand. Otherwise it returns the sum of
     * `BattleData.tileScores` over the tiles returned by `gameState.computeYaku` for this seat.
     */
    public final int countFan(int tile) {
        boolean accepted;
        if (accepted = this.completesHand(tile)) {
            // The list holds melds first, then the hand, then the offered tile. It is sized like
            // `meldTiles`, so all of them together must fit in 18 slots.
            short[] combined = new short[this.meldTiles.length];
            int count = this.meldTileCount + this.handSize;
            int value;
            for (value = 0; value < this.meldTileCount; value++) {
                combined[value] = this.meldTiles[value];
            }
            for (value = 0; value < this.handSize; value++) {
                combined[this.meldTileCount + value] = this.tiles[value];
            }
            if (tile >= 0) {
                count = this.meldTileCount + this.handSize + 1;
                combined[count - 1] = (short) tile;
            }
            // Counts over melds plus hand plus the winning tile are loaded first, presumably so
            // that `computeYaku` can read them. The counts for the bare hand are restored straight
            // after.
            this.updateCounts(combined, count);
            combined = gameState.computeYaku(this.seatIndex);
            this.updateCounts(this.tiles, this.handSize);
            value = 0;
            for (int index = 0; index < combined.length; index++) {
                value += BattleData.tileScores[combined[index]];
            }
            return value;
        }
        return -1;
    }

    /**
     * Recursively checks that the first `size` entries of a sorted hand split into sets of three,
     * plus one pair when `size % 3 == 2`. The pair step tries each candidate pair on its own copy.
     * The set step edits `hand` in place and always removes the lowest tile, either with two more
     * of its kind or with the next two kinds up.
     */
    private boolean canDecompose(short[] hand, int size) {
        int found = 0;
        Vector pairStarts;
        int index;
        short pairStart;
        short[] copy;
        if (size % 3 == 2) {
            pairStarts = new Vector();
            // Records each adjacent same-kind position and skips its partner. So [3,3,3] yields
            // one start (0), and [3,3,3,3] yields 0 and 2.
            for (index = 0; index < size - 1; index++) {
                if (hand[index] >> 2 == hand[index + 1] >> 2) {
                    pairStarts.addElement(new Integer(index));
                    ++index;
                }
            }
            for (index = 0; index < pairStarts.size(); index++) {
                pairStart = ((Integer) pairStarts.elementAt(index)).shortValue();
                copy = new short[hand.length];
                for (int position = 0; position < hand.length; position++) {
                    copy[position] = hand[position];
                }
                removeTiles(copy, size, new short[] { pairStart, 2 });
                // Example: kinds [1,1,2,3,4] give one pair start at 0. Removing that pair leaves
                // [2,3,4], which the set step clears as a sequence, ending at size 0.
                if (this.canDecompose(copy, size - 2))
                    return true;
            }
            return false;
        } else {
            int thirdIndex;
            // Sorted order puts the lowest kind at position 0, so if position 2 shares that kind,
            // positions 0 to 2 form a triplet.
            index = hand[0] >> 2;
            if (index == hand[2] >> 2) {
                size = removeTiles(hand, size,
                        new short[] { 0, 3 });
                found = 1;
            } else if (index < 25 && index % 9 < 7) {
                short secondIndex = findTileIndex(hand, size, index + 1);
                thirdIndex = findTileIndex(hand, size, index + 2);
                if (secondIndex != -1 && thirdIndex != -1) {
                    // Each earlier removal shifts later tiles down by one, so the second tile's
                    // position drops by one and the third's by two. Kind+2 sorts after kind+1,
                    // which keeps this adjustment right.
                    pairStart = (short) (secondIndex - 1);
                    short lastIndex = (short) (thirdIndex - 2);
                    size = removeTiles(hand, size, new short[] { 0, 1 });
                    size = removeTiles(hand, size, new short[] { pairStart, 1 });
                    size = removeTiles(hand, size, new short[] { lastIndex, 1 });
                    found = 1;
                }
            }
            // A removed set that leaves nothing means success; otherwise the rest is tested the
            // same way.
            if (found != 0) {
                if (size == 0)
                    return true;
                return this.canDecompose(hand, size);
            } else {
                return false;
            }
        }
    }

    /**
     * Writes each position's own index, giving the unchanged order.
     */
    public static void fillIdentity(short[] values) {
        for (short index = 0; index < values.length; index++) {
            values[index] = index;
        }
    }

    /**
     * Bubble-sorts the first `count` entries ascending and stops after a pass with no swap. When
     * `tracked` is found and `order` is given, `order` becomes the identity with the tracked
     * value's sorted position moved to slot `count - 1`.
     */
    private static void sortTiles(short[] values, int count, short[] order, int tracked) {
        int swapped = 1;
        int temp = 0;
        int trackedIndex = -1;
        short outer;
        short inner;
        for (outer = 1; outer < count && swapped != 0; outer++) {
            swapped = 0;
            // Each pass runs from the end down to `outer` and carries the smallest remaining value
            // to position `outer - 1`.
            for (inner = (short) (count - 1); inner >= outer; inner--) {
                if (values[inner] < values[inner - 1]) {
                    temp = values[inner];
                    values[inner] = values[inner - 1];
                    values[inner - 1] = (short) temp;
                    swapped = 1;
                }
            }
        }
        if (tracked >= 0) {
            for (outer = 0; outer < count; outer++) {
                if (values[outer] == tracked)
                    trackedIndex = outer;
            }
        }
        if (order != null && trackedIndex != -1) {
            fillIdentity(order);
            // Example: count 5 with the tracked tile at position 2 turns [0,1,2,3,4] into
            // [0,1,3,4,2]. Entries at or beyond `count` stay identity.
            System.arraycopy(order, trackedIndex + 1, order, trackedIndex, count - trackedIndex - 1);
            order[count - 1] = (short) trackedIndex;
        }
    }

    /**
     * Returns the first position among the first `count` entries with the given kind, which in a
     * sorted hand is the lowest copy, or -1 when the kind is absent.
     */
    public static short findTileIndex(short[] values, int count, int kind) {
        for (short index = 0; index < count; index++) {
            if (values[index] >> 2 == kind)
                return index;
        }
        return -1;
    }

    // range holds the start index and the number of tiles to remove; returns the new size
    public static int removeTiles(short[] values, int count, short[] range) {
        // Shifts the tail left over the removed span and writes -1 into the freed slots at the
        // end, so order is kept. Example: count 5 with range {1, 2} moves positions 3 and 4 to 1
        // and 2, sets 3 and 4 to -1 and returns 3.
        int end = range[0] + range[1];
        System.arraycopy(values, end, values, range[0], count - end);
        for (short offset = 1; offset <= range[1]; offset++) {
            values[count - offset] = -1;
        }
        count = (short) (count - range[1]);
        return count;
    }

    /**
     * Takes the value at `gameState.drawnCount` without advancing that index. Values of 136 or
     * more go to the sorted bonus row and bump `drawSequence`. Other values join the hand, bump
     * `handCounter`, and are tracked into `pendingTiles` so the drawn tile's position comes last.
     */
    public final int takeDraw() {
        if (this.gameState.wall[this.gameState.drawnCount] >= 136) {
            this.bonusTiles[this.bonusCount] = this.gameState.wall[this.gameState.drawnCount];
            this.bonusCount++;
            this.gameState.drawSequence++;
            sortTiles(this.bonusTiles, this.bonusCount, null, -1);
        } else {
            this.gameState.handCounter++;
            this.tiles[this.handSize] = this.gameState.wall[this.gameState.drawnCount];
            this.handSize++;
            sortTiles(this.tiles, this.handSize, this.pendingTiles,
                    this.gameState.wall[this.gameState.drawnCount]);
        }

        // Clears any added-quad tile left from `applySelectedTile`.
        this.pendingKanTile = -1;
        // Returning the value lets a caller tell a bonus draw (136 or more) from a hand tile.
        return this.gameState.wall[this.gameState.drawnCount];
    }

    /**
     * Moves the tile at hand position `index` onto this seat's discard list and onto the top of
     * `gameState.deadWall`. The sequence, triplet and quad claim methods read that top entry as
     * the tile being claimed.
     */
    public final void discardTile(int index) {
        this.discardHistory[this.discardCount] = this.tiles[index];
        this.discardCount++;
        this.gameState.deadWall[this.gameState.deadWallIndex] = this.tiles[index];
        this.gameState.deadWallIndex += 1;
        this.handSize = removeTiles(this.tiles, this.handSize,
                new short[] { (short) index, 1 });
        // After the removal the hand is in plain sorted order again, so `pendingTiles` goes back
        // to identity.
        fillIdentity(this.pendingTiles);
    }

    /**
     * Claims the latest discard, of kind k, as the top of a sequence and takes kinds k-2 and k-1
     * from the hand; `index` is reassigned to the k-1 position. Both kinds must be held, as slot 0
     * of `collectCandidates` checks; otherwise `findTileIndex` returns -1 and the indexing fails.
     */
    public final void addLowSequence(int index) {
        int discardKind;
        discardKind = this.gameState.deadWall[this.gameState.deadWallIndex - 1] >> 2;
        short firstIndex = findTileIndex(this.tiles, this.handSize, discardKind - 2);
        index = findTileIndex(this.tiles, this.handSize, discardKind - 1);
        this.meldTiles[this.meldTileCount] = this.tiles[firstIndex];
        this.meldTiles[this.meldTileCount + 1] = this.tiles[index];
        this.meldTiles[this.meldTileCount + 2] = this.gameState.deadWall[this.gameState.deadWallIndex - 1];
        this.meldTileCount += 3;
        this.meldTypes.addElement(new Integer(0));
        this.handSize = removeTiles(this.tiles, this.handSize,
                new short[] { firstIndex, 1 });
        // The k-1 tile sorts after the k-2 tile, so removing the first one shifts it down by one.
        this.handSize = removeTiles(this.tiles, this.handSize,
                new short[] { (short) (index - 1), 1 });
        this.markMeldTaken();
    }

    /**
     * Stores the meld in ascending order: hand kind k-1, the discard, then hand kind k+1.
     */
    public final void addMiddleSequence(int index) {
        int discardKind = this.gameState.deadWall[this.gameState.deadWallIndex - 1] >> 2;
        index = findTileIndex(this.tiles, this.handSize, discardKind - 1);
        int upperIndex = findTileIndex(this.tiles, this.handSize, discardKind + 1);
        int position = this.meldTileCount;
        this.meldTiles[position++] = this.tiles[index];
        this.meldTiles[position++] = this.gameState.deadWall[this.gameState.deadWallIndex - 1];
        this.meldTiles[position++] = this.tiles[upperIndex];
        this.meldTileCount = position;
        this.meldTypes.addElement(new Integer(0));
        this.handSize = removeTiles(this.tiles, this.handSize,
                new short[] { (short) index, 1 });
        this.handSize = removeTiles(this.tiles, this.handSize,
                new short[] { (short) (upperIndex - 1), 1 });
        this.markMeldTaken();
    }

    /**
     * Stores the meld in ascending order: the discard, then hand kinds k+1 and k+2.
     */
    public final void addHighSequence(int index) {
        int discardKind = this.gameState.deadWall[this.gameState.deadWallIndex - 1] >> 2;
        index = findTileIndex(this.tiles, this.handSize, discardKind + 1);
        int upperIndex = findTileIndex(this.tiles, this.handSize, discardKind + 2);
        int position = this.meldTileCount;
        this.meldTiles[position++] = this.gameState.deadWall[this.gameState.deadWallIndex - 1];
        this.meldTiles[position++] = this.tiles[index];
        this.meldTiles[position++] = this.tiles[upperIndex];
        this.meldTileCount = position;
        this.meldTypes.addElement(new Integer(0));
        this.handSize = removeTiles(this.tiles, this.handSize,
                new short[] { (short) index, 1 });
        this.handSize = removeTiles(this.tiles, this.handSize,
                new short[] { (short) (upperIndex - 1), 1 });
        this.markMeldTaken();
    }

    /**
     * Copies two adjacent hand tiles starting at the first copy of the discard's kind, then
     * appends the discard; the argument is replaced by that kind. Each removal searches again,
     * because positions shift after the first one.
     */
    public final void addTriplet(int tileKind) {
        tileKind = this.gameState.deadWall[this.gameState.deadWallIndex - 1] >> 2;
        short position = findTileIndex(this.tiles, this.handSize, tileKind);
        System.arraycopy(this.tiles, position, this.meldTiles, this.meldTileCount, 2);
        this.meldTiles[this.meldTileCount + 2] = this.gameState.deadWall[this.gameState.deadWallIndex - 1];
        this.meldTileCount += 3;
        this.meldTypes.addElement(new Integer(1));
        this.handSize = removeTiles(this.tiles,
                this.handSize, new short[] { findTileIndex(this.tiles, this.handSize, tileKind), 1 });
        this.handSize = removeTiles(this.tiles,
                this.handSize, new short[] { findTileIndex(this.tiles, this.handSize, tileKind), 1 });
        this.markMeldTaken();
    }

    /**
     * Works like `addTriplet` with three hand tiles and meld type 2. Unlike the four-tiles-in-hand
     * branch of `applySelectedTile`, it leaves `kanCount` unchanged.
     */
    public final void addQuad(int tileKind) {
        tileKind = this.gameState.deadWall[this.gameState.deadWallIndex - 1] >> 2;
        short position = findTileIndex(this.tiles, this.handSize, tileKind);
        System.arraycopy(this.tiles, position, this.meldTiles, this.meldTileCount, 3);
        this.meldTiles[this.meldTileCount + 3] = this.gameState.deadWall[this.gameState.deadWallIndex - 1];
        this.meldTileCount += 4;
        this.meldTypes.addElement(new Integer(2));
        this.handSize = removeTiles(this.tiles,
                this.handSize, new short[] { findTileIndex(this.tiles, this.handSize, tileKind), 1 });
        this.handSize = removeTiles(this.tiles,
                this.handSize, new short[] { findTileIndex(this.tiles, this.handSize, tileKind), 1 });
        this.handSize = removeTiles(this.tiles,
                this.handSize, new short[] { findTileIndex(this.tiles, this.handSize, tileKind), 1 });
        this.markMeldTaken();
        // Resets `pendingTiles` to identity over the shortened hand.
        for (position = 0; position < this.handSize; position++) {
            this.pendingTiles[position] = position;
        }
    }

    /**
     * Adds 200 to the claimed tile both in the discarding seat's history and on top of `deadWall`.
     * It takes `gameState.currentSeat` to be the seat whose last discard is claimed, so both marks
     * land on the same tile only while that holds.
     */
    private void markMeldTaken() {
        this.gameState.hands[this.gameState.currentSeat].discardHistory[this.gameState.hands[this.gameState.currentSeat].discardCount
                - 1] += 200;
        this.gameState.deadWall[this.gameState.deadWallIndex - 1] += 200;
    }

    /**
     * Adds the latest discard to the hand and sorts it. Then it appends the whole hand after the
     * melds, so `meldTiles` and the counts cover every tile. `isComplete` is left unchanged.
     */
    public final void finishTsumo() {
        this.tiles[this.handSize] = this.gameState.deadWall[this.gameState.deadWallIndex - 1];
        this.handSize++;
        sortTiles(this.tiles, this.handSize, null, -1);
        System.arraycopy(this.tiles, 0, this.meldTiles, this.meldTileCount, this.handSize);
        this.meldTileCount += this.handSize;
        this.updateCounts(this.meldTiles, this.meldTileCount);
    }

    /**
     * Appends the hand as it stands, with no extra tile, after the melds, then sets `isComplete`.
     */
    public final void finishRon() {
        sortTiles(this.tiles, this.handSize, null, -1);
        System.arraycopy(this.tiles, 0, this.meldTiles, this.meldTileCount, this.handSize);
        this.meldTileCount += this.handSize;
        this.updateCounts(this.meldTiles, this.meldTileCount);
        this.isComplete = true;
    }

    /**
     * A `actionState` below 144 is a kan from four tiles in the hand. A value of 144 or more is a
     * tile added to an existing pon, encoded the same way as in `collectMeldCandidates`.
     */
    public final void applySelectedTile() {
        int kind;
        int found;
        // Values of 144 and above mark an added kan on an existing triplet
        if (this.gameState.actionState < 144) {
            // Copies four tiles from the first copy of the kind, so all four copies must be held;
            // the sorted order keeps them adjacent.
            kind = this.gameState.actionState >> 2;
            found = findTileIndex(this.tiles, this.handSize, kind);
            System.arraycopy(this.tiles, found, this.meldTiles, this.meldTileCount, 4);
            this.meldTileCount += 4;
            this.meldTypes.addElement(new Integer(2));
            this.handSize = removeTiles(this.tiles, this.handSize,
                    new short[] { (short) found, 4 });
            this.kanCount++;
        } else {
            // Example: 194 gives `pendingKanTile` 50 and kind 12.
            this.pendingKanTile = (short) (this.gameState.actionState - 144);
            kind = this.gameState.actionState - 144 >> 2;
            found = findTileIndex(this.tiles, this.handSize, kind);
            int offset = 0;
            // Walks the melds with running offsets of 3, 3 or 4 tiles to find the triplet of this
            // kind.
            for (int meldIndex = 0; meldIndex < this.meldTypes.size(); meldIndex++) {
                int meldType;
                switch (meldType = (Integer) this.meldTypes.elementAt(meldIndex)) {
                    case 1:
                        if (this.meldTiles[offset] >> 2 == kind) {
                            this.meldTypes.setElementAt(new Integer(2), meldIndex);
                            // Shifts this meld and everything after it right by one to open a slot
                            // at `offset`, which needs `meldTileCount` below 18.
                            System.arraycopy(this.meldTiles, offset, this.meldTiles, offset +
                                    1, this.meldTileCount - offset);
                            this.meldTiles[offset] = this.tiles[found];
                            this.meldTileCount++;
                            this.handSize = removeTiles(this.tiles,
                                    this.handSize, new short[] { (short) found, 1 });
                            // Ends the walk once one triplet has been upgraded.
                            meldIndex = this.meldTypes.size();
                        }
                        offset = offset + 3;
                        break;
                    case 2:
                        offset = offset + 4;
                        break;
                    default:
                        offset = offset + 3;
                }
            }
        }
        // Resets hand positions to identity after the hand shrinks.
        for (short index = 0; index < this.handSize; index++) {
            this.pendingTiles[index] = index;
        }
    }

    /**
     * Works like `finishRon` but without sorting and without setting `isComplete`.
     */
    public final void finalizeHand() {
        System.arraycopy(this.tiles, 0, this.meldTiles, this.meldTileCount, this.handSize);
        this.meldTileCount += this.handSize;
        this.updateCounts(this.meldTiles, this.meldTileCount);
    }

    /**
     * Recomputes suit, set and honor counts from the melds and the hand, then sets
     * `preferredSuitFlags`. Entry s (0 to 2) is set when no meld lies in another suit and suit s
     * holds 8 or more tiles or at least as many as each other suit. Entry 3 is set when triplets
     * plus pairs reach 4 and there is no type-0 meld. Ties can set several entries.
     */
    private void computeHandStats() {
        int index;
        this.firstSuitCount = 0;
        this.secondSuitCount = 0;
        this.thirdSuitCount = 0;
        this.tripletCount = 0;
        this.ponCount = 0;
        this.pairCount = 0;
        this.dragonCount = 0;
        int meldOffset = 0;
        int meldSize = 0;
        for (index = 0; index < preferredSuitFlags.length; index++) {
            preferredSuitFlags[index] = false;
            suitPresentFlags[index] = false;
        }
        for (index = 0; index < this.meldTypes.size(); index++) {
            int meldType;
            switch (meldType = (Integer) this.meldTypes.elementAt(index)) {
                case 0:
                    this.ponCount++;
                    meldSize = 3;
                    suitPresentFlags[3] = true;
                    break;
                case 1:
                    this.tripletCount++;
                    meldSize = 3;
                    break;
                case 2:
                    meldSize = 4;
                    this.tripletCount++;
                    break;
                default:
                    break;
            }
            int kind;
            // Only the first tile of a meld decides its range.
            if ((kind = this.meldTiles[meldOffset] >> 2) < 9) {
                this.firstSuitCount += 3;
                suitPresentFlags[1] = true;
                suitPresentFlags[2] = true;
            } else if (kind < 18) {
                this.secondSuitCount += 3;
                suitPresentFlags[0] = true;
                suitPresentFlags[2] = true;
            } else if (kind < 27) {
                this.thirdSuitCount += 3;
                suitPresentFlags[0] = true;
                suitPresentFlags[1] = true;
            } else {
                // 27 plus `roundWind`, and 27 plus the seat's offset from `dealerSeat`, pick the
                // matching honor kinds; the `+ 4` keeps the offset non-negative. Example: seat 1
                // with dealer 3 gives (1 - 3 + 4) % 4 = 2, kind 29.
                if (kind == 31 || kind == 32 || kind == 33 || kind == 27 + gameState.roundWind)
                    this.dragonCount++;
                if (kind == 27 + (seatIndex - gameState.dealerSeat + 4) % 4)
                    this.dragonCount++;
            }
            meldOffset += meldSize;
        }
        // Hand tile values 0 to 35, 36 to 71 and 72 to 107 are the three suits, and honors are not
        // counted. Because the hand is sorted, the suits fill the index ranges [0, first), [first,
        // first + second) and [first + second, first + second + third). `chooseTurnAction` relies on
        // this layout.
        for (index = 0; index < this.handSize; index++) {
            if (this.tiles[index] < 36)
                this.firstSuitCount++;
            else if (this.tiles[index] < 72)
                this.secondSuitCount++;
            else if (this.tiles[index] < 108)
                ++this.thirdSuitCount;
        }
        // Adjacent same-kind tiles count as a pair, or as a triplet when a third follows. The
        // index then skips past the group so no tile is counted twice.
        for (index = 0; index < this.handSize - 1; index++) {
            if (this.tiles[index] >> 2 == (this.tiles[index + 1]) >> 2) {
                if (index < this.tiles.length - 2 &&
                        this.tiles[index] >> 2 == (this.tiles[index + 2]) >> 2) {
                    this.tripletCount++;
                    index += 2;
                } else {
                    this.pairCount++;
                    index++;
                }
            }
        }
        if (this.tripletCount + this.pairCount >= 4 && !suitPresentFlags[3])
            preferredSuitFlags[3] = true;
        if ((this.firstSuitCount >= 8 ||
                (this.firstSuitCount >= this.secondSuitCount &&
                        this.firstSuitCount >= this.thirdSuitCount))
                && !suitPresentFlags[0])
            preferredSuitFlags[0] = true;
        if ((this.secondSuitCount >= 8 ||
                (this.secondSuitCount >= this.firstSuitCount &&
                        this.secondSuitCount >= this.thirdSuitCount))
                && !suitPresentFlags[1])
            preferredSuitFlags[1] = true;
        if ((this.thirdSuitCount >= 8 ||
                (this.thirdSuitCount >= this.secondSuitCount &&
                        this.thirdSuitCount >= this.firstSuitCount))
                && !suitPresentFlags[2])
            preferredSuitFlags[2] = true;
    }

    /**
     * Runs only when `actionState` is -2, which means no choice has been made yet. Option kind 20
     * is taken at once. Kinds 7 to 15 are taken only for honor tiles or when a set-based hand is
     * preferred. Kind 21 picks a hand index to discard.
     */
    public final void chooseTurnAction() {
        // Options are taken in list order. A win or an accepted quad returns at once. A discard
        // choice is stored and the loop continues, so a later win or accepted quad replaces it.
        if (gameState.actionState == -2) {
            this.computeHandStats();
            for (int optionIndex = 0; optionIndex < gameState.pendingActions.size(); optionIndex++) {
                BattleAction option;
                if ((option = (BattleAction) gameState.pendingActions
                        .elementAt(optionIndex)).kind == 20) {
                    gameState.actionState = option.tile;
                    gameState.selectedIndex = optionIndex;
                    return;
                }
                if (option.kind >= 7 && option.kind <= 15) {
                    if (!preferredSuitFlags[3] && option.tile >> 2 < 27)
                        continue;
                    gameState.actionState = option.tile;
                    gameState.selectedIndex = optionIndex;
                    return;
                } else if (option.kind == 21) {
                    int choice = -1;
                    int limit;
                    // Prefer an isolated honor tile
                    for (int index = 0; index < this.handSize; index++) {
                        if (this.tiles[index] >> 2 >= 27 &&
                                (index >= this.handSize - 1 ||
                                        (this.tiles[index] >> 2) != (this.tiles[index + 1] >> 2))
                                && (index <= 0 ||
                                        (this.tiles[index] >> 2) != (this.tiles[index - 1] >> 2))) {
                            choice = index;
                            break;
                        }
                    }
                    // With no isolated honor, the flags choose which index ranges are searched for
                    // a tile with no same-kind neighbour. Discards move away from the preferred
                    // suit. Entry 0 is tested first, so it takes precedence over entries 1 and 2.
                    if (choice == -1) {
                        if (!preferredSuitFlags[0]) {
                            if (preferredSuitFlags[1]) {
                                limit = this.firstSuitCount;
                                for (int index = 0; index < limit; index++) {
                                    if ((index >= this.handSize - 1 ||
                                            (this.tiles[index] >> 2) != (this.tiles[index + 1] >> 2))
                                            && (index <= 0 ||
                                                    (this.tiles[index] >> 2) != (this.tiles[index - 1] >> 2))) {
                                        choice = index;
                                        break;
                                    }
                                }
                                if (choice == -1) {
                                    // Searches from the start of the third suit to the end of the
                                    // hand, honors included.
                                    for (int index = this.firstSuitCount + this.secondSuitCount; index <
                                            this.handSize; index++) {
                                        if ((index >= this.handSize - 1 ||
                                                (this.tiles[index] >> 2) != (this.tiles[index + 1] >> 2))
                                                && (index <= 0 ||
                                                        (this.tiles[index] >> 2) != (this.tiles[index - 1] >> 2))) {
                                            choice = index;
                                            break;
                                        }
                                    }
                                }
                                // With fewer than four pairs and triplets, it falls back to the
                                // first tile of the third suit when that suit is no larger than
                                // the first, and otherwise to the first tile of the first suit.
                                if (choice == -1 && this.pairCount + this.tripletCount < 4)
                                    if (this.firstSuitCount >= this.thirdSuitCount &&
                                            this.thirdSuitCount > 0) {
                                        choice = this.firstSuitCount + this.secondSuitCount;
                                    } else if (this.firstSuitCount > 0)
                                        choice = 0;
                            } else if (preferredSuitFlags[2]) {
                                limit = this.firstSuitCount + this.secondSuitCount;
                                for (int index = 0; index < limit; index++) {
                                    if ((index >= this.handSize - 1 ||
                                            (this.tiles[index] >> 2) != (this.tiles[index + 1] >> 2))
                                            && (index <= 0 ||
                                                    (this.tiles[index] >> 2) != (this.tiles[index - 1] >> 2))) {
                                        choice = index;
                                        break;
                                    }
                                }
                                if (choice == -1 && this.pairCount + this.tripletCount < 4) {
                                    if (this.firstSuitCount < this.secondSuitCount ||
                                            this.secondSuitCount <= 0) {
                                        if (this.firstSuitCount > 0)
                                            choice = 0;
                                    } else {
                                        choice = this.firstSuitCount;
                                    }
                                }
                            }
                        } else {
                            // With entry 0 preferred, the search covers the second and third suits
                            // and the honors, from the end of the first suit onward.
                            limit = this.firstSuitCount;
                            for (int index = limit; index < this.handSize; index++) {
                                if ((index >= this.handSize - 1 ||
                                        (this.tiles[index] >> 2) != (this.tiles[index + 1] >> 2))
                                        && (index <= 0 ||
                                                (this.tiles[index] >> 2) != (this.tiles[index - 1] >> 2))) {
                                    choice = index;
                                    break;
                                }
                            }
                            if (choice == -1 && this.pairCount + this.tripletCount < 4) {
                                if (this.secondSuitCount < this.thirdSuitCount ||
                                        this.thirdSuitCount <= 0) {
                                    if (this.secondSuitCount > 0)
                                        choice = this.firstSuitCount;
                                } else {
                                    choice = this.firstSuitCount + this.secondSuitCount;
                                }
                            }
                        }
                    }
                    limit = this.firstSuitCount + this.secondSuitCount + this.thirdSuitCount;
                    if (choice == -1) {
                        // Next fallback: the first tile whose neighbours are both more than one
                        // kind away, so it fits neither a sequence nor a set. Example: kinds 3, 6,
                        // 7 pick position 0, since 3 + 1 < 6.
                        for (int index = 0; index < limit; index++) {
                            if ((index >= this.handSize - 1 ||
                                    (this.tiles[index] >> 2) + 1 < (this.tiles[index + 1] >> 2))
                                    && (index <= 0 ||
                                            (this.tiles[index] >> 2) > (this.tiles[index - 1] >> 2) + 1)) {
                                choice = index;
                                break;
                            }
                        }
                    }
                    if (choice == -1)
                        for (int index = 0; index < limit; index++) {
                            if ((index >= this.handSize - 1 ||
                                    (this.tiles[index] >> 2) != (this.tiles[index + 1] >> 2))
                                    && (index <= 0 ||
                                            (this.tiles[index] >> 2) != (this.tiles[index - 1] >> 2))) {
                                choice = index;
                                break;
                            }
                        }
                    if (choice == -1) {
                        // Last resort: a held kind 27 plus a wind that is neither this seat's wind
                        // nor the round wind; the loop stops at the first one found.
                        for (int wind = 0; wind < 4 && choice == -1; wind++) {
                            if ((seatIndex - gameState.dealerSeat + 4) % 4 != wind
                                    && gameState.roundWind != wind)
                                choice = findTileIndex(this.tiles,
                                        this.handSize, 27 + wind);
                        }
                        // The preference checks below still run. When their condition holds, they
                        // replace the wind choice with the start of a non-preferred suit.
                        if (preferredSuitFlags[0] &&
                                this.secondSuitCount + this.thirdSuitCount > 0) {
                            choice = this.firstSuitCount;
                        } else if (preferredSuitFlags[1]) {
                            if (this.firstSuitCount > 0)
                                choice = 0;
                            else if (this.thirdSuitCount > 0)
                                choice = this.firstSuitCount + this.secondSuitCount;
                        } else if (preferredSuitFlags[2] &&
                                this.secondSuitCount + this.firstSuitCount > 0)
                            choice = 0;
                        // So `choice` leaves this block at 0 or more.
                        if (choice == -1)
                            choice = 0;
                    }
                    if (choice == -1)
                        for (int index = 0; index < limit;) {
                            if ((index >= this.handSize - 2 ||
                                    (this.tiles[index] >> 3) < (this.tiles[index + 2] >> 2))
                                    && (index <= 1 ||
                                            (this.tiles[index] >> 2) > (this.tiles[index - 2] >> 3))) {
                                choice = index;
                                break;
                            }
                            ++index;
                            ++index;
                        }
                    // A choice past the hand or on an emptied slot falls back to position 0.
                    if (choice == -1 || choice >= this.handSize)
                        choice = 0;
                    if (this.tiles[choice] == -1)
                        choice = 0;
                    // Here `actionState` holds a hand position, not a tile value.
                    gameState.actionState = choice;
                    gameState.selectedIndex = optionIndex;
                }
            }
        }
    }

    /**
     * Takes option 0 without any checks, so `pendingActions` must not be empty.
     */
    public final void selectFirstTile() {
        BattleAction option = (BattleAction) gameState.pendingActions
                .elementAt(0);
        gameState.actionState = option.tile;
        gameState.selectedIndex = 0;
    }

    /**
     * Takes the first option that fits the preferences. `actionState` is set to -1 first, so it
     * stays -1 when no option fits. `tile / 36` gives suits 0 to 2 for suited tiles. Kind 5 is
     * always accepted. Kinds 3 and 4 are accepted for honors, for a preferred suit, or when a
     * set-based hand is preferred. Kinds 0 to 2 are accepted only in a preferred suit. Any other
     * kind is accepted.
     */
    public final void chooseClaim() {
        if (gameState.actionState == -2) {
            this.computeHandStats();
            // `found` is never reset, but any true value returns at once, so each option is judged
            // on its own.
            boolean found = false;
            gameState.actionState = -1;
            for (int optionIndex = 0; optionIndex < gameState.pendingActions.size(); optionIndex++) {
                BattleAction option;
                // `tile / 36` is 3 for honor values 108 to 135, which no suit flag test matches.
                // Honors therefore pass only through the explicit `>= 27` kind tests.
                int suit = (option = (BattleAction) gameState.pendingActions
                        .elementAt(optionIndex)).tile / 36;
                if (option.kind == 5) {
                    found = true;
                } else if (option.kind == 4) {
                    if (preferredSuitFlags[3] ||
                            option.tile >> 2 >= 27 ||
                            (preferredSuitFlags[0] && 0 == suit) ||
                            (preferredSuitFlags[1] && 1 == suit) ||
                            (preferredSuitFlags[2] && 2 == suit))
                        found = true;
                } else if (option.kind == 3) {
                    if (preferredSuitFlags[3] ||
                            option.tile >> 2 >= 27 ||
                            (preferredSuitFlags[0] && 0 == suit) ||
                            (preferredSuitFlags[1] && 1 == suit) ||
                            (preferredSuitFlags[2] && 2 == suit))
                        found = true;
                } else if (option.kind >= 0 && option.kind <= 2) {
                    if ((preferredSuitFlags[0] && 0 == suit) ||
                            (preferredSuitFlags[1] && 1 == suit) ||
                            (preferredSuitFlags[2] && 2 == suit))
                        found = true;
                } else
                    found = true;
                if (found) {
                    gameState.actionState = option.tile;
                    gameState.selectedIndex = optionIndex;
                    return;
                }
            }
        }
    }
}
