/**
 * Holds a unit's name, level, experience, combat stats, sprite id, skill and drop tables;
 * persistent starts true.
 */
public class UnitStats {
	public String name;
	public int shadowType;
	public int level;
	public int exp;
	public int hp, maxHp;
	public int mp, maxMp;
	public int speed;
	public int attack;
	public int defense;
	public byte spriteId;
	public int[][] skillTable;
	public boolean persistent = true;
	public int[][] dropTable;
	public int magicPower, magicResist;
	public int pattern;
}
