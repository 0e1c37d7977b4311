/**
 * Plain holder for one choice's title, status, flags, index and count.
 */
public class ChoiceOption {
	public String title;
	public int status;
	public boolean finished;
	public boolean visible;
	public int index;
	public int count;
}
