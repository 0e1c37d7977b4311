/**
 * Holds an index with a caption string and a link string.
 */
public class LinkItem {
	public int index;
	public String caption;
	public String link;
}
