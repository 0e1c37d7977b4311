/**
 * 战斗精灵，继承 Actor。
 */
public class BattleSprite extends Actor {

    /**
     * @param host 所属 GameScreen2
     * @param type 精灵类型
     * @param x 起始 X
     * @param y 起始 Y
     * @param direction 方向
     * @param animationId 未使用
     * @param extra 未使用
     * @param life 未使用
     */
    public BattleSprite(GameScreen2 host, byte type, int x, int y, int direction, int animationId, int extra, byte life) {
        // The last three constructor arguments are dropped; the sprite has no tag and the Actor
        // always receives 0 as its final value. The direction is the state column.
        super(host, type, 0, x, y, 0);
        action = direction;
    }
}
