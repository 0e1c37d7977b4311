/**
 * Holds one script instruction as an opcode plus whichever operands it uses: text or a label,
 * option strings with their values, a grid, a range in first and second, and integer arguments.
 * Each constructor fills only its own fields and leaves the rest at Java defaults of 0, null and
 * false.
 */
public class ScriptNode {
	int opcode;
	String text;
	String label;
	String[] options;
	int[] optionValues;
	int[][] grid;
	int first;
	int second;
	boolean blackout;
	int mode;
	int argA;
	int argB;
	int argC;
	int count;
	int itemKind;

	public ScriptNode() {

	}

	/**
	 * In this six-argument form, argE goes to itemKind and argD to count, beside the range in
	 * first and second.
	 */
	public ScriptNode(int argE, int argA, int argD, int minValue, int maxValue, int opcode){
		this.itemKind = argE;
		this.argA = argA;
		this.count = argD;
		this.first = minValue;
		this.second = maxValue;
		this.opcode = opcode;
	}
	
	public ScriptNode(int opcode) {
		this.opcode = opcode;
	}

	public ScriptNode(int argA, int opcode) {
		this.argA = argA;
		this.opcode = opcode;
	}

	public ScriptNode(int[][] grid, int opcode) {
		this.grid = grid;
		this.opcode = opcode;
	}

	/**
	 * Opcode 10 keeps value in argB; any other opcode keeps it in argC and leaves argB at 0.
	 */
	public ScriptNode(int argA, int value, int opcode) {
		this.argA = argA;
		if (opcode == 10)
			this.argB = value;
		else
			this.argC = value;
		this.opcode = opcode;
	}

	public ScriptNode(String text, int argA, int opcode) {
		this.argA = argA;
		this.text = text;
		this.opcode = opcode;
	}

	public ScriptNode(String[] options, int[] optionValues, int opcode) {
		this.options = options;
		this.optionValues = optionValues;
		this.opcode = opcode;
	}

	/**
	 * Callers must pass the opcode that matches the intended slot, because the same argument
	 * position maps to argA, count or argB.
	 */
	public ScriptNode(int minValue, int maxValue, int value,
			int opcode) {
		this.first = minValue;
		this.second = maxValue;
		this.opcode = opcode;
		// the third argument lands in a different slot depending on the opcode
		if (opcode == 14 || opcode == 46)
			this.argA = value;
		else if (opcode == 15 || opcode == 17)
			this.count = value;
		else
			this.argB = value;
	}

	/**
	 * rangeEnd is kept in mode and flag in blackout, as in the five-argument form below.
	 */
	public ScriptNode(boolean flag, String label, int rangeEnd, int opcode) {
		this.blackout = flag;
		this.label = label;
		this.mode = rangeEnd;
		this.opcode = opcode;
	}

	public ScriptNode(int argA, int minValue, int maxValue, int rangeEnd,
			int opcode) {
		this.argA = argA;
		this.first = minValue;
		this.second = maxValue;
		this.mode = rangeEnd;
		this.opcode = opcode;
	}

}
