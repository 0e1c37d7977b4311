public class BigMapLoader {
	static LevelData stages[] = null;
	/**
	 * Each row holds a stage index and a state; parseStage writes state 0, and isSent counts only
	 * state 1 as sent.
	 */
	public static int sendTable[][] = null;
	/**
	 * Next free row in sendTable, reset on every load.
	 */
	static int sendIndex = 0;

	public static void loadBigMap() {
		String str = GameScreen2.canvas.readText("/option/bigMapValue.txt");
		sendIndex = 0;
		int index = 0;
		int lastIndex = 0;
		index = str.indexOf("@sendCount=");
		index = str.indexOf("=", index);
		// The value runs from just after '=' to the next '|', so "@sendCount=3|" gives three rows;
		// more "@senceid" stages than that overrun sendTable.
		lastIndex = str.indexOf("|", index + 1);
		sendTable = new int[Integer.parseInt(str.substring(index + 1, lastIndex).toString())][2];
		index = str.indexOf("@count=", lastIndex);
		index = str.indexOf("=", index);
		lastIndex = str.indexOf("|", index + 1);
		int level = Integer.parseInt(str.substring(index + 1, lastIndex).toString());
		stages = new LevelData[level];
		int startIndex = lastIndex;
		// Each stage's text runs from its "@name" to the next CRLF, and startIndex moves to that
		// CRLF so the next search finds the following stage; a missing CRLF makes lastIndex -1 and
		// substring throws.
		for (int j = 0; j < level; j++) {
			index = str.indexOf("@name", startIndex);
			lastIndex = str.indexOf("\r\n", index);
			startIndex = lastIndex;
			parseStage(str.substring(index, lastIndex).toString(), j);
		}
	}

	public static void parseStage(String str1, int index) {
		int index1 = 0;
		int index2 = 0;
		index1 = str1.indexOf("@name");
		index1 = str1.indexOf("=", index1);
		index2 = str1.indexOf("|", index1 + 1);
		String name = str1.substring(index1 + 1, index2);
		index1 = str1.indexOf("@bx");
		index1 = str1.indexOf("=", index1);
		index2 = str1.indexOf("|", index1 + 1);
		int bx = Integer.parseInt(str1.substring(index1 + 1, index2).toString());
		index1 = str1.indexOf("@by");
		index1 = str1.indexOf("=", index1);
		index2 = str1.indexOf("|", index1 + 1);
		int by = Integer.parseInt(str1.substring(index1 + 1, index2).toString());
		index1 = str1.indexOf("@showMap");
		index1 = str1.indexOf("=", index1);
		index2 = str1.indexOf("|", index1 + 1);
		int showMap[] = new int[Integer.parseInt(str1.substring(index1 + 1, index2).toString())];
		index1 = str1.indexOf("@showed");
		index1 = str1.indexOf("=", index1);
		// comma-separated values, the last one terminated by '|'
		for (int j = 0; j < showMap.length; j++) {
			// For "@showed=4,7,9|" with a count of 3, j=0 reads 4 up to the first comma, j=1 reads
			// 7, and j=2 reads 9 up to '|'.
			if (j == showMap.length - 1) {
				index2 = str1.indexOf("|", index1 + 1);
			} else {
				index2 = str1.indexOf(",", index1 + 1);
			}
			showMap[j] = Integer.parseInt(str1.substring(index1 + 1, index2).toString());
			index1 = index2;
		}
		stages[index] = new LevelData();
		stages[index].name = name;
		stages[index].values = showMap;
		stages[index].width = bx;
		stages[index].height = by;
		index1 = str1.indexOf("@intro");
		index1 = str1.indexOf("=", index1);
		index2 = str1.indexOf("|", index1 + 1);
		String introt = str1.substring(index1 + 1, index2);
		stages[index].label = introt;

		index1 = str1.indexOf("@senceid");
		// Without "@senceid" the stage gets flag false and its id, count, stride and kind are not
		// set here.
		if (index1 == -1) {
			stages[index].flag = false;
		} else {
			// Stages are registered in file order with state 0.
			sendTable[sendIndex][0] = index;
			sendTable[sendIndex][1] = 0;
			sendIndex++;
			stages[index].flag = true;
			index1 = str1.indexOf("=", index1);
			index2 = str1.indexOf("|", index1 + 1);
			int senceIndex = Integer.parseInt(str1.substring(index1 + 1, index2).toString());
			index1 = str1.indexOf("@x");
			index1 = str1.indexOf("=", index1);
			index2 = str1.indexOf("|", index1 + 1);
			int x = Integer.parseInt(str1.substring(index1 + 1, index2).toString());
			index1 = str1.indexOf("@y");
			index1 = str1.indexOf("=", index1);
			index2 = str1.indexOf("|", index1 + 1);
			int y = Integer.parseInt(str1.substring(index1 + 1, index2).toString());
			index1 = str1.indexOf("@dir");
			index1 = str1.indexOf("=", index1);
			index2 = str1.indexOf("|", index1 + 1);
			int dir = Integer.parseInt(str1.substring(index1 + 1, index2).toString());
			stages[index].id = senceIndex;
			stages[index].count = x;
			stages[index].stride = y;
			stages[index].kind = dir;
		}
	}

	public static boolean isSent(int index) {
		// An unlisted stage, or one whose rows never reach state 1, gives false.
		for (int j = 0; j < sendTable.length; j++) {
			if (index == sendTable[j][0]) {
				if (sendTable[j][1] == 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first stage whose values contain GameScreen2.currentMap; no match also returns
	 * 0, the same as a match on the first stage.
	 */
	public static int findCurrentStage() {
		for (int j = 0; j < stages.length; j++) {
			for (int i = 0; i < stages[j].values.length; i++) {
				if (stages[j].values[i] == GameScreen2.currentMap) {
					return j;
				}
			}
		}
		return 0;
	}
}
