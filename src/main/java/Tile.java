/**
 * Holds a kind byte, a level byte and a short points value.
 */
public final class Tile {
	public byte kind;
	public byte level;
	public short points;
}
