/**
 * Public data holder with no behavior for one item of an item type; ItemData.parseItemDef fills it.
 */
public class ItemDef {
    /**
     * Fields hold null, 0 or false until ItemData.parseItemDef sets them.
     */
    public String name;
    public String intro;
    public int requiredLevel;
    public int type;
    public int imgId;
    public boolean available;
    public int hole;
    public int[] att;
    public int price;
    public int maxDurability;
    public int typeIndex;
    public int slot;
}
