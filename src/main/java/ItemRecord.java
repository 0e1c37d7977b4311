/**
 * Flat record of one item's base attributes, kept as small integer types.
 */
public final class ItemRecord {
	public short id;
	public byte kind;
	public short category;
	public short level;
	public short price;
	public short weight;
	public byte quality;
	public byte durability;

}
