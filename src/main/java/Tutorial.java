/*
 * Turns the running game into one byte record per save slot and back, and keeps a separate record
 * of the bought purchase codes. saveSlot writes the hero, the skill levels and passive bonuses,
 * the task states, the game's row lists, the kill records and column 1 of the teleport table
 * through a DataOutputStream. loadSlot reads the same fields in the same order, so a field added
 * to one must be added at the same place in the other. Every store is reached through read and
 * write, which keep one record under id 1, and arrays and lists are written with their length
 * first by the small static helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Save and load over the record store. Slot n is the store name+n ("save0".."save2") holding one
 * record, whose first field is the play time in seconds; the store "unlock" holds the bought
 * purchase codes.
 */
public class Tutorial {
	/**
	 * Store names are this prefix plus the slot number, so slot 2 uses the store "save2".
	 */
	String name = "save";
	/**
	 * Stays null after the menu-level constructor, so loadSlot and saveSlot need the constructor
	 * that takes a game.
	 */
	GameScreen2 game = null;
	GameCanvas canvas;

	/** Menu-level use, without a game; a null name keeps the default store name. */
	public Tutorial(String name, GameCanvas c) {
		if (name != null) {
			this.name = name;
		}
		canvas = c;
	}

	/**
	 * Keeps the default store prefix and binds the game whose state loadSlot and saveSlot move.
	 */
	public Tutorial(GameScreen2 g, GameCanvas c) {
		game = g;
		canvas = c;
	}

	/**
	 * At startup: restores the bought purchase codes and labels each used slot with its play time.
	 * Empty slots keep their label.
	 */
	public void start() {
		try {
			// The unlock record is a count followed by one boolean per purchase code, as show
			// writes it; codes stored as false are skipped, not cleared.
			byte[] data = read("unlock");
			if (data != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int n = in.readInt();
				for (int i = 0; i < n; ++i) {
					if (in.readBoolean()) {
						Purchase.markUnlocked(i);
					}
				}
			}
			// Only the leading int of each slot, its play time in seconds, is read here; a missing
			// store gives null from read and that label is left alone.
			for (int i = 0; i < 3; ++i) {
				data = read(name + i);
				if (data != null) {
					canvas.setTimeText(i, new DataInputStream(new ByteArrayInputStream(data)).readInt());
				}
			}
		} catch (Exception e) {
			// One exception, such as a truncated unlock record, stops the rest of this pass, so
			// the later slots keep their old labels.
			System.out.println("Tutorial.start " + e.toString());
		}
	}

	/**
	 * Loads slot into the game that loadInitData has just built; false for an empty or bad slot.
	 */
	public boolean loadSlot(int slot) {
		// A missing store or record gives null, reported the same way as a slot that fails to
		// parse.
		byte[] data = read(name + slot);
		if (data == null) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			Hero hero = game.hero;
			// Play time goes on from the saved seconds.
			game.startTime = System.currentTimeMillis() - in.readInt() * 1000L;
			GameScreen2.currentMap = in.readInt();
			hero.posX = in.readInt();
			hero.posY = in.readInt();
			// The int written from getDirection goes back as the first argument of setState.
			hero.setState(in.readInt(), 0, -1);
			GameScreen2.gold = in.readInt();
			hero.level = in.readInt();
			hero.experience = in.readInt();
			hero.baseStrength = in.readInt();
			hero.baseAgility = in.readInt();
			hero.baseIntellect = in.readInt();
			hero.baseStamina = in.readInt();
			hero.attributePoints = in.readInt();
			hero.maxAttributePoints = in.readInt();
			hero.attributePointBonus = in.readInt();
			hero.skillPoints = in.readInt();
			hero.skillPointBonus = in.readInt();
			hero.mainTaskId = in.readInt();
			// The four int arrays are replaced by new arrays of the saved lengths, not copied into
			// the existing ones.
			hero.sideTasks = readInts(in);
			hero.skillSlots = readInts(in);
			hero.quickSlots[0] = readInts(in);
			hero.quickSlots[1] = readInts(in);
			// The equipment array keeps its own length; the record must hold one item per slot of
			// it, with a false flag for an empty slot.
			for (int i = 0; i < hero.equipped.length; ++i) {
				hero.equipped[i] = readItem(in);
			}
			// Cleared first, so loading into a game that already holds items does not add to them.
			hero.inventory.removeAllElements();
			int n = in.readInt();
			for (int i = 0; i < n; ++i) {
				hero.inventory.addElement(readItem(in));
			}
			// Learned skills with their levels; 0 = not learned.
			n = in.readInt();
			for (int i = 0; i < n; ++i) {
				// Each learned skill gets a fresh BattleEffect from its magic entry, then its
				// saved level, then scaleByLevel; a saved 3 builds the effect, sets level 3 and
				// scales it, while a saved 0 leaves the slot null.
				int level = in.readInt();
				Hero.skillStates[i] = null;
				if (level > 0) {
					Hero.skillStates[i] = new BattleEffect(game, MagicManager.getMagic(i).aniId, i, 1);
					Hero.skillStates[i].level = level;
					game.moveEffects.scaleByLevel(Hero.skillStates[i]);
				}
			}
			// Bonuses of the passive skills.
			game.moveEffects.passiveMaxHp = in.readInt();
			game.moveEffects.passiveMaxMp = in.readInt();
			game.moveEffects.passiveAttack = in.readInt();
			game.moveEffects.passiveDefense = in.readInt();
			game.moveEffects.passiveMagicPower = in.readInt();
			game.moveEffects.passiveMagicResist = in.readInt();
			game.moveEffects.passiveEvasion = in.readInt();
			game.regenAmount = in.readInt();
			n = in.readInt();
			for (int i = 0; i < n; ++i) {
				// The saved count indexes straight into TaskConfig.tasks; an index past the live
				// table throws and is caught below, so the slot reports false.
				TaskConfig.tasks[i].status = in.readInt();
				TaskConfig.tasks[i].finished = in.readBoolean();
			}
			// readRows empties each list before filling it, so the saved rows replace whatever the
			// new game put there.
			readRows(in, game.collected);
			readRows(in, game.flagList);
			readRows(in, game.flagStates);
			readRows(in, game.rewards);
			// The kill records are an array, not a Vector, so they go through a temporary list and
			// copyInto an array of exactly the saved size.
			Vector rows = new Vector();
			readRows(in, rows);
			game.killRecords = new int[rows.size()][];
			rows.copyInto(game.killRecords);
			// Unlocked teleports.
			n = in.readInt();
			for (int i = 0; i < n; ++i) {
				// Only column 1 of each teleport row is stored and restored; the other columns
				// keep their values.
				BigMapLoader.sendTable[i][1] = in.readInt();
			}
			return true;
		} catch (Exception e) {
			System.out.println("Tutorial.loadSlot " + e.toString());
			return false;
		}
	}

	/**
	 * Saves the game into slot and updates the slot's label.
	 */
	public void saveSlot(int slot) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			Hero hero = game.hero;
			// Play time is the milliseconds since startTime in whole seconds, truncated; loadSlot
			// moves startTime back by that many seconds, so a game saved 95 seconds after its
			// start reloads showing 95 and keeps counting.
			int seconds = (int)((System.currentTimeMillis() - game.startTime) / 1000L);
			out.writeInt(seconds);
			out.writeInt(GameScreen2.currentMap);
			out.writeInt(hero.posX);
			out.writeInt(hero.posY);
			out.writeInt(hero.getDirection());
			out.writeInt(GameScreen2.gold);
			out.writeInt(hero.level);
			out.writeInt(hero.experience);
			out.writeInt(hero.baseStrength);
			out.writeInt(hero.baseAgility);
			out.writeInt(hero.baseIntellect);
			out.writeInt(hero.baseStamina);
			out.writeInt(hero.attributePoints);
			out.writeInt(hero.maxAttributePoints);
			out.writeInt(hero.attributePointBonus);
			out.writeInt(hero.skillPoints);
			out.writeInt(hero.skillPointBonus);
			out.writeInt(hero.mainTaskId);
			writeInts(out, hero.sideTasks);
			writeInts(out, hero.skillSlots);
			writeInts(out, hero.quickSlots[0]);
			writeInts(out, hero.quickSlots[1]);
			for (int i = 0; i < hero.equipped.length; ++i) {
				writeItem(out, hero.equipped[i]);
			}
			out.writeInt(hero.inventory.size());
			for (int i = 0; i < hero.inventory.size(); ++i) {
				writeItem(out, (StageData)hero.inventory.elementAt(i));
			}
			// One int per skill: its level, or 0 for a null state, which loadSlot reads as not
			// learned.
			out.writeInt(Hero.skillStates.length);
			for (int i = 0; i < Hero.skillStates.length; ++i) {
				out.writeInt(Hero.skillStates[i] == null ? 0 : Hero.skillStates[i].level);
			}
			out.writeInt(game.moveEffects.passiveMaxHp);
			out.writeInt(game.moveEffects.passiveMaxMp);
			out.writeInt(game.moveEffects.passiveAttack);
			out.writeInt(game.moveEffects.passiveDefense);
			out.writeInt(game.moveEffects.passiveMagicPower);
			out.writeInt(game.moveEffects.passiveMagicResist);
			out.writeInt(game.moveEffects.passiveEvasion);
			out.writeInt(game.regenAmount);
			out.writeInt(TaskConfig.tasks.length);
			for (int i = 0; i < TaskConfig.tasks.length; ++i) {
				out.writeInt(TaskConfig.tasks[i].status);
				out.writeBoolean(TaskConfig.tasks[i].finished);
			}
			writeRows(out, game.collected);
			writeRows(out, game.flagList);
			writeRows(out, game.flagStates);
			writeRows(out, game.rewards);
			// Each kill record is a length-prefixed int array, the shape writeRows uses, so
			// loadSlot reads them back with readRows.
			out.writeInt(game.killRecords.length);
			for (int i = 0; i < game.killRecords.length; ++i) {
				writeInts(out, game.killRecords[i]);
			}
			out.writeInt(BigMapLoader.sendTable.length);
			for (int i = 0; i < BigMapLoader.sendTable.length; ++i) {
				out.writeInt(BigMapLoader.sendTable[i][1]);
			}
			// The record is complete before the store is touched, so an exception while
			// serialising never reaches write and the slot's old record stays.
			out.close();
			write(name + slot, bos.toByteArray());
			// The slot's label only changes after the record was written.
			canvas.setTimeText(slot, seconds);
		} catch (Exception e) {
			System.out.println("Tutorial.saveSlot " + e.toString());
		}
	}

	/**
	 * Stores the bought purchase codes; it follows every purchase. n is not used.
	 */
	public void show(int n) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// The layout start reads: the array length, then one boolean per code.
			out.writeInt(Purchase.unlocked.length);
			for (int i = 0; i < Purchase.unlocked.length; ++i) {
				out.writeBoolean(Purchase.unlocked[i]);
			}
			out.close();
			write("unlock", bos.toByteArray());
		} catch (Exception e) {
			System.out.println("Tutorial.show " + e.toString());
		}
	}

	/** The one record of store, or null if the store does not exist. */
	byte[] read(String store) {
		try {
			// With false a missing store throws instead of being created; that and any other
			// failure, such as a store without record 1, return null.
			RecordStore rs = RecordStore.openRecordStore(store, false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	void write(String store, byte[] data) throws Exception {
		// true creates the store when needed; the first addRecord of a new store gets record id 1,
		// which read and the else branch rely on, so the store keeps its one record under that id.
		RecordStore rs = RecordStore.openRecordStore(store, true);
		if (rs.getNumRecords() == 0) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(1, data, 0, data.length);
		}
		rs.closeRecordStore();
	}

	static void writeInts(DataOutputStream out, int[] values) throws Exception {
		// Length first, so an empty array writes only a 0 and reads back as an empty array, not
		// null.
		out.writeInt(values.length);
		for (int i = 0; i < values.length; ++i) {
			out.writeInt(values[i]);
		}
	}

	static int[] readInts(DataInputStream in) throws Exception {
		// The length comes from the stream; a negative value throws NegativeArraySizeException and
		// one longer than the remaining data ends in EOFException.
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; ++i) {
			values[i] = in.readInt();
		}
		return values;
	}

	/** A Vector of int[] rows. */
	static void writeRows(DataOutputStream out, Vector rows) throws Exception {
		out.writeInt(rows.size());
		for (int i = 0; i < rows.size(); ++i) {
			writeInts(out, (int[])rows.elementAt(i));
		}
	}

	static void readRows(DataInputStream in, Vector rows) throws Exception {
		// Emptied first, so the saved rows replace the list's content instead of appending to it.
		rows.removeAllElements();
		int n = in.readInt();
		for (int i = 0; i < n; ++i) {
			rows.addElement(readInts(in));
		}
	}

	/** An item: present flag, group, slot, frameCount, then the entry rows (-1 for none). */
	static void writeItem(DataOutputStream out, StageData item) throws Exception {
		// The present flag lets empty equipment slots and null list entries come back as null.
		out.writeBoolean(item != null);
		if (item == null) {
			return;
		}
		out.writeInt(item.group);
		out.writeInt(item.slot);
		out.writeInt(item.frameCount);
		// -1 marks null entries, so a null array and an empty one stay distinct: readItem only
		// builds the array for a count of 0 or more.
		out.writeInt(item.entries == null ? -1 : item.entries.length);
		for (int i = 0; item.entries != null && i < item.entries.length; ++i) {
			writeInts(out, item.entries[i]);
		}
	}

	static StageData readItem(DataInputStream in) throws Exception {
		if (!in.readBoolean()) {
			return null;
		}
		StageData item = new StageData();
		item.group = in.readInt();
		item.slot = in.readInt();
		item.frameCount = in.readInt();
		int n = in.readInt();
		// A count of -1 skips the array, leaving entries as the new StageData has it.
		if (n >= 0) {
			item.entries = new int[n][];
			for (int i = 0; i < n; ++i) {
				item.entries[i] = readInts(in);
			}
		}
		return item;
	}
}
