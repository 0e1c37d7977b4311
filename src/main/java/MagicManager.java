/*
 * Loads the skill records of magic.txt into the static magics array and serves the skill tree
 * built from them. The first magicCount records are tree nodes, each placed by a rank (its row)
 * and a rankId, with prereqIds naming rankIds at the rank one lower. findMagic resolves a (rank,
 * rankId) pair, and getRootId climbs prerequisites to a rank-0 node whose rankId becomes the
 * node's column. getOffset and drawTree turn column and rank differences into 50-pixel steps, and
 * getDescription builds detail text from an Item and its Hero.skillStates entry. loadMagics has to
 * run first, since every other method reads magics or magicCount.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 魔法树/技能树管理器，负责加载 option/magic.txt 并提供技能树绘制与技能说明。
 */
public class MagicManager {

    /** 全部魔法条目（按 ID 顺序排列）。 */
    static Item[] magics;
    /** 技能图标大图，惰性加载。 */
    private static Image magicIcons;
    /** 大图路径，来自 magic.txt 的 @imgSrc。 */
    private static String iconPath;

    /** 技能树中的节点数量，来自 magic.txt 的 @maincount。 */
    public static int magicCount;

    /**
     * 计算两个节点在树上的像素偏移量，用于 drawTree 的相对排版。
     *
     * @param a 源 ID
     * @param b 目标 ID
     * @return int[2]，[0]=X 偏移，[1]=Y 偏移
     */
    public static int[] getOffset(int a, int b) {
        // Both components use 50 pixels per step. X is the difference of the two tree columns and
        // Y the difference of ranks, e.g. a in column 3 at rank 2 and b in column 1 at rank 0 give
        // [100, 100].
        int[] offsets = new int[2];
        Item first = MagicManager.getMagic(a);
        Item second = MagicManager.getMagic(b);
        offsets[0] = (MagicManager.getRootId(a) - MagicManager.getRootId(b)) * 50;
        offsets[1] = (first.rank - second.rank) * 50;
        return offsets;
    }

    /**
     * 绘制技能树：自动限制裁剪区域，构造父子连接线，调用 drawIcon 渲染节点。
     *
     * @param focusId 当前聚焦技能 ID
     * @param g 绘制上下文
     * @param clipX 裁剪起点 X
     * @param clipY 裁剪起点 Y
     * @param clipW 裁剪宽度
     * @param clipH 裁剪高度
     * @param offsets 由 getOffset 计算得到的平移量
     */
    public static void drawTree(int focusId, Graphics g, int clipX, int clipY, int clipW, int clipH, int[] offsets) {
        int px;
        int py;
        // The sheet is passed to Collision.loadImage with its current value on every call and
        // replaced by the result, so drawIcon below draws from the image set here.
        MagicManager.magicIcons = Collision.loadImage(MagicManager.magicIcons, iconPath);
        Item focus = MagicManager.getMagic(focusId);
        for (int i = 0; i < magicCount; ++i) {
            // The clip is set again for each node and again before the level label, so every node
            // starts from the same window.
            g.setClip(clipX, clipY, clipW, clipH);
            Item node = MagicManager.getMagic(i);
            // Positions are relative to the focused skill: offsets [40, 60], focus in column 2 at
            // rank 1 and node in column 3 at rank 2 give px 90 and py 110.
            px = offsets[0] + (MagicManager.getRootId(i) - MagicManager.getRootId(focusId)) * 50;
            py = offsets[1] + (node.rank - focus.rank) * 50;
            // Connectors are drawn before the visibility test, so lines from nodes outside the
            // window can still appear in it. The vertical line rises 30 pixels from the node's top
            // edge at its centre px + 10.
            if (node.prereqIds != null) {
                g.setColor(0, 0, 0);
                g.drawLine(px + 10, py, px + 10, py - 30);
                if (node.prereqIds.length > 1) {
                    for (int j = 0; j < node.prereqIds.length; ++j) {
                        // Index 1 is skipped because getRootId follows prereqIds[1] for
                        // multi-prerequisite nodes, so that parent shares this column and the
                        // vertical line already reaches it. Each other parent gets a horizontal
                        // run at py - 10 and a rise to py - 30.
                        if (j == 1) continue;
                        int offset = (MagicManager.getRootId(MagicManager.findMagic(node.rank - 1, node.prereqIds[j]).id) - MagicManager.getRootId(i)) * 50;
                        g.drawLine(px + 10, py - 10, px + 10 + offset, py - 10);
                        g.drawLine(px + 10 + offset, py - 10, px + 10 + offset, py - 30);
                    }
                }
            }
            // Only nodes whose 20 by 20 box meets the clip rectangle get an icon, and only learned
            // skills, those with a Hero.skillStates entry, get the level label.
            if (!Collision.hitTest(clipX, clipY, clipW, clipH, px, py, 20, 20)) continue;
            MagicManager.drawIcon(i, g, px, py);
            if (Hero.skillStates[i] == null) continue;
            g.setClip(clipX, clipY, clipW, clipH);
            // The level goes at the icon's lower right. The argument after the text steps once
            // every three levels, so levels 1 to 3 give 0 and level 4 gives 1.
            Collision.drawText(g, px + 13, py + 13, String.valueOf(String.valueOf(Hero.skillStates[i].level)).concat(""), (Hero.skillStates[i].level - 1) / 3, true);
        }
    }

    /**
     * 构建技能描述字符串。
     *
     * @param item 待说明的技能项
     * @return 格式化文本
     */
    public static String getDescription(Item item) {
        // Fixed labels, Item fields and marker characters alternate. For a skill without a
        // Hero.skillStates entry, each value that depends on the learned state is written as ????.
        StringBuffer desc = new StringBuffer("$");
        desc.append(item.name);
        desc.append("/&$\u6280\u80fd\u8be6\u60c5&$");
        desc.append(item.intro);
        desc.append("/&*\u72b6\u6001 :/&");
        if (Hero.skillStates[item.id] == null) {
            desc.append("$\u672a\u4fee\u70bc /&");
        } else {
            desc.append("$\u7b49\u7ea7  /");
            desc.append(Hero.skillStates[item.id].level);
            desc.append("&");
        }
        // The requirement list appears only for unlearned skills above rank 0 and names each
        // prerequisite found at rank - 1 with its limit field.
        if (item.rank != 0 && Hero.skillStates[item.id] == null) {
            desc.append("$\u4fee\u70bc\u8981\u6c42:");
            for (int i = 0; i < item.prereqIds.length; ++i) {
                desc.append("  /#");
                desc.append(MagicManager.findMagic(item.rank - 1, item.prereqIds[i]).name);
                desc.append("/ Lv ");
                desc.append(MagicManager.findMagic(item.rank - 1, item.prereqIds[i]).limit);
            }
            desc.append("&");
        }
        // Type -1 takes this branch. With costType 0 it shows the attribute named by params[0] and
        // params[1] + (level - 1) * params[2], e.g. params[1] 10, params[2] 5 and level 3 give 20;
        // any other costType shows the level.
        if (item.type == -1) {
            desc.append("$\u88ab\u52a8\u6280\u80fd :/");
            if (item.costType == 0) {
                MagicManager.appendAttributeName(item.params[0], desc);
                if (Hero.skillStates[item.id] != null) {
                    desc.append(item.params[1] + (Hero.skillStates[item.id].level - 1) * item.params[2]);
                } else {
                    desc.append(" ???? ");
                }
            } else {
                desc.append("$\u6062\u590d\u80fd\u529b :");
                if (Hero.skillStates[item.id] != null) {
                    desc.append(Hero.skillStates[item.id].level);
                } else {
                    desc.append(" ???? ");
                }
            }
        } else {
            desc.append("$\u4e3b\u52a8\u6280\u80fd   ");
            desc.append("  \u6d88\u8017");
            // costType 0 selects one cost label and any other value the second; the figure shown
            // is the state's amount field.
            if (item.costType == 0) {
                desc.append("\u8840\u91cf : /  ");
            } else {
                desc.append("\u9b54\u529b : /  ");
            }
            if (Hero.skillStates[item.id] != null) {
                desc.append(Hero.skillStates[item.id].amount);
            } else {
                desc.append(" ???? ");
            }
            // Effects 0, 1 and 2 each add one label; any other value adds none.
            if (item.effect == 0) {
                desc.append("  \u7729\u6655\u6548\u679c  &");
            } else if (item.effect == 1) {
                desc.append("  \u4e2d\u6bd2\u6548\u679c  &");
            } else if (item.effect == 2) {
                desc.append("  \u5b9a\u8eab\u6548\u679c  &");
            }
            // Types 0 and 1 show the scaled params value as above, then range / 25, e.g. range 125
            // gives 5. Type 3 and every remaining type show the state's power under two different
            // labels.
            if (item.type == 0 || item.type == 1) {
                MagicManager.appendAttributeName(item.params[0], desc);
                if (Hero.skillStates[item.id] != null) {
                    desc.append(item.params[1] + (Hero.skillStates[item.id].level - 1) * item.params[2]);
                } else {
                    desc.append(" ???? ");
                }
                desc.append("$\u6301\u7eed\u65f6\u95f4 :/");
                if (Hero.skillStates[item.id] != null) {
                    desc.append(Hero.skillStates[item.id].range / 25);
                } else {
                    desc.append(" ???? ");
                }
                desc.append("\u79d2");
            } else if (item.type == 3) {
                desc.append("$\u6062\u590dhp :/");
                if (Hero.skillStates[item.id] != null) {
                    desc.append(Hero.skillStates[item.id].power);
                } else {
                    desc.append(" ???? ");
                }
            } else {
                desc.append("$\u4f24\u5bb3 :/");
                if (Hero.skillStates[item.id] != null) {
                    desc.append(Hero.skillStates[item.id].power);
                } else {
                    desc.append(" ???? ");
                }
            }
        }
        return desc.toString();
    }

    /**
     * 将属性标识 id 映射为中文描述追加到 StringBuffer（技能描述用）。
     *
     * @param attributeId 属性编号（0-6）
     * @param buf 累积输出缓冲
     */
    public static void appendAttributeName(int attributeId, StringBuffer buf) {
        // Ids 0 to 6 each append their own label and any other id appends nothing. Case 1 comes
        // last, so it needs no break.
        switch (attributeId) {
            case 5: {
                buf.append("$\u9b54\u6cd5\u9632\u5fa1\u529b\uff1a/");
                break;
            }
            case 4: {
                buf.append("$\u9b54\u6cd5\u653b\u51fb\u529b\uff1a/");
                break;
            }
            case 6: {
                buf.append("$\u5e78\u8fd0\uff1a/");
                break;
            }
            case 3: {
                buf.append("$\u7269\u7406\u9632\u5fa1\u529b\uff1a/");
                break;
            }
            case 2: {
                buf.append("$\u7269\u7406\u653b\u51fb\u529b\uff1a/");
                break;
            }
            case 0: {
                buf.append("$\u589e\u52a0\u8840\u91cf\uff1a/");
                break;
            }
            case 1: {
                buf.append("$\u589e\u52a0\u9b54\u91cf\uff1a/");
            }
        }
    }

    /**
     * 找到某个技能所属的族谱根节点 ID（同一系列的初始节点）。
     *
     * @param id 技能 ID
     * @return 根节点 ID
     */
    public static int getRootId(int id) {
        // Climbs one rank per step, following prereqIds[0] for a single prerequisite and
        // prereqIds[1] when there are several, until it reaches a node without prerequisites. That
        // node's rankId is the column shared by the whole chain.
        Item item = MagicManager.getMagic(id);
        while (item.prereqIds != null) {
            if (item.prereqIds.length == 1) {
                item = MagicManager.findMagic(item.rank - 1, item.prereqIds[0]);
                continue;
            }
            item = MagicManager.findMagic(item.rank - 1, item.prereqIds[1]);
        }
        return item.rankId;
    }

    /**
     * 在树节点位置绘制图标框并显示图标。
     */
    public static void drawIcon(int id, Graphics g, int x, int y) {
        // Draws a 20 by 20 box at (x, y), then the 16 by 16 sheet cell iconId inset by 3 pixels.
        // The sheet has to be loaded already, as drawTree and drawIconLazy do.
        Item item = MagicManager.getMagic(id);
        Collision.drawBox(g, x, y, 20, 20, true, -1);
        Collision.drawImage(g, magicIcons, x + 3, y + 3, 16, 16, item.iconId, false);
    }

    /**
     * 懒加载技能图标的备用方法，用法类似 drawIcon.
     */
    public static void drawIconLazy(int id, Graphics g, int x, int y) {
        // Unlike drawIcon, this loads the sheet only while it is null and draws the icon at (x, y)
        // with no box or inset.
        if (magicIcons == null) {
            magicIcons = Collision.loadImage(magicIcons, iconPath);
        }
        Item item = MagicManager.getMagic(id);
        Collision.drawImage(g, magicIcons, x, y, 16, 16, item.iconId, false);
    }

    /**
     * 读取 magic.txt，构建魔法树节点列表（magics 数组）。
     * 解析字段：@count/@maincount/@imgSrc、@magic、@sort、@rank/@rankid 等。
     */
    public static void loadMagics() {
        // The one cursor, magicBegin, only moves forward, so the header keys and each record's
        // keys must appear in the order read here. Each value runs from the next = to the
        // following |, or to the next CRLF for @count, @maincount and @intro.
        int magicBegin = 0;
        int magicEnd = 0;
        String content = GameScreen2.canvas.readText("/option/magic.txt");
        magicBegin = content.indexOf("=", content.indexOf("@imgSrc=", magicBegin));
        iconPath = content.substring(magicBegin + 1, magicEnd = content.indexOf("|", magicBegin));
        magicBegin = content.indexOf("=", content.indexOf("@count=", magicBegin));
        magicEnd = content.indexOf("\r\n", magicBegin);
        int count = Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
        magicBegin = content.indexOf("=", content.indexOf("@maincount=", magicBegin));
        magicEnd = content.indexOf("\r\n", magicBegin);
        int mainCount = Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
        // The count is copied to magicCount before the loop counts the local copy down to mark the
        // first records as tree nodes.
        magicCount = mainCount;
        magics = new Item[count];
        for (int i = 0; i < magics.length; ++i) {
            Item item = new Item();
            item.id = i;
            magicBegin = content.indexOf("=", content.indexOf("@magic=", magicBegin));
            item.name = content.substring(magicBegin + 1, magicEnd = content.indexOf("|", magicBegin));
            magicBegin = content.indexOf("=", content.indexOf("@sort", magicBegin));
            magicEnd = content.indexOf("|", magicBegin);
            String sortFlag = content.substring(magicBegin + 1, magicEnd);
            // Only an exact "F" clears depthSorted; any other value leaves the default.
            if (sortFlag.equals("F")) {
                item.depthSorted = false;
            }
            // 前 mainCount 项为技能树节点，带有图标与树位置信息
            if (mainCount > 0) {
                item.treeNode = true;
                --mainCount;
                magicBegin = content.indexOf("=", content.indexOf("@imgID=", magicBegin));
                magicEnd = content.indexOf("|", magicBegin);
                item.iconId = Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
                magicBegin = content.indexOf("=", content.indexOf("@liml=", magicBegin));
                magicEnd = content.indexOf("|", magicBegin);
                item.limit = Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
                magicBegin = content.indexOf("=", content.indexOf("@rank=", magicBegin));
                magicEnd = content.indexOf("|", magicBegin);
                item.rank = Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
                magicBegin = content.indexOf("=", content.indexOf("@rankid=", magicBegin));
                magicEnd = content.indexOf("|", magicBegin);
                item.rankId = Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
                magicBegin = content.indexOf("=", content.indexOf("@needcount=", magicBegin));
                magicEnd = content.indexOf("|", magicBegin);
                int needcount = Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
                // With needcount 0, prereqIds stays null, which makes the node a root for
                // getRootId and drawTree. Otherwise @needID holds needcount integers, and their
                // array replaces the one allocated just before.
                if (needcount != 0) {
                    item.prereqIds = new int[needcount];
                    magicBegin = content.indexOf("=", content.indexOf("@needID=", magicBegin));
                    item.prereqIds = Collision.parseInts(content.substring(magicBegin + 1, magicEnd = content.indexOf("|", magicBegin)), needcount);
                }
            }
            magicBegin = content.indexOf("=", content.indexOf("@aniID=", magicBegin));
            magicEnd = content.indexOf("|", magicBegin);
            // aniId is stored as a byte, so a value like 200 wraps to -56.
            item.aniId = (byte)Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
            magicBegin = content.indexOf("=", content.indexOf("@type=", magicBegin));
            magicEnd = content.indexOf("|", magicBegin);
            item.type = Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
            magicBegin = content.indexOf("=", content.indexOf("@area=", magicBegin));
            magicEnd = content.indexOf("|", magicBegin);
            item.baseDuration = Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
            magicBegin = content.indexOf("=", content.indexOf("@hurt=", magicBegin));
            magicEnd = content.indexOf("|", magicBegin);
            item.basePower = Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
            magicBegin = content.indexOf("=", content.indexOf("@effect=", magicBegin));
            magicEnd = content.indexOf("|", magicBegin);
            item.effect = Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
            magicBegin = content.indexOf("=", content.indexOf("@fuhurt=", magicBegin));
            magicEnd = content.indexOf("|", magicBegin);
            // The number of @fuhurt values parsed equals the length of the params array a new Item
            // starts with.
            item.params = Collision.parseInts(content.substring(magicBegin + 1, magicEnd), item.params.length);
            magicBegin = content.indexOf("=", content.indexOf("@cost=", magicBegin));
            magicEnd = content.indexOf("|", magicBegin);
            item.baseAmount = Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
            magicBegin = content.indexOf("=", content.indexOf("@costtype=", magicBegin));
            magicEnd = content.indexOf("|", magicBegin);
            item.costType = Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
            magicBegin = content.indexOf("=", content.indexOf("@delay=", magicBegin));
            magicEnd = content.indexOf("|", magicBegin);
            item.cooldown = Integer.parseInt(content.substring(magicBegin + 1, magicEnd));
            magicBegin = content.indexOf("=", content.indexOf("@intro=", magicBegin));
            magicEnd = content.indexOf("\r\n", magicBegin);
            item.intro = content.substring(magicBegin + 1, magicEnd);
            MagicManager.magics[i] = item;
        }
    }

    /**
     * Out-of-range ids give null instead of an exception.
     */
    public static Item getMagic(int index) {
        if (index < 0) return null;
        if (index >= MagicManager.magics.length) return null;
        return MagicManager.magics[index];
    }

    /**
     * Scans tree nodes in id order and returns the first node at the next rank whose prerequisites
     * include this item's rankId, or null if none does.
     */
    public static Item findSuccessor(Item item) {
        for (int i = 0; i < magicCount; ++i) {
            if (magics[i].rank != item.rank + 1) continue;
            for (int j = 0; j < magics[i].prereqIds.length; ++j) {
                if (magics[i].prereqIds[j] != item.rankId) continue;
                return magics[i];
            }
        }
        return null;
    }

    /**
     * Returns the same parent getRootId climbs to: prereqIds[0] for one prerequisite, prereqIds[1]
     * for several, and null for a root.
     */
    public static Item getPrerequisite(Item item) {
        if (item.prereqIds == null) {
            return null;
        }
        if (item.prereqIds.length == 1) {
            return MagicManager.findMagic(item.rank - 1, item.prereqIds[0]);
        }
        if (item.prereqIds.length > 1) {
            return MagicManager.findMagic(item.rank - 1, item.prereqIds[1]);
        }
        return null;
    }

    /**
     * Only the first magicCount records are searched, so non-tree records are never found. The
     * first match on both rank and rankId wins, and negative arguments or no match give null.
     */
    public static Item findMagic(int rank, int rankId) {
        if (rank < 0) return null;
        if (rankId < 0) return null;
        for (int i = 0; i < MagicManager.magicCount; ++i) {
            if (MagicManager.magics[i].rank != rank) continue;
            if (MagicManager.magics[i].rankId != rankId) continue;
            return MagicManager.magics[i];
        }
        return null;
    }
}
