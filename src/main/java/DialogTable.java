/**
 * Speakers of the dialog box, indexed by actor id (0 is the hero): the name shown above the box
 * and the portrait /head/<headName>.png, where an empty headName means no portrait. Read from
 * /option/dialog.txt: "@count=N" and CRLF, then N entries "@name=..|@head=..|".
 */
public class DialogTable {
	static DialogTable[] entries;
	String name;
	String headName;

	static void load() {
		String text = GameScreen2.canvas.readText("/option/dialog.txt");
		// The count runs from the '=' after "@count" to the CRLF.
		int pos = text.indexOf("=", text.indexOf("@count"));
		entries = new DialogTable[Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)))];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new DialogTable();
			// Every search starts from pos, so entries must come in order, each name before its
			// head; a missing '|' makes substring throw.
			pos = text.indexOf("=", text.indexOf("@name", pos));
			entries[i].name = text.substring(pos + 1, text.indexOf("|", pos));
			pos = text.indexOf("=", text.indexOf("@head", pos));
			entries[i].headName = text.substring(pos + 1, text.indexOf("|", pos));
		}
	}
}
