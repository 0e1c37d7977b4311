import javax.microedition.lcdui.Image;

/**
 * Public data holder with no behavior; children holds ItemDef entries.
 */
public class MenuEntry {
    public String title;
    public int count;
    public int index;
    public int flags;
    public Image icon;
    public String name;
    public ItemDef[] children;
}
