/**
 * Copies maxDurability of the group's item in slot into frameCount and, if the item has holes,
 * allocates one three-int row per hole.
 */
public class StageData {
    int group;
    int slot;
    int frameCount;
    int[][] entries;
public StageData(){

}
public StageData(int group,int slot){
    this.group=group;
    this.slot=slot;
    this.frameCount=ItemData.itemTypes[group].items[slot].maxDurability;
    if (ItemData.itemTypes[group].items[slot].hole!=0){
        entries=new int[ItemData.itemTypes[group].items[slot].hole][3];
    }
}
}
