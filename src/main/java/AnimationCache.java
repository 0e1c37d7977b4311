/**
 * 动画缓存管理：按需加载 ani.txt 列出的精灵包（NPC/怪物/技能特效等）。
 * 通过 getFrame 按类型与索引懒加载。
 */
public class AnimationCache {

    /** 技能/魔法动画包列表及缓存帧序列。 */
    Animation[] magicFrames;
    String[] magicNames;

    /** NPC 动画包列表及缓存帧序列。 */
    Animation[] npcFrames;
    String[] npcNames;

    /** 怪物动画包列表及缓存帧序列。 */
    Animation[] monsterFrames;
    String[] monsterNames;

    /** 特效/精灵动画包列表及缓存帧序列。 */
    Animation[] spriteFrames;
    String[] spriteNames;

    /** 宿主 GameScreen2 引用。 */
    GameScreen2 host;

    public AnimationCache(GameScreen2 host) {
        this.host = host;
    }

    /**
     * 根据类型/索引返回对应动画；首次访问或帧已释放时懒加载。
     *
     * @param id 资源索引
     * @param group 资源类型 (0-怪物 1-NPC 2-魔法 3-精灵)
     * @return Animation 实例，类型未知时返回 null
     */
    public Animation getFrame(int id, int group) {
        // Group selects the array pair: 0 monster, 1 NPC, 2 magic, 3 sprite. The id indexes both
        // the name and frame arrays of that group, and load must have run first because it creates
        // those arrays.
        switch (group) {
            case 2:
                // An entry is rebuilt from its stored name when the slot is empty or its frames
                // field is null, so a slot whose frames were dropped loads again on the next
                // request; each case repeats this for its own arrays.
                if (magicFrames[id] == null || magicFrames[id].frames == null) {
                    magicFrames[id] = new Animation(magicNames[id]);
                }
                return magicFrames[id];
            case 1:
                if (npcFrames[id] == null || npcFrames[id].frames == null) {
                    npcFrames[id] = new Animation(npcNames[id]);
                }
                return npcFrames[id];
            case 0:
                if (monsterFrames[id] == null || monsterFrames[id].frames == null) {
                    monsterFrames[id] = new Animation(monsterNames[id]);
                }
                return monsterFrames[id];
            case 3:
                if (spriteFrames[id] == null || spriteFrames[id].frames == null) {
                    spriteFrames[id] = new Animation(spriteNames[id]);
                }
                return spriteFrames[id];
        }
        // Any group outside 0 to 3 ends here.
        return null;
    }

    /**
     * 释放 NPC、怪物与魔法的缓存 Animation 资源。
     */
    public void release() {
        // Each loaded NPC, monster and magic entry is released and its slot cleared, so the next
        // getFrame rebuilds it; sprite entries are not touched and stay cached.
        for (int i = 0; i < npcFrames.length; i++) {
            if (npcFrames[i] != null) {
                npcFrames[i].release();
            }
            npcFrames[i] = null;
        }
        for (int i = 0; i < monsterFrames.length; i++) {
            if (monsterFrames[i] != null) {
                monsterFrames[i].release();
            }
            monsterFrames[i] = null;
        }
        for (int i = 0; i < magicFrames.length; i++) {
            if (magicFrames[i] != null) {
                magicFrames[i].release();
            }
            magicFrames[i] = null;
        }
    }

    /**
     * 读取 option/ani.txt 配置并初始化各类型数组长度。
     */
    public void load(GameCanvas canvas) {
        // Each section is searched in the same full text. A missing section or a zero count sets
        // that name array to null and leaves its frame array as it was.
        String aniText = canvas.readText("/option/ani.txt");
        this.npcNames = this.parseNames(aniText, "npc", this.npcNames);
        if (this.npcNames != null) {
            this.npcFrames = new Animation[this.npcNames.length];
        }
        this.magicNames = this.parseNames(aniText, "magic", this.magicNames);
        if (this.magicNames != null) {
            this.magicFrames = new Animation[this.magicNames.length];
        }
        this.monsterNames = this.parseNames(aniText, "monster", this.monsterNames);
        if (this.monsterNames != null) {
            this.monsterFrames = new Animation[this.monsterNames.length];
        }
        this.spriteNames = this.parseNames(aniText, "sprite", this.spriteNames);
        if (this.spriteNames != null) {
            this.spriteFrames = new Animation[this.spriteNames.length];
        }
    }

    /**
     * 从 ani.txt 中读取某类资源名称列表。
     *
     * @param content ani.txt 原文
     * @param prefix 节名前缀 (npc/magic/monster/sprite)
     * @param out 预留参数，当前未使用
     * @return 资源名数组，不存在时返回 null
     */
    String[] parseNames(String content, String prefix, String[] out) {
        // The key is the prefix plus Count=, e.g. npcCount=. The count is the text between the
        // first = after it and the next CRLF, so npcCount=3 followed by CRLF gives 3.
        int start = content.indexOf(String.valueOf(String.valueOf(prefix)).concat("Count="), 0);
        if (start == -1) {
            return null;
        }
        int end = content.indexOf("\r\n", start);
        int count = Integer.parseInt(content.substring(content.indexOf("=", start) + 1, end));
        if (count == 0) {
            return null;
        }
        String[] names = new String[count];
        int search = end;
        // Each name comes from the next @ani= entry after the previous one, up to its CRLF,
        // starting after the count line, so a section's names must be the entries directly
        // following its count line.
        for (int i = 0; i < count; ++i) {
            int markerIdx = content.indexOf("=", content.indexOf("@ani=", search));
            search = content.indexOf("\r\n", markerIdx);
            names[i] = content.substring(markerIdx + 1, search);
        }
        return names;
    }
}
