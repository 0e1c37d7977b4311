import javax.microedition.lcdui.Image;

/**
 * Public data holder with no behavior; items holds ItemDef entries.
 */
public class MenuEntry {
    public String label;
    public int count;
    public int index;
    public int stackable;
    public Image icon;
    public String name;
    public ItemDef[] items;
}
