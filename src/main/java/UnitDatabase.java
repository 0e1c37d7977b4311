/**
 * Monster types and AI patterns, read once from /option/monster.txt and /option/pattern.txt.
 * Every value ends at '|', and each search goes on from the previous match, so the keys come in
 * the order the loaders read them.
 */
public class UnitDatabase {
	/**
	 * Filled by loadPatterns and loadUnits, indexed by the order of the entries in each file.
	 */
	static MonsterPattern[] patterns;
	static UnitStats[] units;
	/**
	 * The file text and the search position are shared by both loaders, so one load must finish
	 * before the other starts.
	 */
	private static String content;
	private static int cursor;

	private static String next(String key) {
		// Finds key at or after cursor, then the first '=' from there, which is the key's own
		// since every key ends with '='. With "@count=3|" at cursor 0, cursor lands on the '=' at
		// 6, end is the '|' at 8 and the value is "3"; cursor then rests on that '|' for the next
		// search.
		cursor = content.indexOf("=", content.indexOf(key, cursor));
		int end = content.indexOf("|", cursor);
		String value = content.substring(cursor + 1, end);
		cursor = end;
		return value;
	}

	private static int nextInt(String key) {
		// Spaces around the number are trimmed; any other text makes parseInt throw.
		return Integer.parseInt(next(key).trim());
	}

	private static boolean nextFlag(String key) {
		// Only the exact text T is true; this value is not trimmed.
		return next(key).equals("T");
	}

	/** Rows of width values from a list of count * width numbers. */
	private static int[][] nextTable(String key, int count, int width) {
		// For count 2 and width 3 the six numbers split with values 0 to 2 in row 0 and 3 to 5 in
		// row 1.
		int[] values = Collision.parseInts(next(key), count * width);
		int[][] rows = new int[count][width];
		for (int i = 0; i < count; ++i) {
			System.arraycopy(values, i * width, rows[i], 0, width);
		}
		return rows;
	}

	static void loadPatterns() {
		content = GameScreen2.canvas.readText("/option/pattern.txt");
		cursor = 0;
		patterns = new MonsterPattern[nextInt("@count=")];
		for (int i = 0; i < patterns.length; ++i) {
			MonsterPattern p = new MonsterPattern();
			p.passive = nextFlag("@passive=");
			p.aggression = nextInt("@aggression=");
			p.range = nextInt("@range=");
			p.canAttack = nextFlag("@canattack=");
			p.chaseRange = nextInt("@chase=");
			p.canUseSkill = nextFlag("@canskill=");
			p.flying = nextFlag("@fly=");
			p.moveMode = nextInt("@move=");
			patterns[i] = p;
		}
		// The text is dropped once the patterns are built.
		content = null;
	}

	static void loadUnits() {
		content = GameScreen2.canvas.readText("/option/monster.txt");
		cursor = 0;
		units = new UnitStats[nextInt("@count=")];
		for (int i = 0; i < units.length; ++i) {
			UnitStats u = new UnitStats();
			u.name = next("@name=");
			// The cast keeps only the low eight bits of the number.
			u.spriteId = (byte)nextInt("@rank=");
			u.shadowType = nextInt("@shadow=");
			u.persistent = nextFlag("@persist=");
			u.pattern = nextInt("@pattern=");
			u.speed = nextInt("@step=");
			u.maxHp = nextInt("@hp=");
			u.maxMp = nextInt("@mp=");
			u.attack = nextInt("@atk=");
			u.defense = nextInt("@def=");
			u.magicPower = nextInt("@matk=");
			u.magicResist = nextInt("@mdef=");
			// The count is an argument, so it is read before nextTable searches for its list; the
			// file must give @skillcount= before @skill=, and @dropcount= before @drop=.
			u.skillTable = nextTable("@skill=", nextInt("@skillcount="), 2);
			u.dropTable = nextTable("@drop=", nextInt("@dropcount="), 3);
			units[i] = u;
		}
		content = null;
	}
}
