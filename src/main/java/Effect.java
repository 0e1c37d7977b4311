public class Effect {
	public int col;
	public int cost;
	public int parent;
	public int row;
	public int depth;
	public int index;

	/**
	 * Stores column, row and depth; cost, parent and index start at zero.
	 */
	public Effect(int c, int r, int d) {
		col = c;
		row = r;
		depth = d;
	}
}
