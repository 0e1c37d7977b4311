public class Effect {
	public int kind;
	public int item;
	public int itemLevel;
	public int posX;
	public int posY;
	public int recordId;

	/**
	 * Stores the kind and position; item, level and record id start at zero.
	 */
	public Effect(int kind, int x, int y) {
		this.kind = kind;
		posX = x;
		posY = y;
	}
}
