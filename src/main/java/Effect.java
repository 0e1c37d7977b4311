public class Effect {
	public int kind;
	public int item;
	public int itemLevel;
	public int posX;
	public int posY;
	public int recordId;

	/**
	 * Stores column, row and depth; cost, parent and index start at zero.
	 */
	public Effect(int c, int r, int d) {
		kind = c;
		posX = r;
		posY = d;
	}
}
