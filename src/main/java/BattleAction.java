/**
 * One choice offered at the table: the seat it belongs to, its kind and the tile (or hand
 * position) it acts on.
 */
public final class BattleAction {
    public short seat;
    public short kind;
    public short tile;

    /**
     * Stores the three values as given; nothing checks their ranges.
     */
    public BattleAction(short seat, short kind, short tile) {
        this.seat = seat;
        this.kind = kind;
        this.tile = tile;
    }
}
