import java.util.Vector;

/**
 * Fills a freshly entered map from /maps/<id>.txt: its title, NPCs, monsters, markers, chests and
 * scripts. One record per line, each line ending in CRLF, numbers separated by commas:
 * "@name=title|", "@npc=id,sprite,x,y,dir,wander|", "@monster=id,type,x,y,dir,level|",
 * "@marker=x,y,w,h,kind,trigger|", "@box=record,x,y,itemKind,itemLevel|",
 * "@script=id,type,trigger,task,status,start|" (types 2/1 and 2/2 give three check values in
 * place of start), then "@node=op,argA,argB,first,second,count,itemKind,mode,blackout|text|grid|"
 * lines and "@end|". Objects listed in flagList {map, 0 npc / 1 monster / 2 marker, id}, chests in
 * rewards {map, record} and scripts in collected {map, script} are left out; a script with a task
 * other than -1 is kept only while that task has the given status.
 */
public class SceneLoader {
	GameScreen2 game;

	public SceneLoader(GameScreen2 game) {
		this.game = game;
	}

	public void load(int mapId) {
		String text = GameScreen2.canvas.readText("/maps/".concat(String.valueOf(mapId)).concat(".txt"));
		game.tipText = null;
		Vector script = null;
		int start = 0;
		int end;
		// Only lines ending in CRLF are read; a last line without one is ignored.
		while ((end = text.indexOf("\r\n", start)) != -1) {
			String line = text.substring(start, end);
			start = end + 2;
			// Everything after the first '='; a line without '=' keeps the whole line. Each tag
			// below needs a '|' in it, or substring throws.
			String value = line.substring(line.indexOf("=") + 1);
			if (line.startsWith("@name=")) {
				game.tipText = value.substring(0, value.indexOf("|"));
			} else if (line.startsWith("@npc=")) {
				int[] v = numbers(value.substring(0, value.indexOf("|")));
				// NPCs are listed by their id v[0] under kind 0.
				if (!listed(game.flagList, new int[] {mapId, 0, v[0]})) {
					Actor npc = new Actor(game, (byte) v[1], v[0], v[2], v[3], 1);
					npc.setState(v[4], 0, -1);
					npc.aiEnabled = v[5] == 1;
					game.actors.addElement(npc);
				}
			} else if (line.startsWith("@monster=")) {
				int[] v = numbers(value.substring(0, value.indexOf("|")));
				if (!listed(game.flagList, new int[] {mapId, 1, v[0]})) {
					Monster monster = new Monster(game, v[1], v[0], v[2], v[3], v[5]);
					monster.setState(v[4], 0, -1);
					game.monsters.addElement(monster);
				}
			} else if (line.startsWith("@marker=")) {
				int[] v = numbers(value.substring(0, value.indexOf("|")));
				// Markers are listed by their trigger v[5], not by position.
				if (!listed(game.flagList, new int[] {mapId, 2, v[5]})) {
					MapMarker marker = new MapMarker();
					marker.x = v[0];
					marker.y = v[1];
					marker.width = v[2];
					marker.height = v[3];
					marker.kind = v[4];
					marker.scriptId = v[5];
					game.markers.addElement(marker);
				}
			} else if (line.startsWith("@box=")) {
				int[] v = numbers(value.substring(0, value.indexOf("|")));
				if (!listed(game.rewards, new int[] {mapId, v[0]})) {
					Effect box = new Effect(0, v[1], v[2]);
					box.recordId = v[0];
					box.item = v[3];
					box.itemLevel = v[4];
					game.effects.addElement(box);
				}
			} else if (line.startsWith("@script=")) {
				int[] v = numbers(value.substring(0, value.indexOf("|")));
				// Reset before the check, so the @node lines of a left-out script are dropped
				// instead of joining the previous script.
				script = null;
				// v[3] must index TaskConfig.tasks; the task check runs before the collected
				// lookup.
				if ((v[3] == -1 || TaskConfig.tasks[v[3]].status == v[4]) && !listed(game.collected, new int[] {mapId, v[0]})) {
					script = new Vector();
					// Script layout: type, trigger and id as strings, then start as a string or
					// the int[3] checks, then its nodes.
					script.addElement(String.valueOf(v[1]));
					script.addElement(String.valueOf(v[2]));
					script.addElement(String.valueOf(v[0]));
					// A script with check values needs all three of them, 8 numbers in all;
					// exactly 7 throws.
					if (v.length > 6) {
						script.addElement(new int[] {v[5], v[6], v[7]});
					} else {
						script.addElement(String.valueOf(v[5]));
					}
				}
			} else if (line.startsWith("@node=")) {
				if (script != null) {
					script.addElement(parseNode(value));
				}
			} else if (line.startsWith("@end")) {
				if (script != null) {
					game.scriptTable.addElement(script);
				}
				script = null;
			}
		}
	}

	/**
	 * Missing numbers are 0. The text is also the label (op 5) and, split at commas, the options
	 * (op 12); grid rows are split at ';' and the first row is also optionValues.
	 */
	ScriptNode parseNode(String value) {
		int bar1 = value.indexOf("|");
		int bar2 = value.indexOf("|", bar1 + 1);
		// The node value needs three '|', or the grid substring throws.
		int bar3 = value.indexOf("|", bar2 + 1);
		int[] v = new int[9];
		int[] read = numbers(value.substring(0, bar1));
		// More than 9 numbers throw; fewer leave the rest 0, e.g. "12,3" is op 12 with argA 3.
		System.arraycopy(read, 0, v, 0, read.length);
		ScriptNode node = new ScriptNode(v[0]);
		node.argA = v[1];
		node.argB = v[2];
		node.first = v[3];
		node.second = v[4];
		node.count = v[5];
		node.itemKind = v[6];
		node.mode = v[7];
		node.blackout = v[8] == 1;
		node.text = value.substring(bar1 + 1, bar2);
		node.label = node.text;
		if (node.opcode == 12) {
			// Empty pieces are kept: "a,,b" gives three options.
			Vector parts = split(node.text, ",");
			node.options = new String[parts.size()];
			parts.copyInto(node.options);
		}
		String grid = value.substring(bar2 + 1, bar3);
		if (grid.length() > 0) {
			Vector rows = split(grid, ";");
			node.grid = new int[rows.size()][];
			for (int i = 0; i < node.grid.length; i++) {
				node.grid[i] = numbers((String) rows.elementAt(i));
			}
			// optionValues is the same array as the first grid row, so changing one changes the
			// other.
			node.optionValues = node.grid[0];
		}
		return node;
	}

	/** Whether some entry of the list starts with the values of key */
	static boolean listed(Vector list, int[] key) {
		int size = list.size();
		for (int i = 0; i < size; i++) {
			int[] entry = (int[]) list.elementAt(i);
			int k = 0;
			// A prefix match: key {3, 0, 7} matches an entry {3, 0, 7, ...}. Every entry must be
			// at least as long as key.
			while (k < key.length && entry[k] == key[k]) {
				k++;
			}
			if (k == key.length) {
				return true;
			}
		}
		return false;
	}

	static Vector split(String s, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int next;
		while ((next = s.indexOf(separator, start)) != -1) {
			parts.addElement(s.substring(start, next));
			start = next + separator.length();
		}
		// Always at least one part: "" gives one empty part, and a trailing separator gives an
		// empty last part.
		parts.addElement(s.substring(start));
		return parts;
	}

	static int[] numbers(String s) {
		Vector parts = split(s, ",");
		int[] v = new int[parts.size()];
		for (int i = 0; i < v.length; i++) {
			// Empty fields throw NumberFormatException, so numbers("") throws.
			v[i] = Integer.parseInt(((String) parts.elementAt(i)).trim());
		}
		return v;
	}
}
