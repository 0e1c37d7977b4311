/**
 * One tile of a map's tile table: its id, tile set, source rectangle in the set's image and animation.
 */
public final class ItemRecord {
	public short srcX;
	public byte tileSetId;
	public short frameCount;
	public short tileId;
	public short srcY;
	public short width;
	public byte frameDelay;
	public byte height;

}
