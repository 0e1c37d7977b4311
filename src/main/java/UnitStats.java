/**
 * Stats block for one unit, with current and maximum hit and magic points.
 */
public class UnitStats {
	public String name;
	public int type;
	public int level;
	public int exp;
	public int hp, maxHp;
	public int mp, maxMp;
	public int speed;
	public int attack;
	public int defense;
	public byte rank;
	public int[][] skillTable;
	public boolean alive = true;
	public int[][] dropTable;
	public int magicPower, magicResist;
	public int pattern;
}
