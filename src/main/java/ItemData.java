/*
 * Loads the item catalogue from the "/option/itemValue.txt" resource into static tables and
 * answers questions about items. loadItemData must run before anything else here: it reads header
 * values and the shop lists, then hands each type line to parseItemType and each item line to
 * parseItemDef, which fill itemTypes. The other methods take a StageData instance and use its
 * group and slot to index itemTypes[group].items[slot]. From there they draw its icon, sum its
 * stats with socketed entries, apply stats to an Actor, or build a description string. Icon images
 * are loaded lazily in drawItemIcon and dropped in clearItemIcons.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemData {
    /**
     * One entry per item type, indexed by the group id held in StageData. Each entry's items array
     * is indexed by slot.
     */
    static MenuEntry[] itemTypes;
    static String itemImageName;
    static int unitPrice;
    static String[] shopNames;
    static int[][] shopItemIds;
    /**
     * Shared fallback icon sheet, loaded on first draw and released by clearItemIcons.
     */
    private static Image weaponIcon = null;

    static void loadItemData(){
        String itemValue = GameScreen2.canvas.readText("/option/itemValue.txt");
        int offset = 0, startIndex = 0;
        int cursor = 0;
        // Each value is the text after the first "=" following its key, up to the next "|". For
        // example "@typeCount=3|" gives 3. These header keys are searched from the start of the
        // text, so the first occurrence of each key wins.
        cursor = itemValue.indexOf("=", itemValue.indexOf("@typeCount")) + 1;
        int typeCount = Integer.parseInt(itemValue.substring(cursor, itemValue.indexOf("|", cursor)).toString());
        itemTypes = new MenuEntry[typeCount];
        cursor = itemValue.indexOf("=", itemValue.indexOf("@itemImg")) + 1;
        itemImageName = itemValue.substring(cursor, itemValue.indexOf("|", cursor)).toString();
        cursor = itemValue.indexOf("=", itemValue.indexOf("@unitPrice")) + 1;
        unitPrice = Integer.parseInt(itemValue.substring(cursor, itemValue.indexOf("|", cursor)).toString());
        cursor = itemValue.indexOf("=", itemValue.indexOf("@shopcount")) + 1;
        int shopCount = Integer.parseInt(itemValue.substring(cursor, itemValue.indexOf("|", cursor)).toString());
        shopNames = new String[shopCount];
        shopItemIds = new int[shopCount][];
        for (int i = 0; i < shopCount; i++) {
            // The shop searches start at cursor, so each pass takes the next "@shopName" after the
            // previous shop's ids.
            cursor = itemValue.indexOf("=", itemValue.indexOf("@shopName", cursor)) + 1;
            offset = itemValue.indexOf("|", cursor);
            shopNames[i] = itemValue.substring(cursor, offset).toString();
            cursor = itemValue.indexOf("=", itemValue.indexOf("@idCount", cursor)) + 1;
            int idCount = Integer.parseInt(itemValue.substring(cursor, itemValue.indexOf("|", cursor)).toString());
            shopItemIds[i] = new int[idCount];
            // Ids are comma separated and the last one ends at "|". For example, with
            // "@idCount=3|" the text "@id=4,7,9|" gives {4,7,9}.
            cursor = itemValue.indexOf("=", itemValue.indexOf("@id", cursor)) + 1;
            // With a single id there is no comma, so the value runs up to "|" instead.
            if (shopItemIds[i].length - 1 == 0) {
                offset = itemValue.indexOf("|", cursor);
            }
            else {
                offset = itemValue.indexOf(",", cursor);
            }
            shopItemIds[i][0] = Integer.parseInt(itemValue.substring(cursor, offset).toString());
            for (int j = 1; j < shopItemIds[i].length; j++) {
                cursor = offset + 1;
                if (j == shopItemIds[i].length - 1) {
                    offset = itemValue.indexOf("|", cursor);
                }
                else {
                    offset = itemValue.indexOf(",", cursor);
                }
                shopItemIds[i][j] = Integer.parseInt(itemValue.substring(cursor, offset).toString());
            }
        }
        // Each type block is one "@typeName" line ending in "\r\n", followed by exactly
        // items.length "@name" lines. That length comes from the type's "@count" value, so
        // parseItemType must run before its items are read.
        for (int k = 0; k < itemTypes.length; k++) {
            cursor = itemValue.indexOf("@typeName", cursor);
            offset = itemValue.indexOf("\r\n", cursor);
            parseItemType(itemValue.substring(cursor, offset).toString(), k);
            for (int l = 0; l < itemTypes[k].items.length; l++) {
                cursor = itemValue.indexOf("@name", cursor);
                offset = itemValue.indexOf("\r\n", cursor);
                parseItemDef(itemValue.substring(cursor, offset).toString(), k, l);
                // Moving cursor to the end of the line makes the next search find the following
                // item line rather than the same one.
                cursor = offset;
            }
            cursor = offset;
        }
    }// end of loadItemData method

    /**
     * Icon frames are 16x16. When the type has no sheet of its own, or the item's imgId is
     * negative, the shared weapon sheet is used at the type's index. Otherwise the type sheet is
     * drawn at the item's imgId.
     */
    public static void drawItemIcon(StageData itemInstance, Graphics gfxBuffer, int xPos, int yPos, boolean showUsage){
        weaponIcon = Collision.loadImage(weaponIcon, "/itempng/weaponicon.png");
        // The type's name field holds the image path set by parseItemType. The sheet is loaded
        // only once and kept until clearItemIcons.
        if (itemTypes[itemInstance.group].icon == null && itemTypes[itemInstance.group].name != null) {
            itemTypes[itemInstance.group].icon = Collision.loadImage(itemTypes[itemInstance.group].icon, itemTypes[itemInstance.group].name);
        }
        if (itemTypes[itemInstance.group].icon == null) {
            Collision.drawIcon(gfxBuffer, weaponIcon, xPos, yPos, 16, 16, itemTypes[itemInstance.group].index);
        }
        else if (itemTypes[itemInstance.group].items[itemInstance.slot].imgId >= 0) {
            Collision.drawIcon(gfxBuffer, itemTypes[itemInstance.group].icon, xPos, yPos, 16, 16, itemTypes[itemInstance.group].items[itemInstance.slot].imgId);
        }
        else {
            Collision.drawIcon(gfxBuffer, weaponIcon, xPos, yPos, 16, 16, itemTypes[itemInstance.group].index);
        }
        // Items of category 0 never show a number. For other categories, frameCount is drawn
        // right-aligned in the icon's bottom-right corner at 7 pixels per character. For example,
        // "12" is drawn at xPos+2, yPos+9.
        if ((itemTypes[itemInstance.group].count != 0) & showUsage) {
            String varString = String.valueOf(String.valueOf(itemInstance.frameCount)).concat("");
            Collision.drawText(gfxBuffer, xPos + 16 - 7 * varString.length(), yPos + 16 - 7, varString, 0, false);
        }
    }

    public static StageData createItemInstance(int groupId, int childId){
        return new StageData(groupId, childId);
    }

    /**
     * Indexes are not checked, so ids out of range throw ArrayIndexOutOfBoundsException.
     */
    public static ItemDef getItemDef(int groupId, int childId){
        return itemTypes[groupId].items[childId];
    }

    public static StageData createItemInstance(ItemDef def){
        // Works because parseItemDef stores typeIndex and slot on the definition.
        return new StageData(def.typeIndex, def.slot);
    }

    public static ItemDef getItemDefOf(StageData data){
        return itemTypes[data.group].items[data.slot];
    }

    /**
     * Returns the item's own att value plus the same att value of each socketed entry. Each entry
     * row is {group, slot, flag}, and only rows with flag 1 count. For example, a base of 10 plus
     * two flagged gems with 3 and 5 gives 18.
     */
    public static int getItemStat(StageData itemInstance, int attIndex){
        int totalAtt = itemTypes[itemInstance.group].items[itemInstance.slot].att[attIndex];
        if (itemInstance.entries != null) {
            for (int i = 0; i < itemInstance.entries.length; i++) {
                if (itemInstance.entries[i][2] == 1) {
                    totalAtt += itemTypes[itemInstance.entries[i][0]].items[itemInstance.entries[i][1]].att[attIndex];
                }
            }
        }
        return totalAtt;
    }

    /**
     * Adds att[0] to att[5] to the actor; att[6] is not applied. Only hp and mp are capped at
     * their maxima, and nothing is floored, so negative att values can push stats below zero.
     */
    public static void applyItemStats(ItemDef itemDef, Actor character){
        character.hp += itemDef.att[0];
        character.mp += itemDef.att[1];
        character.attack += itemDef.att[2];
        character.defense += itemDef.att[3];
        character.magicPower += itemDef.att[4];
        character.magicResist += itemDef.att[5];
        if (character.mp > character.maxMp) {
            character.mp = character.maxMp;
        }
        if (character.hp > character.maxHp) {
            character.hp = character.maxHp;
        }
    }

    /**
     * Builds a marked-up text: "#name&#intro&", then stat lines chosen by the type's category
     * value. Category 0 adds level, durability, socket count, non-zero stats ended by "*", and the
     * socket list. Category 1 ends stats with "/ " and category 2 ends them with "&". Any other
     * category gets only the name and intro.
     */
    public static String describeItem(StageData entity){
        StringBuffer infoBuffer = new StringBuffer("#");
        ItemDef targetDef = getItemDefOf(entity);
        infoBuffer.append(targetDef.name);
        infoBuffer.append("&#");
        infoBuffer.append(getItemDefOf(entity).intro);
        infoBuffer.append("&");
        switch (itemTypes[entity.group].count) {
            case 0: { // type 0: weapons
                infoBuffer.append("#武器等级限制 ：/");
                infoBuffer.append(targetDef.requiredLevel);
                infoBuffer.append("&#当前耐久:/");
                // For an instance, frameCount serves as current durability, while maxDurability
                // comes from "@useCount".
                infoBuffer.append(entity.frameCount);
                infoBuffer.append("&#总耐久:/");
                infoBuffer.append(targetDef.maxDurability);
                infoBuffer.append("&#槽孔数目：/");
                infoBuffer.append(targetDef.hole);
                infoBuffer.append("*");

                // The seven stat slots follow att order: hp, mp, physical attack and defence,
                // magic attack and defence, then luck.
                for (int i = 0; i < 7; i++) {
                    int index = getItemStat(entity, i);
                    if (index != 0) {
                        switch (i) {
                            case 0: {
                                infoBuffer.append("#增加血量：/");
                                break;
                            }
                            case 1: {
                                infoBuffer.append("#增加魔量：/");
                                break;
                            }
                            case 2: {
                                infoBuffer.append("#物理攻击力：/");
                                break;
                            }
                            case 3: {
                                infoBuffer.append("#物理防御力：/");
                                break;
                            }
                            case 4: {
                                infoBuffer.append("#魔法攻击力：/");
                                break;
                            }
                            case 5: {
                                infoBuffer.append("#魔法防御力：/");
                                break;
                            }
                            case 6: {
                                infoBuffer.append("#幸运：/");
                                break;
                            }
                        }// end of switch block
                        infoBuffer.append(index);
                        infoBuffer.append("*");
                    }// if index != 0
                }// end of for loop
                if (entity.entries != null) {
                    infoBuffer.append("#镶嵌 ：/");
                    Vector vector = new Vector(5);

                    boolean isvalid = true;

                    // Names are collected up to the first row with flag 0. If the very first row
                    // has flag 0, "无" is shown and grouping is skipped.
                    for (int i = 0; i < entity.entries.length; i++) {
                        if (entity.entries[i][2] != 0) {
                            vector.addElement(getItemDef(entity.entries[i][0], entity.entries[i][1]).name);
                        } else {
                            if (i == 0) {
                                infoBuffer.append("无");
                                isvalid = false;
                            }
                            break;
                        }
                    }
                    if (isvalid) {
                        // Groups duplicate names with their counts. For example, [A, B, A] gives
                        // "#A/ x 2&#B/ x 1&".
                        do {
                            if (vector.size() == 0) {
                                break;
                            }
                            String string = (String) vector.elementAt(0);
                            int count = 0;
                            for (int i = 0; i < vector.size(); i++) {
                                if (string.equals((String) vector.elementAt(i))) {
                                    vector.removeElementAt(i);
                                    // The step back is needed because removal shifts the next
                                    // element into index i, which would otherwise be skipped.
                                    i--;
                                    count++;
                                }
                            }
                            infoBuffer.append("#");
                            infoBuffer.append(string);
                            infoBuffer.append("/ x ");
                            infoBuffer.append(count);
                            infoBuffer.append("&");
                        } while (true);
                    }
                }
                break;
            }
            case 1:
                for (int i = 0; i < 7; i++) {
                    final int index = getItemStat(entity, i);
                    if (index != 0) {
                        switch (i) {
                            case 0: {
                                infoBuffer.append("#增加血量：/");
                                break;
                            }
                            case 1: {
                                infoBuffer.append("#增加魔量：/");
                                break;
                            }
                            case 2: {
                                infoBuffer.append("#物理攻击力：/");
                                break;
                            }
                            case 3: {
                                infoBuffer.append("#物理防御力：/");
                                break;
                            }
                            case 4: {
                                infoBuffer.append("#魔法攻击力：/");
                                break;
                            }
                            case 5: {
                                infoBuffer.append("#魔法防御力：/");
                                break;
                            }
                            case 6: {
                                // In this category the seventh stat is labelled as a chance bonus
                                // instead of luck.
                                infoBuffer.append("#几率增加：/");
                                break;
                            }
                        }
                        infoBuffer.append(index);
                        infoBuffer.append("/ ");
                    }
                }
                break;
            case 2:
                for (int i = 0; i < 7; i++) {
                    final int index = getItemStat(entity, i);
                    if (index != 0) {
                        switch (i) {
                            case 0: {
                                infoBuffer.append("#增加血量：/");
                                break;
                            }
                            case 1: {
                                infoBuffer.append("#增加魔量：/");
                                break;
                            }
                            case 2: {
                                infoBuffer.append("#物理攻击力：/");
                                break;
                            }
                            case 3: {
                                infoBuffer.append("#物理防御力：/");
                                break;
                            }
                            case 4: {
                                infoBuffer.append("#魔法攻击力：/");
                                break;
                            }
                            case 5: {
                                infoBuffer.append("#魔法防御力：/");
                                break;
                            }
                            case 6: {
                                infoBuffer.append("#幸运：/");
                                break;
                            }
                        }// switch block
                        infoBuffer.append(index);
                        infoBuffer.append("&");
                    }// if index != 0
                }// for loop of index
                break;
        }// switch block
        return infoBuffer.toString();
    }

    /**
     * Drops the image references so they can be reclaimed. drawItemIcon reloads them on next use.
     */
    public static void clearItemIcons(){
        for (int i = 0; i < itemTypes.length; i++) {
            if (itemTypes[i].icon != null) {
                itemTypes[i].icon = null;
            }
        }
        weaponIcon = null;
    }

    public static void parseItemDef(String tag, int groupId, int childId){
        int offset = 0, startIndex = 0;
        int cursor = 0;
        String name = null;
        int limit = -1, type = -1, imgId = -1, hole = 0, useCount = 1, price = 0;
        int[] att = new int[7];
        boolean visible = true;
        cursor = tag.indexOf("=", tag.indexOf("@name")) + 1;
        name = tag.substring(cursor, tag.indexOf("|", cursor)).toString();
        cursor = tag.indexOf("@liml");
        if (cursor != -1) {
            cursor = tag.indexOf("=", cursor) + 1;
            limit = Integer.parseInt(tag.substring(cursor, tag.indexOf("|", cursor)).toString());
        }
        cursor = tag.indexOf("=", tag.indexOf("@type")) + 1;
        type = Integer.parseInt(tag.substring(cursor, tag.indexOf("|", cursor)).toString());
        cursor = tag.indexOf("@imgID");
        if (cursor != -1) {
            cursor = tag.indexOf("=", cursor) + 1;
            imgId = Integer.parseInt(tag.substring(cursor, tag.indexOf("|", cursor)).toString());
        }
        if (itemTypes[groupId].count != 3) {
            if (tag.indexOf("@unshow") != -1) {
                visible = false;
            }
            if (itemTypes[groupId].count == 0) {
                cursor = tag.indexOf("=", tag.indexOf("@hole")) + 1;
                hole = Integer.parseInt(tag.substring(cursor, tag.indexOf("|", cursor)).toString());
            }
            // The first six values end at a comma and the seventh ends at "|". For example
            // "@att=1,2,3,4,5,6,7|".
            cursor = tag.indexOf("=", tag.indexOf("@att")) + 1;
            offset = tag.indexOf(",", cursor);
            att[0] = Integer.parseInt(tag.substring(cursor, offset).toString());
            for (int i = 1; i < 7; i++) {
                cursor = offset + 1;
                if (i == 6) {
                    offset = tag.indexOf("|", cursor);
                }
                else {
                    offset = tag.indexOf(",", cursor);
                }
                att[i] = Integer.parseInt(tag.substring(cursor, offset).toString());
            }
            int useCountIndex = tag.indexOf("@useCount");
            if (useCountIndex != -1) {
                cursor = tag.indexOf("=", useCountIndex) + 1;
                useCount = Integer.parseInt(tag.substring(cursor, tag.indexOf("|", cursor)).toString());
            }
            if (itemTypes[groupId].count == 0) {
                // For example, att[2..6] = 5,3,0,0,0 with unitPrice 10 gives (8)*10 = 80.
                price = (att[2] + att[3] + att[4] + att[5] + att[6]) * unitPrice;
            }
            else if (itemTypes[groupId].count == 1) {
                // Integer arithmetic throughout. For example, att[0]=60, att[1]=40, the rest
                // summing to 2, and unitPrice 10 give 60/6 + 40/4 + 2*10*3/2 = 10 + 10 + 30 = 50.
                price = (att[0]) / 6 + (att[1] / 4) + (att[2] + att[3] + att[4] + att[5] + att[6]) * unitPrice * 3 / 2;
            }
            // an explicit price overrides the computed one
            if (tag.indexOf("@price") != -1) {
                cursor = tag.indexOf("=", tag.indexOf("@price")) + 1;
                price = Integer.parseInt(tag.substring(cursor, tag.indexOf("|", cursor)).toString());
            }
        }
        cursor = tag.indexOf("=", tag.indexOf("@intro")) + 1;
        final String intro = tag.substring(cursor, tag.indexOf("|", cursor)).toString();
        final ItemDef itemDef = new ItemDef();
        itemDef.name = name;
        itemDef.requiredLevel = limit;
        itemDef.type = type;
        itemDef.imgId = imgId;
        itemDef.intro = intro;
        
        // The object is stored before the remaining fields are filled; since it is the same
        // object, those fields are visible through the array afterwards.
        itemTypes[groupId].items[childId] = itemDef;

        if (itemTypes[groupId].count != 3) {

            itemDef.available = visible;
            itemDef.hole = hole;
            itemDef.att = att;
            itemDef.price = price;
            itemDef.maxDurability = useCount;
            // typeIndex and slot let createItemInstance(ItemDef) build a StageData that points
            // back to this entry.
            itemDef.typeIndex = groupId;
            itemDef.slot = childId;
        }
    }

    public static void parseItemType(String tag, int groupId){
        int offset = 0, startIndex = 0;
        int cursor = 0;
        String name = null, imgSrc = null;
        int count = -1, tCount = -1, type = -1, imgId = -1;
        cursor = tag.indexOf("=", tag.indexOf("@typeName", cursor)) + 1;
        name = tag.substring(cursor, tag.indexOf("|", cursor)).toString();
        cursor = tag.indexOf("=", tag.indexOf("@count", cursor)) + 1;
        count = Integer.parseInt(tag.substring(cursor, tag.indexOf("|", cursor)).toString());
        // Searching from after the "@count" value keeps "@type" from matching the earlier
        // "@typeName".
        cursor = tag.indexOf("=", tag.indexOf("@type", cursor)) + 1;
        type = Integer.parseInt(tag.substring(cursor, tag.indexOf("|", cursor)).toString());
        cursor = tag.indexOf("=", tag.indexOf("@tCount", cursor)) + 1;
        tCount = Integer.parseInt(tag.substring(cursor, tag.indexOf("|", cursor)).toString());
        // When "@imgSrc" is absent, cursor becomes -1. The next indexOf then searches from the
        // start, and imgSrc stays null, so drawItemIcon falls back to the weapon sheet.
        cursor = tag.indexOf("@imgSrc", cursor);
        if (cursor != -1) {
            cursor = tag.indexOf("=", cursor) + 1;
            imgSrc = tag.substring(cursor, tag.indexOf("|", cursor)).toString();
        }
        cursor = tag.indexOf("=", tag.indexOf("@imgID", cursor)) + 1;
        imgId = Integer.parseInt(tag.substring(cursor, tag.indexOf("|", cursor)).toString());
        itemTypes[groupId] = new MenuEntry();
        final MenuEntry itemType = itemTypes[groupId];
        itemType.label = name;
        // The "@count" value sizes the item array, which loadItemData uses to know how many item
        // lines follow.
        itemType.items = new ItemDef[count];
        // The field mapping does not follow the names: "@type" goes to count, the image path to
        // name, "@imgID" to index, and "@tCount" to stackable.
        itemType.count = type;
        itemType.name = imgSrc;
        itemType.index = imgId;
        itemType.stackable = tCount;
    }

}// end of ItemData class
