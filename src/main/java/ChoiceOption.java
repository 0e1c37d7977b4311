/**
 * One selectable entry in a choice list, with visibility and enabled flags.
 */
public class ChoiceOption {
	public String label;
	public int value;
	public boolean enabled;
	public boolean visible;
	public int index;
	public int count;
}
